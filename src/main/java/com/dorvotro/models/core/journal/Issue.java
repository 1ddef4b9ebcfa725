/*
 * Models one journal issue built from V2 API JSON, plus placeholder issues for articles in press,
 * unknown issues and tests, and flagged copies that override embargo, subscription or parse-error
 * state. Every descriptive field is final and set once by one of the private constructors, which
 * are reached through the static factory methods; only the accumulated articles page changes
 * afterwards, through appendPage. The embargo and subscription flags feed
 * isEmbargoedOrOutsideSubscription, which DefaultIssueType.LATEST_FULL_TEXT and the header text
 * methods read. Equality and hashing rest on the BZID string alone.
 */
package com.dorvotro.models.core.journal;

import android.content.Context;

import com.dorvotro.R;
import com.dorvotro.models.core.library.Library;
import com.dorvotro.models.v2api.V2ApiArticlesPage;
import com.dorvotro.models.v2api.V2ApiParsingUtils;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.ids.BzidUtils;
import com.dorvotro.utils.ids.HasTypedId;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an issue of a journal.
 *
 */

public class Issue implements HasTypedId<IssueId>, Serializable
{
    //region V2 API FIELD KEYS
    public static final String V2_KEY__RELATIONSHIP = "issue";

    private static final String V2_KEY__TITLE = "title"; // Example: Issue 2
    private static final String V2_KEY__VOLUME = "volume"; // Example: 4
    private static final String V2_KEY__NUMBER = "number"; // Example: 1
    private static final String V2_KEY__DATE = "date"; // Example: 2012-04-09
    private static final String V2_KEY__EMBARGOED = "embargoed";
    private static final String V2_KEY__SUPPRESSED = "suppressed";
    private static final String V2_KEY__IS_ISSUE_VALID = "isValidIssue";
    private static final String V2_KEY__WITHIN_SUBSCRIPTION = "withinSubscription";
    private static final String V2_KEY__AVAILABILITY_MESSAGE = "availabilityMessage";
    public static final String V2_KEY__JOURNAL = "journal";
    //endregion

    //region MEMBERS

    private final String mDisplayDate;

    /**
     * Typed as the subset, so Journal-only data such as the embargo description or the
     * articles-in-press message is read only after an instanceof Journal check, as the header text
     * methods do.
     */
    private final JournalSubset mJournal;

    //This unique ID is given to us by the API.
    private final String mIssueBZID;
    private final String mIssueTitle;

    private final String mIssueVolume;
    private final String mIssueNumber;
    private final String mIssueDate;
    private final boolean mEmbargoed;
    private final boolean mSuppressed;
    /**
     * Never null in any constructor: JSON issues fall back to the current time when parsing fails,
     * placeholders use today, and copies take the source's value. equalsExactly relies on this
     * when it calls equals on it.
     */
    private final Date mParsedIssueDate;
    private final boolean mIsForArticlesInPress;
    private final boolean mErrorParsingArticleJson;
    private final boolean mIsWithinSubscription;
    private final String mAvailabilityMessage;
    private final boolean mIsValid;
    /**
     * The only mutable field. It starts as V2ApiArticlesPage.EMPTY and is reassigned by
     * appendPage. typedId reads its cursor, so the id it builds depends on the pages appended so
     * far.
     */
    private V2ApiArticlesPage mArticlesPage = V2ApiArticlesPage.EMPTY;

    //endregion

    //region INITIALIZATION

    /**
     * This should usually only be used as a default parameter
     */
    public static final Issue NULL = new Issue();

    /**
     * Backs Issue.NULL, which is built during class initialization before issueDateFormat is
     * assigned, so this constructor must not use that formatter. It takes empty strings,
     * Journal.NULL and the current time, and it counts the issue as valid and within subscription.
     */
    private Issue()
    {
        this.mDisplayDate = "";
        this.mJournal = Journal.NULL;
        this.mIssueBZID = "";
        this.mIssueTitle = "";
        this.mIssueVolume = "";
        this.mIssueNumber = "";
        this.mIssueDate = "";
        this.mEmbargoed = false;
        this.mSuppressed = false;
        this.mParsedIssueDate = new Date();
        this.mIsForArticlesInPress = false;
        this.mErrorParsingArticleJson = false;
        this.mIsWithinSubscription = true;
        this.mAvailabilityMessage = "";
        this.mIsValid = true;
    }

    /**
     * Copy constructor behind the two flagged-copy factories. It takes identity, title, volume,
     * number, dates, the articles-in-press flag and the availability message from the source, or
     * from NULL when the source is null. Embargo, parse-error and subscription state come from the
     * arguments instead. Suppressed is reset to false, validity is forced to true, and the
     * articles page is not carried over, so the copy starts from EMPTY.
     */
    private Issue(final Issue issueWithFullTextAvailable,
                  final boolean embargoed,
                  final boolean errorParsingJson,
                  final boolean isWithinSubscription)
    {
        final Issue issue = issueWithFullTextAvailable != null ? issueWithFullTextAvailable : NULL;

        this.mDisplayDate = issue.getDisplayDate();
        this.mJournal = issue.getJournalSubset();
        this.mIssueBZID = issue.getIssueBZID();
        this.mIssueTitle = issue.getIssueTitle();
        this.mIssueVolume = issue.getIssueVolume();
        this.mIssueNumber = issue.getIssueNumber();
        // Taken from the source's display date. Every constructor stores the same string in both
        // fields, so this loses nothing.
        this.mIssueDate = issue.getDisplayDate();
        this.mEmbargoed = embargoed;
        this.mSuppressed = false;
        this.mParsedIssueDate = issue.mParsedIssueDate;
        this.mIsForArticlesInPress = issue.isForArticlesInPress();
        this.mErrorParsingArticleJson = errorParsingJson;
        this.mIsWithinSubscription = isWithinSubscription;
        this.mAvailabilityMessage = issue.mAvailabilityMessage;
        this.mIsValid = true;
    }

    /**
     * Builds a placeholder dated today with an empty volume and number. With forArticlesInPress
     * set, the title comes from the articles_in_press string resource and the issue counts as
     * valid. Otherwise the title is empty and mIsValid is false, which is how newUnknownIssue
     * yields an invalid issue.
     */
    private Issue(final Context context, final JournalSubset journalSubset, final String bzidForUnknown,
                  final boolean forArticlesInPress) {
        this.mIssueTitle = forArticlesInPress ? context.getString(R.string.articles_in_press) : "";
        this.mIsForArticlesInPress = forArticlesInPress;
        this.mParsedIssueDate = new Date();
        this.mDisplayDate = issueDateFormat.format(this.mParsedIssueDate);
        this.mIssueBZID = bzidForUnknown;
        this.mJournal = journalSubset;

        this.mIssueVolume = "";
        this.mIssueNumber = "";
        this.mIssueDate = mDisplayDate;
        this.mEmbargoed = false;
        this.mSuppressed = false;
        this.mErrorParsingArticleJson = false;
        this.mIsWithinSubscription = true;
        this.mAvailabilityMessage = "";
        this.mIsValid = forArticlesInPress;
    }

    /**
     * Parses a V2 API issue object whose fields may sit under an "attributes" object or directly
     * on the object. A missing boolean becomes false, except withinSubscription and isValidIssue,
     * which default to true. A missing string becomes empty.
     */
    private Issue(final JSONObject objInValidFormat, final JournalSubset subset)
            throws JSONException
    {
        this.mJournal = subset;
        this.mIsForArticlesInPress = false;
        this.mErrorParsingArticleJson = false;
        // String concatenation turns whatever V2ApiParsingUtils.getId returns into the stored BZID
        // text.
        this.mIssueBZID = "" + V2ApiParsingUtils.getId(objInValidFormat);

        final JSONObject attrs = objInValidFormat.optJSONObject("attributes"); // NOT exception-throwing
        final JSONObject issueJson = attrs != null ? attrs : objInValidFormat;

        this.mIssueDate = issueJson.optString(V2_KEY__DATE);
        this.mEmbargoed = issueJson.optBoolean(V2_KEY__EMBARGOED);
        this.mSuppressed = issueJson.optBoolean(V2_KEY__SUPPRESSED);
        this.mIsWithinSubscription = issueJson.optBoolean(V2_KEY__WITHIN_SUBSCRIPTION, true);
        this.mAvailabilityMessage = issueJson.optString(V2_KEY__AVAILABILITY_MESSAGE);
        this.mIsValid = issueJson.optBoolean(V2_KEY__IS_ISSUE_VALID, true);

        if (mIsValid) { // Invalid issues get an empty title, volume and number
            this.mIssueTitle = issueJson.optString(V2_KEY__TITLE);
            this.mIssueVolume = issueJson.optString(V2_KEY__VOLUME);
            this.mIssueNumber = issueJson.optString(V2_KEY__NUMBER);
        } else {
            this.mIssueTitle = this.mIssueVolume = this.mIssueNumber = "";
        }

        this.mDisplayDate = this.mIssueDate;
        // A date that does not parse as yyyy-MM-dd is logged, and the current time is used in its
        // place.
        this.mParsedIssueDate = getParsedIssueDate(this.mDisplayDate);
    }

    public static Issue newV2ApiIssue(final JSONObject objectInValidFormat , final JournalSubset subset)
            throws JSONException
    {
        return new Issue(objectInValidFormat, subset);
    }

    /**
     * Copy of the given issue that is flagged as having failed to parse its article JSON,
     * keeping its embargo and subscription status.
     */
    public static Issue newIssueWithArticleParsingError(final Issue issue)
    {
        // A null source yields a copy of NULL that is not embargoed and is within subscription,
        // which matches NULL's own values. The parse-error flag is always set on the copy.
        final boolean embargo = issue != null ? issue.mEmbargoed : false;
        final boolean isWithinSubscription = issue != null ? issue.mIsWithinSubscription : true;
        return new Issue(issue, embargo, true, isWithinSubscription);
    }

    /**
     * Copy of the given issue with the given embargo and subscription status.
     */
    public static Issue newAipIssueWithEmbargoAndSubscriptionStatus(final Issue originalIssue,
                                                                    final boolean embargo,
                                                                    final boolean isWithinSubscription){
        // Keeps the source's parse-error flag, or false when the source is null.
        final boolean errorParsingJson = originalIssue != null ? originalIssue.errorParsingArticleJson() : false;
        return new Issue(originalIssue, embargo, errorParsingJson, isWithinSubscription);
    }

    public static Issue newIssueForTests(final String testBzid, final Journal journal)
    {
        return new Issue(testBzid, journal);
    }

    /**
     * Articles in press use the fixed articles-in-press raw id. Any other issue uses its BZID
     * without the prefix. Both forms carry the current articles-page cursor and the journal
     * subset's id.
     */
    @Override
    public IssueId typedId()
    {
        if (isForArticlesInPress())
        {
            return IssueId.newArticlesInPressId(mArticlesPage.cursor(), getJournalSubset().typedId());
        }

        return new IssueId(getIssueBZIDWithNoPrefix(), this.mArticlesPage.cursor(), getJournalSubset().typedId());
    }

    /**
     * Writes the fields under the same V2 keys the JSON constructor reads, with "id" holding
     * BzidUtils.parse of the BZID. Subscription, availability, journal and articles-in-press state
     * are not written.
     */
    public Map<String, Object> toJsonSpecAttributes()
    {
        final Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("id", BzidUtils.parse(this.mIssueBZID));
        jsonObject.put(V2_KEY__TITLE, this.mIssueTitle);
        jsonObject.put(V2_KEY__DATE, this.mIssueDate);
        jsonObject.put(V2_KEY__EMBARGOED, this.mEmbargoed);
        jsonObject.put(V2_KEY__SUPPRESSED, this.mSuppressed);
        jsonObject.put(V2_KEY__VOLUME, this.mIssueVolume);
        jsonObject.put(V2_KEY__NUMBER, this.mIssueNumber);
        jsonObject.put(V2_KEY__IS_ISSUE_VALID, this.mIsValid);

        return jsonObject;
    }

    public static Issue newAipIssue(final Context context, final JournalSubset journalSubset)
    {
        // getIssueBZIDWithNoPrefix returns this fixed BZID unchanged instead of passing it to
        // BzidUtils.parse.
        return  new Issue(context ,journalSubset ,"articles-in-press", true);
    }

    public static Issue newUnknownIssue(final Context context, final JournalSubset journalSubset)
    {
        return  new Issue(context ,journalSubset ,"unknown", false);
    }

    /**
     * Test-only issue that keeps the given id as its BZID and folds it into the title, for example
     * "42" gives "Issue for Automated Testing 42". It is dated today and valid.
     */
    private Issue(final String issueBZID, final Journal journal)
    {
        this.mIssueTitle = "Issue for Automated Testing " + issueBZID;
        this.mIsForArticlesInPress = false;
        this.mParsedIssueDate = new Date();
        this.mDisplayDate = issueDateFormat.format(this.mParsedIssueDate);
        this.mIssueBZID = issueBZID;
        this.mJournal = journal;

        this.mIssueVolume = "";
        this.mIssueNumber = "";
        this.mIssueDate = mDisplayDate;
        this.mEmbargoed = false;
        this.mSuppressed = false;
        this.mErrorParsingArticleJson = false;
        this.mIsWithinSubscription = true;
        this.mAvailabilityMessage = "";
        this.mIsValid = true;
    }

    /**
     * Shared yyyy-MM-dd formatter used both to parse API dates and to format today's date for
     * placeholders. Because it is declared after NULL, it is still unassigned while NULL is being
     * built.
     */
    private static final DateFormat issueDateFormat = PojoUtils.newSimpleDateFormat("yyyy-MM-dd");

    private static Date getParsedIssueDate(final String issueDate)
    {
        Date parsedIssueDate;
        try
        {
            parsedIssueDate = issueDateFormat.parse(issueDate);
        }
        catch (ParseException e)
        {
            Logger.e(e);
            parsedIssueDate = new Date();
        }
        return parsedIssueDate;
    }

    //endregion

    //region GETTERS

    public JournalSubset getJournalSubset()
    {
        return this.mJournal;
    }

    public String getIssueBZID()
    {
        // Returns "" instead of a null BZID, so callers can call equals, replace or parse on the
        // result.
        return this.mIssueBZID == null ? "" : this.mIssueBZID;
    }

    /**
     * Passes the articles-in-press BZID through unchanged. Any other BZID goes through
     * BzidUtils.parse, and the result is turned into a string.
     */
    public String getIssueBZIDWithNoPrefix()
    {
        if (getIssueBZID().equals("articles-in-press")) {
            return getIssueBZID();
        }
        return "" + BzidUtils.parse(getIssueBZID());
    }

    /**
     * Allows checking against a raw ID, an ID with "BZAI" prefix, or the number after "BZAI" prefix.
     */
    public boolean hasIssueId(final String issueId)
    {
        // The argument must not be null, because equals is called on it. It matches when it equals
        // the stored BZID, the BzidUtils.parseToString form of the BZID, or the BZID with "BZAI"
        // removed.
        return issueId.equals(getIssueBZID())
                || issueId.equals(BzidUtils.parseToString(getIssueBZID()))
                || issueId.equals(getIssueBZIDNumber());
    }

    public String getIssueBZIDNumber()
    {
        // Removes every "BZAI" occurrence, so "BZAI123" gives "123". A BZID without that text
        // comes back unchanged.
        return getIssueBZID().replace("BZAI", "");
    }

    public String getIssueTitle()
    {
        return this.mIssueTitle;
    }

    /**
     * Articles in press get a fixed two-line label. Other issues get "title - year", so title
     * "Issue 2" dated "2012-04-09" gives "Issue 2 - 2012". When no year can be taken, the result
     * ends in " - ".
     */
    public String getIssueTitleForTabDisplay()
    {
        final String year = getDisplayDateYear();
        final String title;
        if (isForArticlesInPress())
        {
            title = "Articles\nIn Press";
        }
        else
        {
            title = getIssueTitle() + " - " + year;
        }

        return title;
    }

    public String getDisplayDateYear()
    {
        // Requires at least five characters and then takes the first four, so "2012-04-09" gives
        // "2012", while a bare "2012" gives "".
        return  StringUtils.isNotEmpty(mDisplayDate) &&  mDisplayDate.length() >= 5 ?
                mDisplayDate.substring(0, 4) : //4 digits in a year
                "";
    }

    public String getIssueVolume()
    {
        return this.mIssueVolume;
    }

    /**
     * Tries a plain integer parse first. If that throws or yields 0, it falls back to
     * _numberPattern and joins both digit runs of the first match, so "12.13" gives 1213. With no
     * match the result stays 0.
     */
    private int getIssueVolumeInteger() {
        final String volumeString = getIssueVolume();
        int volumeInteger = 0;
        try {
            // Simple case is that the string can be parsed as a number
            volumeInteger = Integer.parseInt(volumeString);
        } catch (Exception ex) {
            // No-op
        }
        if ( volumeInteger == 0 )
        {
            // If the above didn't work go with a regular expression.
            final Matcher matcher = _numberPattern.matcher(volumeString);
            if (matcher.find()) {
                if ( matcher.groupCount() > 1 ) {
                    volumeInteger = Integer.parseInt(matcher.group(1) + matcher.group(2));
                }
            }
        }
        return volumeInteger;
    }

    public String getIssueNumber()
    {
        return this.mIssueNumber;
    }

    /**
     * Starts with the same plain integer parse as the volume. On fallback, the text _numberPattern
     * finds is matched again with _numberPatternSimpler, and only its first digit run becomes the
     * number. So "12.13" gives 12 here, where the volume parse gives 1213. With no match the
     * result stays 0.
     */
    public int getIssueNumberInteger() {
        final String issueNumberString = getIssueNumber();
        int issueNumberInteger = 0;
        try {
            // Simple case is that the string can be parsed as a number
            issueNumberInteger = Integer.parseInt(issueNumberString);
        } catch (Exception ex) {
            // No-op
        }
        if ( issueNumberInteger == 0 )
        {
            // If the above didn't work go with a regular expression.
            final Matcher matcher = _numberPattern.matcher(issueNumberString);
            if (matcher.find()) {
                int groups = matcher.groupCount();
                if ( groups > 2 ) {
                    final String combinedNumber = matcher.group(1) + matcher.group(2);
                    issueNumberInteger = Integer.parseInt(combinedNumber);
                } else if ( groups > 1) {
                    final Matcher matcherFirst = _numberPatternSimpler.matcher(matcher.group());
                    final String firstNumber = (matcherFirst.find() ? matcherFirst.group(1) : matcher.group(1))+"";
                    issueNumberInteger = Integer.parseInt(firstNumber);
                } else {
                    final Matcher matcherSimple = _numberPatternSimpler.matcher(issueNumberString);
                    if (matcherSimple.groupCount() > 1) {
                        final String firstNumber = matcherSimple.group(1)+"";
                        issueNumberInteger = java.lang.Integer.parseInt(firstNumber);
                    }
                }
            }
        }
        return issueNumberInteger;
    }
    /**
     * Each pattern captures a digit run, an optional single character from the class, and a second
     * digit run, which is required here and optional in the simpler pattern. find searches
     * anywhere in the string, so leading text such as "Vol " is skipped.
     */
    private static final Pattern _numberPattern = Pattern.compile("(\\d+)[.-\ufffd_]?(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern _numberPatternSimpler = Pattern.compile("(\\d+)[.-\ufffd]?(\\d+)?", Pattern.CASE_INSENSITIVE);

    public String getIssueDate()
    {
        return this.mIssueDate;
    }

    public boolean isEmbargoed()
    {
        return this.mEmbargoed;
    }

    public boolean isOutsideSubscription(){
        return !mIsWithinSubscription;
    }

    public boolean isWithinSubscription(){
        return mIsWithinSubscription;
    }

    /**
     * DefaultIssueType.LATEST_FULL_TEXT uses this to skip issues. Either flag alone is enough: an
     * issue that is within subscription but embargoed gives true.
     */
    public boolean isEmbargoedOrOutsideSubscription() {
        return mEmbargoed || !mIsWithinSubscription;
    }

    public String getDisplayDate()
    {
        return this.mDisplayDate == null ? "" : this.mDisplayDate;
    }

    public boolean isValid()
    {
        return this.mIsValid;
    }

    //endregion

    //region UTILITY METHODS

    /**
     * @return if all field values compared below are equal.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equalsExactly(final Issue other)
    {
        // Unlike equals, compares the text, dates, embargo, suppression, parse-error, subscription
        // and availability fields. Journal, validity, the articles-in-press flag and loaded pages
        // are not compared. The other issue must not be null.
        return this.mIssueBZID.equals(other.mIssueBZID)
                &&
                this.mDisplayDate.equals(other.mDisplayDate)
                &&
                this.mIssueTitle.equals(other.mIssueTitle)
                &&
                this.mIssueVolume.equals(other.mIssueVolume)
                &&
                this.mIssueNumber.equals(other.mIssueNumber)
                &&
                this.mIssueDate.equals(other.mIssueDate)
                &&
                this.mParsedIssueDate.equals(other.mParsedIssueDate)
                &&
                this.mEmbargoed == other.mEmbargoed
                &&
                this.mSuppressed == other.mSuppressed
                &&
                this.mErrorParsingArticleJson == other.mErrorParsingArticleJson
                &&
                this.mIsWithinSubscription == other.mIsWithinSubscription
                &&
                this.mAvailabilityMessage.equals(other.mAvailabilityMessage);
    }

    /**
     * Two issues are equal when their BZID strings match, whatever their other fields. hashCode
     * uses the same string, so sets and maps treat a flagged copy as the same issue as its source.
     */
    @Override
    public boolean equals(Object o) {
        if ( o == null ) {
            return false;
        }
        if ((o instanceof Issue)) {
            return this.mIssueBZID.equals(((Issue)o).mIssueBZID);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.mIssueBZID.hashCode();
    }
    //endregion

    //region ARTICLES IN PRESS AND AVAILABILITY

    /**
     * Articles in Press "Issues" are kind of fake,
     * so they need to be handled differently.
     */
    public boolean isForArticlesInPress()
    {
        return mIsForArticlesInPress;
    }

    public boolean errorParsingArticleJson()
    {
        return mErrorParsingArticleJson;
    }

    /**
     * Treats the NULL placeholder the same as a missing issue.
     */
    public static boolean isNotNull(final Issue issue)
    {
        return issue != null && issue != NULL;
    }

    /**
     * The library must not be null. The core message and the library's extra access tap message
     * are joined with a space only when the extra part is not empty.
     */
    public String getEmbargoedHeaderText(final Library library,
                                         final Context context)
    {
        final String coreText = getCoreEmbargoedHeaderText(library, context);
        final String additionalPart = library.getAdditionalAccessOptionsTapMessage(context, this);
        return StringUtils.isNotEmpty(additionalPart) ? coreText + " " + additionalPart : coreText;
    }

    /**
     * Returns "" when full text is available. For articles in press, an aggregator journal's own
     * articles-in-press message is used if it is not empty; otherwise the generic unavailable
     * resource is used. For regular issues, the embargo or subscription message is used if it is
     * not empty; otherwise the resource is chosen by library.supportsIll.
     */
    private String getCoreEmbargoedHeaderText(final Library library, final Context context)
    {
        if (isEmbargoedOrOutsideSubscription()) {
            if (isForArticlesInPress()) {

                final JournalSubset journalSubset = getJournalSubset();
                if (journalSubset instanceof Journal) {

                    final Journal journal = (Journal)journalSubset;

                    final String articleInPressAvailabilityMessage = journal.getArticleInPressAvailabilityMessage();
                    if (journal.isJournalFromAggregator() && StringUtils.isNotEmpty(articleInPressAvailabilityMessage)){
                        return articleInPressAvailabilityMessage;
                    }

                    return context.getString(R.string.articles_in_press_full_text_unavailable);
                } else {
                    return context.getString(R.string.articles_in_press_full_text_unavailable);
                }

            } else {

                final String embargoOrOutsideSubscriptionMessage = getEmbargoOrOutsideSubscriptionMessage();
                if (StringUtils.isNotEmpty(embargoOrOutsideSubscriptionMessage)) {
                    return embargoOrOutsideSubscriptionMessage;
                }

                return context
                        .getString(library.supportsIll ?
                                R.string.embargo_header_text
                                :
                                R.string.embargo_header_text_if_no_ill_support);
            }
        }
        else {
            return "";
        }
    }

    /**
     * Embargo takes priority, so an issue that is both embargoed and outside subscription shows
     * the journal's embargo description, not the issue's availability message. Only a Journal
     * subset has that description; any other subset gives "".
     */
    private String getEmbargoOrOutsideSubscriptionMessage() {
        if (isEmbargoed()) {
            return getJournalEmbargoDescription();
        }
        else if (isOutsideSubscription()) {
            return mAvailabilityMessage;
        }
        else {
            return getJournalEmbargoDescription();
        }
    }


    private String getJournalEmbargoDescription() {
        return (getJournalSubset() instanceof Journal) ? ((Journal)getJournalSubset()).getJournalEmbargoDescription() : "";
    }

    /**
     * Returns null for NULL, a fixed label for articles in press, and the typed id's raw value for
     * any other issue.
     */
    public String analyticsId()
    {
        if (this == Issue.NULL) return null;
        if (isForArticlesInPress()) return "articles-in-press";
        return this.typedId().raw();
    }
    //endregion


    public void appendPage(final V2ApiArticlesPage page)
    {
        // The field is reassigned to whatever newInstanceWithAppendedPage returns. Later typedId
        // calls take their cursor from that result.
        this.mArticlesPage = this.mArticlesPage.newInstanceWithAppendedPage(page);
    }

    public V2ApiArticlesPage articlesPage()
    {
        return this.mArticlesPage;
    }

    /**
     * Reads the article count of the accumulated page, so it reflects every page appended so far.
     */
    public boolean hasAtLeastSomeArticlesLoaded()
    {
        return this.mArticlesPage.count() > 0;
    }
}
