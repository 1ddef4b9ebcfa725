/*
 * Represents each citation service that the settings screen can sign out of, pairing two string
 * resources with service-specific logic. Each constant implements three package-private hooks:
 * isEnabled reads a flag from the Library, isSignedIn checks wherever that service keeps its
 * credential, and signOut clears it. The credential lives in a different place for each constant:
 * an SDK singleton, shared preferences plus WebView cookies, WebView cookies alone, or the EndNote
 * model class.
 */
package com.dorvotro.view.settings;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.annotation.StringRes;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.sharing.EndNote;
import com.dorvotro.utils.WebViewUtils;
import com.evmetor.sdk.Evmetor;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.apache.commons.lang.StringUtils;

/**
 * Every constant has its own body, so a new constant must implement all three abstract hooks
 * declared at the end.
 */
public enum CitationService {
    EVMETOR(R.string.reset_evmetor,
            R.string.evmetor_cleared) {
        @Override
        void signOut(Library library) {
            Evmetor evmetorInstance = Evmetor.getInstance();
            // The SDK is told to sign out only when it reports a session, so signing out twice
            // makes no second SDK call.
            if(evmetorInstance.isSignedIn()) {
                evmetorInstance.signOut();
            }
        }

        @Override
        boolean isEnabled(Library library) {
            // The Library argument is read only by this hook; signOut and isSignedIn here rely on
            // the SDK singleton alone.
            return library.isEvmetorEnabled;
        }

        @Override
        boolean isSignedIn(Library library) {
            return Evmetor.getInstance().isSignedIn();
        }
    },
    ZOTERO(R.string.settings_button_text_forget_zotero_login,
            R.string.zotero_cleared) {
        @Override
        void signOut(Library library) {
            // Both stored keys are removed through one editor, and apply updates the in-memory
            // preferences at once, so isSignedIn returns false straight after this call.
            SharedPreferences prefs = BzApp.get().getSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("zotero_user_key");
            editor.remove("zotero_user_id");
            editor.apply();

            // Cookies for the service's domain are cleared too, so a WebView session does not
            // outlive the removed keys.
            WebViewUtils.removeCookiesForDomain("zotero.org");
        }

        @Override
        boolean isEnabled(Library library) {
            return library.isZoteroEnabled;
        }

        @Override
        boolean isSignedIn(Library library) {
            // A missing key defaults to an empty value, and isNotEmpty treats that the same as a
            // stored empty key: signed out.
            return StringUtils.isNotEmpty(BzApp.get().getSharedPreferences()
                    .getString("zotero_user_key", ""));
        }
    },
    REFWORKS(R.string.reset_refworks,
            R.string.refworks_cleared) {
        @Override
        void signOut(Library library) {
            // For this constant, sign-in state lives only in the WebView cookie store for the
            // library's configured server, so clearing those cookies is the whole sign-out.
            String refworksDomain = library.refworksServerName;
            WebViewUtils.removeCookiesForDomain(refworksDomain);
        }

        @Override
        boolean isEnabled(Library library) {
            return library.isRefworksEnabled;
        }

        @Override
        boolean isSignedIn(Library library) {
            String refworksDomain = library.refworksServerName;
            CookieManager cookieManager = CookieManager.getInstance();
            // getCookie returns every cookie for the URL as one "a=1; b=2" style string, or null
            // when there are none, and isNotEmpty covers both cases.
            String cookieString = cookieManager.getCookie(refworksDomain);

            if(StringUtils.isNotEmpty(cookieString)) {
                String[] cookies = WebViewUtils.splitCookieString(cookieString);
                // HttpUrl.get needs a full http or https URL and throws IllegalArgumentException
                // otherwise; the parsed URL gives Cookie.parse the host to check against.
                HttpUrl url = HttpUrl.get(refworksDomain);

                for(String cookie : cookies) {
                    // Cookie.parse returns null for a fragment it cannot parse, and that fragment
                    // is skipped rather than ending the scan.
                    Cookie okHttpCookie = Cookie.parse(url, cookie);
                    if(okHttpCookie != null) {
                        String okHttpCookieName = okHttpCookie.name();
                        // The match is case-sensitive: "app_session=abc" counts as signed in, but
                        // "SESSIONID=abc" does not.
                        if((okHttpCookieName !=  null) &&
                                okHttpCookieName.contains("session")) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    },
    ENDNOTE(R.string.reset_endnote,
            R.string.endnote_cleared) {
        @Override
        void signOut(Library library) {
            EndNote.signOut();
        }

        @Override
        boolean isEnabled(Library library) {
            return library.isEndnoteEnabled;
        }

        @Override
        boolean isSignedIn(Library library) {
            return EndNote.isSignedIn();
        }
    };

    /**
     * Resource ids fixed per constant and returned unchanged by the two getters below.
     */
    private final int mSettingsStringButtonId;
    private final int mSettingsStringToastId;

    CitationService(
            @StringRes final int settingsStringButtonId,
            @StringRes final int settingsStringToastId) {
        mSettingsStringButtonId = settingsStringButtonId;
        mSettingsStringToastId = settingsStringToastId;
    }

    public @StringRes int settingsStringButtonId() {
        return mSettingsStringButtonId;
    }
    public @StringRes int settingsStringToastId() {
        return mSettingsStringToastId;
    }

    /**
     * Package-private, so only classes in this package can drive these hooks, and each caller
     * supplies the Library to check.
     */
    abstract void signOut(Library library);
    abstract boolean isEnabled(Library library);
    abstract boolean isSignedIn(Library library);
}
