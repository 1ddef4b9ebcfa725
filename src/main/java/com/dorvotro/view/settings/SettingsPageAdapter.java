package com.dorvotro.view.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.dorvotro.controller.SettingsController;
import com.dorvotro.controller.SettingsControllerState;

/**
 * One page per settings depth: MAIN at position 0, the chosen second-level page at 1.
 */
public class SettingsPageAdapter extends PagerAdapter {
    private final SettingsTabSubview mSettingsTabSubview;

    public SettingsPageAdapter(SettingsTabSubview settingsTabSubview) {
        mSettingsTabSubview = settingsTabSubview;
    }

    @Override
    public int getCount() {
        int maxDepth = 0;
        for (SettingsControllerState state : SettingsControllerState.values()) {
            maxDepth = Math.max(maxDepth, state.depthIndex());
        }
        return maxDepth + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final SettingsPage page = new SettingsPage(mSettingsTabSubview, position);

        // The page of the current state is filled at once; the other is filled when it is reached.
        final SettingsControllerState state = SettingsController.get().state().enumState;
        if (state.depthIndex() == position) {
            page.init(state);
        }
        container.addView(page);
        return page;
    }
}
