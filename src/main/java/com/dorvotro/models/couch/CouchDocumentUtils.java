/*
 * Static helpers for reading and writing CouchDB document property maps. Typed getters return a
 * default (empty string, zero, empty list or map, epoch date) instead of failing on missing or
 * mistyped values. Dates use one shared UTC pattern whose format object is locked on every use,
 * and one shared Jackson mapper converts between maps, JSON and objects through fields only. Other
 * helpers build property maps from models and RequiredMapKey arrays, collect changed document ids,
 * and look up documents that may be deleted.
 */
package com.dorvotro.models.couch;

import com.dorvotro.app.BzApp;
import com.dorvotro.utils.Logger;
import com.dorvotro.utils.PojoUtils;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public final class CouchDocumentUtils {
    private final static TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");
    /**
     * The pattern has a literal Z and no zone field, so the UTC zone set below is what makes the
     * text UTC; the epoch formats as 1970-01-01T00:00:00Z.
     */
    private final static DateFormat DATE_FORMAT = PojoUtils.newSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private final static ObjectMapper OBJECT_MAPPER;

    static {
        DATE_FORMAT.setTimeZone(TIME_ZONE);

        OBJECT_MAPPER = new ObjectMapper();
        // Auto-detection of getters, setters and other accessors is turned off and fields of any
        // visibility are used, so conversions read and write fields directly; unknown JSON
        // properties are ignored on reading.
        OBJECT_MAPPER.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        OBJECT_MAPPER.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    // NOT instantiable.
    private CouchDocumentUtils() {
    }

    public static void showDebugReplicationMessage(String msg) {
        // The toast appears only when developer options are visible; otherwise the message is
        // dropped.
        if (BzApp.get().areDeveloperOptionsVisible()) {
            BzApp.get().showLongToastMessage(msg);
        }
    }

    public static String getId(Map<String, Object> props) {
        return getStringOrEmpty(props, CouchDocumentKeys.ID);
    }

    public static boolean isOfType(Map props, String expected) {
        if (props == null) {
            return false;
        }
        return isOfType(props.get(CouchDocumentKeys.TYPE), expected);
    }

    public static boolean isOfType(Document doc, String expected) {
        if (doc == null) {
            return false;
        }
        return isOfType(doc.getProperty(CouchDocumentKeys.TYPE), expected);
    }

    /**
     * A match needs a String equal to expected; a null or non-String value, or a null props or
     * doc, gives false.
     */
    private static boolean isOfType(Object actual, String expected) {
        return ((actual != null) && (actual instanceof String) && (((String)actual).equals(expected)));
    }

    /**
     * A missing, non-String or empty value gives the epoch instead of throwing; only a non-empty
     * string that does not match the pattern throws ParseException. DateFormat is not thread-safe,
     * so parsing holds the shared format's lock.
     */
    public static Date getDateOrThrow(Map props, String name) throws ParseException {
        String isoValue = CouchDocumentUtils.getStringOrEmpty(props, name);
        if (StringUtils.isEmpty(isoValue)) {
            return CouchDocumentUtils.getEpochStartDate();
        }
        Date parsed;
        synchronized (DATE_FORMAT) {
            parsed = DATE_FORMAT.parse(isoValue);
        }

        return parsed;
    }

    public static Date getDateOrEpochStart(Map props, String name) {
        try {
            return getDateOrThrow(props, name);
        } catch (ParseException ex) {
            return getEpochStartDate();
        }
    }

    /**
     * Returns false only when parsing throws; a missing or empty value yields the epoch date and
     * so counts as valid.
     */
    public static boolean hasValidDate(Map props, String name) {
        Date date = null;
        try {
            date = getDateOrThrow(props, name);
        } catch (ParseException ex) {
            // An unparseable date counts as invalid.
        }
        return date != null;
    }

    public static boolean isTrue(Map props, RequiredMapKey key) {
        return isTrue(props, key.name());
    }

    /**
     * Only a Boolean TRUE value counts; the string "true" or a missing key gives false.
     */
    public static boolean isTrue(Map props, String key) {
        return ((props != null) && (Boolean.TRUE.equals(props.get(key))));
    }

    /**
     * Plain negation of isTrue, so a missing key or a non-Boolean value also counts as false.
     */
    public static boolean isFalse(Map props, String key) {
        return !isTrue(props, key);
    }

    public static boolean isDesignDoc(Map props) {
        String docId = CouchDocumentUtils.getStringOrEmpty(props, CouchDocumentKeys.ID);
        if (docId.startsWith(CouchDocumentKeys.DESIGN_PREFIX)) {
            return true;
        }
        return false;
    }

    public static String getStringOrThrow(Map props, String key) {
        String value;

        // Throws IllegalArgumentException for an absent key or a non-String value, null included;
        // a null props map throws NullPointerException here.
        if (!props.containsKey(key)) {
            throw new IllegalArgumentException("No value for key: " + key);
        } else {
            Object objValue = props.get(key);
            if (!(objValue instanceof String)) {
                throw new IllegalArgumentException("Expected value type String for key: " + key);
            }
            value = (String)objValue;
        }
        return value;
    }

    public static Map<String,Object> getMapOrEmpty(Map props, RequiredMapKey key) {
        Map<String,Object> value;

        // The stored map itself is returned, so edits to it change props; for null props or a
        // non-Map value a fresh empty map is returned and not stored back.
        if (props != null) {
            Object objValue = props.get(key.name());
            if (objValue instanceof Map) {
                value = (Map<String, Object>)objValue;
            } else {
                value = new HashMap<String, Object>();
            }
        } else {
            value = new HashMap<String, Object>();
        }
        return value;
    }

    public static String getStringOrEmpty(Map props, RequiredMapKey key) {
        return getStringOrEmpty(props, key.name());
    }

    public static String getStringOrEmpty(Document doc, String key) {
        String value = "";

        if (doc != null) {
            value = getStringOrEmpty(doc.getProperties(), key);
        }
        return value;
    }

    /**
     * Catches every exception from getStringOrThrow, so null props, absent keys and non-String
     * values all become "".
     */
    public static String getStringOrEmpty(Map props, String key) {
        String value;

        try {
            value = getStringOrThrow(props, key);
        } catch (Exception e) {
            return "";
        }
        return value;
    }

    public static int getIntOrZero(Map props, String key) {
        int value = 0;

        // Only Integer values count, so a Long or Double value gives 0; props must not be null.
        if (props.containsKey(key)) {
            Object objValue = props.get(key);
            if ((objValue != null) && objValue instanceof Integer) {
                value = (Integer)objValue;
            }
        }
        return value;
    }

    public static <T> List<T> getListOrEmpty(Map props, RequiredMapKey key) {
        return getListOrEmpty(props, key.name());
    }

    public static <T> List<T> getListOrEmpty(Map props, String key) {
        List value;

        // As with getIntOrZero, props must not be null; the stored list is returned as is, without
        // checking its elements against T.
        if (props.containsKey(key)) {
            Object objValue = props.get(key);
            if ((objValue != null) && objValue instanceof List) {
                value = (List<T>)objValue;
            } else {
                value = new ArrayList();
            }
        } else {
            value = new ArrayList();
        }
        return value;
    }

    public static Date getEpochStartDate() {
        return new Date(0);
    }

    public static String getFormattedCurrentDate() {
        return getFormattedDate(new Date());
    }

    public static String getFormattedEpochStartDate() {
        return getFormattedDate(getEpochStartDate());
    }

    private static String getFormattedDate(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /**
     * Unlike getDateOrEpochStart, an unparseable string yields the current time, not the epoch.
     */
    public static Date getFormattedDate(String str) {
        Date date;

        try {
            synchronized (DATE_FORMAT) {
                date = DATE_FORMAT.parse(str);
            }
        } catch (ParseException e) {
            date = new Date();
        }
        return date;
    }

    /**
     * Example: "42" and "-7" give true; "4.2", "" and numbers beyond the int range give false.
     */
    public static boolean isParseableToInt(String val) {
        if (StringUtils.isEmpty(val)) {
            return false;
        }

        try {
            Integer.parseInt(val);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Null props gives null; otherwise map keys are matched to field names of valueType by the
     * field-only mapper, and extra keys are ignored.
     */
    public static <T> T mapToObject(Map<String,Object> props, Class<T> valueType) {
        if (props == null) {
            return null;
        }
        return OBJECT_MAPPER.convertValue(props, valueType);
    }

    public static Map<String,Object>objectToMap(Object obj) {
        if (obj == null) {
            return new HashMap<String,Object>();
        }
        return OBJECT_MAPPER.convertValue(obj, Map.class);
    }

    /**
     * Null input or a null tree gives ""; otherwise the object is converted to a tree and printed
     * as compact JSON.
     */
    public static String objectToJsonString(Object obj) {
        if (obj == null) {
            return "";
        }

        JsonNode tree = OBJECT_MAPPER.convertValue(obj, JsonNode.class);
        if (tree == null) {
            return "";
        }
        return tree.toString();
    }

    /**
     * Malformed JSON makes readTree throw; the result is then a new instance from the no-argument
     * constructor, or null if that instantiation fails.
     */
    public static <T> T jsonStringToObject(String jsonString, Class<T> destObjClass) {
        try {
            JsonNode node = OBJECT_MAPPER.readTree(jsonString);
            return OBJECT_MAPPER.convertValue(node, destObjClass);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                return destObjClass.newInstance();
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    /**
     * Removes every occurrence of "article-", not only a leading one: "article-123" becomes "123".
     */
    public static String stripUnreadDocIdPrefix(String docId) {
        return docId.replace("article-", "");
    }

    /**
     * Each key copies its field of modelClass into props. AbstractUserInfoModel.addToProperties
     * calls this after copying its unknown properties, so a key written here replaces an unknown
     * property of the same name.
     */
    public static <T_ModelClass> void toProperties(
        T_ModelClass modelClass,
        RequiredMapKey<T_ModelClass>[] fields,
        Map<String,Object> props)
    {
        for (RequiredMapKey<T_ModelClass> key : fields) {
            key.addToProperties(modelClass, props);
        }
    }

    /**
     * Each model fills its own fresh map through its addToProperties; the result holds one map per
     * model, in list order.
     */
    public static <T_ModelClass extends CanAddToDocProps> List<Map<String,Object>> toProperties(
            List<T_ModelClass> modelClasses,
            RequiredMapKey<T_ModelClass>[] fields)
    {
        List<Map<String,Object>> result = new ArrayList<Map<String, Object>>();

        for (T_ModelClass modelClass : modelClasses) {
            Map<String,Object> props = new HashMap<String,Object>();
            modelClass.addToProperties(props);
            result.add(props);
        }
        return result;
    }

    /**
     * A null event or change list gives an empty set; an id repeated across changes appears once.
     */
    public static Set<String> getDocIdsFromChangeEvent(Database.ChangeEvent ev) {
        HashSet<String> docIds = new HashSet<String>();

        if (ev == null) {
            return docIds;
        }

        List<DocumentChange> changes = ev.getChanges();
        if (changes == null) {
            return docIds;
        }

        for (DocumentChange change : changes) {
            docIds.add(change.getDocumentId());
        }
        return docIds;
    }

    /**
     * When the direct lookup gives null, an all-documents query is run with both start and end key
     * set to id and deleted rows included, and the first row's document is returned. A query
     * failure is logged and gives null.
     */
    public static Document getExistingPossiblyDeletedDocument(Database db, String id) {
        Document doc = db.getExistingDocument(id);
        if (doc != null) {
            return doc;
        }

        Query query = db.createAllDocumentsQuery();
        query.setStartKey(id);
        query.setEndKey(id);
        query.setIncludeDeleted(true);
        QueryEnumerator result;
        try {
            result = query.run();
            if ((result == null) || !result.hasNext()) {
                return null;
            }
            QueryRow row = result.next();
            if (row == null) {
                return null;
            }
            return row.getDocument();
        } catch (CouchbaseLiteException e) {
            Logger.e(e);
        }
        return null;
    }
}
