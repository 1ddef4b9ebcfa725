/*
 * Builds one page of the settings tab: a RelativeLayout whose row list is torn down and rebuilt
 * for whichever SettingsControllerState it is handed. init swaps the state, clears the button
 * holder and dispatches to one initFor… builder. refresh and onLoadStateChange later update parts
 * of the current state in place. Rows are added through a chain of addSection…/addSubsection…
 * helpers that ends at AndroidViewUtils.addButton, and their clicks call controller actions, open
 * confirmation dialogs or open URLs in the browser. The fields mLibraryPanel, mBzAccountPanel and
 * mEmailNotificationsButton are shared between the builders and the refresh methods, so a panel
 * refresh is only valid after the builder that creates its views has run.
 */
package com.dorvotro.view.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.ApiEnvInfo;
import com.dorvotro.app.BzApp;
import com.dorvotro.app.Events;
import com.dorvotro.app.FeatureFlag;
import com.dorvotro.app.GlobalState;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.SettingsController;
import com.dorvotro.controller.SettingsControllerState;
import com.dorvotro.models.auth.BzAuthManager;
import com.dorvotro.models.auth.BzAuthSignInStep;
import com.dorvotro.models.auth.BzAuthUserInfo;
import com.dorvotro.models.bookshelf.BookshelfManager;
import com.dorvotro.models.caching.V2ApiModelCaching;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.core.library.LibraryAuthCredentials;
import com.dorvotro.models.core.library.LibraryLoginInfo;
import com.dorvotro.models.notifications.NotificationAlarmUtils;
import com.dorvotro.models.v2api.EmailNotificationRate;
import com.dorvotro.models.v2api.V2ApiModelFetching;
import com.dorvotro.models.v2api.V2ApiRestUtils;
import com.dorvotro.utils.AndroidDeviceUtils;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.utils.Callback;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.RunnableWithArg;
import com.dorvotro.utils.Threading;
import com.dorvotro.view.activities.FiveTabActivity;
import com.dorvotro.view.activities.LoadStateListener;
import com.dorvotro.view.chooselibrary.LibraryAuthViewUtils;
import com.dorvotro.view.dialog.DialogUtils;
import com.dorvotro.view.widgets.GrayscaleTransformation;
import com.dorvotro.view.widgets.HasSubviews;
import com.dorvotro.view.widgets.IsPageViewForState;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * Implements IsPageViewForState through state() and pagePosition(), and LoadStateListener so
 * account text can follow auth load changes while the page is showing.
 */
public class SettingsPage extends RelativeLayout implements HasSubviews, IsPageViewForState<SettingsControllerState>, LoadStateListener {
	/**
	 * Suffix appended to every auth link label by setAuthLinkText, so a label "Help" is shown as
	 * "Help >".
	 */
	private static final String SETTINGS_LINK_ARROW = " >";

	/**
	 * Opened in the external browser by the first App Information button on the About page.
	 */
	private static String THIRDIRON_URL = "http://www.company.example";

	/**
	 * Owning tab subview; every context lookup in this class goes through it via tabActivity().
	 */
	private final SettingsTabSubview mSettingsTabSubview;
	/**
	 * Fixed at construction and returned unchanged by pagePosition().
	 */
	private final int mPagePosition;

	/**
	 * Library and account panels exist only while the state is MAIN; init nulls both before each
	 * rebuild and initForMain recreates them.
	 */
	private View mBzAccountPanel = null;
	private View mLibraryPanel = null;
	/**
	 * State the rows were last built for; null until the first init, and compared by identity
	 * there to skip needless rebuilds.
	 */
	private SettingsControllerState mSettingsState = null;
	/**
	 * Set by initForSupport to the red reset-user-data row.
	 */
	private View mResetUserDataButton = null;
	/**
	 * Looked up again on each refreshLibraryAccountPanel; while it is null, loadLibraryLogo does
	 * nothing.
	 */
	private ImageView mLibraryLogoImage = null;
	/**
	 * Created by initForSupport; refreshEmailNotificationsButton skips its work while this is
	 * null.
	 */
	private View mEmailNotificationsButton = null;


	/**
	 * Only inflates the static layout; no rows exist until init is called with a state.
	 */
	public SettingsPage(SettingsTabSubview settingsTabSubview, int pagePosition) {
		super(settingsTabSubview.tabActivity());

		mSettingsTabSubview = settingsTabSubview;
		mPagePosition = pagePosition;

		// Passing this as the root attaches the layout's children directly to the page, which is
		// what lets the later findViewById(R.id.settings_button_holder) calls resolve.
		inflate(settingsTabSubview.tabActivity(), R.layout.tab_subview__settings_page, this);
	}


	@Override
	public int pagePosition() {
		return mPagePosition;
	}

	/**
	 * Rebuilds only when the state differs from the stored one; enum constants are singletons, so
	 * != compares values. Calling init(MAIN) twice rebuilds and returns true the first time, then
	 * returns false without touching any view.
	 */
	boolean /*didChange*/ init(SettingsControllerState newSettings) {
		boolean didChange = false;

		if (mSettingsState != newSettings) {
			mSettingsState = newSettings;
			// Removing all views first keeps rows from an earlier state from stacking under the
			// new ones.
			final ViewGroup settingsButtonHolder = (ViewGroup) findViewById(R.id.settings_button_holder);
			settingsButtonHolder.setVisibility(View.VISIBLE);
			settingsButtonHolder.removeAllViews();

			// The panels were children of the holder just cleared; dropping the references keeps
			// refresh code from writing into detached views until initForMain makes new ones.
			mBzAccountPanel = null;
			mLibraryPanel = null;
			didChange = true;

			// A state without a case here leaves the holder empty, but init still reports a
			// change.
			switch (mSettingsState) {
				case MAIN:
					initForMain(settingsButtonHolder);
					break;

				case SUPPORT:
					initForSupport(settingsButtonHolder);
					break;

				case UNREAD_ARTICLE_NOTIFICATIONS:
					initForUnreadArticleNotifications(settingsButtonHolder);
					break;

				case CITATION_SERVICES:
					initForCitationServices(settingsButtonHolder);
					break;

				case ABOUT:
					initForAbout(settingsButtonHolder);
					break;

				default:
					// nada
					break;
			}
		}

		return didChange;
	}

	/**
	 * Updates the current state's content without a full init. MAIN re-reads the library and
	 * account panels, CITATION_SERVICES rebuilds its rows because which rows exist depends on
	 * sign-in state, SUPPORT updates the notification subtext, and any other state is left as it
	 * is.
	 */
	void refresh() {
		if (mSettingsState == SettingsControllerState.MAIN) {
			refreshLibraryAccountPanel();
			final BzAuthUserInfo authUserInfo = BzApp.get().getBzAuthManager().getCurrentUser();
			refreshDorvotroAccountPanel(authUserInfo);
		}
		else if (mSettingsState == SettingsControllerState.CITATION_SERVICES) {
			// initForCitationServices clears the holder itself, so calling it again here replaces
			// its rows rather than appending to them.
			final ViewGroup settingsButtonHolder = (ViewGroup) findViewById(R.id.settings_button_holder);
			initForCitationServices(settingsButtonHolder);
		}
		else if (mSettingsState == SettingsControllerState.SUPPORT) {
			refreshSupportPage(BzApp.get().getBzAuthManager().getCurrentUser());
		}
	}

	/**
	 * Adds a grey help row with small text and an enlarged icon, then overlays a bold "?" at its
	 * right edge; tapping the row opens the accounts help article in the external browser.
	 */
	private void addTopHelpRowAboutAccounts(ViewGroup parentViewGroup) {
		// The cast relies on the row view returned by addSectionRow being a ViewGroup, so the "?"
		// label can be added into it.
		final ViewGroup topHelpRow = (ViewGroup) addSectionRow(parentViewGroup, R.string.confused_about_what_these_accounts_are, R.drawable.black_circle, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				AndroidDeviceUtils.openUrlInExternalWebBrowser(tabActivity(), "https://support.company.example/support/solutions/articles/72000573710-about-accounts");
			}
		});

		// The same grey is used for the row background and for the "?" text colour.
		final int grey = tabActivity().getResources().getColor(R.color.light_grey_background);

		final TextView buttonText = (TextView) topHelpRow.findViewById(R.id.list_button_text);
		AndroidViewUtils.setTextSizeInDp(parentViewGroup.getContext(), buttonText, R.dimen.text_size_very_small);
		topHelpRow.setBackgroundColor(grey);
		enlargeRowIcon(topHelpRow);

		final TextView qmark = new TextView(tabActivity());
		qmark.setText("?");
		qmark.setTextColor(grey);

		qmark.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		qmark.setTextAlignment(TEXT_ALIGNMENT_CENTER);
		// The "?" sits in a square box of the larger icon size, while its text size is set in
		// pixels to the normal icon size, so the glyph is smaller than its box.
		final int largerRowSize = tabActivity().getResources().getDimensionPixelSize(R.dimen.row_icon_size_larger);
		final int rowSize = tabActivity().getResources().getDimensionPixelSize(R.dimen.row_icon_size);
		final int articleInterstitialPadding = tabActivity().getResources().getDimensionPixelSize(R.dimen.article_interstitial_padding);
		qmark.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowSize);


		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(largerRowSize, largerRowSize);
		// Only a right margin is set, keeping the mark away from the row's right edge.
		layoutParams.setMargins(0, 0, articleInterstitialPadding, 0);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		qmark.setLayoutParams(layoutParams);
		qmark.setTypeface(null, Typeface.BOLD);


		topHelpRow.addView(qmark);
	}

	/**
	 * Resizes a row's list_button_image to a square of row_icon_size_larger; the icon's parent
	 * must use RelativeLayout params, otherwise the cast throws ClassCastException.
	 */
	private void enlargeRowIcon(View bzAccountRow) {
		final ImageView logo = (ImageView) bzAccountRow.findViewById(R.id.list_button_image);

		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logo.getLayoutParams();
		lp.width = lp.height = tabActivity().getResources().getDimensionPixelSize(R.dimen.row_icon_size_larger);
		logo.setLayoutParams(lp);
	}

	/**
	 * Builds MAIN in a fixed order: help row, library panel, divider, account panel, divider, the
	 * Support, Citation Services and Unread subsection buttons, two social link buttons, then
	 * About.
	 */
	private void initForMain(ViewGroup settingsButtonHolder) {
		// Panels are inflated with a null root so they stay detached until added explicitly below,
		// while the hr dividers pass the holder as root and attach at once.
		mBzAccountPanel = inflate(settingsButtonHolder.getContext(), R.layout.settings_bz_account_panel, null);
		mLibraryPanel = inflate(settingsButtonHolder.getContext(), R.layout.settings_library_account_panel, null);

		addTopHelpRowAboutAccounts(settingsButtonHolder);

		settingsButtonHolder.addView(mLibraryPanel);
		inflate(settingsButtonHolder.getContext(), R.layout.hr, settingsButtonHolder);

		settingsButtonHolder.addView(mBzAccountPanel);
		inflate(settingsButtonHolder.getContext(), R.layout.hr, settingsButtonHolder);

		// Both refreshes need the panel fields set above, since they find their text views inside
		// those panels.
		refreshLibraryAccountPanel();
		refreshDorvotroAccountPanel(authUserInfo());

		addButtonToMainPageForSubsection(settingsButtonHolder, SettingsControllerState.SUPPORT);
		addButtonToMainPageForSubsection(settingsButtonHolder, SettingsControllerState.CITATION_SERVICES);
		addButtonToMainPageForSubsection(settingsButtonHolder, SettingsControllerState.UNREAD_ARTICLE_NOTIFICATIONS);

		final View facebookButton = AndroidViewUtils.addButton(settingsButtonHolder, R.string.like_on_facebook, R.drawable.icon_facebook, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				visitFacebook();
			}
		});

		final View twitterButton = AndroidViewUtils.addButton(settingsButtonHolder, R.string.follow_on_twitter, R.drawable.icon_twitter, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				visitTwitter();
			}
		});

		enlargeRowIcon(facebookButton);
		enlargeRowIcon(twitterButton);

		addButtonToMainPageForSubsection(settingsButtonHolder, SettingsControllerState.ABOUT);
	}

	/**
	 * Labels the row from getStringIdForSettingsSubstate and uses the right-arrow icon; the click
	 * only asks SettingsController to push the substate, and this method does not rebuild the page
	 * itself.
	 */
	private void addButtonToMainPageForSubsection(ViewGroup settingsButtonHolder, final SettingsControllerState state) {
		AndroidViewUtils.addButton(
				settingsButtonHolder,
				getStringIdForSettingsSubstate(state),
				R.drawable.right_arrow,
				new OnClickListener() {
					@Override
					public void onClick(View clicked) {
						SettingsController.get().actions().pushSettingsSubstate(state);
					}
				}
		);
	}

	/**
	 * Reacts only once the load state reports loaded with or without auth. MAIN refreshes just the
	 * account panel, not the library panel, SUPPORT refreshes its notification subtext, and other
	 * states ignore the event.
	 */
	@Override
	public void onLoadStateChange(ControllerState<?> newState) {
		if (newState.loadState.loadedWithOrWithoutBzAuth()) {
			if (state() == SettingsControllerState.MAIN) {
				refreshDorvotroAccountPanel(authUserInfo());
			} else if (state() == SettingsControllerState.SUPPORT) {
				refreshSupportPage(authUserInfo());
			}
		}
	}

	/**
	 * Not cancelable, so the dialog closes only through a button; Yes hands the change to
	 * SettingsController, No cancels.
	 */
	private void showChangeLibraryConfirmation() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity())
				.setMessage(R.string.dialog_change_libraries_confirmation)
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SettingsController.get().actions().changeLibrary();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		DialogUtils.showDialogSafely(builder);
	}

	/**
	 * Sets up the input field at credentialIndex; only when configureAuthInputField returns true
	 * is the field pre-filled with the stored credential at the same index. Pressing enter in the
	 * field runs the same validation as the dialog's text-input runnable.
	 */
	private void configureAuthFieldForCredentialsDialog(AlertDialog alertDialog, View dialogContentView, Library library, LibraryAuthCredentials credentials, int credentialIndex) {
		final Runnable onEnterPressedRunnable = new Runnable() {
			@Override
			public void run() {
				tryToUpdateLibraryLoginCredentials(alertDialog, dialogContentView);
			}
		};

		if (LibraryAuthViewUtils.configureAuthInputField(dialogContentView, credentialIndex, library, onEnterPressedRunnable)) {
			final String credential = credentials.getNthCredential(credentialIndex);

			final TextView inputField = LibraryAuthViewUtils.getNthInputField(dialogContentView, credentialIndex);
			inputField.setText(credential);
		}
	}

	/**
	 * Resolves the string resource through the activity, then uses the String overload.
	 */
	private void setAuthLinkText(TextView linkTextView, int linkTextStringId) {
		setAuthLinkText(linkTextView, tabActivity().getString(linkTextStringId));
	}

	/**
	 * Also forces the link visible, so a link hidden earlier shows again as soon as it gets a
	 * label.
	 */
	private static void setAuthLinkText(TextView linkTextView, String linkText) {
		linkTextView.setText(linkText + SETTINGS_LINK_ARROW);
		linkTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the library panel from the current Library; mLibraryPanel must be set, so this only
	 * runs in MAIN. Link 1 always offers changing library. Link 2 either updates credentials,
	 * offers pairing, or is hidden. Link 3 shows only when the library supplies a help URL.
	 */
	private void refreshLibraryAccountPanel() {
		final Library library = LibraryController.get().library();

		final String libraryName = library.name;
		final String nativeLoginInfoTitle = library.nativeLoginInfoTitle;
		final String nativeLoginInfoDescription = library.nativeLoginInfoDescription;

		// When the logo already shows the name, the separate name text is hidden so the name does
		// not appear twice.
		final boolean libraryLogoAlreadyIncludesTheLibraryName = library.logoHasLibraryName;

		final TextView libraryNameTextView = (TextView) mLibraryPanel.findViewById(R.id.library_name);
		final TextView accountHeaderTextView = (TextView) mLibraryPanel.findViewById(R.id.account_header_text);
		final TextView accountDescriptionTextView = (TextView) mLibraryPanel.findViewById(R.id.account_description_text);
		final TextView loggedInAsTextView = (TextView) mLibraryPanel.findViewById(R.id.logged_in_as_text);
		final TextView authLinkTextView1 = (TextView) mLibraryPanel.findViewById(R.id.auth_link_1);
		final TextView authLinkTextView2 = (TextView) mLibraryPanel.findViewById(R.id.auth_link_2);
		final TextView authLinkTextView3 = (TextView) mLibraryPanel.findViewById(R.id.auth_link_3);

		setAuthLinkText(authLinkTextView1, R.string.settings_menu_item_change_library);
		setAuthLinkText(authLinkTextView2, R.string.settings_screen_update_login_credentials);

		if (libraryLogoAlreadyIncludesTheLibraryName) {
			libraryNameTextView.setVisibility(View.GONE);
		}
		else {
			libraryNameTextView.setVisibility(View.VISIBLE);
			libraryNameTextView.setText(libraryName);
		}

		if (StringUtils.isNotEmpty(nativeLoginInfoTitle)) {
			accountHeaderTextView.setVisibility(View.VISIBLE);
			accountHeaderTextView.setText(nativeLoginInfoTitle);
		}
		else {
			accountHeaderTextView.setVisibility(View.GONE);
		}

		// Libraries flagged isBpsLibrary never show the description, even when
		// nativeLoginInfoDescription is set.
		if (library.isBpsLibrary) {
			accountDescriptionTextView.setVisibility(View.GONE);
		}
		else if (StringUtils.isNotEmpty(nativeLoginInfoDescription)) {
			accountDescriptionTextView.setVisibility(View.VISIBLE);
			accountDescriptionTextView.setText(nativeLoginInfoDescription);
		}
		else {
			accountDescriptionTextView.setVisibility(View.GONE);
		}

		if (StringUtils.isNotEmpty(library.nativeLoginInfoLinkUrl)) {
			authLinkTextView3.setVisibility(View.VISIBLE);
			// An empty link label falls back to the login_help string, while the URL itself is
			// required for the link to show at all.
			final String linkLabel = StringUtils.isNotEmpty(library.nativeLoginInfoLinkLabel) ? library.nativeLoginInfoLinkLabel : tabActivity().getString(R.string.login_help);

			setAuthLinkText(authLinkTextView3, linkLabel);
			authLinkTextView3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AndroidDeviceUtils.openUrlInExternalWebBrowser(tabActivity(), library.nativeLoginInfoLinkUrl);
				}
			});
		}
		else {
			authLinkTextView3.setVisibility(View.GONE);
		}

		authLinkTextView1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				showChangeLibraryConfirmation();
			}
		});

		// Branches on whether the library keeps credentials on the device: without them the status
		// line reports pairing or session time, and with them it shows the signed-in credential
		// and offers editing it.
		if (!library.requiresAtLeastOneCredentialStoredLocally()) {
			// Link 2 is hidden here, but the unpaired branch below turns it back on through
			// setAuthLinkText.
			authLinkTextView2.setVisibility(View.GONE);

			final BzAuthManager bzAuthManager = BzApp.get().getBzAuthManager();
			final BzAuthUserInfo userInfo = bzAuthManager.getCurrentUser();
			final boolean isBpsLibrary = library.isBpsLibrary;

			// Libraries that are not isBpsLibrary and have no finite session length have nothing
			// to count down, so the status line is hidden.
			if (!isBpsLibrary && !library.hasFiniteUserSessionLength()) {
				loggedInAsTextView.setVisibility(View.GONE);
			} else {
				final String loggedInStatusString;
				// Day counts above 1 read as "N days." and any count of 1 or less reads as this
				// text; 3 gives "3 days.", while 1 and 0 both give "1 more day.".
				final String oneMoreDayRemains = "1 more day.";

				if(isBpsLibrary) {
					// An active pairing shows its remaining days; otherwise the status asks the
					// user to pair and link 2 becomes a pair-now action.
					if (userInfo.isBpsActive()) {
						final int bpsDaysUntilExpires = userInfo.getBpsActiveUntilDays();
						String daysRemainString = bpsDaysUntilExpires > 1 ? bpsDaysUntilExpires+" days." : oneMoreDayRemains;
						loggedInStatusString = "DorvoTro is successfully paired with your library, and enabled for remote access. This pairing will expire in "+daysRemainString;

						loggedInAsTextView.setText(loggedInStatusString);
					}
					else {
						loggedInStatusString = tabActivity().getString(R.string.in_order_to_pair_with_dorvotro);
						loggedInAsTextView.setText(loggedInStatusString);

						setAuthLinkText(authLinkTextView2, R.string.pair_now);
						authLinkTextView2.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only a completed sign-in step refreshes the panel, and other
								// steps leave it unchanged; a failure shows a toast, logs the
								// error and still refreshes.
								LibraryController.get().actions().showBzLoginPopUp(new Callback<BzAuthSignInStep>() {
									@Override
									public void onSuccess(BzAuthSignInStep signInStep) {
										if (signInStep == BzAuthSignInStep.SIGN_IN_COMPLETE) {
											refresh();
										}
									}

									@Override
									public void onFailure(Throwable error) {
										BzApp.get().showLongToastMessage(R.string.problem_repairing_with_dorvotro);
										Logger.e("Could not repair bps due to exception...");
										Logger.e(error);
										refresh();
									}
								});
							}
						});

					}
				}
				else {
					// An expired session gets a fixed message. Otherwise the remaining days come
					// from sign-in time plus the library's session length, passed to
					// PojoUtils.daysUntil; a result of 5 becomes "Session will remain active for 5
					// days.".
					if(bzAuthManager.isUserBzAuthedButSessionExpired(library)) {
						loggedInStatusString = "Session has expired. You will be asked to sign in again when you reopen the app.";
					} else {
						final int nonBpsDaysUntilExpires = PojoUtils.daysUntil(userInfo.signInTime() + library.userSessionLengthInMillis);
						String daysRemainString = nonBpsDaysUntilExpires > 1 ? nonBpsDaysUntilExpires+" days." : oneMoreDayRemains;
						loggedInStatusString = "Session will remain active for " + daysRemainString;
					}

					loggedInAsTextView.setText(loggedInStatusString);
				}
			}
		}
		else {
			// The status line shows the first stored credential through
			// settings_screen_logged_in_as, and link 2 opens a dialog for editing the credentials.
			final LibraryAuthCredentials credentials = LibraryController.get().libraryAuthCredentials();
			final String auth1 = credentials.auth1;
			final String loggedInString = tabActivity().getString(R.string.settings_screen_logged_in_as, auth1);

			authLinkTextView2.setVisibility(View.VISIBLE);
			loggedInAsTextView.setText(loggedInString);
			authLinkTextView2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View clicked) {
					final View dialogContentView = tabActivity().getLayoutInflater().inflate(R.layout.update_library_credentials_dialog, null);

					final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity());
					builder.setTitle(R.string.settings_screen_update_library_login_info)
							.setView(dialogContentView)
							.setCancelable(false)
							.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							})
							.setPositiveButton(R.string.settings_screen_update_login, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

					// The runnable validates and saves through tryToUpdateLibraryLoginCredentials;
					// the returned dialog is what the field enter handlers dismiss on success.
					final AlertDialog alertDialog = DialogUtils.showDialogWithTextInputsSafely(tabActivity(), builder, new RunnableWithArg<AlertDialog>() {
						@Override
						public void run(AlertDialog alertDialog) {
							tryToUpdateLibraryLoginCredentials(alertDialog, dialogContentView);
						}
					});

					// Three fixed indexes are tried; configureAuthFieldForCredentialsDialog
					// decides for each whether its field takes part.
					configureAuthFieldForCredentialsDialog(alertDialog, dialogContentView, library, credentials, 0);
					configureAuthFieldForCredentialsDialog(alertDialog, dialogContentView, library, credentials, 1);
					configureAuthFieldForCredentialsDialog(alertDialog, dialogContentView, library, credentials, 2);
				}
			});
		}

		// Library logo
		mLibraryLogoImage = (ImageView) mLibraryPanel.findViewById(R.id.library_logo);

		// Loaded last, after the logo view reference has been refreshed for this panel.
		loadLibraryLogo();
	}

	/**
	 * On invalid input nothing happens and the dialog stays open for correction. Valid input is
	 * turned into LibraryAuthCredentials from the library's login info and passed to
	 * FiveTabController, then the dialog is dismissed and the panel redrawn, re-reading the
	 * credentials from LibraryController.
	 */
	private void tryToUpdateLibraryLoginCredentials(AlertDialog alertDialog, View dialogContentView) {
		final LibraryLoginInfo loginInfo = LibraryController.get().loginInfo();

		if (LibraryAuthViewUtils.areCredentialsOk(dialogContentView, loginInfo)) {
			final String[] rawCredentials = LibraryAuthViewUtils.getAllCredentials(dialogContentView, loginInfo);
			final LibraryAuthCredentials credentials = LibraryAuthCredentials.newInstanceWithCredentials(loginInfo, rawCredentials);

			// New credentials!
			FiveTabController.get().actions().updateLibraryCredentials(credentials);
			alertDialog.dismiss();
			refreshLibraryAccountPanel();
		}
	}

	/**
	 * Adds a cache buster to the library logo URL and lets Picasso load it asynchronously into the
	 * panel's logo view. It skips the load when the view has not been looked up yet or the URL is
	 * empty, and it is package-private so other classes can trigger a reload.
	 */
	void loadLibraryLogo() {
		final String libraryLogoUrl = GlobalState.urlWithCacheBuster(LibraryController.get().library().logo);

		if (mLibraryLogoImage != null && StringUtils.isNotEmpty(libraryLogoUrl)) {
			Picasso.get().load(libraryLogoUrl).into(mLibraryLogoImage);
		}
	}

	/**
	 * Records the tap as an analytics event before opening the library's own facebookURL.
	 */
	private void visitFacebook() {
		Events.send("settings_screen", "facebook_like_tapped", "", 1);
		final Library library = LibraryController.get().library();
		AndroidDeviceUtils.openUrlInExternalWebBrowser(tabActivity(), library.facebookURL);
	}

	/**
	 * Records the tap before opening the library's twitterURL, in the same way as visitFacebook.
	 */
	private void visitTwitter() {
		Events.send("settings_screen", "twitter_follow_tapped", "", 1);

		final Library library = LibraryController.get().library();
		AndroidDeviceUtils.openUrlInExternalWebBrowser(tabActivity(), library.twitterURL);
	}

	/**
	 * Shared confirmation for log-out and reset actions: not cancelable, the positive button runs
	 * runnableOnConfirm, and Cancel closes the dialog without running it.
	 */
	private void showLogoutConfirmation(int titleTextId, int messageTextId, int logoutTextId, final Runnable runnableOnConfirm) {
		// Show confirmation dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity())
		.setTitle(titleTextId)
		.setMessage(messageTextId)
		.setCancelable(false)
		.setPositiveButton(logoutTextId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				runnableOnConfirm.run();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		DialogUtils.showDialogSafely(builder);
	}

	/**
	 * SUPPORT-page refresh; at present it only updates the email notification subtext.
	 */
	private void refreshSupportPage(BzAuthUserInfo authUserInfo) {
		refreshEmailNotificationsButton();
	}

	/**
	 * Reads the stored EmailNotificationRate each time, so the subtext follows both the optimistic
	 * save and its revert in finishEmailNotificationToggle.
	 */
	void refreshEmailNotificationsButton() {
		if (mEmailNotificationsButton != null) {
			final EmailNotificationRate rate = EmailNotificationRate.storedValue();
			final TextView subText = (TextView) mEmailNotificationsButton.findViewById(R.id.list_button_subtext);
			subText.setText(rate.settingsButtonSubtext());
		}
	}

	/**
	 * Fills the account panel from userInfo: the description shows the signed-in email or a
	 * generic blurb, link 1 becomes log out or log in, links 2 and 3 are hidden, and the app icon
	 * turns grey when signed out. The click handler reads the userInfo captured by this call, so
	 * the panel must be refreshed after any sign-in change for the link to act on the right state.
	 */
	private void refreshDorvotroAccountPanel(final BzAuthUserInfo userInfo) {
		final String bzAccountPanelTitle = tabActivity().getString(R.string.bz_account_title);
		final String accountDescription = userInfo.isUserBzAuthed() ? tabActivity().getString(R.string.settings_screen_logged_in_as, userInfo.email()) : tabActivity().getString(R.string.settings_screen_bz_account_description);

		final TextView accountHeaderTextView = (TextView) mBzAccountPanel.findViewById(R.id.account_header_text);
		final TextView accountDescriptionTextView = (TextView) mBzAccountPanel.findViewById(R.id.account_description_text);
		final TextView authLinkTextView1 = (TextView) mBzAccountPanel.findViewById(R.id.auth_link_1);
		final TextView authLinkTextView2 = (TextView) mBzAccountPanel.findViewById(R.id.auth_link_2);
		final TextView authLinkTextView3 = (TextView) mBzAccountPanel.findViewById(R.id.auth_link_3);

		if (userInfo.isUserBzAuthed()) {
			setAuthLinkText(authLinkTextView1, R.string.settings_screen_bz_log_out);
		}
		else {
			setAuthLinkText(authLinkTextView1, R.string.settings_screen_bz_log_in);
		}

		authLinkTextView1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				if (userInfo.isUserBzAuthed()) {
					// Libraries that require this account get a stronger log-out warning message.
					final int messageToShow = LibraryController.get().library().requiresBzAccount() ?
							R.string.bz_account_logout_confirm_message_for_bz_account_required :
							R.string.bz_account_logout_confirm_message;

					showLogoutConfirmation(R.string.do_you_want_to_log_out, messageToShow, R.string.yes_log_out,
							new Runnable() {
								@Override
								public void run() {
									SettingsController.get().actions().explicitSignOutFromBzAccount();
								}
							}
					);
				}
				else {
					LibraryController.get().actions().showBzLoginPopUp();
				}
			}
		});

		authLinkTextView2.setVisibility(View.GONE);
		authLinkTextView3.setVisibility(View.GONE);

		accountHeaderTextView.setText(bzAccountPanelTitle);
		accountDescriptionTextView.setText(accountDescription);

		final ImageView logoImageView = (ImageView) mBzAccountPanel.findViewById(R.id.account_logo);

		// With adjustViewBounds off, the square size set below is used as given instead of
		// following the drawable's aspect ratio.
		logoImageView.setAdjustViewBounds(false);
		final int logoSize = getResources().getDimensionPixelSize(R.dimen.library_logo_sizing_for_settings);

		final ViewGroup.LayoutParams layoutParams = logoImageView.getLayoutParams();
		layoutParams.height = logoSize;
		layoutParams.width = logoSize;
		logoImageView.setLayoutParams(layoutParams);

		if (userInfo.isUserBzAuthed() ) {
			Picasso.get()
					.load(R.drawable.app_icon_for_settings)
					.into(logoImageView);
		}
		else {
			Picasso.get()
					.load(R.drawable.app_icon_for_settings)
					.transform(new GrayscaleTransformation(Picasso.get()))
					.into(logoImageView);
		}
	}

	/**
	 * All resources, strings and dialogs use the owning tab's activity as their context.
	 */
	private FiveTabActivity tabActivity() {
		return mSettingsTabSubview.tabActivity();
	}

	/**
	 * Builds SUPPORT in two sections, Get Help and Advanced, followed by the email notification
	 * row and, when enabled, the debug options. The send-database row and the debug section depend
	 * on auth and developer-option state at build time, so they appear or vanish only when the
	 * page is rebuilt.
	 */
	private void initForSupport(ViewGroup settingsButtonHolder) {
		addSectionHeaderRow(settingsButtonHolder, R.string.settings_section__get_help);
		addSubsectionButton(settingsButtonHolder, R.string.settings_faq, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				showSupportFaq();
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.settings_button_text_contact_us, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				SettingsSendDataUtils.sendSupportEmail(tabActivity(), authUserInfo(), false);
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.settings_button_text_email_third_iron, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				SettingsSendDataUtils.sendSupportEmail(tabActivity(), authUserInfo(), true);
			}
		});

		if (authUserInfo().isUserBzAuthed()) {
			addSubsectionButton(settingsButtonHolder, R.string.settings_button_text_send_database_file, new OnClickListener() {
				@Override
				public void onClick(View clicked) {
					SettingsSendDataUtils.showSendBookshelfDialog(tabActivity());
				}
			});
		}


		addSectionHeaderRow(settingsButtonHolder, R.string.settings_section__advanced);
		addSubsectionRedButton(settingsButtonHolder, R.string.settings_button_text_reset_library_content, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				SettingsController.get().actions().resetLibraryContent();
			}
		});

		mResetUserDataButton = addSubsectionRedButton(settingsButtonHolder, R.string.settings_button_text_reset_user_data, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// Sign-in is checked at click time; a signed-out user only gets a toast, and a
				// signed-in user must confirm before resetUserData runs.
				if (authUserInfo().isUserBzAuthed()) {
					int dialogMessageId = LibraryController.get().chosenLibrary().requiresBzAccount() ?
							R.string.bz_account_reset_confirm_message_for_account_required : R.string.bz_account_reset_confirm_message;

					showLogoutConfirmation(R.string.bz_account_reset_confirm_title, dialogMessageId, R.string.settings_screen_bz_log_out,
							new Runnable() {
								@Override
								public void run() {
									SettingsController.get().actions().resetUserData();
								}
							}
					);
				} else {
					BzApp.get().showShortToastMessage(R.string.bz_account_reset_confirm_not_applicable);
				}
			}
		});

		// Email notifications button
		final String emailNotificationsButtonSubtext = EmailNotificationRate.storedValue().settingsButtonSubtext();
		// Built from list_button_with_subtext rather than the row helpers because it needs a
		// second line; its switch is hidden and both text lines get the subsection indent.
		mEmailNotificationsButton = inflate(tabActivity(), R.layout.list_button_with_subtext, null);

		final TextView emailNotificationsTextView = (TextView) mEmailNotificationsButton.findViewById(R.id.list_button_text);
		final TextView subtextButton = (TextView) mEmailNotificationsButton.findViewById(R.id.list_button_subtext);

		final Switch emailNotificationsSwitch = (Switch) mEmailNotificationsButton.findViewById(R.id.settings_button_switch);
		emailNotificationsSwitch.setVisibility(View.GONE);

		indentSubsectionRowText(emailNotificationsTextView);
		indentSubsectionRowText(subtextButton);
		emailNotificationsTextView.setText(R.string.email_notifications);
		subtextButton.setText(emailNotificationsButtonSubtext);
		settingsButtonHolder.addView(mEmailNotificationsButton);

		mEmailNotificationsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity());

				// Signed-in users choose a rate from a single-choice list; signed-out users get a
				// message plus a log-in shortcut instead.
				if (BzApp.get().getBzAuthManager().isUserBzAuthed()) {
					builder.setTitle(R.string.set_preferred_email_notification_rate);
					final EmailNotificationRate oldRate = EmailNotificationRate.storedValue();
					// MutableInt lets the item listener update a value the anonymous classes
					// share. The preselection uses the stored rate's ordinal and Save maps the
					// index back through fromRaw, so ordinals must match the order of
					// getAllReadableNames. With stored ordinal 2 and item 0 tapped, Save passes
					// fromRaw(0).
					final MutableInt currentSelection = new MutableInt(oldRate.ordinal());
					builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int id) {
							final EmailNotificationRate newRate = EmailNotificationRate.fromRaw(currentSelection.intValue());
							finishEmailNotificationToggle(newRate);
						}

					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Cancel only dismisses, leaving the stored rate untouched.
							dialogInterface.dismiss();
						}
					});

					builder.setSingleChoiceItems(EmailNotificationRate.getAllReadableNames(tabActivity()), currentSelection.intValue(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							currentSelection.setValue(which);
						}
					});
				}
				else {
					builder.setTitle(R.string.email_notifications);
					builder.setMessage(R.string.email_notifications_require_bz_account);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});

					builder.setPositiveButton(R.string.settings_screen_bz_log_in, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							LibraryController.get().actions().showBzLoginPopUp();
						}
					});
				}

				DialogUtils.showDialogSafely(builder);
			}
		});


		// Debug options
		if (BzApp.get().areDeveloperOptionsVisible()) {
			addDebugOptions(settingsButtonHolder);
		}

		// Sets the notification subtext as soon as the row exists.
		refreshSupportPage(authUserInfo());
	}

	/**
	 * Does nothing when the chosen rate equals the stored one. Otherwise it shows a coming-soon
	 * dialog, and the save runs only from that dialog's OK listener: the new rate is stored at
	 * once, then posted to the server, and put back to oldRate if the post fails.
	 */
	private void finishEmailNotificationToggle(final EmailNotificationRate newRate) {
		// Captured before any save, so a failed post reverts to the value from before this change.
		final EmailNotificationRate oldRate = EmailNotificationRate.storedValue();
		if (newRate != oldRate) {
			DialogUtils.showSimpleOkDialog(tabActivity(), R.string.email_notifications_coming_soon_title, R.string.email_notifications_coming_soon_message, R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Save part 1 (optimistic save)
					newRate.storeAsCurrentValue();
					refreshEmailNotificationsButton();

					V2ApiModelFetching.postNewEmailNotificationStatus(newRate, new Callback<Void>() {
						@Override
						public void onSuccess(Void nothing) {
							Logger.d("EMAIL_NOTIFICATION_TOGGLE", "Successfully posted " + newRate + " to server.");
						}

						@Override
						public void onFailure(Throwable error) {
							Logger.e("EMAIL_NOTIFICATION_TOGGLE", "Could not set email notification toggle: " + error);
							// revoke part 1 (optimistic save)
							oldRate.storeAsCurrentValue();
							refreshEmailNotificationsButton();

							BzApp.get().showLongToastMessage("Problem updating notification preference, please check Internet connection and try again later");
						}
					});
				}
			});
		}
	}

	/**
	 * Builds the unread-article page: a clear-unread button behind a confirmation, and a
	 * background notification switch keyed "background_notifications_switch".
	 */
	private void initForUnreadArticleNotifications(ViewGroup settingsButtonHolder) {
		AndroidViewUtils.addButton(settingsButtonHolder, R.string.accessibility_clear_unread, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity());
				builder.setMessage(R.string.dialog_unread_articles_marked_read_confirmation)
						.setTitle(R.string.dialog_confirm_clear)
						.setCancelable(false)
						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.setPositiveButton(R.string.dialog_clear, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The dialog is dismissed before marking everything read, then a
								// toast and an analytics event tagged with the library id follow.
								dialog.dismiss();
								BookshelfManager.get().unreads().markAllReadOnBookshelf();
								showToast(R.string.unread_notifications_cleared);
								Events.send("CouchbaseMarkingRead", "MarkingAllRead", LibraryController.get().libraryIdAsString());
							}
						});

				// This dialog is created and shown directly rather than through
				// DialogUtils.showDialogSafely as elsewhere in the class.
				final AlertDialog alert = builder.create();
				alert.show();
			}
		});

		AndroidViewUtils.addSwitch(settingsButtonHolder, "background_notifications_switch", R.string.background_notifications_enabled, new Callback<Boolean>() {
			@Override
			public void onSuccess(Boolean didToggleOn) {
				// Turning the switch on re-arms the notification alarms through the startup entry
				// point, and turning it off cancels every wake-up alarm; each change is also
				// recorded as an event.
				if (didToggleOn) {
					Events.send("UnreadsNotifications", "UnreadsNotificationApprovalChanged", "enabled");
					NotificationAlarmUtils.onAppStartupOrDeviceBootOrNotificationsEnabled();
				}
				else {
					Events.send("UnreadsNotifications", "UnreadsNotificationApprovalChanged", "disabled");
					NotificationAlarmUtils.cancelAllWakeUpAlarms();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// nothing
			}
		});
	}

	/**
	 * Lists a sign-out button for each citation service that is enabled for the library and
	 * currently signed in, or a single message row when there are none. It clears the holder
	 * itself because refresh and the sign-out click call it directly. With two enabled services
	 * and one signed in, one button shows; after that sign-out the page rebuilds to the message
	 * row.
	 */
	private void initForCitationServices(final ViewGroup settingsButtonHolder) {
		settingsButtonHolder.removeAllViews();

		final Library library = LibraryController.get().library();
		boolean noCitationServicesSignedIn = true;

		for (final CitationService citationService : CitationService.values()) {
			if (citationService.isEnabled(library)) {
				final boolean isSignedIn = citationService.isSignedIn(library);
				if (isSignedIn) {
					AndroidViewUtils.addButton(settingsButtonHolder, citationService.settingsStringButtonId(), new OnClickListener() {
						@Override
						public void onClick(View clicked) {
							citationService.signOut(library);

							final int messageId = citationService.settingsStringToastId();
							showToast(messageId);

							// Rebuilding right after signOut drops the button for the service just
							// signed out.
							initForCitationServices(settingsButtonHolder);
						}
					});

					noCitationServicesSignedIn = false;
				}
			}
		}

		if (noCitationServicesSignedIn) {
			addSectionRow(settingsButtonHolder, R.string.you_are_not_logged_in_to_any_citation_services);
		}
	}

	/**
	 * Validates the typed URL for the debug override. Empty text and a URL equal to the current
	 * couchUrl each only toast and keep the dialog open. A string that java.net.URL cannot parse
	 * is caught and toasted. A valid one is queued for the next push, then the dialog closes and
	 * instructions are shown.
	 */
	private void overrideCouchUrlIfApplicable(AlertDialog dialog, TextView newCouchUrlInput) {
		final CharSequence newCouchUrlText = newCouchUrlInput.getText();
		final String newCouchUrlString = newCouchUrlText != null ? newCouchUrlText.toString() : "";
		if (StringUtils.isNotEmpty(newCouchUrlString)) {
			final BzAuthUserInfo userInfo = BzApp.get().getBzAuthManager().getCurrentUser();
			if (newCouchUrlString.equals(userInfo.couchUrl())) {
				BzApp.get().showLongToastMessage("Must set a different URL, please try again.");
			}
			else {
				try {
					userInfo.simulateInvalidCouchUrlForNextPush(new URL(newCouchUrlString).toString());

					dialog.dismiss();

					final String instructions = "Now make a change to Bookshelf or My Articles to kick things off." +
							"\n\n" +
							"Unless it's purely a username/password change, replication should silently fail until you restart or background/foreground the app.";

					DialogUtils.showSimpleOkDialog(tabActivity(), "Instructions", instructions);
				}
				catch (Throwable couchUrlException) {
					BzApp.get().showLongToastMessage("Invalid URL, please try again.");
				}
			}
		}
		else {
			BzApp.get().showLongToastMessage("URL can't be empty.");
		}
	}

	/**
	 * Appends the developer-only section: API server choice, analytics target, replication and
	 * token simulations, a test crash, and a switch for each remaining FeatureFlag.
	 */
	private void addDebugOptions(final ViewGroup settingsButtonHolder) {
		addSectionHeaderRow(settingsButtonHolder, R.string.settings_section__debugging_options);
		addSubsectionButton(settingsButtonHolder, R.string.choose_api_server, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				final CharSequence[] choices;
				final String[] rawChoices = tabActivity().getResources().getStringArray(R.array.api_server_env_labels);
				// Only the first three environments are offered
				choices = new CharSequence[3];
				System.arraycopy(rawChoices, 0, choices, 0, choices.length);

				// The current environment's index preselects its entry; OK changes servers only
				// when a different index was picked, and picks it from allEnvironments by
				// position, so that list must share the label array's order.
				final int initialSelectedIndex = BzApp.get().getApiEnv().index();
				final MutableInt currentSelection = new MutableInt(initialSelectedIndex);

				final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity());
				builder.setTitle(R.string.choose_api_server);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int id) {
						if (currentSelection.intValue() == initialSelectedIndex) {
							// User did not pick a different server
						}
						else {
							final List<ApiEnvInfo> allApiEnvInfos = ApiEnvInfo.allEnvironments(tabActivity().getResources());
							SettingsController.get().actions().changeApiServer(allApiEnvInfos.get(currentSelection.intValue()));
						}

						dialogInterface.dismiss();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});

				builder.setSingleChoiceItems(choices, currentSelection.intValue(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						currentSelection.setValue(which);
					}
				});

				DialogUtils.showDialogSafely(builder);
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.webview_debug, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				BzApp.get().showLongToastMessage("Please alert developers if this feature is required. It was deprioritized for initial Dorvotro 2.0 release.");
			}
		});

		addAnalyticsStagingVsProductionButton(settingsButtonHolder);

		addSubsectionButton(settingsButtonHolder, R.string.override_couch_cloudant_url, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// Needs a signed-in user because the field starts with that user's current
				// couchUrl; the keyboard's Done action runs the same check as the dialog's
				// text-input runnable.
				if (BzApp.get().getBzAuthManager().isUserBzAuthed()) {
					final View dialogContentView = tabActivity().getLayoutInflater().inflate(R.layout.override_couch_url_dialog, null);

					final AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity());
					builder.setTitle(R.string.override_couch_cloudant_url)
							.setView(dialogContentView)
							.setCancelable(false)
							.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							})
							.setPositiveButton(R.string.set_override_url, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

					final AlertDialog alertDialog = DialogUtils.showDialogWithTextInputsSafely(tabActivity(), builder, new RunnableWithArg<AlertDialog>() {
						@Override
						public void run(AlertDialog alertDialog) {
							final TextView newCouchUrlInput = (TextView) dialogContentView.findViewById(R.id.credential_edit_text_raw);
							overrideCouchUrlIfApplicable(alertDialog, newCouchUrlInput);
						}
					});

					final BzAuthUserInfo userInfo = BzApp.get().getBzAuthManager().getCurrentUser();
					final String couchUrl = userInfo.couchUrl();
					final TextView couchUrlTextView = (TextView) dialogContentView.findViewById(R.id.credential_edit_text_raw);
					couchUrlTextView.setHint("Custom Couch URL");
					couchUrlTextView.setText(couchUrl);

					couchUrlTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								overrideCouchUrlIfApplicable(alertDialog, couchUrlTextView);
							}

							// Returning false leaves the Done action unconsumed, so the keyboard's
							// default handling still runs after the check.
							return false;
						}
					});
				}
				else {
					BzApp.get().showLongToastMessage(R.string.must_be_signed_in);
				}
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.simulate_invalid_couch_replication_password, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// After confirmation, the next push uses a couchUrl built with a deliberately
				// wrong password, as the dialog text describes.
				if (BzApp.get().getBzAuthManager().isUserBzAuthed()) {
					final Runnable proceedRunnable = new Runnable() {
						@Override
						public void run() {
							final BzAuthUserInfo userInfo = BzApp.get().getBzAuthManager().getCurrentUser();
							userInfo.simulateInvalidCouchUrlForNextPush(userInfo.generateCouchUrlWithIntentionallyBadPassword());

							final String instructions = "Now make a change to Bookshelf or My Articles to kick things off." +
									"\n\n" +
									"It may take a few moments for the invalid password to be detected.";

							DialogUtils.showSimpleOkDialog(tabActivity(), "Instructions", instructions);
						}
					};

					final String title = "Simulate Invalid Couch Replication Password";
					final String description = "This will set your Couch/Cloudant password to something invalid." +
							"\n\n" +
							"This will then prompt the app to fetch a fresh username/password combo from the CMS, after which replication should proceed without a hitch." +
							"\n\n" +
							"The invalid password will be used the next time you make a change to your Bookshelf or My Articles.";

					DialogUtils.showSimpleDialog(tabActivity(), title, description, "Cancel", "Proceed", proceedRunnable);
				}
				else {
					BzApp.get().showLongToastMessage(R.string.must_be_signed_in);
				}
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.expire_user_token, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				final Runnable proceedRunnable = new Runnable() {
					@Override
					public void run() {
						// Sign-in is checked when Proceed runs, not at click time. The modified
						// user info is handed back through setCurrentUserForTestsOrDebugging so
						// the manager holds the backdated sign-in time.
						if (BzApp.get().getBzAuthManager().isUserBzAuthed()) {
							final BzAuthManager bzAuthManager = BzApp.get().getBzAuthManager();
							final BzAuthUserInfo userInfo = bzAuthManager.getCurrentUser();
							userInfo.setDebugSignInTime();
							bzAuthManager.setCurrentUserForTestsOrDebugging(userInfo);

							BzApp.get().showLongToastMessage("Now background/reforeground or kill/restart to kick off session expiration check.");
						}
						else {
							BzApp.get().showShortToastMessage("You're not signed in, nothing to do.");
						}
					}
				};

				final String title = "Simulate User Token Expiration";
				final String description = "This will simulate a user token expiring by changing your sign in time to the distant past. Background/reforeground or kill/restart the app to kick off the subroutines that check for expiration.";

				DialogUtils.showSimpleDialog(tabActivity(), title, description, "Cancel", "Proceed", proceedRunnable);
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.simulate_crash, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				final Runnable proceedRunnable = new Runnable() {
					@Override
					public void run() {
						BzApp.get().showLongToastMessage("Ok countdown has begun, stand back!");
						// After a 5000 ms delay the posted runnable throws on the main thread,
						// where nothing catches it, so the app process stops.
						Threading.postToMainDelayed(new Runnable() {
							@Override
							public void run() {
								throw new NullPointerException("This is a test crash.");
							}
						}, 5000L);
					}
				};

				final String title = "Simulate a Crash!";
				final String description = "This will cause the app to crash in 5 seconds. You will have to start the app again afterwards to see the crash in Analytics.";

				DialogUtils.showSimpleDialog(tabActivity(), title, description, "Cancel", "Proceed", proceedRunnable);
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.simulate_library_subscription_ending, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				final Runnable proceedRunnable = new Runnable() {
					@Override
					public void run() {
						// The cache is cleared before setting the flag so the next library fetch
						// goes over HTTP and meets the simulated ending.
						V2ApiModelCaching.clearEntireCache();
						V2ApiRestUtils.simulateAndroidSubscriptionEnding();
					}
				};

				final String title = tabActivity().getString(R.string.simulate_library_subscription_ending);
				final String description = "For the next library fetch that is made, this option will simulate the Android subscription ending, or simply the library cancelling DorvoTro altogether." +
						" " +
						"You can either Reset Library Content or shut down and restart the app. The cache will be cleared for you as a convenience, to force an HTTP fetch, but keep in mind that users with cached data may be able to use the app for several hours after a library has cancelled.";

				DialogUtils.showSimpleDialog(tabActivity(), title, description, "Cancel", "Proceed", proceedRunnable);
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.simulate_v2_api_access_token_expiration, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				final Runnable proceedRunnable = new Runnable() {
					@Override
					public void run() {
						V2ApiRestUtils.simulateV2ApiAccessTokenExpirationForNextV2ApiCall();
					}
				};

				final String title = tabActivity().getString(R.string.simulate_v2_api_access_token_expiration);
				final String description = "For the next V2 API call that is made, the HTTP response will simulate a 401 HTTP error (token expired). " +
						"For everything except the Issue ToC, the app should automatically try to get a new token, then retry the original \"failed\" V2 API call. " +
						"This will happen even if you kill/restart the app.";

				DialogUtils.showSimpleDialog(tabActivity(), title, description, "Cancel", "Proceed", proceedRunnable);
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.simulate_v2_api_access_token_fetch_error, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				final Runnable proceedRunnable = new Runnable() {
					@Override
					public void run() {
						V2ApiRestUtils.simulateV2ApiAccessTokenFetch404ForNextCall();
					}
				};

				final String title = tabActivity().getString(R.string.simulate_v2_api_access_token_fetch_error);
				final String description = "For the next V2 API Token fetch that is made, the HTTP response will simulate a 404. This simulates the CMS going down and yet the library may require a token, so this will help nail down that user experience. Use in combination with the other buttons here that expire a V2 Api Token.";

				DialogUtils.showSimpleDialog(tabActivity(), title, description, "Cancel", "Proceed", proceedRunnable);
			}
		});

		addDebugButtonForClearingV2ApiAccessToken(settingsButtonHolder);

		// SEND_ANALYTICS_TO_STAGING is skipped here because addAnalyticsStagingVsProductionButton
		// already gives it a dedicated row with user and device ids.
		for (FeatureFlag flag : FeatureFlag.values()) {
			if (flag != FeatureFlag.SEND_ANALYTICS_TO_STAGING) {
				setupFeatureFlagRow(settingsButtonHolder, flag);
			}
		}
	}

	/**
	 * The switch title is the flag's enum name, its starting position comes from
	 * isEnabledByBranchFilterOrCms and its key from preferencesKey, and the callback is a no-op.
	 */
	private void setupFeatureFlagRow(ViewGroup settingsButtonHolder, FeatureFlag flag) {
		final Callback<Boolean> noop = Callback.NOOP_BOOLEAN_CALLBACK;
		final String title = flag.name();
		addSubsectionSwitch(settingsButtonHolder, flag.isEnabledByBranchFilterOrCms(), flag.preferencesKey(), title, noop);
	}

	/**
	 * Hand-built two-line row showing the signed-in user id (or "none") and the device id, with a
	 * switch for SEND_ANALYTICS_TO_STAGING attached by setUpSwitch; each toggle toasts which
	 * analytics target is now in use.
	 */
	private void addAnalyticsStagingVsProductionButton(ViewGroup settingsButtonHolder) {
		final View button = inflate(tabActivity(), R.layout.list_button_with_subtext, null);
		final TextView titleTextView = (TextView) button.findViewById(R.id.list_button_text);
		final TextView subtextTextView = (TextView) button.findViewById(R.id.list_button_subtext);

		titleTextView.setText(R.string.analytics_staging_vs_production);

		final BzAuthManager bzAuthManager = BzApp.get().getBzAuthManager();
		final String userId = bzAuthManager.isUserBzAuthed() ? bzAuthManager.getCurrentUser().userId() : "none";

		subtextTextView.setText("User ID -  " + userId + "\nDevice ID -  " + AndroidDeviceUtils.uniqueDeviceId());

		// The row is added to the holder before its texts are indented and its switch is set up.
		settingsButtonHolder.addView(button);
		indentSubsectionRowText(titleTextView);
		indentSubsectionRowText(subtextTextView);

		final FeatureFlag flag = FeatureFlag.SEND_ANALYTICS_TO_STAGING;
		AndroidViewUtils.setUpSwitch(settingsButtonHolder, button, flag.isEnabledByBranchFilterOrCms(), flag.preferencesKey(), new Callback<Boolean>() {
			@Override
			public void onSuccess(Boolean toggledOn) {
				if (toggledOn) {
					BzApp.get().showLongToastMessage("Will now send analytics events to Staging.");
				}
				else {
					BzApp.get().showLongToastMessage("Will now send analytics events to Production.");
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// nothing
			}
		});
	}


	/**
	 * Adds a confirmed action that asks LibraryController to clear the stored V2 API access token.
	 */
	private void addDebugButtonForClearingV2ApiAccessToken(ViewGroup settingsButtonHolder) {
		addSubsectionButton(settingsButtonHolder, R.string.clear_v2_api_access_token, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				final Runnable proceedRunnable = new Runnable() {
					@Override
					public void run() {
						LibraryController.get().actions().clearV2ApiAccessToken();
					}
				};

				final String title = tabActivity().getString(R.string.clear_v2_api_access_token);
				final String description = "Clears the locally stored V2ApiAccessToken, which should force the next V2 API call to first try and get a new token.";

				DialogUtils.showSimpleDialog(tabActivity(), title, description, "Cancel", "Proceed", proceedRunnable);
			}
		});
	}


	/**
	 * Builds the About page: a version row, then links to the company site and the privacy policy.
	 */
	private void initForAbout(ViewGroup settingsButtonHolder) {
		addSectionHeaderRow(settingsButtonHolder, R.string.settings_section__version);
		final boolean showGitInfo = GlobalState.shouldShowGitInfo();
		final String versionString = AndroidDeviceUtils.versionString(tabActivity());
		// When shouldShowGitInfo is true, " (master)" is appended to the version string; otherwise
		// the version string is shown unchanged.
		final String versionTitle = showGitInfo ? versionString+" (master)" : versionString;
		final View versionButton = addSubsectionStaticButton(settingsButtonHolder, versionTitle);

		// Long-pressing the version row toggles the developer options
		versionButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Each long press flips the developer-options flag and toasts the new state;
				// returning true consumes the press.
				if (BzApp.get().areDeveloperOptionsVisible()) {
					BzApp.get().setDeveloperOptionsVisible(false);
					showToast(R.string.developer_options_hidden_toast);
				}
				else {
					BzApp.get().setDeveloperOptionsVisible(true);
					showToast(R.string.developer_options_visible_toast);
				}

				return true;
			}
		});

		addSectionHeaderRow(settingsButtonHolder, R.string.settings_section__app_information);

		addSubsectionButton(settingsButtonHolder, R.string.fragment_about_button_visit_thirdiron, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				AndroidDeviceUtils.openUrlInExternalWebBrowser(tabActivity(), THIRDIRON_URL);
			}
		});

		addSubsectionButton(settingsButtonHolder, R.string.privacy_policy, new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				AndroidDeviceUtils.openUrlInExternalWebBrowser(tabActivity(), "https://support.company.example/support/solutions/articles/72000570018-privacy-policy");
			}
		});
	}

	/**
	 * Fetched from the auth manager on every call, so it always reflects the current user.
	 */
	private BzAuthUserInfo authUserInfo() {
		return BzApp.get().getBzAuthManager().getCurrentUser();
	}

	/**
	 * The FAQ URL is derived from the current library by SettingsSendDataUtils.
	 */
	private void showSupportFaq() {
		final Library library = LibraryController.get().library();
		final String url = SettingsSendDataUtils.faqUrl(library);
		AndroidDeviceUtils.openUrlInExternalWebBrowser(tabActivity(), url);
	}

	/**
	 * Maps a subsection to its button label; MAIN and any state without a case fall back to
	 * accessibility_settings.
	 */
	static int getStringIdForSettingsSubstate(SettingsControllerState substate) {
		switch (substate) {
			case SUPPORT:
				return R.string.settings_support;

			case UNREAD_ARTICLE_NOTIFICATIONS:
				return R.string.settings_category_for_unreads;

			case CITATION_SERVICES:
				return R.string.citation_services_title;

			case ABOUT:
				return R.string.settings_about;

			default:
				return R.string.accessibility_settings;
		}
	}

	/**
	 * Always shows a long toast.
	 */
	public void showToast(int toastId) {
		BzApp.get().showLongToastMessage(toastId);
	}

	@Override
	public SettingsControllerState state() {
		return mSettingsState;
	}

	/**
	 * A normal indented subsection button whose title is recoloured warning red for destructive
	 * actions.
	 */
	private View addSubsectionRedButton(ViewGroup settingsButtonHolder, int stringId, OnClickListener onClickListener) {
		final View button = addSubsectionButton(settingsButtonHolder, stringId, onClickListener);
		final TextView titleTextView = (TextView) button.findViewById(R.id.list_button_text);
		final int redColor = tabActivity().getResources().getColor(R.color.warning_red);
		titleTextView.setTextColor(redColor);

		return button;
	}

	/**
	 * Resolves the title string, then goes through the indenting String overload.
	 */
	private View addSubsectionButton(ViewGroup settingsButtonHolder, int stringId, OnClickListener onClickListener) {
		final String title = tabActivity().getString(stringId);
		return addSubsectionButton(settingsButtonHolder, title, onClickListener);
	}

	/**
	 * A row with no click listener, used for the version line so that only the long-press listener
	 * acts on it.
	 */
	private View addSubsectionStaticButton(ViewGroup settingsButtonHolder, String titleText) {
		return addSubsectionButton(settingsButtonHolder, titleText, null);
	}

	/**
	 * Every subsection button is a plain section row whose title is then indented.
	 */
	private View addSubsectionButton(ViewGroup settingsButtonHolder, String titleText, OnClickListener onClickListener) {
		final View button = addSectionRow(settingsButtonHolder, titleText, onClickListener);
		indentSubsectionRow(button);
		return button;
	}

	/**
	 * Indents the title text of a row by the subsection left margin.
	 *
	 * @param buttonView
	 */
	private void indentSubsectionRow(View buttonView) {
		final TextView titleTextView = (TextView) buttonView.findViewById(R.id.list_button_text);
		indentSubsectionRowText(titleTextView);
	}

	/**
	 * Changes the existing margin params in place, setting the left margin and zeroing top, right
	 * and bottom. The view's params must be MarginLayoutParams, or the cast throws
	 * ClassCastException.
	 */
	private void indentSubsectionRowText(TextView textView) {
		final ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) textView.getLayoutParams();

		final int pixels = tabActivity().getResources().getDimensionPixelSize(R.dimen.article_interstitial_padding_plus_a_bit_extra);
		lp.setMargins(pixels, 0, 0, 0);
	}

	/**
	 * The switch row is created by AndroidViewUtils.addSwitch, then its title gets the same indent
	 * as subsection buttons.
	 */
	private void addSubsectionSwitch(ViewGroup settingsButtonHolder, boolean isOn, String preferencesKey, String title, Callback<Boolean> callback) {
		final View switchView = AndroidViewUtils.addSwitch(settingsButtonHolder, isOn, preferencesKey, title, callback);
		indentSubsectionRow(switchView);
	}

	/**
	 * Header rows are bold, grey and have no click listener.
	 */
	private View addSectionHeaderRow(ViewGroup settingsButtonHolder, int titleId) {
		final View headerRow = addSectionRow(settingsButtonHolder, titleId, null);
		final TextView titleTextView = (TextView) headerRow.findViewById(R.id.list_button_text);
		titleTextView.setTypeface(null, Typeface.BOLD);

		final int grey = tabActivity().getResources().getColor(R.color.light_grey_background);
		headerRow.setBackgroundColor(grey);

		return headerRow;
	}

	private View addSectionRow(ViewGroup settingsButtonHolder, int stringId) {
		return addSectionRow(settingsButtonHolder, stringId, null);
	}

	private View addSectionRow(ViewGroup settingsButtonHolder, int stringId, OnClickListener onClickListener) {
		return addSectionRow(settingsButtonHolder, stringId, null,  onClickListener);
	}

	/**
	 * The int overloads resolve the title through the activity and pass it along with a null icon
	 * unless one is given.
	 */
	private View addSectionRow(ViewGroup settingsButtonHolder, int stringId, Integer iconResId, OnClickListener onClickListener) {
		final String title = tabActivity().getString(stringId);
		return addSectionRow(settingsButtonHolder, title, iconResId, onClickListener);
	}

	private View addSectionRow(ViewGroup settingsButtonHolder, String title, OnClickListener onClickListener) {
		return addSectionRow(settingsButtonHolder, title, null, onClickListener);
	}

	/**
	 * Every row helper in the class ends here, so AndroidViewUtils.addButton decides how a row
	 * looks and where it is appended.
	 */
	private View addSectionRow(ViewGroup settingsButtonHolder, String title, Integer iconResId, OnClickListener onClickListener) {
		return AndroidViewUtils.addButton(settingsButtonHolder, title, iconResId, onClickListener);
	}
}
