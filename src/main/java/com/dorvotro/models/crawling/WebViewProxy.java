package com.dorvotro.models.crawling;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.dorvotro.utils.Logger;

import java.util.concurrent.Executor;

/**
 * Routes the app's web views through a tunneling proxy (a BPS library's), and back to direct
 * connections. The proxy is set for the whole application's web views, through WebView's proxy
 * override where the installed WebView supports it.
 */
public class WebViewProxy {
    private static final Executor RUN_IN_PLACE = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private static final Runnable LOG_DONE = new Runnable() {
        @Override
        public void run() {
            Logger.d("WebViewProxy: proxy setting applied");
        }
    };

    private WebViewProxy() {}

    /**
     * @return whether the proxy was set
     */
    public static boolean configure(WebView webView, Class<? extends Application> applicationClass, String host, int port) {
        if (!isSupported()) {
            Logger.e(WebViewProxy.class, "proxy override not supported by this WebView; "
                    + applicationClass.getSimpleName() + " web views stay direct");
            return false;
        }
        final ProxyConfig config = new ProxyConfig.Builder()
                .addProxyRule(host + ":" + port)
                .build();
        ProxyController.getInstance().setProxyOverride(config, RUN_IN_PLACE, LOG_DONE);
        return true;
    }

    /**
     * Back to direct connections for the application's web views.
     */
    public static void restore(Context applicationContext, Class<? extends Application> applicationClass) {
        if (isSupported()) {
            ProxyController.getInstance().clearProxyOverride(RUN_IN_PLACE, LOG_DONE);
        }
    }

    private static boolean isSupported() {
        try {
            return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
