/*
 * Lets the user pick a library from a searchable list or through an open-access drawer, and passes
 * the choice to LibraryController. The list arrives asynchronously. onLoadStateChange shows a
 * loading or error modal, and once the list is loaded it fills LibraryListAdapter and connects the
 * search field to its filter. The adapter calls back into chooseLibrary and scrolls
 * mLibraryListView to the top, so initListView must run before any load result arrives. The search
 * field also recognises a few typed commands, and the drawer handle is hidden while the soft
 * keyboard is open.
 */
package com.dorvotro.view.chooselibrary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.ControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.controller.LoadState;
import com.dorvotro.models.core.library.LibraryList;
import com.dorvotro.models.core.library.LibraryListOption;
import com.dorvotro.utils.AndroidViewUtils;
import com.dorvotro.view.activities.BaseActivity;
import com.dorvotro.view.activities.WebViewProxyActivity;
import com.dorvotro.view.dialog.DialogUtils;
import com.dorvotro.view.widgets.AfterTextChangeListener;

public class ChooseLibraryActivity extends BaseActivity {
	/**
	 * Boolean extra. When it is true on the intent the activity holds, onNewIntent empties the
	 * search field.
	 */
	public static final String INTENT_PARAM__CLEAR_SEARCH = "clear_search";

	/**
	 * Created in initListView, then refilled by onLibraryListLoaded and refiltered by the search
	 * watcher.
	 */
	private LibraryListAdapter mLibraryListAdapter;
	/**
	 * Package-visible so LibraryListAdapter can reset the selection to the top after each
	 * refilter.
	 */
	ListView mLibraryListView;

	@Override
	public void onCreate(Bundle savedInstance) {
		// When the base class reports that the controller is not started, it has already forwarded
		// elsewhere, so nothing below may run.
		if (!super.onCreateWithControllerStartedElseForwardToEntryPoint(savedInstance)) {
			return;
		}

		final SharedPreferences settings = getSharedPreferences("App_Preferences", MODE_PRIVATE);
		// The flag set by the "#all" command is removed on every creation, so it lasts only until
		// this screen is next created.
		settings.edit().remove("allow_all_libraries").apply();

		// The content view must be set before the init methods, which all look up views by id.
		setContentView(R.layout.activity_choose_library);

		initActionBar(R.string.choose_a_library);

		initSearchField(settings);
		initListView();
		initOaDrawer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// This check runs on every resume, so the notice also appears when the user returns from
		// another screen.
		if (LibraryController.get().checkIfLibrarySubscriptionJustEnded()) {
			DialogUtils.showSimpleOkDialog(this, R.string.library_subscription_cancelled_title,
					R.string.library_subscription_cancelled_message, R.string.ok);
		}

		searchField().clearFocus();
		AndroidViewUtils.refreshSearchCancelButton(searchContainer(), false);
	}

	private boolean clearSearch() {
		return getIntent().getBooleanExtra(INTENT_PARAM__CLEAR_SEARCH, false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reads the extra from getIntent(), then stores false back on that intent so the next call
		// does not clear the field again.
		if (clearSearch()) {
			searchField().setText("");
			getIntent().putExtra(INTENT_PARAM__CLEAR_SEARCH, false);
		}
	}

	private View drawerArrow() {return findViewById(R.id.oa_library_up_arrow);}

	private EditText searchField() {return (EditText) findViewById(R.id.search_field);}

	private View searchContainer() {return findViewById(R.id.search_container_for_choose_library);}

	private View cancelButton() {
		return searchContainer().findViewById(R.id.search_cancel_button);
	}

	private void initSearchField(final SharedPreferences settings) {
		final View searchContainer = searchContainer();
		// The runnable is the search box's cancel action: it empties the text, drops focus and
		// hides the keyboard.
		AndroidViewUtils.initSearchBox(searchContainer, new Runnable() {
			public void run() {
				searchField().setText("");
				searchField().clearFocus();
				AndroidViewUtils.hideSoftKeyboard(ChooseLibraryActivity.this,
						getCurrentFocus());
			}
		});

		searchField().setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View view, boolean hasFocus) {
				AndroidViewUtils.refreshSearchCancelButton(searchContainer, false);
			}
		});
		// Hidden commands typed into the search field
		searchField().addTextChangedListener(new AfterTextChangeListener() {
			@Override public void afterTextChanged(Editable editable) {
				// Each command must be the entire text. Clearing the editable fires this listener
				// again with empty text, which matches none of the checks.
				if ("#webviewproxy".equals(editable.toString())) {
					startActivity(new Intent(ChooseLibraryActivity.this, WebViewProxyActivity.class));
					editable.clear();
				}
				if ("#all".equals(editable.toString())) {
					// settings is the "App_Preferences" store also used in onCreate; the "#reset"
					// command below clears all of it, not just this flag.
					settings.edit().putBoolean("allow_all_libraries", true).apply();
					editable.clear();
					BzApp.get().showShortToastMessage(R.string.show_all_libraries_toast);
				}
				if ("#reset".equals(editable.toString())) {
					settings.edit().clear().apply();
					editable.clear();
					BzApp.get().showShortToastMessage(R.string.reset_all_settings_toast);
				}
			}
		});
	}

	private void initListView() {
		mLibraryListAdapter = new LibraryListAdapter(this);
		mLibraryListView = (ListView) findViewById(R.id.university_list);
		mLibraryListView.setDividerHeight(0);
		mLibraryListView.setEmptyView(emptyListView());
		mLibraryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LibraryListOption option = (LibraryListOption) view.getTag();
				searchField().clearFocus();
				AndroidViewUtils.refreshSearchCancelButton(searchContainer(), false);
				cancelButton().setVisibility(View.GONE);
				chooseLibrary(option);
			}
		});
		mLibraryListView.setAdapter(mLibraryListAdapter);
	}

	private boolean isOaDrawerVisible() {
		final View contents = findViewById(R.id.choose_library_oa_drawer_contents);
		// The visibility of the drawer contents decides whether the drawer counts as open, so
		// INVISIBLE also counts as open.
		return contents.getVisibility() != View.GONE;
	}
	private void hideOaDrawer() {
		final View contents = findViewById(R.id.choose_library_oa_drawer_contents);
		final View dimmer = findViewById(R.id.drawer_dimmer);
		// The arrow at -90 degrees marks the drawer closed and at 90 marks it open, and the footer
		// title switches between the prompt and "tap to close".
		drawerArrow().setRotation(-90);
		((TextView)findViewById(R.id.oa_library_footer_title)).setText(R.string.is_your_institution_not_listed_here);
		contents.setVisibility(View.GONE);
		dimmer.setVisibility(View.GONE);
	}
	private void showOaDrawer() {
		final View contents = findViewById(R.id.choose_library_oa_drawer_contents);
		final View dimmer = findViewById(R.id.drawer_dimmer);
		contents.setVisibility(View.VISIBLE);
		dimmer.setVisibility(View.VISIBLE);
		drawerArrow().setRotation(90);
		((TextView)findViewById(R.id.oa_library_footer_title)).setText(R.string.tap_to_close);
		AndroidViewUtils.hideSoftKeyboard(this, searchField());
		searchField().clearFocus();
	}
	private void initOaDrawer() {
		View bubble = findViewById(R.id.choose_library_oa_drawer_handle);
		View button = findViewById(R.id.choose_library_use_oa_button);
		View dimmer = findViewById(R.id.drawer_dimmer);

		// The same listener is set on the handle and the dimmer, so tapping the dimmed backdrop
		// closes an open drawer.
		View.OnClickListener toggle = new View.OnClickListener() { @Override public void onClick(View view) {
			if (!isOaDrawerVisible()) {
				showOaDrawer();
			} else {
				hideOaDrawer();
			}
		} };

		bubble.setOnClickListener(toggle);
		dimmer.setOnClickListener(toggle);

		button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
			// The open-access button skips the list and picks the list's open-access option or its
			// fallback.
			final LibraryList libraryList = BzApp.get().libraryController().libraryList();
			LibraryListOption option = libraryList.getOaOrOaFallback();
			chooseLibrary(option);
		} });
	}

	/**
	 * Package-private because row clicks in LibraryListAdapter call it. The keyboard is hidden
	 * before the controller acts on the choice.
	 */
	void chooseLibrary(LibraryListOption option) {
		AndroidViewUtils.hideSoftKeyboard(this, getCurrentFocus());
		LibraryController.get().actions().chooseLibraryFromList(option);
	}

	private TextView emptyListView() {
		return (TextView) findViewById(R.id.activity_main_university_list_loading_textview);
	}

	private void onLibraryListLoaded(LibraryList libraryList) {
		hideLoadingModal();
		mLibraryListAdapter.updateLibraryList(libraryList);

		// onTextChanged refilters the adapter on every edit, using the text as it stands after
		// that edit.
		TextWatcher watcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mLibraryListAdapter.updateSearchFilter(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		};
		searchField().addTextChangedListener(watcher);
		// Until now the empty view showed the loading text; from here on, an empty list means the
		// search matched nothing.
		emptyListView().setText(R.string.no_matches);
	}

	@Override public void onBackPressed() {
		// Back closes an open drawer first, so it takes a second press to leave the screen.
		if (isOaDrawerVisible()) {
			hideOaDrawer();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onLoadStateChange(ControllerState<?> state) {
		// Any state other than LOADING or LOAD_FAILED is treated as loaded.
		if (state.loadState == LoadState.LOADING) {
			showLoadingModal(R.string.loading_libraries);
		} else if (state.loadState == LoadState.LOAD_FAILED) {
			showLoadingModalError(R.string.reload_libraries);
		} else {
			onLibraryListLoaded(LibraryController.get().libraryList());
		}
	}

	private View oaDrawer() { return findViewById(R.id.choose_library_oa_drawer_handle); }
	/**
	 * The drawer handle is hidden while the keyboard is up and shown again when it closes; the
	 * null check covers a layout without the handle.
	 */
	@Override protected void onKeyboardOpened() {
		View drawer = oaDrawer();
		if (drawer != null) drawer.setVisibility(View.GONE);
	}
	@Override protected void onKeyboardClosed() {
		View drawer = oaDrawer();
		if (drawer != null) drawer.setVisibility(View.VISIBLE);
	}

}
