package org.chromium.support_lib_glue;

import com.dorvotro.app.WebViewBrowser;

import org.chromium.support_lib_boundary.util.Features;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Executor;

/**
 * The host's part (see WebViewBrowser): the entry that androidx.webkit looks up in the WebView
 * provider's class loader, as an installed WebView has it. This provider offers one feature, the
 * proxy override, which WebViewBrowser's loads follow.
 */
public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        final InvocationHandler proxyController = (proxy, method, args) -> {
            // setProxyOverride(String[][] rules, String[] bypassRules, Runnable listener, Executor executor)
            // and clearProxyOverride(Runnable listener, Executor executor)
            final boolean set = method.getName().equals("setProxyOverride");
            WebViewBrowser.setProxy(set ? ((String[][]) args[0])[0][1] : null);
            ((Executor) args[args.length - 1]).execute((Runnable) args[args.length - 2]);
            return null;
        };
        return (proxy, method, args) -> method.getName().equals("getSupportedFeatures") ? new String[] {Features.PROXY_OVERRIDE}
                : method.getName().equals("getProxyController") ? proxyController : null;
    }
}
