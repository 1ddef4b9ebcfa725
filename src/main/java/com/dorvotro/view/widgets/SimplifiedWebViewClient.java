/*
 * Keeps one loading flag in step with the web view's callbacks. A navigation through either
 * shouldOverrideUrlLoading sets it and reports loading started, onPageFinished clears it and
 * reports finished, and each error path clears it and reports a failure with a message built from
 * the error details. Both overloads return false, so the web view still loads every URL itself.
 * callOnLoadingStarted is public, so code that starts a load itself can mark it the same way.
 */
package com.dorvotro.view.widgets;

import android.net.http.SslError;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Boils a web view's events down to loading started, page finished and failure, and remembers
 * whether a page is loading. It only observes: handlers given to it (SSL, auth, client
 * certificate) are left to the client that forwards the events.
 */
public class SimplifiedWebViewClient extends WebViewClient {

    public interface SimplifiedWebViewCallbacks {
        void onLoadingStarted(SimplifiedWebViewClient simplifiedWebViewClient);

        void onPageFinished(SimplifiedWebViewClient simplifiedWebViewClient);

        void onFailure(SimplifiedWebViewClient simplifiedWebViewClient, Throwable throwable);
    }

    private final SimplifiedWebViewCallbacks mCallbacks;
    /**
     * False until the first navigation.
     */
    private boolean mIsLoading = false;

    public SimplifiedWebViewClient(SimplifiedWebViewCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void callOnLoadingStarted() {
        // The flag is set before the callback, so the callback already sees isLoading() as true.
        mIsLoading = true;
        mCallbacks.onLoadingStarted(this);
    }

    private void callOnFailure(String message) {
        // The flag is cleared before the callback, so the callback sees isLoading() as false.
        mIsLoading = false;
        mCallbacks.onFailure(this, new Exception(message));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        callOnLoadingStarted();
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        callOnLoadingStarted();
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The flag is cleared before calling back, for the same reason as in callOnFailure.
        mIsLoading = false;
        mCallbacks.onPageFinished(this);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        callOnFailure("Too many redirects");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The message joins the error code, description and failing URL, separated by spaces.
        callOnFailure(errorCode + " " + description + " " + failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed images or scripts don't fail the page.
        if (request.isForMainFrame()) {
            callOnFailure(error.getErrorCode() + " " + error.getDescription() + " " + request.getUrl());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only main-frame status errors count. A 404 gives "HTTP 404 " followed by the URL.
        if (request.isForMainFrame()) {
            callOnFailure("HTTP " + errorResponse.getStatusCode() + " " + request.getUrl());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The message carries the primary error code and the URL.
        callOnFailure("SSL error " + error.getPrimaryError() + " " + error.getUrl());
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    }
}
