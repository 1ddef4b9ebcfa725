/*
 * Describes this app build and device to the CMS as the query params of the client-compatibility
 * request. Each value is fixed when the enum is first initialized, and a null or empty value is
 * sent as "unknown".
 */
package com.dorvotro.utils.versioning;

import android.os.Build;

import com.dorvotro.app.BzApp;
import com.dorvotro.models.v2api.urlparams.V2ApiUrlParam;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.WebViewUtils;

import org.apache.commons.lang.StringUtils;

// the params sent to the CMS with the client-compatibility request
public enum SunsetUrlParam implements V2ApiUrlParam {


    VERSION("2.37.0"),
    INTEGER_VERSION("10131"),
    PLATFORM("android"),
    SDK_VERSION(""+Build.VERSION.SDK_INT),
    DEVICE_MANUFACTURER(Build.MANUFACTURER),
    DEVICE_MODEL(Build.MODEL),
    DEVICE(Build.DEVICE),
    DEVICE_BRAND(Build.BRAND),
    /**
     * Read through the app context while the enum initializes, so it is computed once per process.
     */
    USER_AGENT(WebViewUtils.getUserAgent(BzApp.get()))

    ;


    /* default implementation */

    private final String mValue;

    private SunsetUrlParam(final String value) {
        // For example, an empty Build.BRAND is sent as "unknown".
        mValue = (StringUtils.isNotEmpty(value)) ? value : "unknown";
    }

    @Override
    public String paramName() {
        return PojoUtils.toEnglishLowerCase(name());
    }

    @Override
    public String raw() {
        return mValue;
    }

    @Override
    public boolean isSensitive() {
        return false;
    }


}
