/*
 * Static helpers that create WebViews, run a draggable floating navigation HUD over a WebView, and
 * manage the user agent, cookies and cache through the platform WebSettings and CookieManager. The
 * HUD is inflated into a caller's container, and its four image buttons share one touch listener.
 * That listener drags the HUD and treats a down-then-up touch with no move in between as a tap. A
 * tap goes to the back, forward or refresh-or-stop helper. refreshWebViewNavButtons re-tints the
 * buttons from the WebView's history and the client's loading state, so it must be run again after
 * those change. The cookie helpers act on the process-wide CookieManager singleton.
 */
package com.dorvotro.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dorvotro.R;
import com.dorvotro.app.Events;
import com.dorvotro.models.analytics.CrashReporting;
import com.dorvotro.models.crawling.CrawlStepsExecutor;
import com.dorvotro.view.widgets.SimplifiedWebViewClient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableFloat;

public class WebViewUtils {
    private static final String FALLBACK_USER_AGENT_STRING = "unknown";
    private static String LOG_TAG = "WebViewUtils";

    /**
     * Inflates the layout attached to container, then finds the HUD root by id inside container,
     * so container must end up holding the web_view_hud_root view.
     */
    public static View newFloatingWebViewHud(Activity activity, ViewGroup container) {
        LayoutInflater inflater = activity.getLayoutInflater();
        inflater.inflate(R.layout.web_view_hud, container);
        return container.findViewById(R.id.web_view_hud_root);
    }

    /**
     * Construction failure of any Throwable kind is reported as an OsCrash event and then rethrown
     * as a checked Exception. clearCache and the user-agent fallback catch it.
     */
    public static WebView newWebView(Context context) throws Exception {
        try {
            // enables text entering functionality.
            return new WebView(context) {
                @Override
                public boolean onCheckIsTextEditor() {
                    return true;
                }
            };
        } catch (Throwable e) {
            // The report is sent before rethrowing, so the failure is recorded even if the caller
            // swallows the exception.
            CrashReporting.CrashReport crashReport = CrashReporting.generateCrashReport(Thread.currentThread(), e);
            Events.send("Error", "OsCrash", crashReport.eventLabel, null, crashReport.eventExtras);

            throw new Exception("Issue instantiating WebView", e);
        }
    }

    public static void setTouchListenersForFloatingHud(Activity androidActivity,
                                                       final View webViewHud,
                                                       final WebView webView,
                                                       final SimplifiedWebViewClient webViewClient) {

        // dX and dY hold the offset from the finger's raw screen position to the HUD's top-left
        // corner at ACTION_DOWN. They are mutable wrappers because the anonymous listener can only
        // capture final locals.
        final MutableFloat dX = new MutableFloat();
        final MutableFloat dY = new MutableFloat();
        final ImageView backButton = (ImageView) webViewHud.findViewById(R.id.web_view_hud_back);
        final ImageView refreshButton = (ImageView) webViewHud.findViewById(R.id.web_view_hud_reload);
        final ImageView forwardButton = (ImageView) webViewHud.findViewById(R.id.web_view_hud_forward);
        final ImageView openButton = (ImageView) webViewHud.findViewById(R.id.web_view_hud_background);

        View.OnTouchListener onHudTouchListener = new View.OnTouchListener() {
            // Holds the previous action so ACTION_UP can tell a tap (DOWN then UP) from the end of
            // a drag (a MOVE in between); -1 means no touch has been seen yet.
            private int mLastAction = -1;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Example: HUD at x=200 with the finger at rawX=260 gives dX=-60. A move
                        // to rawX=300 then puts the HUD at 240, so the finger keeps the same spot
                        // on it.
                        dX.setValue(webViewHud.getX() - event.getRawX());
                        dY.setValue(webViewHud.getY() - event.getRawY());
                        mLastAction = MotionEvent.ACTION_DOWN;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float newX = (float) dX.getValue() + event.getRawX();
                        float newY = (float) dY.getValue() + event.getRawY();
                        float viewWidth = webViewHud.getMeasuredWidth();
                        float viewHeight = webViewHud.getMeasuredHeight();
                        float parentWidth = ((ViewGroup) webViewHud.getParent()).getMeasuredWidth();
                        float parentHeight = ((ViewGroup) webViewHud.getParent()).getMeasuredHeight();

                        // Clamps the HUD inside its parent on each axis. Example: parent width
                        // 1080, HUD width 200, newX 950 becomes 880; a negative newX becomes 0.
                        if (newX < 0) {
                            newX = 0f;
                        } else if (newX + viewWidth > parentWidth) {
                            newX = parentWidth - viewWidth;
                        }

                        if (newY < 0) {
                            newY = 0f;
                        } else if (newY + viewHeight > parentHeight) {
                            newY = parentHeight - viewHeight;
                        }

                        webViewHud.setX(newX);
                        webViewHud.setY(newY);

                        Log.e("BLAH", (event.getRawX() + dX.floatValue()) + ", " + (event.getRawY() + dY.floatValue()));
                        mLastAction = MotionEvent.ACTION_MOVE;
                        break;

                    case MotionEvent.ACTION_UP:
                        // Only a touch with no MOVE counts as a click, and the touched view's id
                        // picks the action. After a drag, UP is consumed with no action.
                        if (mLastAction == MotionEvent.ACTION_DOWN) {
                            if (view.getId() == R.id.web_view_hud_back) {
                                onHudBackClicked(webView);
                            } else if (view.getId() == R.id.web_view_hud_reload) {
                                // Passing false leaves the refresh icon's rotation, padding and
                                // offset as they are. Passing a null open button leaves that
                                // button's click listener unchanged.
                                boolean restyleRefreshButton = false;
                                onHudRefreshOrStopClicked(androidActivity, webView, webViewClient, backButton, refreshButton, forwardButton, null, restyleRefreshButton);
                            } else if (view.getId() == R.id.web_view_hud_forward) {
                                onHudForwardClicked(webView);
                            } else {
                                // The open button, and any other id, returns false, so this UP is
                                // passed on to the view's own touch handling.
                                return false;
                            }
                        }
                        break;

                    default:
                        // Other actions, such as ACTION_CANCEL, are left unconsumed.
                        return false;
                }
                return true;
            }
        };

        // Because all four buttons share one listener, dragging any of them moves the whole HUD.
        backButton.setOnTouchListener(onHudTouchListener);
        refreshButton.setOnTouchListener(onHudTouchListener);
        forwardButton.setOnTouchListener(onHudTouchListener);
        openButton.setOnTouchListener(onHudTouchListener);
    }

    /**
     * Does nothing when webView is null or there is no forward history.
     */
    public static void onHudForwardClicked(WebView webView) {
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * Does nothing when webView is null or there is no back history.
     */
    public static void onHudBackClicked(WebView webView) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Toggles on the client's loading flag. While loading, it stops the load and at once refreshes
     * the buttons so the stop icon turns back into refresh. Otherwise it reloads and calls
     * callOnLoadingStarted on the client, without touching the buttons here. A null webView or
     * client makes it a no-op.
     */
    public static void onHudRefreshOrStopClicked(Activity activity, WebView webView, SimplifiedWebViewClient webViewClient, ImageView backButton, ImageView refreshButton, ImageView forwardButton, ImageView openButton, boolean restyleRefreshButton) {
        if (webView != null && webViewClient != null) {
            if (webViewClient.isLoading()) {
                webView.stopLoading();
                refreshWebViewNavButtons(activity, webView, webViewClient, backButton, refreshButton, forwardButton, openButton, restyleRefreshButton);
            } else {
                webView.reload();
                webViewClient.callOnLoadingStarted();
            }
        }
    }

    /**
     * webView and webViewClient may be null, which leaves back and forward disabled and shows the
     * refresh icon. backButton, refreshButton and forwardButton must be non-null; openButton may
     * be null.
     */
    public static void refreshWebViewNavButtons(final Activity activity,                // activity (to access resources)
                                                final WebView webView,                  // webView to determine whether to enable/disable back/forward
                                                SimplifiedWebViewClient webViewClient,  // to determine whether the page is in the progress of loading
                                                ImageView backButton,                   // imageViews that will be dimmed/enabled based on whether the corresponding functionality is available
                                                ImageView refreshButton,
                                                ImageView forwardButton,
                                                ImageView openButton,
                                                boolean restyleRefreshButton) {

        int enabledColor = activity.getResources().getColor(R.color.electric_blue);
        int disabledColor = activity.getResources().getColor(R.color.list_view_item_divider);

        // back
        if (webView != null && webView.canGoBack()) {
            backButton.setColorFilter(enabledColor);
        } else {
            // A disabled button also loses any click listener. The enabled branch sets none, so
            // navigation taps go through the touch listener.
            backButton.setOnClickListener(null);
            backButton.setColorFilter(disabledColor);
        }

        // forward
        if (webView != null && webView.canGoForward()) {
            forwardButton.setColorFilter(enabledColor);
        } else {
            forwardButton.setOnClickListener(null);
            forwardButton.setColorFilter(disabledColor);
        }

        // reload
        Drawable refreshDrawable = activity.getDrawable(R.drawable.ic_redo_regular);
        Drawable stopDrawable = activity.getDrawable(R.drawable.ic_times_light__close);

        int refreshPadDp;
        float refreshTranslationDp;
        float refreshRotationDegrees;
        // While loading, the stop icon is shown untilted. When idle, the refresh icon is shown
        // tilted and shifted.
        if (webViewClient != null && webViewClient.isLoading()) {
            refreshButton.setImageDrawable(stopDrawable);
            refreshPadDp = 12;
            refreshTranslationDp = 0;
            refreshRotationDegrees = 0;
        } else {
            refreshButton.setImageDrawable(refreshDrawable);
            refreshPadDp = 16;
            refreshTranslationDp = 2;
            refreshRotationDegrees = -45;
        }

        // When false, only the drawable changes, and the rotation, padding and offset keep
        // whatever was last applied.
        if (restyleRefreshButton) {
            int refreshPad = (int) AndroidViewUtils.convertDpToPx(activity, refreshPadDp);
            // The cast to int makes the vertical offset a whole number of pixels.
            float refreshTranslation = (int) AndroidViewUtils.convertDpToPx(activity, refreshTranslationDp);
            refreshButton.setRotation(refreshRotationDegrees);
            refreshButton.setPadding(refreshPad, refreshPad, refreshPad, refreshPad);
            refreshButton.setTranslationY(refreshTranslation);
        }

        // button for opening the page in another app
        if (openButton != null) {
            // The listener reads webView.getUrl() at click time, so it opens whatever page is
            // current then. Calling this method again replaces the listener.
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (webView != null) {
                        AndroidViewUtils.openUrlInOtherApp(activity, webView.getUrl());
                    }
                }
            });
        }
    }

    /**
     * Logs the script, runs it asynchronously, and writes the result string to the crawl-testing
     * log when the callback fires. webView must be non-null, and like other WebView calls this
     * must run on the UI thread.
     */
    public static void evaluateJavascript(WebView webView, String js) {
        Logger.i(LOG_TAG, "doing javascript: " + js);
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                CrawlStepsExecutor.logForCrawlTesting("Javascript evaluated with result: " + s);
            }
        });
    }

    /**
     * Creates the legacy sync manager first. It then removes all cookies asynchronously with no
     * callback, so removal may not be finished when this returns.
     */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * WebView cache is per application, so clearing it through a throwaway instance clears it for
     * every WebView. A creation failure is logged and swallowed.
     */
    public static void clearCache(Context context) {
        try {
            WebView webView = WebViewUtils.newWebView(context);
            webView.clearCache(true);
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * Falls back in three tiers: the WebSettings default, then a real WebView's settings, then the
     * fixed fallback string. A null context goes straight to the fallback.
     */
    public static String getUserAgent(Context context) {
        return context != null ? getUserAgentFromWebSettings(context) : FALLBACK_USER_AGENT_STRING;
    }

    private static String getUserAgentFromWebSettings(Context context) {
        try {
            // gets the user agent without instantiating a webview
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            return getUserAgentFromAnActualWebViewInstance(context);
        }
    }

    /**
     * Creating the WebView can itself fail, and then the fallback string is returned instead of an
     * exception.
     */
    private static String getUserAgentFromAnActualWebViewInstance(Context context) {
        try {
            WebSettings settings = newWebView(context).getSettings();
            return settings.getUserAgentString();
        } catch (Throwable e) {
            return FALLBACK_USER_AGENT_STRING;
        }
    }

    /**
     * Applies one flag to three switches: general acceptance, file-scheme cookies (a static
     * CookieManager setting) and third-party cookies for this webView only. The log records the
     * values before they change.
     */
    public static void setAllowCookies(WebView webView, boolean val) {
        // --- console logs for debugging
        Logger.e("Setting allow cookies, current values are acceptCookiesInGeneral=" + CookieManager.getInstance().acceptCookie() + " and acceptThirdPartyCookies=" + CookieManager.getInstance().acceptThirdPartyCookies(webView) + " acceptFileSchemeCookies=" + CookieManager.allowFileSchemeCookies());

        CookieManager.getInstance().setAcceptCookie(val);
        CookieManager.setAcceptFileSchemeCookies(val);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, val);
    }

    public static void flushCookiesToDisk() {
        CookieManager.getInstance().flush();
    }

    /**
     * Reads the cookie string for the domain and rewrites each cookie name with an empty value and
     * a past expiry so the store drops it, then flushes. A null or empty cookie string does
     * nothing, not even a flush.
     */
    public static void removeCookiesForDomain(String domain) {
        CookieManager cm = CookieManager.getInstance();
        String cookies = cm.getCookie(domain);
        if (StringUtils.isNotEmpty(cookies)) {
            for (String s : splitCookieString(cookies)) {
                // Only index 0 is used, so a value that itself contains '=' is still fine.
                // Example: " sid=a=b" yields the name "sid" after trimming.
                String [] next = s.split("=");
                String name = next[0].trim();
                cm.setCookie(domain, name + "=; Expires=Wed, 31 Dec 2000 23:59:59 GMT");
            }
            flushCookiesToDisk();
        }
    }

    /**
     * Pieces after the first keep their leading space, which callers must trim.
     */
    public static String[] splitCookieString(String cookies) {
        return cookies.split(";");
    }
}
