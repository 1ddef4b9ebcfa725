/*
 * Static view helpers shared across screens. Most of them work on views looked up by fixed layout
 * ids: a search box (search_field, search_cancel_button, search_clear_button), a loading modal
 * (modal_loading_spinner, modal_loading_text, retry_button), and list rows inflated from
 * list_button or list_button_with_switch that share list_button_text. The loading-modal show and
 * error methods each set the spinner, text and retry button, so either can follow the other, and
 * hiding only collapses the container. Switch rows persist their state in the default
 * SharedPreferences under a caller-given key and report each change through a Callback. The rest
 * cover the keyboard, ViewPager pages, dp and px conversion, menu title colour and child lookup.
 */
package com.dorvotro.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;
import com.dorvotro.controller.ControllerStateEnum;
import com.dorvotro.utils.graphics.Units;
import com.dorvotro.view.widgets.AfterTextChangeListener;
import com.dorvotro.view.widgets.HasSubviews;
import com.dorvotro.view.widgets.IsPageViewForState;
import com.dorvotro.view.widgets.PageChangeMode;

import org.apache.commons.lang.StringUtils;

public class AndroidViewUtils {

    /**
     * Private constructor, since the class holds only static methods.
     */
    private AndroidViewUtils() {}

    /**
     * dismiss() throws IllegalStateException when called after the host's state has been saved.
     * That case is logged and the dialog is left as it is.
     */
    public static void dismissFragmentSilently(DialogFragment dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalStateException e) {
                Logger.e(e);
            }
        }
    }

    /**
     * The cancel button shows while the search field has focus, or whenever showAnyway is true.
     * Otherwise it is GONE, so it takes no layout space.
     */
    public static void refreshSearchCancelButton(View view, boolean showAnyway) {
        TextView searchText = (TextView) view.findViewById(R.id.search_field);
        TextView cancelButton = (TextView) view.findViewById(R.id.search_cancel_button);
        if (showAnyway || searchText.hasFocus()) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }

    }

    /**
     * The clear button is visible only while the field holds at least one character.
     */
    public static void refreshClearButton(EditText searchText, ImageView clearButton) {
        // Update clear button
        if (searchText.getText().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Wires up the three search-box views found by id under view; all of them must exist in that
     * layout, or the casts and setters throw. Call it once per view, because each call adds
     * another text watcher to the field.
     */
    public static void initSearchBox(final View view, final Runnable onCancelled) {
        final EditText searchTextView = (EditText) view.findViewById(R.id.search_field);
        final TextView cancelButton = (TextView) view.findViewById(R.id.search_cancel_button);
        final ImageView clearButton = (ImageView) view.findViewById(R.id.search_clear_button);

        setTextSizeInDp(view.getContext(), searchTextView, R.dimen.text_size_medium);

        int padding = view.getContext().getResources().getDimensionPixelSize(R.dimen.collection_list_text_padding);
        // Horizontal padding on each side is half the field height plus two icon paddings, e.g. a
        // 40px field with 8px icon padding gives 20 + 16 = 36px. Vertical padding uses
        // collection_list_text_padding.
        int leftRightPadding = view.getContext().getResources().getDimensionPixelSize(R.dimen.search_field_height_div_2)
                + 2 * view.getContext().getResources().getDimensionPixelSize(R.dimen.search_icon_padding);

        searchTextView.setPadding(leftRightPadding, padding, leftRightPadding, padding);

        // Initial state uses showAnyway false, so the cancel button starts hidden unless the field
        // already has focus.
        AndroidViewUtils.refreshSearchCancelButton(view, false);

        AndroidViewUtils.refreshClearButton(searchTextView, clearButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's action runs first, then focus leaves the field. Nothing in this
                // method calls refreshSearchCancelButton again after the focus change.
                onCancelled.run();
                searchTextView.clearFocus();
            }
        });

        searchTextView.addTextChangedListener(new AfterTextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshClearButton(searchTextView, clearButton);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires the watcher above, which then hides the clear button.
                searchTextView.setText("");
            }
        });
    }

    public static void showSoftKeyboard(final Context context, final View viewToShowKeyboard) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks this as an implicit request rather than one the user explicitly
        // made.
        imm.showSoftInput(viewToShowKeyboard, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(final Context context, final View viewToHideKeyboardFrom) {
        // A null view is ignored. The view's window token picks which window's keyboard is hidden,
        // and HIDE_NOT_ALWAYS leaves alone a keyboard that was shown with SHOW_FORCED.
        if(viewToHideKeyboardFrom != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewToHideKeyboardFrom.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Unlike openUrlInExternalWebBrowser in AndroidDeviceUtils, the URL is parsed exactly as
     * given, with no scheme adjustment. startActivity throws when no app can view it.
     */
    public static void openUrlInOtherApp(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top edge of the window's visible display frame is where content starts below the
        // status bar, so it is used as that bar's height.
        return rect.top;
    }

    public static void removeFromParent(View v) {
        if (v != null) {
            // The cast assumes that any parent is a ViewGroup.
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                parent.removeView(v);
            }
        }
    }

    public static void addToParent(ViewGroup parent, View child) {
        // The move is skipped when child is already in parent, so repeated calls do not detach and
        // re-add it. Otherwise the child is detached from its old parent first, because addView
        // throws for a view that already has one.
        if (parent != null && child != null && parent != child.getParent()) {
            removeFromParent(child);
            parent.addView(child);
        }
    }

    public static float convertPxToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // density is the dp-to-px scale, e.g. 2.0 on an xhdpi screen, where 96px becomes 48dp.
        return px / metrics.density;
    }

    public static float convertDpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Inverse of convertPxToDp, e.g. 48dp at density 1.5 gives 72px.
        return dp * metrics.density;
    }

    public static int pixelSizeFromDimenId(int dimenId) {
        // Uses the application's resources, not an activity's. getDimensionPixelSize rounds to
        // whole pixels and makes any non-zero size at least 1.
        return BzApp.get().getResources().getDimensionPixelSize(dimenId);
    }

    public static View loadingModal(HasSubviews activityOrFragment) {
        // Returns null when the host has no view with loading_modal_id. The show and hide helpers
        // then do nothing, while showLoadingModalError also checks for null.
        return activityOrFragment.findViewById(R.id.loading_modal_id);
    }

    public static void showLoadingModalForHasSubviews(HasSubviews activityOrFragment, int messageResId) {
        setLoadingModalVisibile(loadingModal(activityOrFragment), activityOrFragment.getContext().getString(messageResId));
    }

    public static void showLoadingModal(View modalParent, int messageResId) {
        setLoadingModalVisibile(modalParent, modalParent.getContext().getString(messageResId));
    }

    public static void showLoadingModal(View modalParent, String message) {
        setLoadingModalVisibile(modalParent, message);
    }

    /**
     * A null or empty message hides the text line. The retry button is always hidden here, so
     * switching from the error state back to loading removes the retry option. A null modal is
     * ignored.
     */
    private static void setLoadingModalVisibile(View modalParent, String message) {
        if (modalParent != null) {
            final View spinner = modalParent.findViewById(R.id.modal_loading_spinner);
            final TextView loadingText = ((TextView) modalParent.findViewById(R.id.modal_loading_text));
            if (StringUtils.isNotEmpty(message)) {
                loadingText.setVisibility(View.VISIBLE);
                loadingText.setText(message);
            } else {
                loadingText.setVisibility(View.GONE);
            }
            modalParent.setVisibility(View.VISIBLE);

            spinner.setVisibility(View.VISIBLE);

            final TextView retryButton = (TextView) modalParent.findViewById(R.id.retry_button);
            retryButton.setVisibility(View.GONE);
        }
    }

    public static void showLoadingModalErrorForHasSubviews(HasSubviews activityOrFragment, int messageResId, Runnable onRetry) {
        showLoadingModalError(loadingModal(activityOrFragment), messageResId, onRetry);
    }

    /**
     * Error state. The message comes from a string resource and is always shown. The spinner
     * becomes INVISIBLE, which unlike GONE keeps its layout space. A null modal is ignored.
     */
    public static void showLoadingModalError(View modalParent, int messageResId, final Runnable onRetry) {
        if (modalParent != null) {
            final View spinner = modalParent.findViewById(R.id.modal_loading_spinner);
            final TextView loadingText = ((TextView) modalParent.findViewById(R.id.modal_loading_text));
            final TextView retryButton = (TextView) modalParent.findViewById(R.id.retry_button);

            loadingText.setText(messageResId);
            loadingText.setVisibility(View.VISIBLE);

            modalParent.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.INVISIBLE);

            // Each call with onRetry replaces the retry listener. Without onRetry the button is
            // hidden, but any earlier listener stays attached to it.
            if (onRetry != null) {
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRetry.run();
                    }
                });
            } else {
                retryButton.setVisibility(View.GONE);
            }
        }
    }

    public static void hideLoadingModalForHasSubviews(HasSubviews activityOrFragment) {
        setLoadingModalInvisibile(loadingModal(activityOrFragment));
    }

    public static void hideLoadingModal(View modalParent) {
        setLoadingModalInvisibile(modalParent);
    }

    /**
     * Only the container is hidden; its children keep the state the last show or error call gave
     * them until the next such call sets them again.
     */
    private static void setLoadingModalInvisibile(View modalParent) {
        if (modalParent != null) {
            modalParent.setVisibility(View.GONE);
        }
    }

    /**
     * Besides ignoring clicks, a disabled button is dimmed to half opacity, and enabling it
     * restores full opacity.
     */
    public static void setButtonEnabled(View button, boolean enabled) {
        if (enabled) {
            button.setEnabled(true);
            button.setAlpha(1f);
        } else {
            button.setEnabled(false);
            button.setAlpha(0.5f);
        }
    }

    /**
     * Adds a list button with a title to the given parent.
     *
     * @param buttonParent      - where to add the button
     * @param buttonText        - title for the button
     * @param onButtonClickHandler - what to do when the button is pressed
     * @return -- view which can be further updated
     */
    public static View addButton(ViewGroup buttonParent, final String buttonText, final OnClickListener onButtonClickHandler) {
        // Passes a null icon, so the row's icon view ends up GONE.
        return addButton(buttonParent, buttonText, null, onButtonClickHandler);
    }

    /**
     * Adds a list button with a title to the given parent.
     *
     * @param buttonParent      - where to add the button
     * @param buttonTextRes     - title for the button
     * @param onButtonClickHandler - what to do when the button is pressed
     * @return -- view which can be further updated
     */
    public static View addButton(ViewGroup buttonParent, final int buttonTextRes, final OnClickListener onButtonClickHandler) {
        return addButton(buttonParent, buttonTextRes, null, onButtonClickHandler);
    }

    /**
     * Adds a list button with a title and optional icon to the given parent.
     *
     * @param buttonParent      - where to add the button
     * @param buttonTextRes     - title for the button
     * @param iconRes           - icon for the button
     * @param onButtonClickHandler - what to do when the button is pressed
     * @return -- view which can be further updated
     */
    public static View addButton(
            ViewGroup buttonParent,
            final int buttonTextRes,
            final Integer iconRes,
            final OnClickListener onButtonClickHandler) {
        // Resolves the title resource with the parent's context, then shares the String overload.
        return addButton(buttonParent, buttonParent.getContext().getString(buttonTextRes), iconRes, onButtonClickHandler);
    }

    /**
     * Adds a list button with a title and optional icon to the given parent.
     *
     * @param buttonParent      - where to add the button
     * @param buttonText        - title for the button
     * @param iconRes           - icon for the button
     * @param onButtonClickHandler - what to do when the button is pressed
     * @return -- view which can be further updated
     */
    public static View addButton(
            ViewGroup buttonParent,
            final String buttonText,
            final Integer iconRes,
            final OnClickListener onButtonClickHandler) {
        // Every row is full width with the fixed collection_list_item_height.
        // RelativeLayout.LayoutParams are used whatever type buttonParent actually is.
        final View topView = newButton(buttonParent.getContext(), buttonText, iconRes, onButtonClickHandler);

        // Add
        int height = buttonParent.getResources().getDimensionPixelSize(R.dimen.collection_list_item_height);
        topView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        buttonParent.addView(topView);

        return topView;
    }

    /**
     * Instantiates a new button view
     *
     * @param context           - context for the button
     * @param buttonText        - text for the button
     * @param iconRes           - icon for the button
     * @param onButtonClickHandler - button click handler
     */
    public static View newButton(
            Context context,
            final String buttonText,
            final Integer iconRes,
            final OnClickListener onButtonClickHandler) {
        // Inflates list_button with no parent and sets its title. The handler is installed on the
        // whole row, and a null handler leaves the row without one.
        final View topView = startSwitchOrButton(context, buttonText, R.layout.list_button);

        // Update icon
        setButtonIcon(topView, iconRes);

        if (onButtonClickHandler != null) {
            topView.setOnClickListener(onButtonClickHandler);
        }

        return topView;
    }

    public static ImageView setButtonIcon(View topView, Integer iconRes) {
        // Assumes the row layout has list_button_image; a null iconRes collapses it with GONE
        // instead of showing an empty image.
        final ImageView imageView = ((ImageView) topView.findViewById(R.id.list_button_image));
        if (iconRes != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(iconRes);
        } else {
            imageView.setVisibility(View.GONE);
        }
        return imageView;
    }

    public static boolean isGenericButton(View button) {
        // True for any view whose subtree contains list_button_text, which includes rows built
        // from both list_button and list_button_with_switch.
        return button.findViewById(R.id.list_button_text) != null;
    }

    public static void setButtonText(View button, String text) {
        ((TextView) button.findViewById(R.id.list_button_text)).setText(text);
    }

    private static View startSwitchOrButton(final Context context, final String switchText, final int layout) {
        // Inflated with a null root, so the layout params on the XML root are not applied.
        // addButton sets its own params afterwards, and setUpSwitch relies on addView's defaults.
        final View topView = ViewGroup.inflate(context, layout, null);
        final TextView headline = ((TextView) topView.findViewById(R.id.list_button_text));
        headline.setText(switchText);
        return topView;
    }

    public static View addSwitch(
            ViewGroup switchParent,
            final String sharedPrefskey,
            final int switchHeadlineRes,
            final Callback<Boolean> onSwitchClickHandler) {
        // Resolves the headline resource and uses true as the default, so a switch with no saved
        // value starts checked.
        return addSwitch(switchParent, true, sharedPrefskey, switchParent.getContext().getString(switchHeadlineRes), onSwitchClickHandler);
    }

    public static View addSwitch(
            ViewGroup switchParent,
            final boolean defaultStartState,
            final String sharedPrefskey,
            final String switchText,
            final Callback<Boolean> onSwitchClickHandler) {
        final View topView = startSwitchOrButton(switchParent.getContext(), switchText, R.layout.list_button_with_switch);
        return setUpSwitch(switchParent, topView, defaultStartState, sharedPrefskey, onSwitchClickHandler);
    }

    /**
     * Loads the saved state, installs the listeners and attaches topView to switchParent. A stored
     * value always wins, and defaultStartState applies only while the key is absent, e.g. a saved
     * false stays false even when the default is true.
     */
    public static View setUpSwitch(
            ViewGroup switchParent,
            View topView,
            boolean defaultStartState,
            final String sharedPrefskey,
            final Callback<Boolean> onSwitchClickHandler) {

        // get the right switch state
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BzApp.get());
        boolean switchState = defaultStartState;
        if (sharedPrefs.contains(sharedPrefskey)) {
            switchState = sharedPrefs.getBoolean(sharedPrefskey, false);
        }

        final Switch switchObj = (Switch) topView.findViewById(R.id.settings_button_switch);
        // setChecked runs before the listener is attached, so loading the saved state neither
        // rewrites the preference nor calls the handler.
        switchObj.setChecked(switchState);
        switchObj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change, whether from a tap or from a programmatic setChecked, is saved
                // first and then reported. onSwitchClickHandler must not be null, or the first
                // change throws.
                sharedPrefs.edit().putBoolean(sharedPrefskey, isChecked).apply();
                onSwitchClickHandler.onSuccess(isChecked);
            }
        });

        // Toggle switch state when user presses anywhere on button
        final OnClickListener toggleSwitchOnButtonPress = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping through setChecked goes through the change listener above, so taps on
                // the row or on the headline save and report exactly like touching the switch.
                final boolean isChecked = !switchObj.isChecked();
                switchObj.setChecked(isChecked);
            }
        };
        TextView buttonHeadline = (TextView) topView.findViewById(R.id.list_button_text);
        topView.setOnClickListener(toggleSwitchOnButtonPress);
        buttonHeadline.setOnClickListener(toggleSwitchOnButtonPress);

        // Add
        addToParent(switchParent, topView);
        return topView;
    }

    /**
     * Scans only the pager's current child views, meaning pages the adapter has already created
     * within the offscreen limit. It returns the first one implementing IsPageViewForState whose
     * state() is the same instance as state, and null otherwise. The cast to the caller's type is
     * unchecked, so a wrong type fails where the caller uses the result.
     */
    @Nullable
    public static <T_State extends ControllerStateEnum, T_PageForState extends IsPageViewForState<T_State>> T_PageForState getPageOrNull(ViewPager pager, T_State state) {
        if (pager != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (child instanceof IsPageViewForState) {
                    final IsPageViewForState childPage = ((IsPageViewForState) child);
                    if (childPage.state() == state) {
                        return (T_PageForState) childPage;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same scan, but it matches the page's own pagePosition() rather than the child index, because
     * ViewPager's child order need not follow page order.
     */
    @Nullable
    public static <T_PageForState extends IsPageViewForState<?>> T_PageForState getPageOrNull(ViewPager pager, int pagePosition) {
        if (pager != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (child instanceof IsPageViewForState) {
                    final IsPageViewForState childPage = ((IsPageViewForState) child);
                    if (childPage.pagePosition() == pagePosition) {
                        return (T_PageForState) childPage;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Keeps initialPageCount pages alive on each side of the current one, and 0 under unit tests.
     * ViewPager raises any limit below 1 to 1, so tests still keep one neighbour page. Setting the
     * adapter first attaches it before the limit is applied.
     */
    public static ViewPager setUpPager(ViewPager pager, PagerAdapter adapter, int initialPageCount) {
        pager.setAdapter(adapter);

        final BzApp app = BzApp.get();
        final int offscreenPages = app.isRunningUnitTests() ? 0 : initialPageCount;
        pager.setOffscreenPageLimit(offscreenPages);

        return pager;
    }

    /**
     * Reads the dimension in px, converts it back to dp with Units.px2dp, and sets it as DIP, so
     * the user's font scale does not change it as it would with sp.
     */
    public static void setTextSizeInDp(Context ctx, TextView tv, int textSizeResId) {
        final int px = ctx.getResources().getDimensionPixelSize(textSizeResId);
        final float dp = Units.px2dp(px);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    public static Menu inflateOptionsMenu(Activity activity, Menu menu, int resourceId) {
        activity.getMenuInflater().inflate(resourceId, menu);
        // After inflating, each top-level item's title is rewritten as a black span, and a null
        // title becomes an empty string. Items inside submenus are not visited.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            CharSequence titleObj = menu.getItem(i).getTitle();
            String titleStr = titleObj != null ? titleObj.toString() : "";
            setMenuItemTitle(item, titleStr);
        }

        return menu;
    }

    public static void setMenuItemTitle(MenuItem menuItem, int titleId) {
        setMenuItemTitle(menuItem, BzApp.get().getString(titleId));
    }

    public static void setMenuItemTitle(MenuItem menuItem, String menuTitle) {
        setMenuItemTitle(menuItem, menuTitle, Color.BLACK);
    }

    /**
     * color is passed to ForegroundColorSpan as a color value, not a resource ID.
     */
    public static void setMenuItemTitle(MenuItem menuItem, String menuTitle, int color) {
        SpannableString s = new SpannableString(menuTitle);
        // The span covers the whole title from index 0 to its length, so every character takes the
        // colour.
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        menuItem.setTitle(s);
    }

    public static void goToPage(ViewPager pager, int pagePosition, PageChangeMode pageChangeMode) {
        // A null pager and positions outside 0 to count-1 are ignored, e.g. position 5 with 5
        // pages does nothing. The adapter must be set once pager is non-null. Only ANIMATED
        // scrolls smoothly, and any other mode jumps straight to the page.
        if (pager != null && pagePosition >= 0 && pagePosition < pager.getAdapter().getCount()) {
            pager.setCurrentItem(pagePosition, pageChangeMode == PageChangeMode.ANIMATED);
        }
    }

    /**
     * Applies visibility to direct children only. Children whose id is in idsToIgnore keep their
     * state, and with no ids given every child changes.
     */
    public static void setVisibilityOfAllExcept(ViewGroup parent, int visibility, int... idsToIgnore) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!PojoUtils.arrayContainsInt(idsToIgnore, child.getId())) {
                child.setVisibility(visibility);
            }

        }
    }

    /**
     * Compares the exact runtime class, so subclasses of viewType are skipped. Only direct
     * children are checked, and the first match or null is returned.
     */
    @Nullable
    public static <T_ViewType extends View> T_ViewType firstChildOfType(ViewGroup parent, Class<T_ViewType> viewType) {
        T_ViewType child = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View possibleChild = parent.getChildAt(i);
            if (viewType == possibleChild.getClass()) {
                child = (T_ViewType) possibleChild;
                break;
            }
        }
        return child;
    }

    /**
     * Appends the request IP from ipAddress to the vpn_needed_for_journal_body text after a blank
     * line.
     */
    public static String getIpRangeErrorMessage(final Activity activity, IpAddressWithRangeCheck ipAddress) {
        final String errorMessage = activity.getString(R.string.vpn_needed_for_journal_body);
        return errorMessage + "\n\nYour IP Address: " + ipAddress.requestIp;
    }
}
