/*
 * Holds a library's journals in an array ordered by journal id, built from a V2 API JSON array,
 * and answers id lookups by binary search. The constructor parses each element into a
 * JournalSubset and sorts only when the input ids are not strictly increasing, so every lookup
 * after construction relies on that order. upgrade swaps a subset for a full Journal at the same
 * index, which keeps the order intact because the id is unchanged. EMPTY and newEmptyInstance give
 * zero-length holdings whose lookups return null.
 */
package com.dorvotro.models.core.library;

import android.util.Log;

import com.dorvotro.models.core.journal.Journal;
import com.dorvotro.models.core.journal.JournalId;
import com.dorvotro.models.core.journal.JournalSubset;
import com.dorvotro.models.core.taxonomy.TaxonomySearchParams;
import com.dorvotro.models.core.taxonomy.TaxonomySearchResults;
import com.dorvotro.models.v2api.V2ApiFetchedModel;
import com.dorvotro.utils.PojoUtils;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryJournalHoldings implements V2ApiFetchedModel {
    public static final LibraryJournalHoldings EMPTY = newEmptyInstance();
    public static LibraryJournalHoldings newEmptyInstance(){
        return new LibraryJournalHoldings();
    }
    /**
     * Orders subsets by ascending journal id; the constructor uses it only when the parsed input
     * is out of order.
     */
    private static final Comparator<JournalSubset> sJournalComparator = new Comparator<JournalSubset>() {
        @Override
        public int compare(JournalSubset firstJournal, JournalSubset secondJournal) {
            return compareJournalIds(firstJournal.getJournalId(),secondJournal.getJournalId());
        }
    };

    private final JournalSubset[] mJournalsSortedById;

    private LibraryJournalHoldings(){
        mJournalsSortedById = new JournalSubset[0];
    }
    public LibraryJournalHoldings(JSONArray array) throws JSONException {
        // An empty array is treated as a parse failure rather than producing empty holdings; EMPTY
        // or newEmptyInstance serve that case.
        if(array.length()<=0){throw new JSONException("Journal list came up empty.");}
        else{
            mJournalsSortedById = new JournalSubset[array.length()];
            int lastId = -1;
            boolean presorted = true;

            for(int i = 0; i < array.length(); i++) {
                final JSONObject journalJson = array.getJSONObject(i);
                final JournalSubset journal = JournalSubset.newV2ApiJournalSubset(journalJson);
                mJournalsSortedById[i] = journal;
                final int id = journal.getJournalId();
                // Ids must rise strictly to count as presorted: ids 3, 5, 9 need no sort, while 3,
                // 3 or 5, 3 clear the flag and trigger Arrays.sort.
                if(id > lastId){
                    lastId = id;
                }
                else{
                    presorted = false;
                }
            }
            if(!presorted){
                Arrays.sort(mJournalsSortedById,sJournalComparator);
            }
            Log.e("SORTED","presorted="+presorted);
        }
    }
    /**
     * Only replaces an entry that is already held; an unknown id is ignored. The full Journal
     * takes the subset's slot, so later lookups return it.
     */
    public void upgrade(Journal fullJournal){
        if(hasJournal(fullJournal.getJournalId())){
            final int index = getIndexForJournalId(fullJournal.getJournalId());
            mJournalsSortedById[index] = fullJournal;
        }
    }
    @Override
    public boolean isEmpty() {
        return !hasJournals();
    }

    public boolean hasJournals(){
        return mJournalsSortedById.length>0;
    }

    /**
     * Binary search over ids that returns the matching index or -(insertion point + 1). With ids
     * 3, 5, 9 and key 6: mid 1 holds 5 so low becomes 2, mid 2 holds 9 so high becomes 1, and the
     * loop ends returning -3. With duplicate ids any one of the equal entries may be returned.
     */
    private static <T> int binarySearch(JournalSubset[] array, int journalId) {
        int low = 0;
        int high = array.length - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                int cmp = compareJournalIds(array[mid].getJournalId(),journalId);

                if (cmp < 0)
                    low = mid + 1;
                else if (cmp > 0)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            return -(low + 1);  // key not found.
    }

    private static final int compareJournalIds(int first, int second){
        return PojoUtils.compareInts(first, second);
    }

    private int getIndexForJournalId(int journalId){
        return binarySearch(mJournalsSortedById,journalId);
    }
    /**
     * @return null if {@code journalId} is not found, or the respective {@code JournalSubset}
     */
    public JournalSubset getJournalByIdOrNull(int journalId){
        // A negative search result means not found, so only non-negative indexes are read from the
        // array.
        final int index = getIndexForJournalId(journalId);
        if(index>=0 && index<mJournalsSortedById.length){
            return mJournalsSortedById[index];
        }
        else{
            return null;
        }
    }

    public JournalSubset getJournalByIdOrNull(JournalId id){
        return getJournalByIdOrNull(id.toInt());
    }

    /**
     * Parses the raw string form of the id as a decimal int before the lookup; a non-numeric raw
     * value makes Integer.parseInt throw NumberFormatException.
     */
    public boolean hasJournal(JournalId id){
        return getJournalByIdOrNull(Integer.parseInt(id.raw())) !=null;
    }

    public boolean hasJournal(int journalId){
        return getJournalByIdOrNull(journalId) !=null;
    }

    /**
     * Overloads rather than overrides Object.equals, and compares entries element by element in id
     * order.
     */
    public boolean equals(LibraryJournalHoldings holdings){
        return Arrays.deepEquals(mJournalsSortedById,holdings.mJournalsSortedById);
    }

    public int count() {
        return mJournalsSortedById.length;
    }
    /**
     * Returns the backing array itself, so writes through it change these holdings and can break
     * the id order that the lookups depend on.
     */
    public JournalSubset[] raw(){
        return mJournalsSortedById;
    }

    void search(TaxonomySearchParams params, TaxonomySearchResults results) {
    }
}
