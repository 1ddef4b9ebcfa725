/*
 * Carries the settings for one web sign-in attempt: the gateway URL, library id, SSO flag, prior
 * authentication state and an optional result callback. The callback is handed out wrapped so that
 * a failure is reported only if no result has already been delivered.
 */
package com.dorvotro.models.auth;

import com.dorvotro.utils.Callback;

import java.io.Serializable;

import javax.annotation.Nullable;

public class BzAuthWebViewInfo implements Serializable {

    private BzGatewayUrl mDefaultGatewayUrl;
    private boolean mWasAlreadyAuthenticated;
    /**
     * Transient, so a deserialized instance has no callback and applandCallback then returns null.
     */
    private transient Callback<BzAuthSignInStep> mApplandCallback;
    private int mLibraryId;
    private boolean mSsoEnabled;
    /**
     * Shared by every wrapper that applandCallback returns, since it lives on this instance rather
     * than in each wrapper.
     */
    private boolean mAlreadyCalledSuccessOrFailureOnce = false;

    public BzAuthWebViewInfo(BzGatewayUrl defaultGatewayUrl,
                             @Nullable Callback<BzAuthSignInStep> callback,
                             boolean wasAlreadyAuthenticated,
                             int libraryId,
                             boolean ssoEnabled) {
        mWasAlreadyAuthenticated = wasAlreadyAuthenticated;
        mApplandCallback = callback;
        mDefaultGatewayUrl = defaultGatewayUrl;
        mLibraryId = libraryId;
        mSsoEnabled = ssoEnabled;
    }

    /**
     * Mainly used for TESTS but can also be handy for debugging.
     */
    public static BzAuthWebViewInfo newInstanceForTestsOrDebugging(
            final boolean wasAlreadyAuthenticated) {
        // Builds an instance with an empty CLIENT_GENERATED URL, no callback, library id -1 and
        // SSO off.
        return new BzAuthWebViewInfo(new BzGatewayUrl("", BzGatewayUrl.BzGatewayUrlSource.CLIENT_GENERATED), null,
                wasAlreadyAuthenticated, -1, false);
    }

    public BzGatewayUrl url() {
        return mDefaultGatewayUrl;
    }

    public int libraryId() {
        return mLibraryId;
    }

    public boolean ssoEnabled() {
        return mSsoEnabled;
    }

    public boolean wasAlreadyAuthenticated() {
        return mWasAlreadyAuthenticated;
    }

    @Nullable
    public Callback<BzAuthSignInStep> applandCallback() {
        // Success is always forwarded, while failure is forwarded only as the first result. So
        // success then failure drops the failure, two failures forward only the first, and two
        // successes are both forwarded.
        if (mApplandCallback != null) {
            return new Callback<BzAuthSignInStep>() {

                @Override
                public void onSuccess(BzAuthSignInStep success) {
                    mAlreadyCalledSuccessOrFailureOnce = true;
                    mApplandCallback.onSuccess(success);
                }

                @Override
                public void onFailure(Throwable failure) {
                    if (!mAlreadyCalledSuccessOrFailureOnce) {
                        mAlreadyCalledSuccessOrFailureOnce = true;
                        mApplandCallback.onFailure(failure);
                    }
                }
            };
        }
        return null;
    }
}
