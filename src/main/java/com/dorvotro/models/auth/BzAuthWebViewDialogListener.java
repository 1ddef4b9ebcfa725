/*
 * Acts as the WebView client for the sign-in dialog, deciding which navigations the WebView loads
 * itself and which leave it. URLs whose host is "dorvotro" become an action plus query parameters
 * for the auth manager, after which the dialog is dismissed and cancelled. "intent" and
 * "microsoft-authenticator" scheme URLs go to an external app or their browser fallback. The
 * dialog is made visible only after a page finishes loading, so setDialog must be called before
 * any page or error callback. Most other callbacks log through authWebViewLog and then defer to
 * the superclass.
 */
package com.dorvotro.models.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dorvotro.app.BzApp;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.utils.Logger;
import com.dorvotro.view.dialog.AbstractWebViewDialogListener;
import com.dorvotro.view.dialog.AuthRelatedWebViewDialog;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BzAuthWebViewDialogListener extends AbstractWebViewDialogListener {

    /**
     * Supplies the mWebViewInfo passed to the auth manager and is the fragment dismissed on
     * completion or error.
     */
    private final BzAuthWebViewDialogFragment mBzAuthWebViewDialogFragment;
    /**
     * Stays null until setDialog is called, and onPageFinished and the legacy onReceivedError
     * dereference it.
     */
    private AuthRelatedWebViewDialog mDialog;

    public BzAuthWebViewDialogListener(BzAuthWebViewDialogFragment bzAuthWebViewDialogFragment) {
        mBzAuthWebViewDialogFragment = bzAuthWebViewDialogFragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        authWebViewLog("shouldOverrideUrlLoading() " + url);

        Uri parsedUri = Uri.parse(url);
        String host = parsedUri.getHost();
        String scheme = parsedUri.getScheme();

        if ("dorvotro".equalsIgnoreCase(host)) {
            //handles the DorvoTro URL scheme action parsing and handling
            Map<String, Object> params = Maps.newHashMap();
            for (String paramName : parsedUri.getQueryParameterNames()) {
                final List<String> multipleParams = parsedUri.getQueryParameters(paramName);
                // A single value is stored as a String and a repeated one as a List, so receivers
                // of params must handle both types.
                if (multipleParams.size() == 1)
                    params.put(paramName, multipleParams.get(0));
                else
                    params.put(paramName, multipleParams);
            }

            // The first path segment is the action, so these URLs must carry at least one path
            // segment.
            final String action = parsedUri.getPathSegments().get(0);

            BzApp.get().getBzAuthManager()
                    .handleActionFromWebView(mBzAuthWebViewDialogFragment.mWebViewInfo, action, params);

            // Dismissing also reports a cancellation failure through onCancel; BzAuthWebViewInfo's
            // wrapped callback drops a failure that arrives after a success.
            dismissFragmentAndCancel();

            return true; // return true in all these 'handled by us' cases please.

        } else if ("intent".equalsIgnoreCase(scheme) ||
                "microsoft-authenticator".equalsIgnoreCase(scheme)) {
            try {
                Context context = view.getContext();
                // A malformed URI throws here and lands in the catch, which returns false so the
                // WebView tries the URL itself.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Adding BROWSABLE and clearing the component and selector mean only
                    // activities that accept browsable links can match, not a component named in
                    // the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // Stops the WebView from also trying to load the non-web scheme.
                    view.stopLoading();
                    PackageManager packageManager = context.getPackageManager();
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Null means no activity matches the intent under MATCH_DEFAULT_ONLY.
                    if (info == null) {
                        //no apps answer this... follow use the fallback and treat it as a browser url
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (StringUtils.isNotEmpty(fallbackUrl)) {
                            view.loadUrl(fallbackUrl);
                        } else {
                            // With no app and no fallback, the WebView is left to handle the
                            // original URL.
                            return false;
                        }
                    } else {
                        context.startActivity(intent);
                    }
                    return true;
                }
            } catch (Throwable t) {
                // Let's just treat it like a regular browser URL for now.
                Logger.e(t);
                return false;
            }

        }
        // Every other URL loads normally in the WebView.
        return false;
    }

    private void dismissFragmentAndCancel() {
        mBzAuthWebViewDialogFragment.dismissAllowingStateLoss();
        onCancel();
    }

    /**
     * see {@link WebViewClient#onPageFinished(WebView, String)}
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        authWebViewLog("onPageFinished() " + url);
        // The dialog stays hidden through loading and is shown 200 ms after the first finished
        // page; later pages find it visible and skip this.
        if (!mDialog.isVisible()) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDialog.setVisible(true);
                }
            }, 200);
        }
    }

    /**
     * see {@link WebViewClient#onReceivedError(WebView, int, String, String)}
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        //TODO - need to prioritize and define the error flows for the various calls.
        if (!mDialog.isVisible()) {
            // Only errors before the dialog became visible end the flow; once a page is showing,
            // later errors are left in view.
            onCancel();
            mBzAuthWebViewDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * see
     * {@link WebViewClient#onReceivedError(WebView, WebResourceRequest, WebResourceError)}
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        authWebViewLog("onReceivedError() " + request.getUrl());
        super.onReceivedError(view, request, error);
    }

    /**
     * see {@link WebViewClient#onReceivedHttpError(WebView, WebResourceRequest,
     * WebResourceResponse)}
     */
    @Override
    public void onReceivedHttpError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        authWebViewLog("onReceivedHttpError() " + request.getUrl());
        super.onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * see
     * {@link WebViewClient#onReceivedSslError(WebView, SslErrorHandler, SslError error)}
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        authWebViewLog("onReceivedSslError() " + error.toString());
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Links the dialog back here after its creation, so that its visibility
     * can be checked and changed once it's showing.
     */
    public void setDialog(AuthRelatedWebViewDialog authRelatedWebViewDialog) {
        mDialog = authRelatedWebViewDialog;
    }

    /**
     * Any cancellation is reported to the auth manager as a sign-in failure carrying the
     * fragment's info.
     */
    @Override
    public void onCancel() {
        BzApp.get().getBzAuthManager()
                .onBzSignInFailure(new BzAuthError("WebView Cancelled"), mBzAuthWebViewDialogFragment.mWebViewInfo);
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        authWebViewLog("onPageStarted() " + url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        authWebViewLog("onLoadResource() " + url);
        super.onLoadResource(view, url);
    }

    /**
     * Returns text for logging only; WebResourceRequest.isRedirect exists from API 24 (N), so
     * older devices log "unknown".
     */
    private static String isRedirect(WebResourceRequest request) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? ("" + request.isRedirect()) : "unknown";
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        authWebViewLog("shouldOverrideUrlLoading() isRedirect=" + isRedirect(request) + " " + request.getUrl());
        // Routes the request-based callback into the String overload so both API levels share one
        // decision path.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        authWebViewLog("shouldInterceptRequest() " + url);
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        authWebViewLog("shouldInterceptRequest() isRedirect=" + isRedirect(request) + " " + request.getUrl());
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        authWebViewLog("onTooManyRedirects() " + continueMsg.toString());
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        authWebViewLog("onReceivedLoginRequest() " + realm);
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    /**
     * Static so the same flag-gated logging can be used outside this listener; nothing is written
     * while the flag is off.
     */
    public static final void authWebViewLog(String log) {
        if (FeatureFlag.AUTH_WEB_VIEW_LOGGING_ENABLED.isEnabled()) {
            Logger.d("BzAuthWebView", log);
        }
    }
}
