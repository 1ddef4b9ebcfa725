/*
 * Builds one tab button of a five-tab bottom bar: an icon and label from an inflated layout, an
 * unread-count badge in the top-right corner and a loading spinner centred over the icon area. The
 * tab state given to the constructor picks the icon, label and accessibility text from a static
 * table, and a click passes that state to the tab controller's chooseTab action. Selection is
 * shown only by tinting the icon and label through onSelected and onUnselected. refreshText,
 * updateBadgeView, the spinner methods and refreshLandscapeVsPortrait are public and are not
 * called from the click path.
 */
package com.dorvotro.view.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotro.R;
import com.dorvotro.controller.FiveTabController;
import com.dorvotro.controller.FiveTabControllerState;
import com.dorvotro.controller.LibraryController;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.utils.AndroidViewUtils;

import java.util.HashMap;
import java.util.Map;

public class FiveTabBottomBarButton extends RelativeLayout implements HasSubviews
{
  /**
   * Maps each tab state to its label, icon and accessibility string resources; a state with no
   * entry, such as NOT_STARTED, makes getTextAndImageForState return null.
   */
  private static final Map<FiveTabControllerState, ButtonConfig> BUTTON_CONFIG = new HashMap<FiveTabControllerState, ButtonConfig>() {{
      put(FiveTabControllerState.MY_BOOKSHELF, new ButtonConfig(R.string.my_bookshelf, R.drawable.mybookshelf, R.string.accessibility__my_bookshelf_tab));
    put(FiveTabControllerState.TAXONOMY, new ButtonConfig(R.string.dorvotro_library, R.drawable.bz_library, R.string.accessibility__dorvotro_library_tab));
    put(FiveTabControllerState.MY_ARTICLES, new ButtonConfig(R.string.my_articles, R.drawable.my_articles, R.string.accessibility__my_articles_tab));
    put(FiveTabControllerState.INSTITUTION_INFO, new ButtonConfig(R.string.institution_info, R.drawable.institution_info, R.string.accessibility__institution_info_tab));
    put(FiveTabControllerState.SETTINGS, new ButtonConfig(R.string.accessibility_settings, R.drawable.settings, R.string.accessibility__settings_tab));
  }};

  private final FiveTabControllerState mState;
  private final BadgeTextView mBadgeView;
  private final View mSpinner;

  /**
   * Constructor used for XML inflation: it has no tab state, so it uses NOT_STARTED and creates no
   * badge and no click listener.
   */
  public FiveTabBottomBarButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mState = FiveTabControllerState.NOT_STARTED;
    mBadgeView = null;

    inflate(context, R.layout.five_tab_bottom_bar_button, this);
    // The spinner is inflated with a null root, so it is not a child of this button until addView
    // is called on it.
    mSpinner = inflate(context, R.layout.loading_modal, null);
    mSpinner.setId(R.id.bottom_bar_button_spinner);

    onUnselected();
    hideSpinner();
  }


  public FiveTabBottomBarButton(Context context, FiveTabControllerState state)
  {
    super(context);
    final ButtonConfig buttonConfig = getTextAndImageForState(state);

    mState = state;

    inflate(context, R.layout.five_tab_bottom_bar_button, this);
    mSpinner = inflate(context, R.layout.loading_modal, null);
    mSpinner.setId(R.id.bottom_bar_button_spinner);
    mSpinner.setBackgroundColor(Color.TRANSPARENT);
    // The spinner is sized as a square as tall as the icon and centred in the button.
    int dimen = getResources().getDimensionPixelSize(R.dimen.five_tab_bottom_bar_image_height);
    RelativeLayout.LayoutParams lp = new LayoutParams(dimen, dimen);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.addRule(RelativeLayout.CENTER_VERTICAL);
    lp.alignWithParent = true;

    mSpinner.setLayoutParams(lp);

    imageView().setImageResource(buttonConfig.buttonDrawableId);
    refreshText();

    setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Reads mState when the click happens; the click does not tint this button itself.
        FiveTabController.get().actions().chooseTab(mState);
      }
    });

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    // Buttons split the bar's width equally by weight; if count() returns 5, each weight is 1/5 =
    // 0.2.
    layoutParams.weight = 1F/FiveTabControllerState.count();

    setLayoutParams(layoutParams);

    mBadgeView = new BadgeTextView(context);
    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.alignWithParent = true;
    // The badge is pinned to the top-right corner, pushed down by a dimension resource, and starts
    // at a count of zero.
    lp.topMargin = (int) getResources().getDimension(R.dimen.five_tab_bottom_bar_unread_badge_top_padding);

    mBadgeView.setLayoutParams(lp);
    mBadgeView.setCount(0);
    addView(mBadgeView);
    // Added after the badge, so where the two overlap the spinner is drawn on top.
    addView(mSpinner);


    // Every button starts in the unselected colour with its spinner hidden.
    onUnselected();
    hideSpinner();

    textView().setContentDescription(getResources().getString(buttonConfig.buttonTextAccessibilityId));
  }


  /**
   * Institution info and taxonomy tabs take their titles from the current library object, so their
   * text only changes when this is called again; every other tab uses the fixed string from the
   * table.
   */
  public void refreshText()
  {
    final ButtonConfig buttonConfig = getTextAndImageForState(mState);
    Library library = LibraryController.get().library();
    TextView textview = textView();

    if (mState == FiveTabControllerState.INSTITUTION_INFO) {
      textview.setText(library.libraryInstutionInfoTitle);
    } else if (mState == FiveTabControllerState.TAXONOMY) {
      textview.setText(library.libraryTabTitle);
    } else {
      textview.setText(buttonConfig.buttonTextId);
    }
  }


  /**
   * Found again on each call in the inflated layout rather than cached in a field.
   */
  private ImageView imageView()
  {
    return (ImageView) findViewById(R.id.five_tab_bottom_bar_image);
  }

  private TextView textView()
  {
    return (TextView) findViewById(R.id.five_tab_bottom_bar_text);
  }

  private static com.dorvotro.view.widgets.FiveTabBottomBarButton.ButtonConfig getTextAndImageForState(FiveTabControllerState state)
  {
    return BUTTON_CONFIG.get(state);
  }

  /**
   * Tints the icon and the label with the same colour, so the two always match.
   */
  public void onUnselected()
  {
    int color = getContext().getResources().getColor(R.color.grey_list_arrow_color);

    imageView().setColorFilter(color);
    textView().setTextColor(color);
  }

  public void onSelected()
  {
    int color = getContext().getResources().getColor(R.color.electric_blue_light);

    imageView().setColorFilter(color);
    textView().setTextColor(color);
  }


  public void updateBadgeView(int unreads)
  {
    mBadgeView.setCount(unreads);
    // The description is built in code, so a count of 3 becomes "3 unreads".
    mBadgeView.setContentDescription(unreads + " unreads");
  }

  public void showSpinner()
  {
    // Shows the spinner with an empty message.
    AndroidViewUtils.showLoadingModal(mSpinner, "");
  }

  public void hideSpinner()
  {
    AndroidViewUtils.hideLoadingModal(mSpinner);
  }

  public void refreshLandscapeVsPortrait(Configuration newConfig)
  {
    // The label's parent layout is stacked vertically in portrait and placed side by side for
    // every other orientation.
    LinearLayout linearLayout = (LinearLayout) textView().getParent();

    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      linearLayout.setOrientation(LinearLayout.VERTICAL);
    }
    else
    {
      linearLayout.setOrientation(LinearLayout.HORIZONTAL);
    }
  }

  /**
   * Holds the resource ids for a tab's label, icon and accessibility description.
   */
  private static class ButtonConfig
  {
    private final int buttonTextId;
    private final int buttonDrawableId;
    private final int buttonTextAccessibilityId;

    private ButtonConfig(int buttonTextId, int buttonDrawableId, int buttonTextAccessibilityId)
    {
      this.buttonTextId = buttonTextId;
      this.buttonDrawableId = buttonDrawableId;
      this.buttonTextAccessibilityId = buttonTextAccessibilityId;
    }
  }
}
