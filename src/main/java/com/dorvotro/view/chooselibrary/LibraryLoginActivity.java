/*
 * Shows the sign-in form for the library chosen in LibraryController, and fills it in only once
 * the controller reports that library's login info as loaded. onCreate stops early unless the base
 * class has started the controller; otherwise it may show a privacy-policy prompt, and rejecting
 * that prompt navigates back. onLoadStateChange either hides the form behind a loading modal,
 * shows a load error, or calls onLibraryLoginInfoLoaded, which fills the header and picks an
 * open-access or a regular layout. Both layouts wire the input fields and the continue button to
 * attemptLibraryLogin. That method validates the fields, builds credentials and passes them to
 * LibraryController; in open-access mode it also requires a role chosen through mRoleForOaSignUp.
 */
package com.dorvotro.view.chooselibrary;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.GlobalState;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.models.core.library.LibraryAuthCredentials;
import com.dorvotro.models.core.library.LibraryLoginInfo;
import com.dorvotro.models.core.library.RoleForOaSignUp;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PrivacyPolicyManager;
import com.dorvotro.view.activities.BaseActivity;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for displaying the login view for the chosen library.
 */
public class LibraryLoginActivity extends BaseActivity
{
    /**
     * Alpha for role buttons that are not picked. Every role button starts at this value and drops
     * back to it whenever another role is tapped.
     */
    private static final float ALPHA_FOR_UNSELECTED_OA_BUTTON = 0.3f;
    private static final float ALPHA_FOR_SELECTED_OA_BUTTON = 1;
    /**
     * Intent extra key. When the extra is absent, getBooleanExtra falls back to true, so the
     * privacy prompt is shown by default.
     */
    public static final String INTENT_PARAM__SHOW_PRIVACY_POLICY = "SHOW_PRIVACY_POLICY";

    /**
     * Role picked from the open-access buttons. It is null until the user taps one, and it is
     * reset to null each time the open-access layout is rebuilt; attemptLibraryLogin refuses an
     * open-access login while it is null.
     */
    private RoleForOaSignUp mRoleForOaSignUp = null;

    /**
     * The role buttons currently inserted in the form, or null when none have been inserted yet.
     */
    private View mOaButtons = null;


    @Override public void onCreate(Bundle savedInstanceState)
    {
        // A false return means the base class has already redirected to another activity, so no
        // layout is set and the privacy prompt is skipped.
        if (!super.onCreateWithControllerStartedElseForwardToEntryPoint(savedInstanceState))
        {
            // Exit because we would have already been forwarded to the relevant activity so no more UI initialization is required
            return;
        }
        setContentView(R.layout.activity_library_login);
        // Uses the chosen library's name as a provisional title; onLibraryLoginInfoLoaded later
        // replaces it with the name from the loaded login info.
        initActionBar(LibraryController.get().chosenLibrary().name);
        // Display the privacy policy modal dialog, if this extra is not set we assume to show it
        if(getIntent().getBooleanExtra(INTENT_PARAM__SHOW_PRIVACY_POLICY, true))
        {
            PrivacyPolicyManager.confirm(this, new PrivacyPolicyManager.PrivacyPolicyCallback()
            {
                @Override
                public void onPolicyAccepted() { }

                @Override
                public void onPolicyRejected()
                {
                    // Rejecting the policy triggers the same controller back action as the back
                    // key, so the user cannot stay on the form without accepting.
                    LibraryController.get().actions().back();
                }
            });
        }
    }

    private void onLibraryLoginInfoLoaded(LibraryLoginInfo libraryLoginInfo)
    {
        hideLoadingModal();
        // Undoes the INVISIBLE set by onLoadStateChange while loading, so the form only appears
        // once it has been filled.
        contentHolder().setVisibility(View.VISIBLE);
        setHeaderTextAndLogo(libraryLoginInfo);
        setActionBarText(libraryLoginInfo.name);
        showLibrarySpecificAuthView(libraryLoginInfo);
    }

    private void showLibrarySpecificAuthView(final LibraryLoginInfo libraryLoginInfo)
    {
        if (libraryLoginInfo.isOpenAccess())
        {
            configureOpenAccessLayout(libraryLoginInfo);
        }
        else
        {
            configureNonOpenAccessAuthLayout(libraryLoginInfo);
        }
    }

    private View getOaButton(RoleForOaSignUp roleForOaSignUp)
    {
        // Looks up the role's view id in this activity's view tree, so it finds a button only
        // after open_access_occupation_buttons has been inserted into the form.
        return findViewById(roleForOaSignUp.buttonId());
    }

    private void dimAllOaButtons()
    {
        for (final RoleForOaSignUp roleForOaSignUp : RoleForOaSignUp.values())
        {
            final View button = getOaButton(roleForOaSignUp);
            button.setAlpha(ALPHA_FOR_UNSELECTED_OA_BUTTON);
        }
    }

    private void configureOpenAccessLayout(final LibraryLoginInfo libraryLoginInfo)
    {
        // Passes every field index from 0 up to MAX_AUTH_FIELDS - 1 to LibraryAuthViewUtils, which
        // sets up each field from the login info.
        for (int i = 0; i < LibraryLoginInfo.MAX_AUTH_FIELDS; i++)
        {
            configureAuthInputField(contentHolder(), i, libraryLoginInfo);
        }
        // In open-access mode the link button is hidden, leaving only the continue button.
        getNthButton(0).setVisibility(View.GONE);
        configureContinueButton(libraryLoginInfo);
        final ViewGroup contentContainer = (ViewGroup) findViewById(R.id.content_holder_inner);

        // If the login info loads again, the previously inserted role buttons are removed first so
        // the form never shows two rows of them.
        if (mOaButtons != null)
        {
            contentContainer.removeView(mOaButtons);
        }
        final View oaButtons = View.inflate(this, R.layout.open_access_occupation_buttons, null);

        // The input wrapper at index 2 is the anchor, and the role buttons go directly after it;
        // for example, if that wrapper is child 4 of the container, the buttons are inserted as
        // child 5.
        final View password = LibraryAuthViewUtils.getNthInputFieldWrapper(contentHolder(), 2);
        final int passwordIndex = contentContainer.indexOfChild(password);
        contentContainer.addView(oaButtons, passwordIndex + 1);
        mOaButtons = oaButtons;

        // The freshly inflated buttons carry no selection, so the remembered role is cleared and
        // every button starts dimmed.
        mRoleForOaSignUp = null;
        dimAllOaButtons();
        for (final RoleForOaSignUp roleForOaSignUp : RoleForOaSignUp.values())
        {
            final View button = getOaButton(roleForOaSignUp);
            // Each listener captures its own button and role. A tap dims all buttons and then
            // brightens only this one, so exactly one role appears selected and is remembered.
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    dimAllOaButtons();
                    button.setAlpha(ALPHA_FOR_SELECTED_OA_BUTTON);
                    mRoleForOaSignUp = roleForOaSignUp;
                }
            });
        }
        // The open-access layout always hides the local-storage disclaimer.
        hideLocalCredentialStorageDisclaimer();
    }

    private void configureNonOpenAccessAuthLayout(final LibraryLoginInfo libraryLoginInfo)
    {
        for (int i = 0; i < LibraryLoginInfo.MAX_AUTH_FIELDS; i++)
        {
            configureAuthInputField(contentHolder(), i, libraryLoginInfo);
        }
        configureLinkButton(libraryLoginInfo);
        configureContinueButton(libraryLoginInfo);

        // The disclaimer stays visible only when at least one credential is stored locally.
        if (!libraryLoginInfo.requiresAtLeastOneCredentialStoredLocally())
        {
            hideLocalCredentialStorageDisclaimer();
        }
    }

    private View contentHolder()
    {
        return findViewById(R.id.content_holder);
    }

    private static String getLoginInfoTitle(LibraryLoginInfo libraryLoginInfo)
    {
        // Returns an empty string for a null or empty title, which makes setHeaderTextAndLogo hide
        // the title view.
        return StringUtils.isNotEmpty(libraryLoginInfo.nativeLoginInfoTitle) ? libraryLoginInfo.nativeLoginInfoTitle : "";
    }

    private String getLoginInfoDescription(LibraryLoginInfo libraryLoginInfo)
    {
        if (libraryLoginInfo.isOpenAccess())
        {
            // Open-access libraries always show this fixed app text and ignore any description
            // sent by the backend.
            return getString(R.string.login_open_access_text);
        }
        else
        {
            if (StringUtils.isNotEmpty(libraryLoginInfo.nativeLoginInfoDescription))
            {
                return libraryLoginInfo.nativeLoginInfoDescription;
            }
            libraryLoginInfo.requiresAtLeastOneCredentialStoredLocally();
            // An empty description makes setHeaderTextAndLogo hide the description view.
            return "";
        }
    }

    private void setHeaderTextAndLogo(LibraryLoginInfo libraryLoginInfo)
    {
        // Find the views
        final TextView libraryNameTextView        = (TextView)  findViewById(R.id.library_name);
        final TextView libraryLoginTitleTextView  = (TextView)  findViewById(R.id.library_login_title);
        final TextView libraryLoginDescView       = (TextView)  findViewById(R.id.library_login_description);
        final ImageView libraryLogoImageView      = (ImageView) findViewById(R.id.library_logo);
        final View libraryNameWrapper             = findViewById(R.id.library_name_wrapper);

        // Read the values from the library
        final String libraryName = libraryLoginInfo.name;
        final String loginTitle = getLoginInfoTitle(libraryLoginInfo);
        final String loginDesc = getLoginInfoDescription(libraryLoginInfo);
        final String aName = LibraryController.get().chosenLibrary().chosenAliasName;
        // Wraps the alias in parentheses, so "Main" becomes "(Main)"; a null or empty alias gives
        // "", which hides the alias view.
        final String aliasName = StringUtils.isNotEmpty(aName) ? ("(" + aName  + ")") : "";
        // Picasso loads the logo from the URL after GlobalState adds its cache-buster to it.
        final String logoUrl = GlobalState.urlWithCacheBuster(libraryLoginInfo.logo);

        // Configure the logo and remember whether we originally had a library name or not
        Picasso.get()
                .load(logoUrl)
                .into(libraryLogoImageView);
        // Only display the library name in the header if the logo can't already hold that information
        final boolean shouldDisplayLibraryName = !libraryLoginInfo.logoHasLibraryName && StringUtils.isNotEmpty(libraryName);

        final boolean hasLoginTitle = StringUtils.isNotEmpty(loginTitle);
        final boolean hasLoginDescription = StringUtils.isNotEmpty(loginDesc);
        final boolean hasAliasName = StringUtils.isNotEmpty(aliasName);

        // The alias goes in the subtext under the library name when the name is shown; otherwise
        // it uses the alias view in the login-title area.
        final TextView libraryAliasTextView       = (TextView)  findViewById(shouldDisplayLibraryName ? R.id.library_alias_name_subtext : R.id.library_login_alias_name);

        if (hasAliasName)
        {
            libraryAliasTextView.setVisibility(View.VISIBLE);
            libraryAliasTextView.setText(aliasName);
        }
        else
        {
            libraryAliasTextView.setVisibility(View.GONE);
        }

        // Set or hide the header fields
        if (shouldDisplayLibraryName)
        {
            libraryNameWrapper.setVisibility(View.VISIBLE);
            libraryNameTextView.setText(libraryName);
        }
        else
        {
            // Configure the logo to take up extra horizontal space
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)libraryLogoImageView.getLayoutParams();
            if (params != null)
            {
                // A weight of 1 lets the logo take the width left free by the hidden name wrapper.
                // This step is skipped when the logo has no layout params yet.
                params.weight = 1;
            }
            libraryNameWrapper.setVisibility(View.GONE);
        }

        if (hasLoginTitle)
        {
            libraryLoginTitleTextView.setVisibility(View.VISIBLE);
            libraryLoginTitleTextView.setText(loginTitle);
        }
        else
        {
            libraryLoginTitleTextView.setVisibility(View.GONE);
        }
        if (hasLoginDescription)
        {
            libraryLoginDescView.setVisibility(View.VISIBLE);
            libraryLoginDescView.setText(loginDesc);
        }
        else
        {
            libraryLoginDescView.setVisibility(View.GONE);
        }
    }

    private TextView getDisclaimerTextView()
    {
        return (TextView) findViewById(R.id.disclaimer_text);
    }

    private Button getNthButton(int nth)
    {
        // Maps index 0 to the link button and index 1 to the continue button; any other index
        // yields null.
        switch (nth)
        {
            case 0:
                return (Button) findViewById(R.id.auth_button_1);
            case 1:
                return (Button) findViewById(R.id.auth_button_2);
            default:
                return null;
        }
    }

    private void hideLocalCredentialStorageDisclaimer()
    {
        getDisclaimerTextView().setVisibility(View.GONE);
    }

    private void configureLinkButton(final LibraryLoginInfo libraryLoginInfo)
    {
        final Button linkButton = getNthButton(0);
        // The link button is shown only when the login info has a link URL; its label falls back
        // to the app's login-help string.
        if (StringUtils.isNotEmpty(libraryLoginInfo.nativeLoginInfoLinkUrl))
        {
            linkButton.setVisibility(View.VISIBLE);
            // Use the secondary/grey color as the background
            linkButton.setBackgroundResource(R.drawable.grey_rounded_button_background);

            // Use the nativeLoginInfoLinkLabel or created one if one not provided on the backend
            if (StringUtils.isNotEmpty(libraryLoginInfo.nativeLoginInfoLinkLabel))
            {
                linkButton.setText(libraryLoginInfo.nativeLoginInfoLinkLabel);
            }
            else
            {
                linkButton.setText(getString(R.string.login_help));
            }

            linkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onLinkButtonClicked(libraryLoginInfo);
                }
            });
        }
        else
        {
            linkButton.setVisibility(View.GONE);
        }
    }

    private void configureContinueButton(final LibraryLoginInfo libraryLoginInfo)
    {
        final Button nativeLoginBtn = getNthButton(1);
        // Uses the backend's continue label when present, otherwise the app's generic continue
        // string.
        if (StringUtils.isNotEmpty(libraryLoginInfo.nativeLoginInfoContinueLabel))
        {
            nativeLoginBtn.setText(libraryLoginInfo.nativeLoginInfoContinueLabel);
        }
        else
        {
            nativeLoginBtn.setText(R.string.content_description_continue);
        }
        nativeLoginBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                attemptLibraryLogin(libraryLoginInfo);
            }
        });
    }

    private void configureAuthInputField(View contentHolder, int inputFieldIndex, final LibraryLoginInfo libraryLoginInfo)
    {
        // The Runnable runs attemptLibraryLogin, so any field action that LibraryAuthViewUtils
        // binds to it logs in exactly as the continue button does.
        LibraryAuthViewUtils.configureAuthInputField(contentHolder, inputFieldIndex, libraryLoginInfo, new Runnable()
        {
            @Override
            public void run()
            {
                attemptLibraryLogin(libraryLoginInfo);
            }
        });
    }

    private void attemptLibraryLogin(final LibraryLoginInfo libraryLoginInfo)
    {
        // If the fields fail this check, the method does nothing further here.
        if (LibraryAuthViewUtils.areCredentialsOk(contentHolder(), libraryLoginInfo))
        {
            // An open-access sign-up needs a role; without one the user gets a toast and no login
            // request is sent.
            if (libraryLoginInfo.isOpenAccess() && mRoleForOaSignUp == null)
            {
                BzApp.get().showShortToastMessage(R.string.please_choose_an_occupation);
            }
            else
            {
                // get all in-use credentials
                String[] allCredentials = LibraryAuthViewUtils.getAllCredentials(contentHolder(), libraryLoginInfo);
                // Open access builds sign-up credentials that include the chosen role; every other
                // library builds plain credentials from the same field values.
                final LibraryAuthCredentials libraryAuthCredentials =
                        libraryLoginInfo.isOpenAccess()
                        ? LibraryAuthCredentials.newOpenAccessCredentials(libraryLoginInfo, allCredentials, mRoleForOaSignUp)
                        : LibraryAuthCredentials.newInstanceWithCredentials(libraryLoginInfo, allCredentials);

                LibraryController.get().actions().loginToLibrary(libraryAuthCredentials);
            }
        }
    }

    public void onLinkButtonClicked(final LibraryLoginInfo libraryLoginInfo)
    {
        final String url = libraryLoginInfo.nativeLoginInfoLinkUrl;
        // The URL is checked again here because this public method can be called without going
        // through configureLinkButton; an empty URL is only logged.
        if (StringUtils.isNotEmpty(url))
        {
            AndroidDeviceUtils.openUrlInExternalWebBrowser(this, url);
        }
        else
        {
            Logger.e("Invalid login help url: " + url);
        }
    }

    @Override
    public void onLoadStateChange(ControllerState<?> state)
    {
        // LOADING hides the form, LOAD_FAILED shows an error, and any loaded state fills the form;
        // other states change nothing here.
        if (state.loadState == LoadState.LOADING)
        {
            // Only configure contentHolder for loading because the contentHolder will be visible in other states
            contentHolder().setVisibility(View.INVISIBLE);
            showLoadingModal(R.string.loading_library_login_info);
        }
        else if (state.loadState == LoadState.LOAD_FAILED)
        {
            showLoadingModalError(R.string.library_login_load_failed);
        }
        else if (state.loadState.loadedWithOrWithoutBzAuth())
        {
            // Both loaded variants read the login info from the controller, not from the state
            // object.
            final LibraryLoginInfo loginInfo = LibraryController.get().loginInfo();
            onLibraryLoginInfoLoaded(loginInfo);
        }

    }

    @Override
    public void onBackPressed()
    {
        // Back is delegated to the controller, which decides where to go, rather than using the
        // default finish.
        LibraryController.get().actions().back();
    }
}
