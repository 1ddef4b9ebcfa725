/*
 * Describes one library choice: its numeric id, display name, an English lower-cased copy of the
 * name, optional aliases and the alias the user picked. Instances come from a V2 API JSON object,
 * from saved SharedPreferences, or are built directly. write stores the id, name and chosen alias
 * under the same three keys that the preferences constructor reads back. An id of UNSET_LIBRARY_ID
 * marks the empty instance, and equality uses id and name while the hash uses only id.
 */
package com.dorvotro.models.core.library;

import android.content.SharedPreferences;

import com.dorvotro.app.GlobalState;
import com.dorvotro.models.caching.LocallyStoredModel;
import com.dorvotro.models.v2api.V2ApiFetchedModel;
import com.dorvotro.models.v2api.V2ApiParsingUtils;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.ids.HasTypedId;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryListOption extends LocallyStoredModel implements V2ApiFetchedModel, HasTypedId<LibraryId> {
    public static final int UNSET_LIBRARY_ID = -1;
    public static final String UNSET_LIBRARY_NAME = "";
    public static final int OPEN_ACCESS_LIBRARY_ID = 14;
    private static final String[] EMPTY_ALIASES = new String[0];
    /**
     * Declared after EMPTY_ALIASES because static fields initialise in order and the no-argument
     * constructor reads that array.
     */
    public static final LibraryListOption EMPTY_INSTANCE = newEmptyInstance();
    public static final LibraryListOption OA_FALLBACK_LIBRARY = new LibraryListOption(OPEN_ACCESS_LIBRARY_ID,"Free: Sample Open Access Publishers");

    public final int id;
    public final String name;
    public final String simplifiedName;
    public final String[] aliases;
    public final String chosenAliasName;

    protected final static String PREF_KEY__LIBRARY_ID = "library_id";
    protected final static String PREF_KEY__LIBRARY_NAME = "library_name";
    protected final static String PREF_KEY__LIBRARY_ALIAS_NAME = "library_alias_name";

    protected static final String EMPTY_ALIAS_NAME = "";

    /** Locally-stored version
     * @param pref */
    protected LibraryListOption(SharedPreferences pref){
        super(pref);
        // A missing key or an empty stored name yields the unset defaults; aliases are not
        // persisted, only the chosen alias name.
        final String libidString = pref.getString(PREF_KEY__LIBRARY_ID, "");
        final String libname = pref.getString(PREF_KEY__LIBRARY_NAME, "");
        final String aliasName = pref.getString(PREF_KEY__LIBRARY_ALIAS_NAME, "");
        this.id = getIdFromString(libidString);
        this.name = StringUtils.isNotEmpty(libname)?libname: UNSET_LIBRARY_NAME;
        this.simplifiedName = PojoUtils.toEnglishLowerCase(name);
        this.chosenAliasName = aliasName;
        this.aliases = EMPTY_ALIASES;
    }

    /** V2-API version
     */
    protected LibraryListOption(JSONObject json){
        // The attributes object must be present, since it is read for the name and aliases without
        // a null check.
        final JSONObject attrsJson = json.optJSONObject("attributes");
        this.id = V2ApiParsingUtils.getId(json);
        this.name = V2ApiParsingUtils.stringOrDefault(attrsJson,"name", UNSET_LIBRARY_NAME);
        this.simplifiedName = PojoUtils.toEnglishLowerCase(name);
        // Blank alias entries are dropped, and a missing, empty or all-blank aliases array leaves
        // the shared zero-length array; for example ["A", "", "B"] gives two aliases.
        final JSONArray aliasesJson = attrsJson.optJSONArray("aliases");
        if(aliasesJson !=null){
            if(aliasesJson.length()>0){
                final List<String> container = new ArrayList<>();
                for(int i = 0; i<aliasesJson.length(); i++){
                    final String temp = aliasesJson.optString(i,EMPTY_ALIAS_NAME);
                    if(StringUtils.isNotEmpty(temp)){
                        container.add(temp);
                    }
                }
                if(container.size()>0) {
                    aliases = new String[container.size()];
                    container.toArray(aliases);
                }
                else{
                    aliases = EMPTY_ALIASES;
                }
            }
            else{
                aliases = EMPTY_ALIASES;
            }
        }
        else{
            aliases = EMPTY_ALIASES;
        }
        chosenAliasName = EMPTY_ALIAS_NAME;
    }

    public LibraryListOption(int id, String name) {
        this(id, name, EMPTY_ALIAS_NAME);
    }

    public LibraryListOption(int id, String name, String chosenAliasName) {
        this.id = id;
        this.name = name;
        this.simplifiedName = PojoUtils.toEnglishLowerCase(name);
        this.aliases = EMPTY_ALIASES;
        this.chosenAliasName = chosenAliasName;
    }

    protected LibraryListOption() {
        this.id = UNSET_LIBRARY_ID;
        this.name = UNSET_LIBRARY_NAME;
        this.simplifiedName = PojoUtils.toEnglishLowerCase(UNSET_LIBRARY_NAME);
        this.aliases = EMPTY_ALIASES;
        this.chosenAliasName="";
    }

    /**
     * Accepts either a plain decimal id or an encrypted one. Plain parsing runs first, and only
     * when it yields UNSET_LIBRARY_ID is the string decrypted with GlobalState's default seed and
     * parsed again. "42" returns 42 directly, a stored "-1" also goes on to the decryption path,
     * and any failure on either path ends as UNSET_LIBRARY_ID.
     */
    private static int getIdFromString(String libraryId){
        if(StringUtils.isEmpty(libraryId)){
            return UNSET_LIBRARY_ID;
        }
        else{
            final int unencryptedLibId = tryToGetUnencryptedLibraryId(libraryId);
            if(unencryptedLibId==UNSET_LIBRARY_ID){
                return tryToGetEncryptedLibraryId(libraryId);
            }
            else{
                return unencryptedLibId;
            }
        }
    }
    /**
     * Catches Throwable so that a decryption or parse failure never escapes the preferences
     * constructor.
     */
    private static int tryToGetEncryptedLibraryId(String libraryId){
        try{
            return tryToGetUnencryptedLibraryId(GlobalState.decryptWithDefaultSeed(libraryId));
        }
        catch(Throwable ignored){
            return LibraryListOption.UNSET_LIBRARY_ID;
        }
    }
    private static int tryToGetUnencryptedLibraryId(String libraryIdStr){
        int id = UNSET_LIBRARY_ID;
        try{
            if(StringUtils.isNotEmpty(libraryIdStr)){
                id = Integer.parseInt(libraryIdStr);
            }
        }
        catch(Throwable ignored){
        }
        return id;
    }
    public static LibraryListOption newEmptyInstance() {
        return new LibraryListOption();
    }

    /**
     * The hash uses id alone, which stays consistent with equals because equal options always
     * share an id.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof LibraryListOption){
            final LibraryListOption lib = (LibraryListOption) other;
            return id == lib.id && StringUtils.equals(name, lib.name);
        }
        else{
            // Arguments that are not LibraryListOption fall back to the superclass equality.
            return super.equals(other);
        }
    }

    @Override
    public final boolean isEmpty() {
        return this.id == UNSET_LIBRARY_ID;
    }

    /////////////////////////////////////
    // locallyStoredModel
    @Override
    public void write(SharedPreferences.Editor editor) {
        // The id is written as a string because the preferences constructor reads it with
        // getString and parses it back.
        editor.putString(PREF_KEY__LIBRARY_ID,id+"");
        editor.putString(PREF_KEY__LIBRARY_NAME,name);
        editor.putString(PREF_KEY__LIBRARY_ALIAS_NAME,chosenAliasName);
    }
    //  PUBLIC CONVENIENCE
    public boolean isOpenAccess(){
        return id== OPEN_ACCESS_LIBRARY_ID;
    }

    @Override
    public LibraryId typedId() {
        return new LibraryId(id);
    }

    @Override
    public String toString() {
        return "[" + id + " - " + name + "]";
    }
}
