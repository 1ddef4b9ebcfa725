/*
 * Wraps the library options parsed from a V2 API JSON array, keeping the server's order, and
 * supports iteration, counting and lookups by id or by open-access status. The JSON constructor
 * rejects an empty array, so newEmptyInstance is the way to get an empty list.
 */
package com.dorvotro.models.core.library;

import com.dorvotro.models.v2api.V2ApiFetchedModel;
import com.dorvotro.utils.IteratorWithNoMutators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryList implements V2ApiFetchedModel, Iterable<LibraryListOption> {
    private final List<LibraryListOption> mRaw = new ArrayList<>();

    private LibraryList(){}

    public LibraryList(JSONArray array) throws JSONException {
        if(array.length()<=0){throw new JSONException("Library list came up empty.");}
        else{

            for(int i = 0; i < array.length(); i++) {
                final JSONObject libJson = array.getJSONObject(i);
                final LibraryListOption libOption = new LibraryListOption(libJson);
                mRaw.add(libOption);
            }
        }
    }


    /**
     * Returns the first open-access option in list order, or the static fallback option when the
     * list holds none, so the result is never null.
     */
    public LibraryListOption getOaOrOaFallback(){
        for(LibraryListOption option: this){
            if(option.isOpenAccess()){
                return option;
            }
        }
        return LibraryListOption.OA_FALLBACK_LIBRARY;
    }

    public static LibraryList newEmptyInstance(){
        return new LibraryList();
    }
    @Override
    public boolean isEmpty() {
        return mRaw.isEmpty();
    }

    public int count(){
        return mRaw.size();
    }

    /**
     * Linear scan that returns the first option with this id, or null when none matches.
     */
    public LibraryListOption getOptionById(int libraryId){
        for(LibraryListOption options:mRaw){
            if(options.id==libraryId){
                return options;
            }
        }
        return null;
    }

    @Override
    public Iterator<LibraryListOption> iterator() {
        return new IteratorWithNoMutators<>(mRaw);
    }
}
