/*
 * Restriction kinds an article can carry. Each constant holds analytics event names, label string
 * resources in normal and upper case, and the footer event label for the interstitial view;
 * Article.restrictionType picks the constant based on which notice URL is present.
 */
package com.dorvotro.models.core.journal;

import com.dorvotro.R;
import com.dorvotro.view.crawling.ArticleInterstitialFooterEventLabel;

public enum ArticleRestrictionType {
    /**
     * NONE has empty event names but reuses the retraction strings and footer label, so callers
     * reading those values for NONE get the retraction ones.
     */
    NONE("", "", R.string.retracted_article, R.string.retraction_notice_upper, ArticleInterstitialFooterEventLabel.RETRACTED_ARTICLE_VIEW_DETAILS),
    RETRACTED("RetractedArticleInteraction", "RetractedLabelImpression", R.string.retracted_article, R.string.retraction_notice_upper, ArticleInterstitialFooterEventLabel.RETRACTED_ARTICLE_VIEW_DETAILS),
    EOC("EOCArticleInteraction", "EOCLabelImpression", R.string.expression_of_concern, R.string.expression_of_concern_upper, ArticleInterstitialFooterEventLabel.EOC_ARTICLE_VIEW_DETAILS);

    private final String mEventCategory;
    private final String mEventLabelImpressionAction;
    private final int mStringId;
    private final int mStringIdUpper;
    private final ArticleInterstitialFooterEventLabel mFooterEventLabel;

    /**
     * The argument order must match the constant lists above: category, impression action, string
     * id, uppercase string id, then footer label.
     */
    ArticleRestrictionType(final String eventCategory,
                           final String eventLabelImpressionAction,
                           final int stringId,
                           final int stringIdUpper,
                           final ArticleInterstitialFooterEventLabel footerEventLabel) {
        mEventCategory = eventCategory;
        mEventLabelImpressionAction = eventLabelImpressionAction;
        mStringId = stringId;
        mStringIdUpper = stringIdUpper;
        mFooterEventLabel = footerEventLabel;
    }

    public String eventCategory() {
        return mEventCategory;
    }

    public String eventLabelImpressionAction() {
        return mEventLabelImpressionAction;
    }

    public int stringId() {
        return mStringId;
    }

    public int stringIdUpper() {
        return mStringIdUpper;
    }

    public ArticleInterstitialFooterEventLabel footerEventLabel() {
        return mFooterEventLabel;
    }
}
