/*
 * Shows a full-screen translucent dialog whose WebView loads an authentication page, with a
 * loading panel in front until setVisible(true) reveals the page. The page is either the given
 * gateway URL or, when SSO is on for a library and that URL was generated on the client, an SSO
 * gateway URL fetched first. The listener is the WebView's client and gets onCancel on each way
 * the dialog gives up: the close button, a failed SSO fetch, or a 20-second timeout while the page
 * is still hidden. Visibility is kept across state saves under the key "IS_VISIBLE".
 */
package com.dorvotro.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.models.auth.BzAuthWebViewDialogListener;
import com.dorvotro.models.auth.BzGatewayUrl;
import com.dorvotro.models.v2api.V2ApiModelFetching;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Threading;

import java.util.concurrent.TimeUnit;

/**
 * Reports through mListener.onCancel and then dismisses itself. Callers must supply a listener,
 * since every cancel path calls it without a null check.
 */
public class AuthRelatedWebViewDialog extends Dialog {
    private WebView mWebView;
    private final AbstractWebViewDialogListener mListener;
    /**
     * True once the WebView content is shown and false while the loading panel is in front. The
     * timeout in loadUrlIntoWebView reads this flag.
     */
    private boolean mVisible;
    private final boolean mCloseable;
    private final BzGatewayUrl mGatewayUrl; // the gateway URL to be loaded unless the SSO gateway URL is fetched instead
    private final boolean mSsoEnabled;
    /**
     * SSO is only tried when this is greater than zero.
     */
    private final int mLibraryId; // SSO is specific to a library

    public AuthRelatedWebViewDialog(Context context, BzGatewayUrl gatewayUrl, boolean isVisible, boolean isCloseable, int libraryId, boolean isSsoEnabled, AbstractWebViewDialogListener dialogListener) {
        // full screen dialog
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // Store the parameters needed to show the WebView dialog
        mListener = dialogListener;
        mGatewayUrl = gatewayUrl;
        mVisible = isVisible;
        mCloseable = isCloseable;
        mLibraryId = libraryId;
        mSsoEnabled = isSsoEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate your layout
        setContentView(R.layout.fragment_web_view_dialog);

        // restore our visibility constraints if applicable
        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState, so a page already revealed is not
            // hidden again behind the loading panel.
            mVisible = savedInstanceState.getBoolean("IS_VISIBLE");
        }

        // Must run after setContentView, because setVisible looks up the container and loading
        // views by id.
        setVisible(mVisible);

        mWebView = (WebView) findViewById(R.id.dialog_oauth_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);

        // The listener sees the WebView's navigations, and the page stays hidden until
        // setVisible(true) is called.
        mWebView.setWebViewClient(mListener);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Produces "message @ line: source", for example "x is undefined @ 12: page.js".
                String log = String.format("%s @ %d: %s", consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
                BzAuthWebViewDialogListener.authWebViewLog(log);
                // Returning true marks the message as handled, so it goes only to the auth log.
                return true;
            }
        });

        // A null user agent is logged as a placeholder instead of the text "null".
        String defaultWebViewUserAgent = webSettings.getUserAgentString();
        if (defaultWebViewUserAgent == null) {
            defaultWebViewUserAgent = "<unknown user agent>";
        }
        BzAuthWebViewDialogListener.authWebViewLog("Default WebView Usage Agent: " + defaultWebViewUserAgent);

        View closeButtonView = findViewById(R.id.dialog_oauth_imagebutton_close);
        closeButtonView.setVisibility(mCloseable ? View.VISIBLE : View.GONE);
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters here. The event is sent first, while the WebView still holds its
                // URL for the label. Then the listener is told, and only then is the dialog
                // dismissed.
                if (mCloseable) {
                    Events.send("BzAccountSignup", "BzAccountWindowClosed", getEventActionLabel());
                    mListener.onCancel();
                    dismiss();
                }
            }

            private String getEventActionLabel() {
                // will return everything up to the first question mark in the URL
                return mWebView.getUrl().split("[?]")[0];
            }
        });

        TextView accessingAccountTextView = (TextView) findViewById(R.id.accessing_account_text_view);
        // All three conditions must hold. A URL from any other source, a library id of zero or
        // less, or SSO off loads mGatewayUrl.raw directly.
        if (mSsoEnabled && mLibraryId > 0 && mGatewayUrl.source == BzGatewayUrl.BzGatewayUrlSource.CLIENT_GENERATED) {
            BzAuthWebViewDialogListener.authWebViewLog("Fetching SSO gateway URL...");
            if (accessingAccountTextView != null) {
                accessingAccountTextView.setText(R.string.webview_loading_text_sso);
            }

            V2ApiModelFetching.fetchSsoGateway(mLibraryId, new Callback<String>() {
                @Override
                public void onSuccess(String result) {

                    // The fetch can finish after the dialog was closed or timed out. Checking
                    // isShowing keeps a dismissed dialog from loading a page or cancelling a
                    // second time.
                    if (isShowing()) {
                        loadUrlIntoWebView(result);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {

                    if (isShowing()) {
                        BzAuthWebViewDialogListener.authWebViewLog("Problem fetching ssoGateway: " + reason.getMessage());
                        BzApp.get().showLongToastMessage(R.string.webview_loading_text_sso_try_again_later);
                        mListener.onCancel();
                        dismiss();
                    }
                }
            });
        } else {
            if (accessingAccountTextView != null) {
                accessingAccountTextView.setText(R.string.webview_loading_text);
            }

            loadUrlIntoWebView(mGatewayUrl.raw);
        }
    }

    /**
     * Starts the load and a 20-second watchdog, 20000 ms. If setVisible(true) has not been called
     * by then, the dialog cancels itself.
     */
    private void loadUrlIntoWebView(String url) {
        mWebView.loadUrl(url);

        Threading.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                // after a delay, if the WebView has not finished showing
                // the user some content, dismiss it and report failure
                if (!mVisible && isShowing()) {
                    mListener.onCancel();
                    dismiss();
                }
            }
        }, TimeUnit.SECONDS.toMillis(20));
    }

    @Override
    public Bundle onSaveInstanceState() {
        // save our visibility constraints
        final Bundle state = super.onSaveInstanceState();

        state.putBoolean("IS_VISIBLE", isVisible());

        return state;
    }

    /**
     * Switches between the WebView container and the loading panel and records the state in
     * mVisible. Only valid after onCreate has set the content view.
     */
    public void setVisible(boolean isVisible) {
        mVisible = isVisible;
        findViewById(R.id.fragment_web_view_dialog_webview_container).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.fragment_web_view_dialog_loading).setVisibility(isVisible ? View.GONE: View.VISIBLE);
    }
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Returns null until onCreate has run.
     */
    public WebView getWebView()
    {
        return mWebView;
    }
}
