/*
 * Converts between dp and pixels using display metrics from an injected context or, if none is
 * set, from BzApp.get().
 */
package com.dorvotro.utils.graphics;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dorvotro.app.BzApp;

public class Units {
    private static Context context;

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. Example: dp 3 at density 1.5
     * gives 4.5 + 0.5, so 5.
     */
    public static int dp2px(int dp) {
        return (int) (dp * context().getResources().getDisplayMetrics().density + 0.5);
    }

    public static float px2dp(int px) {
        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        // densityDpi/160 is the scale factor. Example: at 480 dpi, 30 px gives 10 dp.
        return px / (dm.densityDpi / 160.0f);
    }

    private static Context context() {
        return context != null ? context : BzApp.get();
    }

    public static void setContext(Context c) {
        context = c;
    }
}
