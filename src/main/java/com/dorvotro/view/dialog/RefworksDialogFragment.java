/*
 * Exports a reference to RefWorks by showing a full-screen dialog whose WebView holds a generated
 * HTML form. On load, the form posts the reference's tagged-format text to the library's RefWorks
 * import address. The fragment holds the tagged text and recreates a RefworksDialog with it. The
 * dialog builds the form, watches navigations for the import-success marker, and then calls
 * onComplete and closes. When the RefWorks login page appears and the library has a group code,
 * the dialog fills in that code and submits the group login. The tagged text survives state saves
 * in both the fragment and the dialog under the same key.
 */
package com.dorvotro.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvotro.R;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.sharing.RefworksData;
import com.dorvotro.utils.WebViewUtils;

import org.apache.commons.lang.StringUtils;

/**
 * A 'dialog' that displays the RefWorks export form on top of the current screen
 */
public class RefworksDialogFragment extends DialogFragment {

    public static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Supplied only through newInstance and not written to saved state, so after recreation it is
     * whatever the field holds.
     */
    private DialogListener mDialogListener;

    private static final String REFWORKS_DATA = "RefworksDialogFragment:refworksdata";
    private String mRefworksData;

    public static RefworksDialogFragment newInstance(final RefworksData refworksData, final DialogListener dialogListener)
    {
        RefworksDialogFragment refworksDialogFragment = new RefworksDialogFragment();

        // The reference is converted to tagged text once, here. Everything afterwards works only
        // with this string.
        refworksDialogFragment.mRefworksData = refworksData.toRefworksTaggedFormat();
        refworksDialogFragment.mDialogListener = dialogListener;

        return refworksDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Saved data, when present, replaces the field. This lets a recreated fragment, which did
        // not come through newInstance, still build its dialog.
        if (null != savedInstanceState && savedInstanceState.containsKey(REFWORKS_DATA))
        {
            mRefworksData = savedInstanceState.getString(REFWORKS_DATA);
        }

        // Without data from newInstance or saved state, there is nothing to post, so creation
        // fails fast.
        if (null == mRefworksData)
        {
            throw new IllegalStateException("No refworks data.  Instantiate using newInstance method");
        }

        return new RefworksDialog(getActivity(), mRefworksData, mDialogListener);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        //  Cannot commit transactions after a call to this is made, so this will only have effect if the user destroys and recreates our activity
        outState.putString(REFWORKS_DATA, mRefworksData);
    }

    public static class RefworksDialog extends Dialog
    {
        /**
         * The page's query parameter "r" tells RefWorks pages apart. A value of
         * "references|MainLayout::init" marks a finished import, and "authentication::init" marks
         * the login page.
         */
        private final String REFWORKS_QUERY_PARAM = "r";
        private final String REFWORKS_IMPORTED_SUCCESS_QUERY_PARAM_VALUE = "references|MainLayout::init";
        private final String REFWORKS_AUTHENTICATION = "authentication::init";
        private DialogListener mDialogListener;

        private final String REFWORKS_DATA = "RefworksDialogFragment:refworksdata";
        /**
         * A marker inside the textarea that onCreate replaces with the percent-encoded data.
         */
        private static final String REPLACEMENT_STRING = "@@@@";

        private final String REFWORKS_FORM_PAGE;
        private String refworksServerString;

        private String mRefworksData;

        public RefworksDialog(final Context context, final String refworksData, final DialogListener dialogListener)
        {
            // full screen dialog
            super(context, android.R.style.Theme_Translucent_NoTitleBar);

            // Builds the form's POST target from the library's configured server name. The import
            // path is appended unless the name contains the $refworksArgs placeholder, in which
            // case the path replaces the placeholder.
            refworksServerString = LibraryController.get().library().refworksServerName;

            // "/$refworksArgs" is replaced first so the slash before the placeholder is not
            // doubled. "host/$refworksArgs" becomes "host/express/...", whereas replacing only
            // "$refworksArgs" would give "host//express/...". A placeholder without a slash falls
            // through to the second replace.
            if (refworksServerString.contains("$refworksArgs"))
            {
                // Replace the $refworksArgs placeholder in the configured server name with the import path
                refworksServerString = refworksServerString.replace("/$refworksArgs", "/express/ExpressImport.asp?vendor=DorvoTro&filter=RefWorks%20Tagged%20Format&encoding=65001");
                refworksServerString = refworksServerString.replace("$refworksArgs", "/express/ExpressImport.asp?vendor=DorvoTro&filter=RefWorks%20Tagged%20Format&encoding=65001");
            }
            else
            {
                // A server name without the placeholder gets the path appended as is, so it should
                // not end in a slash.
                refworksServerString += "/express/ExpressImport.asp?vendor=DorvoTro&filter=RefWorks%20Tagged%20Format&encoding=65001";
            }

            // The page's script decodes the textarea content with decodeURIComponent and clicks submit at
            // once, so the form posts as soon as it loads.
            REFWORKS_FORM_PAGE = "<!DOCTYPE html>\n" +
                                 "<html>\n" +
                                 "<head>\n" +
                                 "    <title></title>\n" +
                                 "</head>\n" +
                                 "<body>\n" +
                                 "<form name=\"ExportRWForm\" method=\"POST\" action=\"" + refworksServerString + "\">\n" +
                                 "    <label>\n" +
                                 "        <textarea id=\"importdata\" name=\"ImportData\" rows=30 cols=70>\n" +
                                 REPLACEMENT_STRING +
                                 "        </textarea>\n" +
                                 "    </label>\n" +
                                 "    <input id=\"submit-form\" type=\"submit\" name=\"Submit\" value=\"Export to RefWorks\">\n" +
                                 "</form>\n" +
                                 "<script type=\"text/javascript\">\n" +
                                 "    var importData = document.getElementById(\"importdata\");\n" +
                                 "    importData.innerHTML = decodeURIComponent(importData.innerHTML);\n" +
                                 "    document.getElementById(\"submit-form\")\n" +
                                 "            .click();\n" +
                                 "</script>\n" +
                                 "</body>\n" +
                                 "</html>\n";

            mRefworksData = refworksData;
            mDialogListener = dialogListener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.fragment_refworks_dialog);

            // Saved data takes priority over the constructor argument, matching what
            // onSaveInstanceState stores.
            if (null != savedInstanceState && savedInstanceState.containsKey(REFWORKS_DATA))
            {
                mRefworksData = savedInstanceState.getString(REFWORKS_DATA);
            }

            WebView webview = (WebView)findViewById(R.id.dialog_refworks_webview);
            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            // Overrides the WebView's user agent only when the library configures a non-empty one.
            // Otherwise the default agent is kept.
            String userAgent = LibraryController.get().library().userAgent;
            if (StringUtils.isNotEmpty(userAgent))
            {
                webSettings.setUserAgentString(userAgent);
            }

            webview.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    Uri uri = Uri.parse(url);
                    String queryParamValue = uri.getQueryParameter(REFWORKS_QUERY_PARAM);
                    // The comparison ignores case. On a match, the listener is told that the
                    // export completed, and the dialog closes.
                    if (queryParamValue != null && queryParamValue.equalsIgnoreCase(REFWORKS_IMPORTED_SUCCESS_QUERY_PARAM_VALUE))
                    {
                        mDialogListener.onComplete();
                        RefworksDialog.this.dismiss();
                        return false;
                    }
                    // Any other URL is loaded into this same WebView, so RefWorks navigation stays
                    // inside the dialog.
                    view.loadUrl(url);
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    Uri uri = Uri.parse(url);

                    // Bailout if non-hierarchical URI
                    if (!uri.isHierarchical())
                    {
                        // getQueryParameter throws on opaque URIs. Such URLs, including the one
                        // reported for the form loaded from data, are ignored here.
                        return;
                    }

                    String queryParamValue = uri.getQueryParameter(REFWORKS_QUERY_PARAM);
                    // Auto-login runs only on the authentication page, only when the URL does not
                    // already carry a group code, and only when the library has a non-empty code.
                    // The groupcode check keeps the login from being submitted again for a URL
                    // that already includes it.
                    if (queryParamValue != null &&
                        queryParamValue.equalsIgnoreCase(REFWORKS_AUTHENTICATION) &&
                        !url.contains("groupcode") &&
                        !LibraryController.get().library().refworksGroupCode.isEmpty())
                    {
                        // Fills the page's 'groupcode' field with the library's code and clicks
                        // 'group-login-btn'. The code is inserted between single quotes in the
                        // script.
                        WebViewUtils.evaluateJavascript(view, "javascript:var groupcode = document.getElementById('groupcode');" +
                                "groupcode.value = '" + LibraryController.get().library().refworksGroupCode + "';" +
                                "document.getElementById('group-login-btn').click();");
                    }
                }
            });

            // Uri.encode turns characters such as <, & and newlines into percent escapes before
            // the data enters the textarea. The page's decodeURIComponent then restores the
            // original text before submitting.
            String encodedData = Uri.encode(mRefworksData);
            // A null base URL and history URL load the form as a local document. The string is
            // given to the WebView as UTF-8.
            webview.loadDataWithBaseURL(null, REFWORKS_FORM_PAGE.replace(REPLACEMENT_STRING, encodedData), "text/html", CHARSET_UTF8, null);

            findViewById(R.id.dialog_refworks_imagebutton_close).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Closing by hand dismisses without calling onComplete.
                    RefworksDialog.this.dismiss();
                }
            });
        }

        @Override
        public Bundle onSaveInstanceState()
        {
            final Bundle state = super.onSaveInstanceState();

            //  Cannot commit transactions after a call to this is made, so this will only have effect if the user destroys and recreates our activity
            state.putString(REFWORKS_DATA, mRefworksData);

            return state;
        }
    }
}
