/*
 * Extends the journal subset with ISSN, e-ISSN, embargo description, proxy and aggregator flags,
 * and an articles-in-press availability message, all final and set once from V2 API JSON or from
 * defaults. The JSON constructor and toJsonSpecAttributes use the same keys, so the written map
 * carries these fields under the names the constructor reads. Issue consults the aggregator flag,
 * the articles-in-press message and the embargo description when it builds its header text.
 */
package com.dorvotro.models.core.journal;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Journal extends JournalSubset
{
    //region V2 Api

    public static final String V2_KEY__RELATIONSHIP = "journal";

    //region V2 API FIELD KEYS
    public static final String V2_KEY__ISSN = "issn";
    public static final String V2_KEY__EISSN = "eissn";
    public static final String V2_KEY__AIP_AVAILABILITY_MESSAGE = "articlesInPressAvailabilityMessage";
    public static final String V2_KEY__EMBARGO_DESCRIPTION = "embargoDescription";
    public static final String V2_KEY__PROXY_REQUIRED = "proxyRequired";
    public static final String V2_KEY__ACCESSED_THROUGH_AGGREGATOR = "accessedThroughAggregator";
    //endregion

    public static Journal newV2ApiJournal(final JSONObject dataDotResults) throws JSONException
    {
        return new Journal(dataDotResults);
    }

    public static Journal newJournalForTests(final String testName)
    {
        return new Journal(testName, "Journal for Automated Tests " + testName);
    }

    /**
     * The subset constructor runs first on the same object. Then each field is read from
     * "attributes" when that object is present, or from the top level otherwise. A missing string
     * becomes "" and a missing flag becomes false.
     */
    private Journal(final JSONObject jsonObject)
    {
        super(jsonObject);

        //The JSONObject that we get passed may not have a top-level attributes key in some cases.
        final JSONObject attributes = jsonObject.optJSONObject("attributes");
        final JSONObject dotAttr = attributes == null ? jsonObject : attributes;

        this.journalIssn = dotAttr.optString(V2_KEY__ISSN);
        this.journalEissn = dotAttr.optString(V2_KEY__EISSN);
        this.journalEmbargoDescription = dotAttr.optString(V2_KEY__EMBARGO_DESCRIPTION);
        this.journalRequiresProxy = dotAttr.optBoolean(V2_KEY__PROXY_REQUIRED);
        this.journalIsAggregator = dotAttr.optBoolean(V2_KEY__ACCESSED_THROUGH_AGGREGATOR);
        this.articleInPressAvailabilityMessage = dotAttr.optString(V2_KEY__AIP_AVAILABILITY_MESSAGE);
    }

    public Map<String, Object> toJsonSpecAttributes()
    {
        // Starts from the subset's map and adds these six fields under their V2 keys, replacing
        // any entry the subset wrote under the same key.
        final Map<String, Object> jsonObject = super.toJsonSpecAttributes();

        jsonObject.put(V2_KEY__ISSN, this.journalIssn);
        jsonObject.put(V2_KEY__EISSN, this.journalEissn);
        jsonObject.put(V2_KEY__EMBARGO_DESCRIPTION, this.journalEmbargoDescription);
        jsonObject.put(V2_KEY__PROXY_REQUIRED, this.journalRequiresProxy);
        jsonObject.put(V2_KEY__ACCESSED_THROUGH_AGGREGATOR, this.journalIsAggregator);
        jsonObject.put(V2_KEY__AIP_AVAILABILITY_MESSAGE, this.articleInPressAvailabilityMessage);

        return jsonObject;
    }

    public String getJournalIssn() {
        return journalIssn;
    }
    private final String journalIssn;

    public String getJournalEissn() {
        return journalEissn;
    }
    private final String journalEissn;

    public String issnForDisplayElseEmpty() {
        return issnForDisplayElse("");
    }

    /**
     * Prefers the ISSN, then the e-ISSN, then the fallback, and treats null or empty as absent.
     * For example, ISSN "" with e-ISSN "1234-5678" gives "1234-5678".
     */
    public String issnForDisplayElse(final String fallbackVal) {
        final String issnForDisplay;
        if (StringUtils.isNotEmpty(getJournalIssn())) {
            issnForDisplay = getJournalIssn();
        }
        else if (StringUtils.isNotEmpty(getJournalEissn())) {
            issnForDisplay = getJournalEissn();
        }
        else {
            issnForDisplay = fallbackVal;
        }
        return issnForDisplay;
    }

    public String getJournalEmbargoDescription() {
        return journalEmbargoDescription;
    }
    private final String journalEmbargoDescription;

    public boolean getJournalRequiresProxy() {
        return journalRequiresProxy;
    }
    private final boolean journalRequiresProxy;

    public boolean isJournalFromAggregator() {
        return journalIsAggregator;
    }

    private final boolean journalIsAggregator;

    public String getArticleInPressAvailabilityMessage() {
        return articleInPressAvailabilityMessage;
    }
    private final String articleInPressAvailabilityMessage;

    @Override
    public String getCoverImageUrl() {
        // Uses the subset's URL when it is not empty. Otherwise it builds a cover image address
        // from the ISSN.
        String imageUrl = super.getCoverImageUrl();
        if (StringUtils.isNotEmpty(imageUrl)) {
            return imageUrl;
        } else {
            return "https://assets.covers.example/images/covers/"+getJournalIssn()+".png";
        }
    }

    // Compares the journal's own fields on top of the subset's equality
    public boolean equals(Object other) {
        // Against another Journal, equality needs the subset's equality plus matching flags and
        // strings; StringUtils.equals treats two nulls as equal. Against anything else, the
        // subset's own equals decides.
        if ( other instanceof Journal) {
            final Journal otherJournal = (Journal) other;
            return (super.equals(other) &&
                    (this.journalRequiresProxy == otherJournal.journalRequiresProxy) &&
                            (this.journalIsAggregator == otherJournal.journalIsAggregator) &&
                            StringUtils.equals(this.journalIssn, otherJournal.journalIssn) &&
                            StringUtils.equals(this.journalEissn, otherJournal.journalEissn) &&
                            StringUtils.equals(this.journalEmbargoDescription, otherJournal.journalEmbargoDescription) &&
                            StringUtils.equals(this.articleInPressAvailabilityMessage, otherJournal.articleInPressAvailabilityMessage)
            );
        } else {
            return super.equals(other);
        }
    }

    //endregion

    public static final Journal NULL = new Journal();

    /**
     * Backs NULL, with every journal field empty or false and the subset part built by its
     * no-argument constructor.
     */
    private Journal()
    {
        this.journalIssn = "";
        this.journalEissn = "";
        this.journalEmbargoDescription = "";
        this.journalRequiresProxy = false;
        this.journalIsAggregator = false;
        this.articleInPressAvailabilityMessage = "";
    }

    /**
     * Test journal: the id and title go to the subset, and every journal field is empty or false.
     */
    private Journal(final String id, final String title)
    {
        super(id, title);
        this.journalIssn = "";
        this.journalEissn = "";
        this.journalEmbargoDescription = "";
        this.journalRequiresProxy = false;
        this.journalIsAggregator = false;
        this.articleInPressAvailabilityMessage = "";
    }
}
