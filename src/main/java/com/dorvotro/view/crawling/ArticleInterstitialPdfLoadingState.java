/*
 * Maps each footer state of the article interstitial to a color, a text color and a choice between
 * showing a spinner or a link-text holder. The color passed to each constant's constructor is
 * fixed once and returned by color(), while textColor() resolves a resource color on every call.
 * Several constructor colors come from app resources, so BzApp.get() must already be usable when
 * the enum class is first touched. updateLoadingIconVisibilities always toggles the spinner first
 * and then the link text, inside the root view it is given.
 */
package com.dorvotro.view.crawling;

import android.view.View;
import android.widget.RelativeLayout;

import com.dorvotro.R;
import com.dorvotro.app.BzApp;

/**
 * Controls how the different states of the interstitial are reflected in the loading indicator
 * footer.
 */
enum ArticleInterstitialPdfLoadingState {


    /**
     * LOADING is the only state that shows the spinner and hides the link text; every other state
     * does the reverse.
     */
    LOADING(0xff666666) {

        @Override
        public void updateLoadingIconVisibilities(final View rootView,
                                                  final ArticleInterstitialFooterEventLabel eventLabel) {
            showSpinner(rootView, true);
            showLinkText(rootView, false);
        }

        @Override
        public int textColor() {
            // The text color is looked up from resources on each call rather than stored like the
            // constructor color.
            return BzApp.get().getResources().getColor(R.color.white);
        }

    },

    /**
     * This resource color is read once, when the enum class initializes, and is then kept in
     * m_color for the life of the process.
     */
    EMBARGO(BzApp.get().getResources().getColor(R.color.embargo_warning_color)) {

        @Override
        public void updateLoadingIconVisibilities(final View rootView,
                                                  final ArticleInterstitialFooterEventLabel eventLabel) {
            showSpinner(rootView, false);
            showLinkText(rootView, true);
        }

        @Override
        public int textColor() {
            return BzApp.get().getResources().getColor(R.color.black);
        }

    },

    RESTRICTED_ARTICLE(BzApp.get().getResources().getColor(R.color.restriction_red)) {

        @Override
        public void updateLoadingIconVisibilities(final View rootView,
                                                  final ArticleInterstitialFooterEventLabel eventLabel) {
            showSpinner(rootView, false);
            showLinkText(rootView, true);
        }

        @Override
        public int textColor() {
            return BzApp.get().getResources().getColor(R.color.white);
        }

    },

    SUCCESS(BzApp.get().getResources().getColor(R.color.electric_blue)) {

        @Override
        public void updateLoadingIconVisibilities(final View rootView,
                                                  final ArticleInterstitialFooterEventLabel eventLabel) {
            showSpinner(rootView, false);
            showLinkText(rootView, true);
        }

        @Override
        public int textColor() {
            return BzApp.get().getResources().getColor(R.color.white);
        }

    },

    ERROR(0xffbe311c) {

        @Override
        public void updateLoadingIconVisibilities(final View rootView,
                                                  final ArticleInterstitialFooterEventLabel eventLabel) {
            showSpinner(rootView, false);
            showLinkText(rootView, true);
        }

        @Override
        public int textColor() {
            return BzApp.get().getResources().getColor(R.color.white);
        }

    },
    ;

    /**
     * Each constant stores its own color here; color() returns it unchanged.
     */
    private ArticleInterstitialPdfLoadingState(final int color) {
        m_color = color;
    }

    public abstract int textColor();

    /**
     * Implementations look up the footer views by id under rootView, so rootView must contain the
     * footer state layout or the lookups return null.
     */
    public abstract void updateLoadingIconVisibilities(final View rootView,
                                                       final ArticleInterstitialFooterEventLabel eventLabel);

    public int color() {
        return m_color;
    }

    /**
     * Besides spinner visibility, this rewires the message holder's LEFT_OF rule: with the spinner
     * shown the anchor is set to 0, which clears it; with it hidden the holder is anchored left of
     * the link text holder.
     */
    private static final void showSpinner(final View rootView,
                                          final boolean show) {
        final View spinner = rootView.findViewById(R.id.footer_state__spinner);
        // The cast requires the message holder's parent to be a RelativeLayout; the params object
        // is changed in place.
        final RelativeLayout.LayoutParams shortAndLongMessageHolderLayoutParams = (RelativeLayout.LayoutParams) rootView
                .findViewById(R.id.footer_state__short_and_long_message_holder)
                .getLayoutParams();
        if (show) {
            spinner.setVisibility(View.VISIBLE);
            shortAndLongMessageHolderLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
        }
        else {
            // INVISIBLE rather than GONE keeps the spinner's space in the layout, so sibling
            // positions do not jump.
            spinner.setVisibility(View.INVISIBLE);
            shortAndLongMessageHolderLayoutParams.addRule(RelativeLayout.LEFT_OF,
                                                          R.id.footer_state__link_text_holder);
        }
    }

    private static final void showLinkText(final View rootView,
                                           final boolean show) {
        final View linkTextHolder = rootView.findViewById(R.id.footer_state__link_text_holder);
        if (show) {
            linkTextHolder.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the link holder measured, so the LEFT_OF anchor set in showSpinner
            // still has a position to refer to.
            linkTextHolder.setVisibility(View.INVISIBLE);
        }
    }

    private final int m_color;

}
