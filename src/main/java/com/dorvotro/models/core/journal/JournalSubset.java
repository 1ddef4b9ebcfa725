package com.dorvotro.models.core.journal;

import androidx.annotation.NonNull;

import com.dorvotro.models.bookshelf.BookshelfJournal;
import com.dorvotro.models.core.taxonomy.TaxonomySearchScope;
import com.dorvotro.models.core.taxonomy.TaxonomySearchable;
import com.dorvotro.models.v2api.V2ApiParsingUtils;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.ids.BzidUtils;
import com.dorvotro.utils.ids.HasTypedId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The implementation of `Journal` used when the full attribute set of a journal is not needed.
 * 	This provides all of the functionality needed to create a `JournalId` or a `SearchResult`.
 * 	You can always provide this since it has minimal data needs.
 */
@SuppressWarnings("unused")
public class JournalSubset implements TaxonomySearchable, Serializable, HasTypedId<JournalId> {

	/**
	 * Sentinel id. isEmpty treats any id at or below zero as empty, so this value and 0 both
	 * count.
	 */
	public static final int INVALID_ID = -1;

	private static final String	V2_KEY__TITLE					= "title";
	private static final String	V2_KEY__COVER_URL				= "coverURL";
	private static final String	V2_KEY__SCIMAGO_RANK			= "scimagoRank";

	/**
	 * Used when no rank is present or it cannot be read as a number, so a real rank of 0.0 looks
	 * the same as an unknown one.
	 */
	private static final double UNKNOWN_SCIMAGO_RANK		= 0.0;

	private final int mJournalId;
	private final String mJournalTitle;
	private final String mExplicitCoverUrl;
	private final String mJournalTitleSimplified;
	private final double mScimagoRank;


	/**
	 * Gives an empty subset: the id is INVALID_ID and the title is empty, so isEmpty() is true.
	 */
	protected JournalSubset() {
		mJournalId = INVALID_ID;
		mJournalTitle = "";
		mExplicitCoverUrl = "";
		mJournalTitleSimplified = "";
		mScimagoRank = UNKNOWN_SCIMAGO_RANK;
	}

	/**
	 * The title is also stored as the simplified title, without passing through
	 * simplifyStringForSearch.
	 */
	protected JournalSubset(final String bzid, final String title) {
		mJournalId = BzidUtils.parse(bzid);
		mJournalTitle = title;
		mExplicitCoverUrl = "";
		mJournalTitleSimplified = title;
		mScimagoRank = UNKNOWN_SCIMAGO_RANK;
	}

	private JournalSubset(final int journalId, final String title) {
		mJournalId = journalId;
		mJournalTitle = title;
		mExplicitCoverUrl = "";
		mJournalTitleSimplified = title;
		mScimagoRank = UNKNOWN_SCIMAGO_RANK;
	}

	public static JournalSubset newFromBookshelfJournal(final BookshelfJournal bookshelfJournal) {
		return new JournalSubset(bookshelfJournal.typedId().toInt(), bookshelfJournal.title().raw());
	}

	public static JournalSubset newUnavailableJournal() {
		return new JournalSubset("", "Title Unavailable");
	}

	public static JournalSubset newV2ApiJournalSubset(@NonNull JSONObject j) throws JSONException {
		return new JournalSubset(j);
	}

	/**
	 * The id is always read from the top-level object, before json may be swapped for its
	 * 'attributes' child.
	 */
	protected JournalSubset(@NonNull JSONObject json) {
		mJournalId = V2ApiParsingUtils.getId(json);

		// The values may be nested in an 'attributes' object
		final JSONObject jsonAttributes = json.optJSONObject("attributes");
		if (jsonAttributes != null) {
			json = jsonAttributes;
		}

		// A missing title becomes an empty string, which makes isEmpty() true.
		mJournalTitle = json.optString(V2_KEY__TITLE);
		mExplicitCoverUrl = json.optString(V2_KEY__COVER_URL);
		// The fallback is computed even when 'simplifiedTitle' is present.
		mJournalTitleSimplified = V2ApiParsingUtils.stringOrDefault(json,
			"simplifiedTitle", PojoUtils.simplifyStringForSearch(mJournalTitle));
		mScimagoRank = json.optDouble(V2_KEY__SCIMAGO_RANK, UNKNOWN_SCIMAGO_RANK);
	}

	/** Create a Map that can be converted to a JSON spec 'id' Object.
	 */
	public Map<String, Object> toJsonSpecAttributes() {
		// The rank is not written. Feeding this map back through the JSON constructor yields a
		// rank of 0.0.
		final Map<String, Object> map = new HashMap<>();

		map.put("id", mJournalId);
		map.put(V2_KEY__TITLE, mJournalTitle);
		map.put(V2_KEY__COVER_URL, mExplicitCoverUrl);
		map.put("simplifiedTitle", mJournalTitleSimplified);

		return map;
	}

	@Override @NonNull
	public JournalId typedId() {
		return new JournalId(getJournalId());
	}

	public int getJournalId() { return mJournalId; }

	public String getJournalBZID() { return BzidUtils.convertToV1JournalBzid(mJournalId); }

	/**
	 * Every "BZAJ" in the string is removed, not only a leading one.
	 */
	public String getJournalBZIDNumber() { return getJournalBZID().replace("BZAJ", ""); }

	@Override @NonNull
	public String title() { return mJournalTitle; }

	/** @return The simplified journal title.
	 */
	@Override @NonNull
	public String simplifiedTitle() {
		return mJournalTitleSimplified;
	}

	@Override
	public boolean isInSearchScope(final TaxonomySearchScope toCheck) {
		return toCheck == TaxonomySearchScope.ALL_RESULTS || toCheck == TaxonomySearchScope.JOURNALS;
	}

	/** Get the cover image URL.
	 * @return the URL where the cover image can be downloaded, if it exists.
	 * If no 'coverURL' attribute exists then this will return an empty string.
	 */
	@NonNull
	public String getCoverImageUrl() {
		return mExplicitCoverUrl;
	}

	/** Get the SCImago Rank for this journal.
	 */
	public double scimagoRank() {
		return mScimagoRank;
	}

	@Override
	public boolean isEmpty() {
		return mJournalId <= 0 || mJournalTitle.isEmpty();
	}

	@Override @NonNull
	public String toString() {
		return title() + '(' + getJournalId() + ')';
	}

	@Override
	public boolean equals(final Object o) {
		// Equality uses only the journal id. Two subsets with id 7 and different titles are equal.
		if (o instanceof JournalSubset) {
			final JournalSubset other = (JournalSubset) o;
			return mJournalId == other.mJournalId;
		}

		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return mJournalId;
	}
}
