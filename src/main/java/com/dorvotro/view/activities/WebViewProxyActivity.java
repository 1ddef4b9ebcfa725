/*
 * Builds a web view in code and wires three taps: "use proxy" points it at the library's tunneling
 * proxy and loads, "no proxy" restores direct access and loads, and a tap on the HTTP status line
 * reloads. The shared status text is how the client callbacks and load() talk to each other.
 * load() empties it, a main-frame error writes into it, and onPageFinished fills it only if it is
 * still empty. Leaving the screen also restores direct access.
 */
package com.dorvotro.view.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.crawling.WebViewProxy;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.WebViewUtils;

import org.apache.commons.lang.StringUtils;

import java.net.URI;

/**
 * Hidden test screen (the '#webviewproxy' search command): loads the library's info page in a web
 * view through the library's tunneling proxy or directly, and shows the HTTP outcome of each load.
 */
public class WebViewProxyActivity extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_proxy);
        try {
            // Building the web view can throw. The message then shows in the status line and
            // onCreate returns before any listener is attached, so no tap can reach the null
            // mWebView.
            mWebView = WebViewUtils.newWebView(this);
        } catch (Exception e) {
            Logger.e(e);
            statusView().setText(e.getMessage());
            return;
        }
        ((ViewGroup) findViewById(R.id.activity_web_view_proxy_web_view_container)).addView(mWebView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The text is empty only if no main-frame error was written since load() cleared
                // it, so an error stays visible instead of being replaced by "OK".
                if (httpStatusView().getText().length() == 0) {
                    httpStatusView().setText("OK " + url);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Errors for subresources such as images or scripts are ignored; only the page
                // itself sets the status.
                if (request.isForMainFrame()) {
                    httpStatusView().setText("HTTP " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase());
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    httpStatusView().setText(error.getErrorCode() + " " + error.getDescription());
                }
            }
        });

        findViewById(R.id.activity_web_view_proxy_use_proxy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null URI means the library has no tunneling proxy, and nothing is loaded.
                URI proxy = library().libraryTunnelingProxyUri();
                if (proxy == null) {
                    statusView().setText("No tunneling proxy for this library");
                } else if (WebViewProxy.configure(mWebView, BzApp.class, proxy.getHost(), proxy.getPort())) {
                    statusView().setText("Proxy " + proxy.getHost() + ":" + proxy.getPort());
                    load();
                } else {
                    statusView().setText("This WebView can't use a proxy");
                }
            }
        });
        findViewById(R.id.activity_web_view_proxy_no_proxy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restoring is done for the whole app before the direct load, since the proxy
                // setting is not limited to this web view.
                WebViewProxy.restore(getApplicationContext(), BzApp.class);
                statusView().setText("No proxy");
                load();
            }
        });
        // Reloads the same URL with whatever proxy setting is currently in force.
        httpStatusView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
    }

    private static Library library() {
        return LibraryController.get().library();
    }

    private TextView statusView() {
        return (TextView) findViewById(R.id.activity_web_view_proxy_status);
    }

    private TextView httpStatusView() {
        return (TextView) findViewById(R.id.activity_web_view_proxy_http_status);
    }

    private void load() {
        // A null or blank info URL loads about:blank instead, so the status then reads "OK
        // about:blank".
        String url = library().infoUrl;
        // Clearing before loadUrl resets the state that onPageFinished checks.
        httpStatusView().setText("");
        mWebView.loadUrl(StringUtils.isNotBlank(url) ? url : "about:blank");
    }

    @Override
    protected void onDestroy() {
        // The proxy applies to all of the app's web views: leave them direct.
        WebViewProxy.restore(getApplicationContext(), BzApp.class);
        super.onDestroy();
    }
}
