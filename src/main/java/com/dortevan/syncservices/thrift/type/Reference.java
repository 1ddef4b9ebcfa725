/*
 * Holds one reference record of thirteen optional fields and converts it to and from Thrift
 * protocols. Object-typed fields count as present when they are non-null. The six primitive fields
 * keep a presence bit in a shared BitSet, which every setter, unset method, copy, comparison and
 * serializer consults. read and write look up the protocol's scheme class in a static map and pass
 * the object to one of two codecs. The tagged standard codec writes each present field with its id
 * and type; the tuple codec writes a 13-bit presence mask followed by bare values in field-id
 * order. Java serialization goes through the same write and read using the compact protocol, while
 * the field enum and metadata map let generic code reach fields by id or name.
 */
package com.dortevan.syncservices.thrift.type;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Equality and ordering follow the same rule: a field is compared only when it is present on at
 * least one side, and presence must match before values are compared.
 */
public class Reference implements TBase<Reference, Reference._Fields>, Serializable, Cloneable   {
    /**
     * Struct name passed to writeStructBegin by the standard codec; the tuple codec never writes
     * it.
     */
    private static final TStruct STRUCT_DESC = new TStruct("Reference");

    /**
     * Each descriptor pairs a field name, wire type and field id. The standard writer emits the
     * type and id for every present field, and the standard reader matches incoming fields on id
     * and then checks the type. Changing either one here breaks compatibility with peers that
     * still use the old pair.
     */
    private static final TField GUID_FIELD_DESC = new TField("guid", TType.STRING, (short)1);
    /**
     * LIST is the container type only; the element type (STRUCT here) is written separately in
     * each list header by the standard writer.
     */
    private static final TField BIBLIO_CONTENT_FIELD_DESC = new TField("biblioContent", TType.LIST, (short)2);
    private static final TField BIBLIO_CONTENT_UPDATED_FIELD_DESC = new TField("biblioContentUpdated", TType.BOOL, (short)3);
    private static final TField UPDATE_SEQUENCE_NUM_FIELD_DESC = new TField("updateSequenceNum", TType.I64, (short)4);
    private static final TField GROUP_GUIDS_FIELD_DESC = new TField("groupGuids", TType.LIST, (short)5);
    private static final TField DELETED_FIELD_DESC = new TField("deleted", TType.BOOL, (short)6);
    private static final TField USER_RATING_FIELD_DESC = new TField("userRating", TType.I32, (short)7);
    private static final TField READ_STATUS_FIELD_DESC = new TField("readStatus", TType.I32, (short)8);
    private static final TField CREATED_FIELD_DESC = new TField("created", TType.STRING, (short)9);
    private static final TField UPDATED_FIELD_DESC = new TField("updated", TType.STRING, (short)10);
    private static final TField FILE_RESOURCES_FIELD_DESC = new TField("fileResources", TType.LIST, (short)11);
    private static final TField FIGURE_RESOURCES_FIELD_DESC = new TField("figureResources", TType.LIST, (short)12);
    private static final TField ID_FIELD_DESC = new TField("id", TType.I32, (short)13);

    /**
     * Maps the scheme class that a protocol reports from getScheme to the factory for this class's
     * codec. read and write consult it on every call, and only the two scheme kinds registered
     * below are handled.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
        // Standard protocols such as binary, compact and JSON report StandardScheme and so get the
        // tagged codec.
        schemes.put(StandardScheme.class, new ReferenceStandardSchemeFactory());
        // Only TTupleProtocol reports TupleScheme, so only it reaches the mask-based codec, whose
        // write and read cast to that protocol.
        schemes.put(TupleScheme.class, new ReferenceTupleSchemeFactory());
    }

    /**
     * Object-typed fields use null to mean unset and have no separate flag, so assigning null
     * through the public field or its setter unsets the field.
     */
    public String guid; // optional
    public List<ReferenceBiblioContent> biblioContent; // optional
    /**
     * A primitive can't be null, so its presence lives in __isset_bit_vector. Assigning this
     * public field directly leaves that bit untouched, and every serializer then skips the value
     * as if it were never assigned.
     */
    public boolean biblioContentUpdated; // optional
    public long updateSequenceNum; // optional
    public List<String> groupGuids; // optional
    public boolean deleted; // optional
    public int userRating; // optional
    public int readStatus; // optional
    public String created; // optional
    public String updated; // optional
    public List<FileResource> fileResources; // optional
    public List<FigureResource> figureResources; // optional
    public int id; // optional

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields implements TFieldIdEnum {
        /**
         * Each number must match the case labels in findByThriftId and in the standard reader, and
         * the tuple codec uses the id minus one as the bit position, so GUID is bit 0 and ID is
         * bit 12.
         */
        GUID((short)1, "guid"),
        BIBLIO_CONTENT((short)2, "biblioContent"),
        BIBLIO_CONTENT_UPDATED((short)3, "biblioContentUpdated"),
        UPDATE_SEQUENCE_NUM((short)4, "updateSequenceNum"),
        GROUP_GUIDS((short)5, "groupGuids"),
        DELETED((short)6, "deleted"),
        USER_RATING((short)7, "userRating"),
        READ_STATUS((short)8, "readStatus"),
        CREATED((short)9, "created"),
        UPDATED((short)10, "updated"),
        FILE_RESOURCES((short)11, "fileResources"),
        FIGURE_RESOURCES((short)12, "figureResources"),
        ID((short)13, "id");

        /**
         * Keyed by wire name such as "guid", not by constant name such as GUID; filled once when
         * the enum class is initialized.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            // EnumSet.allOf visits every constant, so each of the thirteen names gets an entry;
            // names are unique, so no entry overwrites another.
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        public static _Fields findByThriftId(int fieldId) {
            // A direct switch over the known ids; any id outside 1 to 13, including 0 or a
            // negative value, falls through to null.
            switch(fieldId) {
                case 1: // GUID
                    return GUID;
                case 2: // BIBLIO_CONTENT
                    return BIBLIO_CONTENT;
                case 3: // BIBLIO_CONTENT_UPDATED
                    return BIBLIO_CONTENT_UPDATED;
                case 4: // UPDATE_SEQUENCE_NUM
                    return UPDATE_SEQUENCE_NUM;
                case 5: // GROUP_GUIDS
                    return GROUP_GUIDS;
                case 6: // DELETED
                    return DELETED;
                case 7: // USER_RATING
                    return USER_RATING;
                case 8: // READ_STATUS
                    return READ_STATUS;
                case 9: // CREATED
                    return CREATED;
                case 10: // UPDATED
                    return UPDATED;
                case 11: // FILE_RESOURCES
                    return FILE_RESOURCES;
                case 12: // FIGURE_RESOURCES
                    return FIGURE_RESOURCES;
                case 13: // ID
                    return ID;
                default:
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception
         * if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // Turns the null result into an exception that names the id, for callers that treat an
            // unknown id as an error rather than something to skip.
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        public static _Fields findByName(String name) {
            // The lookup is case-sensitive: "guid" returns GUID, while "GUID" or an unknown name
            // returns null.
            return byName.get(name);
        }

        private final short _thriftId;
        private final String _fieldName;

        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        /**
         * Returns the Thrift field id, the same number that the descriptors above write to the
         * wire.
         */
        public short getThriftFieldId() {
            return _thriftId;
        }

        public String getFieldName() {
            return _fieldName;
        }
    }

    // isset id assignments
    private static final int __BIBLIOCONTENTUPDATED_ISSET_ID = 0;
    /**
     * Bit positions inside __isset_bit_vector, one per primitive field. They are independent of
     * both the Thrift field ids and the tuple-codec mask; for example, id uses bit 5 here but bit
     * 12 in the tuple mask.
     */
    private static final int __UPDATESEQUENCENUM_ISSET_ID = 1;
    private static final int __DELETED_ISSET_ID = 2;
    private static final int __USERRATING_ISSET_ID = 3;
    private static final int __READSTATUS_ISSET_ID = 4;
    private static final int __ID_ISSET_ID = 5;
    /**
     * Shared presence state for the six primitive fields. The copy constructor copies it
     * wholesale, clear and the unset methods reset its bits, and readObject recreates it because
     * deserialization bypasses this initializer.
     */
    private BitSet __isset_bit_vector = new BitSet(6);
    private _Fields optionals[] = {_Fields.GUID,_Fields.BIBLIO_CONTENT,_Fields.BIBLIO_CONTENT_UPDATED,_Fields.UPDATE_SEQUENCE_NUM,_Fields.GROUP_GUIDS,_Fields.DELETED,_Fields.USER_RATING,_Fields.READ_STATUS,_Fields.CREATED,_Fields.UPDATED,_Fields.FILE_RESOURCES,_Fields.FIGURE_RESOURCES,_Fields.ID};
    /**
     * Read-only per-field metadata: name, OPTIONAL requirement and value type. Where the value
     * metadata carries a typedef name such as "Guid", "USN" or "Timestamp", that name is recorded
     * too.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;
    static {
        // An EnumMap iterates in enum declaration order, which is also field-id order, so generic
        // walks over this map see fields 1 through 13 in sequence.
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        tmpMap.put(_Fields.GUID, new FieldMetaData("guid", TFieldRequirementType.OPTIONAL, 
            new FieldValueMetaData(TType.STRING , "Guid")));
        // Nested metadata records a list whose elements are structs of the given class, so generic
        // code can descend into the element type.
        tmpMap.put(_Fields.BIBLIO_CONTENT, new FieldMetaData("biblioContent", TFieldRequirementType.OPTIONAL, 
            new ListMetaData(TType.LIST, 
                new StructMetaData(TType.STRUCT, ReferenceBiblioContent.class))));
        tmpMap.put(_Fields.BIBLIO_CONTENT_UPDATED, new FieldMetaData("biblioContentUpdated", TFieldRequirementType.OPTIONAL, 
            new FieldValueMetaData(TType.BOOL)));
        tmpMap.put(_Fields.UPDATE_SEQUENCE_NUM, new FieldMetaData("updateSequenceNum", TFieldRequirementType.OPTIONAL, 
            new FieldValueMetaData(TType.I64 , "USN")));
        tmpMap.put(_Fields.GROUP_GUIDS, new FieldMetaData("groupGuids", TFieldRequirementType.OPTIONAL, 
            new ListMetaData(TType.LIST, 
                new FieldValueMetaData(TType.STRING , "Guid"))));
        tmpMap.put(_Fields.DELETED, new FieldMetaData("deleted", TFieldRequirementType.OPTIONAL, 
            new FieldValueMetaData(TType.BOOL)));
        tmpMap.put(_Fields.USER_RATING, new FieldMetaData("userRating", TFieldRequirementType.OPTIONAL, 
            new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.READ_STATUS, new FieldMetaData("readStatus", TFieldRequirementType.OPTIONAL, 
            new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.CREATED, new FieldMetaData("created", TFieldRequirementType.OPTIONAL, 
            new FieldValueMetaData(TType.STRING , "Timestamp")));
        tmpMap.put(_Fields.UPDATED, new FieldMetaData("updated", TFieldRequirementType.OPTIONAL, 
            new FieldValueMetaData(TType.STRING , "Timestamp")));
        tmpMap.put(_Fields.FILE_RESOURCES, new FieldMetaData("fileResources", TFieldRequirementType.OPTIONAL, 
            new ListMetaData(TType.LIST, 
                new StructMetaData(TType.STRUCT, FileResource.class))));
        tmpMap.put(_Fields.FIGURE_RESOURCES, new FieldMetaData("figureResources", TFieldRequirementType.OPTIONAL, 
            new ListMetaData(TType.LIST, 
                new StructMetaData(TType.STRUCT, FigureResource.class))));
        tmpMap.put(_Fields.ID, new FieldMetaData("id", TFieldRequirementType.OPTIONAL, 
            new FieldValueMetaData(TType.I32)));
        // Wrapped so no caller can add or replace entries after class initialization.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers the map in the library's global registry under this class, so generic metadata
        // lookups for Reference work once the class is initialized.
        FieldMetaData.addStructMetaDataMap(Reference.class, metaDataMap);
    }

    /**
     * Starts with every field unset: references are null and all presence bits are clear, so
     * writers emit nothing but the struct frame.
     */
    public Reference() {
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public Reference(Reference other) {
        // Clearing and then OR-ing copies the other object's presence bits exactly. A primitive
        // that was unset there stays unset here, even though its value is copied below.
        __isset_bit_vector.clear();
        __isset_bit_vector.or(other.__isset_bit_vector);
        if (other.isSetGuid()) {
            // Strings are immutable, so sharing the reference is enough for a deep copy.
            this.guid = other.guid;
        }
        if (other.isSetBiblioContent()) {
            // Each element is rebuilt through its own copy constructor, so changing a nested
            // ReferenceBiblioContent in the copy leaves the original untouched. A list that is set
            // but empty becomes a new empty list and stays present.
            List<ReferenceBiblioContent> __this__biblioContent = new ArrayList<ReferenceBiblioContent>();
            for (ReferenceBiblioContent other_element : other.biblioContent) {
                __this__biblioContent.add(new ReferenceBiblioContent(other_element));
            }
            this.biblioContent = __this__biblioContent;
        }
        // Primitive values are copied whether or not their bit is set; the bits copied above
        // decide whether those values count.
        this.biblioContentUpdated = other.biblioContentUpdated;
        this.updateSequenceNum = other.updateSequenceNum;
        if (other.isSetGroupGuids()) {
            // A fresh list holding the same strings, so adding or removing guids on one object
            // does not affect the other.
            List<String> __this__groupGuids = new ArrayList<String>();
            for (String other_element : other.groupGuids) {
                __this__groupGuids.add(other_element);
            }
            this.groupGuids = __this__groupGuids;
        }
        this.deleted = other.deleted;
        this.userRating = other.userRating;
        this.readStatus = other.readStatus;
        if (other.isSetCreated()) {
            this.created = other.created;
        }
        if (other.isSetUpdated()) {
            this.updated = other.updated;
        }
        if (other.isSetFileResources()) {
            // Same element-by-element copy as biblioContent, using the FileResource copy
            // constructor.
            List<FileResource> __this__fileResources = new ArrayList<FileResource>();
            for (FileResource other_element : other.fileResources) {
                __this__fileResources.add(new FileResource(other_element));
            }
            this.fileResources = __this__fileResources;
        }
        if (other.isSetFigureResources()) {
            List<FigureResource> __this__figureResources = new ArrayList<FigureResource>();
            for (FigureResource other_element : other.figureResources) {
                __this__figureResources.add(new FigureResource(other_element));
            }
            this.figureResources = __this__figureResources;
        }
        this.id = other.id;
    }

    /**
     * Same as the copy constructor: the result equals this object but shares no list and no nested
     * struct with it.
     */
    public Reference deepCopy() {
        return new Reference(this);
    }

    @Override
    public void clear() {
        // Restores the no-argument constructor's state. References become null; each primitive has
        // its bit cleared and its value reset to 0 or false, so later getters return defaults.
        this.guid = null;
        this.biblioContent = null;
        // Clearing the bit is what makes the field unset; resetting the value on the next line
        // only affects what the getter returns.
        setBiblioContentUpdatedIsSet(false);
        this.biblioContentUpdated = false;
        setUpdateSequenceNumIsSet(false);
        this.updateSequenceNum = 0;
        this.groupGuids = null;
        setDeletedIsSet(false);
        this.deleted = false;
        setUserRatingIsSet(false);
        this.userRating = 0;
        setReadStatusIsSet(false);
        this.readStatus = 0;
        this.created = null;
        this.updated = null;
        this.fileResources = null;
        this.figureResources = null;
        setIdIsSet(false);
        this.id = 0;
    }

    public String getGuid() {
        return this.guid;
    }

    /**
     * Passing null here unsets guid, because presence is judged by non-null. Returns this, so
     * setters can be chained.
     */
    public Reference setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    /**
     * Same effect as setGuid(null).
     */
    public void unsetGuid() {
        this.guid = null;
    }

    /** Returns true if field guid is set (has been assigned a value) and false otherwise */
    public boolean isSetGuid() {
        return this.guid != null;
    }

    /**
     * Only false has an effect. True can't mark a null guid as present, so a value must actually
     * be assigned.
     */
    public void setGuidIsSet(boolean value) {
        if (!value) {
            this.guid = null;
        }
    }

    public int getBiblioContentSize() {
        // Returns 0 both for an unset list and for a set but empty one; use isSetBiblioContent to
        // tell them apart.
        return (this.biblioContent == null) ? 0 : this.biblioContent.size();
    }

    public Iterator<ReferenceBiblioContent> getBiblioContentIterator() {
        // Unlike the size method, this returns null rather than an empty iterator when the list is
        // unset, so callers must check before iterating.
        return (this.biblioContent == null) ? null : this.biblioContent.iterator();
    }

    public void addToBiblioContent(ReferenceBiblioContent elem) {
        // Creates the list on the first add, which also makes the field count as present. After
        // addToBiblioContent(x) on a fresh object, getBiblioContentSize() is 1 and
        // isSetBiblioContent() is true.
        if (this.biblioContent == null) {
            this.biblioContent = new ArrayList<ReferenceBiblioContent>();
        }
        this.biblioContent.add(elem);
    }

    /**
     * Returns the stored list itself, so changes a caller makes through it change this object.
     */
    public List<ReferenceBiblioContent> getBiblioContent() {
        return this.biblioContent;
    }

    public Reference setBiblioContent(List<ReferenceBiblioContent> biblioContent) {
        // Stores the caller's list itself rather than a copy, so later changes to that list show
        // up in this object and in what gets serialized.
        this.biblioContent = biblioContent;
        return this;
    }

    public void unsetBiblioContent() {
        this.biblioContent = null;
    }

    /** Returns true if field biblioContent is set (has been assigned a value) and false otherwise */
    public boolean isSetBiblioContent() {
        // An empty list is still present and is written as a zero-length list, not omitted.
        return this.biblioContent != null;
    }

    public void setBiblioContentIsSet(boolean value) {
        if (!value) {
            this.biblioContent = null;
        }
    }

    public boolean isBiblioContentUpdated() {
        return this.biblioContentUpdated;
    }

    /**
     * Setting the bit is what makes false count as present. Without it, writers skip the field and
     * equals ignores it.
     */
    public Reference setBiblioContentUpdated(boolean biblioContentUpdated) {
        this.biblioContentUpdated = biblioContentUpdated;
        setBiblioContentUpdatedIsSet(true);
        return this;
    }

    public void unsetBiblioContentUpdated() {
        // Only clears the bit. The stored boolean keeps its old value, and isBiblioContentUpdated
        // still returns it.
        __isset_bit_vector.clear(__BIBLIOCONTENTUPDATED_ISSET_ID);
    }

    /** Returns true if field biblioContentUpdated is set (has been assigned a value) and false otherwise */
    public boolean isSetBiblioContentUpdated() {
        // The only reliable way to know whether the value came from an assignment or a read, since
        // false is also the default.
        return __isset_bit_vector.get(__BIBLIOCONTENTUPDATED_ISSET_ID);
    }

    /**
     * Unlike the object fields, true here does mark the field present, even if the value was never
     * assigned and is still false.
     */
    public void setBiblioContentUpdatedIsSet(boolean value) {
        __isset_bit_vector.set(__BIBLIOCONTENTUPDATED_ISSET_ID, value);
    }

    public long getUpdateSequenceNum() {
        return this.updateSequenceNum;
    }

    /**
     * Even 0 is stored as present; only the bit distinguishes an assigned 0 from the default.
     */
    public Reference setUpdateSequenceNum(long updateSequenceNum) {
        this.updateSequenceNum = updateSequenceNum;
        setUpdateSequenceNumIsSet(true);
        return this;
    }

    public void unsetUpdateSequenceNum() {
        // Leaves updateSequenceNum holding its last value; getUpdateSequenceNum keeps returning it
        // after the unset.
        __isset_bit_vector.clear(__UPDATESEQUENCENUM_ISSET_ID);
    }

    /** Returns true if field updateSequenceNum is set (has been assigned a value) and false otherwise */
    public boolean isSetUpdateSequenceNum() {
        return __isset_bit_vector.get(__UPDATESEQUENCENUM_ISSET_ID);
    }

    public void setUpdateSequenceNumIsSet(boolean value) {
        __isset_bit_vector.set(__UPDATESEQUENCENUM_ISSET_ID, value);
    }

    public int getGroupGuidsSize() {
        return (this.groupGuids == null) ? 0 : this.groupGuids.size();
    }

    /**
     * Returns null when the list is unset, matching getBiblioContentIterator.
     */
    public Iterator<String> getGroupGuidsIterator() {
        return (this.groupGuids == null) ? null : this.groupGuids.iterator();
    }

    /**
     * Lazily creates the list, as addToBiblioContent does; a null elem is stored as given.
     */
    public void addToGroupGuids(String elem) {
        if (this.groupGuids == null) {
            this.groupGuids = new ArrayList<String>();
        }
        this.groupGuids.add(elem);
    }

    public List<String> getGroupGuids() {
        return this.groupGuids;
    }

    public Reference setGroupGuids(List<String> groupGuids) {
        // Stores the caller's list itself; no copy is made.
        this.groupGuids = groupGuids;
        return this;
    }

    public void unsetGroupGuids() {
        this.groupGuids = null;
    }

    /** Returns true if field groupGuids is set (has been assigned a value) and false otherwise */
    public boolean isSetGroupGuids() {
        return this.groupGuids != null;
    }

    /**
     * Only false has an effect, as with the other object-typed fields.
     */
    public void setGroupGuidsIsSet(boolean value) {
        if (!value) {
            this.groupGuids = null;
        }
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * Assigning false still sets the bit, so a deleted value of false is written and compared like
     * any other value.
     */
    public Reference setDeleted(boolean deleted) {
        this.deleted = deleted;
        setDeletedIsSet(true);
        return this;
    }

    public void unsetDeleted() {
        // The flag keeps its value after this call; only isSetDeleted changes.
        __isset_bit_vector.clear(__DELETED_ISSET_ID);
    }

    /** Returns true if field deleted is set (has been assigned a value) and false otherwise */
    public boolean isSetDeleted() {
        return __isset_bit_vector.get(__DELETED_ISSET_ID);
    }

    public void setDeletedIsSet(boolean value) {
        __isset_bit_vector.set(__DELETED_ISSET_ID, value);
    }

    public int getUserRating() {
        return this.userRating;
    }

    /**
     * The full int range is stored; no bounds are checked here.
     */
    public Reference setUserRating(int userRating) {
        this.userRating = userRating;
        setUserRatingIsSet(true);
        return this;
    }

    public void unsetUserRating() {
        __isset_bit_vector.clear(__USERRATING_ISSET_ID);
    }

    /** Returns true if field userRating is set (has been assigned a value) and false otherwise */
    public boolean isSetUserRating() {
        return __isset_bit_vector.get(__USERRATING_ISSET_ID);
    }

    public void setUserRatingIsSet(boolean value) {
        __isset_bit_vector.set(__USERRATING_ISSET_ID, value);
    }

    public int getReadStatus() {
        return this.readStatus;
    }

    /**
     * As with userRating, any int is accepted and marked present.
     */
    public Reference setReadStatus(int readStatus) {
        this.readStatus = readStatus;
        setReadStatusIsSet(true);
        return this;
    }

    public void unsetReadStatus() {
        __isset_bit_vector.clear(__READSTATUS_ISSET_ID);
    }

    /** Returns true if field readStatus is set (has been assigned a value) and false otherwise */
    public boolean isSetReadStatus() {
        return __isset_bit_vector.get(__READSTATUS_ISSET_ID);
    }

    public void setReadStatusIsSet(boolean value) {
        __isset_bit_vector.set(__READSTATUS_ISSET_ID, value);
    }

    public String getCreated() {
        return this.created;
    }

    /**
     * Null unsets created; any non-null string, even an empty one, counts as present.
     */
    public Reference setCreated(String created) {
        this.created = created;
        return this;
    }

    public void unsetCreated() {
        this.created = null;
    }

    /** Returns true if field created is set (has been assigned a value) and false otherwise */
    public boolean isSetCreated() {
        return this.created != null;
    }

    public void setCreatedIsSet(boolean value) {
        if (!value) {
            this.created = null;
        }
    }

    public String getUpdated() {
        return this.updated;
    }

    /**
     * Same null-means-unset rule as created.
     */
    public Reference setUpdated(String updated) {
        this.updated = updated;
        return this;
    }

    public void unsetUpdated() {
        this.updated = null;
    }

    /** Returns true if field updated is set (has been assigned a value) and false otherwise */
    public boolean isSetUpdated() {
        return this.updated != null;
    }

    public void setUpdatedIsSet(boolean value) {
        if (!value) {
            this.updated = null;
        }
    }

    public int getFileResourcesSize() {
        return (this.fileResources == null) ? 0 : this.fileResources.size();
    }

    public Iterator<FileResource> getFileResourcesIterator() {
        return (this.fileResources == null) ? null : this.fileResources.iterator();
    }

    /**
     * Lazily creates the list on the first add and makes fileResources present.
     */
    public void addToFileResources(FileResource elem) {
        if (this.fileResources == null) {
            this.fileResources = new ArrayList<FileResource>();
        }
        this.fileResources.add(elem);
    }

    public List<FileResource> getFileResources() {
        return this.fileResources;
    }

    /**
     * Stores the caller's list itself; later changes to it change this object.
     */
    public Reference setFileResources(List<FileResource> fileResources) {
        this.fileResources = fileResources;
        return this;
    }

    public void unsetFileResources() {
        this.fileResources = null;
    }

    /** Returns true if field fileResources is set (has been assigned a value) and false otherwise */
    public boolean isSetFileResources() {
        return this.fileResources != null;
    }

    public void setFileResourcesIsSet(boolean value) {
        if (!value) {
            this.fileResources = null;
        }
    }

    public int getFigureResourcesSize() {
        return (this.figureResources == null) ? 0 : this.figureResources.size();
    }

    public Iterator<FigureResource> getFigureResourcesIterator() {
        return (this.figureResources == null) ? null : this.figureResources.iterator();
    }

    /**
     * Lazily creates the list on the first add and makes figureResources present.
     */
    public void addToFigureResources(FigureResource elem) {
        if (this.figureResources == null) {
            this.figureResources = new ArrayList<FigureResource>();
        }
        this.figureResources.add(elem);
    }

    public List<FigureResource> getFigureResources() {
        return this.figureResources;
    }

    /**
     * Stores the caller's list itself, like the other list setters.
     */
    public Reference setFigureResources(List<FigureResource> figureResources) {
        this.figureResources = figureResources;
        return this;
    }

    public void unsetFigureResources() {
        this.figureResources = null;
    }

    /** Returns true if field figureResources is set (has been assigned a value) and false otherwise */
    public boolean isSetFigureResources() {
        return this.figureResources != null;
    }

    public void setFigureResourcesIsSet(boolean value) {
        if (!value) {
            this.figureResources = null;
        }
    }

    public int getId() {
        return this.id;
    }

    /**
     * An id of 0 set here is present and gets written, unlike the default 0 of a fresh object.
     */
    public Reference setId(int id) {
        this.id = id;
        setIdIsSet(true);
        return this;
    }

    /**
     * Only the presence bit is cleared; getId still returns the old number.
     */
    public void unsetId() {
        __isset_bit_vector.clear(__ID_ISSET_ID);
    }

    /** Returns true if field id is set (has been assigned a value) and false otherwise */
    public boolean isSetId() {
        return __isset_bit_vector.get(__ID_ISSET_ID);
    }

    public void setIdIsSet(boolean value) {
        __isset_bit_vector.set(__ID_ISSET_ID, value);
    }

    /**
     * Generic setter keyed by _Fields. Null unsets the field; any other value is cast to the
     * field's declared type, so a value of the wrong type fails with ClassCastException.
     */
    public void setFieldValue(_Fields field, Object value) {
        switch (field) {
        case GUID:
            if (value == null) {
                unsetGuid();
            } else {
                setGuid((String)value);
            }
            break;

        case BIBLIO_CONTENT:
            if (value == null) {
                unsetBiblioContent();
            } else {
                setBiblioContent((List<ReferenceBiblioContent>)value);
            }
            break;

        case BIBLIO_CONTENT_UPDATED:
            if (value == null) {
                unsetBiblioContentUpdated();
            } else {
                // The Boolean is unboxed into the primitive field, and setBiblioContentUpdated
                // also sets the presence bit.
                setBiblioContentUpdated((Boolean)value);
            }
            break;

        case UPDATE_SEQUENCE_NUM:
            if (value == null) {
                unsetUpdateSequenceNum();
            } else {
                // Requires a Long; an Integer would fail the cast, even though its value would
                // fit.
                setUpdateSequenceNum((Long)value);
            }
            break;

        case GROUP_GUIDS:
            if (value == null) {
                unsetGroupGuids();
            } else {
                setGroupGuids((List<String>)value);
            }
            break;

        case DELETED:
            if (value == null) {
                unsetDeleted();
            } else {
                setDeleted((Boolean)value);
            }
            break;

        case USER_RATING:
            if (value == null) {
                unsetUserRating();
            } else {
                setUserRating((Integer)value);
            }
            break;

        case READ_STATUS:
            if (value == null) {
                unsetReadStatus();
            } else {
                setReadStatus((Integer)value);
            }
            break;

        case CREATED:
            if (value == null) {
                unsetCreated();
            } else {
                setCreated((String)value);
            }
            break;

        case UPDATED:
            if (value == null) {
                unsetUpdated();
            } else {
                setUpdated((String)value);
            }
            break;

        case FILE_RESOURCES:
            if (value == null) {
                unsetFileResources();
            } else {
                setFileResources((List<FileResource>)value);
            }
            break;

        case FIGURE_RESOURCES:
            if (value == null) {
                unsetFigureResources();
            } else {
                setFigureResources((List<FigureResource>)value);
            }
            break;

        case ID:
            if (value == null) {
                unsetId();
            } else {
                setId((Integer)value);
            }
            break;

        }
    }

    /**
     * Primitive fields are boxed and returned even when unset, so a result of 0 or false doesn't
     * show presence; use isSet for that. List fields return the live list.
     */
    public Object getFieldValue(_Fields field) {
        switch (field) {
        case GUID:
            return getGuid();

        case BIBLIO_CONTENT:
            return getBiblioContent();

        case BIBLIO_CONTENT_UPDATED:
            return Boolean.valueOf(isBiblioContentUpdated());

        case UPDATE_SEQUENCE_NUM:
            return Long.valueOf(getUpdateSequenceNum());

        case GROUP_GUIDS:
            return getGroupGuids();

        case DELETED:
            return Boolean.valueOf(isDeleted());

        case USER_RATING:
            return Integer.valueOf(getUserRating());

        case READ_STATUS:
            return Integer.valueOf(getReadStatus());

        case CREATED:
            return getCreated();

        case UPDATED:
            return getUpdated();

        case FILE_RESOURCES:
            return getFileResources();

        case FIGURE_RESOURCES:
            return getFigureResources();

        case ID:
            return Integer.valueOf(getId());

        }
        // Reached only if the switch matched no constant; a null field fails earlier at the switch
        // with NullPointerException.
        throw new IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    public boolean isSet(_Fields field) {
        // Unlike getFieldValue, a null field is reported as IllegalArgumentException before the
        // switch.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
        case GUID:
            return isSetGuid();
        case BIBLIO_CONTENT:
            return isSetBiblioContent();
        case BIBLIO_CONTENT_UPDATED:
            return isSetBiblioContentUpdated();
        case UPDATE_SEQUENCE_NUM:
            return isSetUpdateSequenceNum();
        case GROUP_GUIDS:
            return isSetGroupGuids();
        case DELETED:
            return isSetDeleted();
        case USER_RATING:
            return isSetUserRating();
        case READ_STATUS:
            return isSetReadStatus();
        case CREATED:
            return isSetCreated();
        case UPDATED:
            return isSetUpdated();
        case FILE_RESOURCES:
            return isSetFileResources();
        case FIGURE_RESOURCES:
            return isSetFigureResources();
        case ID:
            return isSetId();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        if (that == null)
            return false;
        // Delegates to the typed overload only for Reference instances; null or any other type is
        // unequal.
        if (that instanceof Reference)
            return this.equals((Reference)that);
        return false;
    }

    public boolean equals(Reference that) {
        if (that == null)
            return false;

        // For each field, presence on one side only makes the objects unequal, and when both sides
        // are unset the stored values are not compared. For example, two objects with deleted
        // unset but holding true and false are still equal.
        boolean this_present_guid = true && this.isSetGuid();
        boolean that_present_guid = true && that.isSetGuid();
        if (this_present_guid || that_present_guid) {
            if (!(this_present_guid && that_present_guid))
                return false;
            // Safe from null because presence here means guid is non-null on both sides.
            if (!this.guid.equals(that.guid))
                return false;
        }

        boolean this_present_biblioContent = true && this.isSetBiblioContent();
        boolean that_present_biblioContent = true && that.isSetBiblioContent();
        if (this_present_biblioContent || that_present_biblioContent) {
            if (!(this_present_biblioContent && that_present_biblioContent))
                return false;
            // List equality compares elements in order using their own equals, so the same items
            // in a different order make the objects unequal.
            if (!this.biblioContent.equals(that.biblioContent))
                return false;
        }

        boolean this_present_biblioContentUpdated = true && this.isSetBiblioContentUpdated();
        boolean that_present_biblioContentUpdated = true && that.isSetBiblioContentUpdated();
        if (this_present_biblioContentUpdated || that_present_biblioContentUpdated) {
            if (!(this_present_biblioContentUpdated && that_present_biblioContentUpdated))
                return false;
            // Primitive fields are compared by value only after both presence bits were found set.
            if (this.biblioContentUpdated != that.biblioContentUpdated)
                return false;
        }

        boolean this_present_updateSequenceNum = true && this.isSetUpdateSequenceNum();
        boolean that_present_updateSequenceNum = true && that.isSetUpdateSequenceNum();
        if (this_present_updateSequenceNum || that_present_updateSequenceNum) {
            if (!(this_present_updateSequenceNum && that_present_updateSequenceNum))
                return false;
            // Compares the full 64-bit values, so sequence numbers that differ only in their high
            // bits are still unequal.
            if (this.updateSequenceNum != that.updateSequenceNum)
                return false;
        }

        boolean this_present_groupGuids = true && this.isSetGroupGuids();
        boolean that_present_groupGuids = true && that.isSetGroupGuids();
        if (this_present_groupGuids || that_present_groupGuids) {
            if (!(this_present_groupGuids && that_present_groupGuids))
                return false;
            // Order matters: ["a","b"] and ["b","a"] are unequal.
            if (!this.groupGuids.equals(that.groupGuids))
                return false;
        }

        boolean this_present_deleted = true && this.isSetDeleted();
        boolean that_present_deleted = true && that.isSetDeleted();
        if (this_present_deleted || that_present_deleted) {
            if (!(this_present_deleted && that_present_deleted))
                return false;
            if (this.deleted != that.deleted)
                return false;
        }

        boolean this_present_userRating = true && this.isSetUserRating();
        boolean that_present_userRating = true && that.isSetUserRating();
        if (this_present_userRating || that_present_userRating) {
            if (!(this_present_userRating && that_present_userRating))
                return false;
            if (this.userRating != that.userRating)
                return false;
        }

        boolean this_present_readStatus = true && this.isSetReadStatus();
        boolean that_present_readStatus = true && that.isSetReadStatus();
        if (this_present_readStatus || that_present_readStatus) {
            if (!(this_present_readStatus && that_present_readStatus))
                return false;
            if (this.readStatus != that.readStatus)
                return false;
        }

        boolean this_present_created = true && this.isSetCreated();
        boolean that_present_created = true && that.isSetCreated();
        if (this_present_created || that_present_created) {
            if (!(this_present_created && that_present_created))
                return false;
            if (!this.created.equals(that.created))
                return false;
        }

        boolean this_present_updated = true && this.isSetUpdated();
        boolean that_present_updated = true && that.isSetUpdated();
        if (this_present_updated || that_present_updated) {
            if (!(this_present_updated && that_present_updated))
                return false;
            if (!this.updated.equals(that.updated))
                return false;
        }

        boolean this_present_fileResources = true && this.isSetFileResources();
        boolean that_present_fileResources = true && that.isSetFileResources();
        if (this_present_fileResources || that_present_fileResources) {
            if (!(this_present_fileResources && that_present_fileResources))
                return false;
            if (!this.fileResources.equals(that.fileResources))
                return false;
        }

        boolean this_present_figureResources = true && this.isSetFigureResources();
        boolean that_present_figureResources = true && that.isSetFigureResources();
        if (this_present_figureResources || that_present_figureResources) {
            if (!(this_present_figureResources && that_present_figureResources))
                return false;
            if (!this.figureResources.equals(that.figureResources))
                return false;
        }

        boolean this_present_id = true && this.isSetId();
        boolean that_present_id = true && that.isSetId();
        if (this_present_id || that_present_id) {
            if (!(this_present_id && that_present_id))
                return false;
            if (this.id != that.id)
                return false;
        }

        // Reached only when every field has matching presence and, where present, matching values.
        return true;
    }

    @Override
    public int hashCode() {
        // Returns the same value for every instance, which keeps it consistent with equals,
        // including the rule that unset fields are ignored.
        return 0;
    }

    public int compareTo(Reference other) {
        // Objects of different runtime classes are ordered by class name before any field is
        // examined. A null argument fails with NullPointerException here.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        Reference typedOther = (Reference)other;

        // Fields are compared in field-id order, and false sorts before true. A Reference without
        // guid therefore sorts before any Reference that has one, whatever their other fields
        // hold.
        lastComparison = Boolean.valueOf(isSetGuid()).compareTo(typedOther.isSetGuid());
        if (lastComparison != 0) {
            return lastComparison;
        }
        // Values are compared only when both sides have the field, since a presence mismatch has
        // already returned above.
        if (isSetGuid()) {
            lastComparison = TBaseHelper.compareTo(this.guid, typedOther.guid);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetBiblioContent()).compareTo(typedOther.isSetBiblioContent());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetBiblioContent()) {
            // The first field that differs decides the result; later fields are only consulted on
            // a tie.
            lastComparison = TBaseHelper.compareTo(this.biblioContent, typedOther.biblioContent);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetBiblioContentUpdated()).compareTo(typedOther.isSetBiblioContentUpdated());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetBiblioContentUpdated()) {
            // For booleans, false sorts before true once both are present.
            lastComparison = TBaseHelper.compareTo(this.biblioContentUpdated, typedOther.biblioContentUpdated);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetUpdateSequenceNum()).compareTo(typedOther.isSetUpdateSequenceNum());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetUpdateSequenceNum()) {
            // Compares the 64-bit values numerically, so a smaller updateSequenceNum sorts first.
            lastComparison = TBaseHelper.compareTo(this.updateSequenceNum, typedOther.updateSequenceNum);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetGroupGuids()).compareTo(typedOther.isSetGroupGuids());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetGroupGuids()) {
            lastComparison = TBaseHelper.compareTo(this.groupGuids, typedOther.groupGuids);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetDeleted()).compareTo(typedOther.isSetDeleted());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDeleted()) {
            lastComparison = TBaseHelper.compareTo(this.deleted, typedOther.deleted);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetUserRating()).compareTo(typedOther.isSetUserRating());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetUserRating()) {
            lastComparison = TBaseHelper.compareTo(this.userRating, typedOther.userRating);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetReadStatus()).compareTo(typedOther.isSetReadStatus());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetReadStatus()) {
            lastComparison = TBaseHelper.compareTo(this.readStatus, typedOther.readStatus);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetCreated()).compareTo(typedOther.isSetCreated());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetCreated()) {
            lastComparison = TBaseHelper.compareTo(this.created, typedOther.created);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetUpdated()).compareTo(typedOther.isSetUpdated());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetUpdated()) {
            lastComparison = TBaseHelper.compareTo(this.updated, typedOther.updated);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetFileResources()).compareTo(typedOther.isSetFileResources());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFileResources()) {
            lastComparison = TBaseHelper.compareTo(this.fileResources, typedOther.fileResources);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetFigureResources()).compareTo(typedOther.isSetFigureResources());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFigureResources()) {
            lastComparison = TBaseHelper.compareTo(this.figureResources, typedOther.figureResources);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetId()).compareTo(typedOther.isSetId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetId()) {
            lastComparison = TBaseHelper.compareTo(this.id, typedOther.id);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Zero only when presence and values agree for every field, which matches equals.
        return 0;
    }

    /**
     * Lets generic TBase code map a wire id to a field; unknown ids give null.
     */
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    public void read(TProtocol iprot) throws TException {
        // Picks the codec from the protocol's scheme class: tuple protocols get the mask codec,
        // all others the tagged codec. Fields are not cleared first, so any field missing from the
        // input keeps whatever it already held.
        schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
        // The reader must use a protocol of the same scheme kind, because the tuple layout carries
        // no field ids or types.
        schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    @Override
    public String toString() {
        // Lists only present fields, comma separated, in field-id order. An object with guid "a"
        // and id 7 prints as Reference(guid:a, id:7), and an empty one as Reference().
        StringBuilder sb = new StringBuilder("Reference(");
        // Tracks whether a separator is needed; it becomes false after the first field is printed.
        boolean first = true;

        if (isSetGuid()) {
            sb.append("guid:");
            if (this.guid == null) {
                sb.append("null");
            } else {
                sb.append(this.guid);
            }
            first = false;
        }
        if (isSetBiblioContent()) {
            if (!first) sb.append(", ");
            sb.append("biblioContent:");
            if (this.biblioContent == null) {
                sb.append("null");
            } else {
                // A list prints through its own toString, which calls each element's toString.
                sb.append(this.biblioContent);
            }
            first = false;
        }
        // Primitive fields print only when their bit is set, so an unset false or 0 does not
        // appear.
        if (isSetBiblioContentUpdated()) {
            if (!first) sb.append(", ");
            sb.append("biblioContentUpdated:");
            sb.append(this.biblioContentUpdated);
            first = false;
        }
        if (isSetUpdateSequenceNum()) {
            if (!first) sb.append(", ");
            sb.append("updateSequenceNum:");
            sb.append(this.updateSequenceNum);
            first = false;
        }
        if (isSetGroupGuids()) {
            if (!first) sb.append(", ");
            sb.append("groupGuids:");
            if (this.groupGuids == null) {
                sb.append("null");
            } else {
                sb.append(this.groupGuids);
            }
            first = false;
        }
        if (isSetDeleted()) {
            if (!first) sb.append(", ");
            sb.append("deleted:");
            sb.append(this.deleted);
            first = false;
        }
        if (isSetUserRating()) {
            if (!first) sb.append(", ");
            sb.append("userRating:");
            sb.append(this.userRating);
            first = false;
        }
        if (isSetReadStatus()) {
            if (!first) sb.append(", ");
            sb.append("readStatus:");
            sb.append(this.readStatus);
            first = false;
        }
        if (isSetCreated()) {
            if (!first) sb.append(", ");
            sb.append("created:");
            if (this.created == null) {
                sb.append("null");
            } else {
                sb.append(this.created);
            }
            first = false;
        }
        if (isSetUpdated()) {
            if (!first) sb.append(", ");
            sb.append("updated:");
            if (this.updated == null) {
                sb.append("null");
            } else {
                sb.append(this.updated);
            }
            first = false;
        }
        if (isSetFileResources()) {
            if (!first) sb.append(", ");
            sb.append("fileResources:");
            if (this.fileResources == null) {
                sb.append("null");
            } else {
                sb.append(this.fileResources);
            }
            first = false;
        }
        if (isSetFigureResources()) {
            if (!first) sb.append(", ");
            sb.append("figureResources:");
            if (this.figureResources == null) {
                sb.append("null");
            } else {
                sb.append(this.figureResources);
            }
            first = false;
        }
        if (isSetId()) {
            if (!first) sb.append(", ");
            sb.append("id:");
            sb.append(this.id);
            first = false;
        }
        // The closing parenthesis is always appended, even when no field was printed.
        sb.append(")");
        return sb.toString();
    }

    /**
     * Called at the end of each standard read and at the start of each standard write; every field
     * is optional, so there is no required field to check.
     */
    public void validate() throws TException {
    }

    /**
     * Java serialization writes the Thrift compact encoding instead of the default field-by-field
     * form. Any TException is wrapped in an IOException, which is what ObjectOutputStream callers
     * expect.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            // The compact protocol reports the standard scheme, so this goes through the tagged
            // codec, and only present fields are stored.
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Java deserialization skips field initializers, so the bit vector has to be recreated here.
            __isset_bit_vector = new BitSet(1);
            // Reads back what writeObject wrote; both sides must use the compact protocol for the
            // bytes to line up.
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    private static class ReferenceStandardSchemeFactory implements SchemeFactory {
        /**
         * Builds a new codec on each call; read and write ask for one every time.
         */
        public ReferenceStandardScheme getScheme() {
            return new ReferenceStandardScheme();
        }
    }

    /**
     * Tagged codec: each field is written with its id and type. Readers can therefore skip unknown
     * or mistyped fields, and fields may arrive in any order.
     */
    private static class ReferenceStandardScheme extends StandardScheme<Reference> {

        public void read(TProtocol iprot, Reference struct) throws TException {
            TField schemeField;
            iprot.readStructBegin();
            while (true)
            {
                // Each pass handles one field header and its value; the loop ends only at the STOP
                // marker.
                schemeField = iprot.readFieldBegin();
                if (schemeField.type == TType.STOP) { 
                    break;
                }
                // Dispatch is on the numeric id alone; the type check inside each case guards the
                // value read.
                switch (schemeField.id) {
                    case 1: // GUID
                        // A known id with an unexpected wire type is skipped rather than failing,
                        // which leaves that field as it was.
                        if (schemeField.type == TType.STRING) {
                            struct.guid = iprot.readString();
                            // For object fields this call only matters with false; the non-null
                            // assignment above is what marks guid present.
                            struct.setGuidIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2: // BIBLIO_CONTENT
                        if (schemeField.type == TType.LIST) {
                            {
                                // The list header gives the element count, which sizes the
                                // ArrayList and bounds the loop. An empty list still replaces any
                                // earlier value and makes the field present.
                                TList _list0 = iprot.readListBegin();
                                struct.biblioContent = new ArrayList<ReferenceBiblioContent>(_list0.size);
                                for (int _i1 = 0; _i1 < _list0.size; ++_i1)
                                {
                                    ReferenceBiblioContent _elem2;
                                    _elem2 = new ReferenceBiblioContent();
                                    // Each element reads its own nested struct from the same
                                    // protocol, consuming exactly its bytes before the next
                                    // element starts.
                                    _elem2.read(iprot);
                                    struct.biblioContent.add(_elem2);
                                }
                                iprot.readListEnd();
                            }
                            struct.setBiblioContentIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3: // BIBLIO_CONTENT_UPDATED
                        if (schemeField.type == TType.BOOL) {
                            struct.biblioContentUpdated = iprot.readBool();
                            // The bit must be set together with the value; otherwise a false read
                            // from the wire would look unset to equals and to the writers.
                            struct.setBiblioContentUpdatedIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4: // UPDATE_SEQUENCE_NUM
                        if (schemeField.type == TType.I64) {
                            struct.updateSequenceNum = iprot.readI64();
                            struct.setUpdateSequenceNumIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 5: // GROUP_GUIDS
                        if (schemeField.type == TType.LIST) {
                            {
                                TList _list3 = iprot.readListBegin();
                                // Replaces any list already held; elements are not appended to it.
                                struct.groupGuids = new ArrayList<String>(_list3.size);
                                for (int _i4 = 0; _i4 < _list3.size; ++_i4)
                                {
                                    String _elem5;
                                    // Elements are read as plain strings, trusting the header's
                                    // element type without checking it.
                                    _elem5 = iprot.readString();
                                    struct.groupGuids.add(_elem5);
                                }
                                iprot.readListEnd();
                            }
                            struct.setGroupGuidsIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 6: // DELETED
                        if (schemeField.type == TType.BOOL) {
                            struct.deleted = iprot.readBool();
                            struct.setDeletedIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 7: // USER_RATING
                        if (schemeField.type == TType.I32) {
                            struct.userRating = iprot.readI32();
                            struct.setUserRatingIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 8: // READ_STATUS
                        if (schemeField.type == TType.I32) {
                            struct.readStatus = iprot.readI32();
                            struct.setReadStatusIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 9: // CREATED
                        if (schemeField.type == TType.STRING) {
                            struct.created = iprot.readString();
                            struct.setCreatedIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 10: // UPDATED
                        if (schemeField.type == TType.STRING) {
                            struct.updated = iprot.readString();
                            struct.setUpdatedIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 11: // FILE_RESOURCES
                        if (schemeField.type == TType.LIST) {
                            {
                                TList _list6 = iprot.readListBegin();
                                struct.fileResources = new ArrayList<FileResource>(_list6.size);
                                for (int _i7 = 0; _i7 < _list6.size; ++_i7)
                                {
                                    FileResource _elem8;
                                    _elem8 = new FileResource();
                                    _elem8.read(iprot);
                                    struct.fileResources.add(_elem8);
                                }
                                iprot.readListEnd();
                            }
                            struct.setFileResourcesIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 12: // FIGURE_RESOURCES
                        if (schemeField.type == TType.LIST) {
                            {
                                TList _list9 = iprot.readListBegin();
                                struct.figureResources = new ArrayList<FigureResource>(_list9.size);
                                for (int _i10 = 0; _i10 < _list9.size; ++_i10)
                                {
                                    FigureResource _elem11;
                                    _elem11 = new FigureResource();
                                    _elem11.read(iprot);
                                    struct.figureResources.add(_elem11);
                                }
                                iprot.readListEnd();
                            }
                            struct.setFigureResourcesIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 13: // ID
                        if (schemeField.type == TType.I32) {
                            struct.id = iprot.readI32();
                            struct.setIdIsSet(true);
                        } else { 
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    // Ids this class doesn't know, such as 14 from a peer with more fields, are
                    // skipped by their wire type, so the rest of the struct still reads.
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

            // Runs after all fields are in, so it sees the complete object.
            struct.validate();
        }

        public void write(TProtocol oprot, Reference struct) throws TException {
            // Validation comes first, so an object that fails it writes nothing at all.
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            // For object fields the null check and the isSet test are the same condition. An unset
            // field writes nothing, not even a header.
            if (struct.guid != null) {
                if (struct.isSetGuid()) {
                    oprot.writeFieldBegin(GUID_FIELD_DESC);
                    oprot.writeString(struct.guid);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.biblioContent != null) {
                if (struct.isSetBiblioContent()) {
                    oprot.writeFieldBegin(BIBLIO_CONTENT_FIELD_DESC);
                    {
                        // The list header records STRUCT as the element type and the current size,
                        // then each element writes itself.
                        oprot.writeListBegin(new TList(TType.STRUCT, struct.biblioContent.size()));
                        for (ReferenceBiblioContent _iter12 : struct.biblioContent)
                        {
                            _iter12.write(oprot);
                        }
                        oprot.writeListEnd();
                    }
                    oprot.writeFieldEnd();
                }
            }
            // Primitive fields are written only when their bit is set, so a stored value whose bit
            // is cleared never reaches the wire.
            if (struct.isSetBiblioContentUpdated()) {
                oprot.writeFieldBegin(BIBLIO_CONTENT_UPDATED_FIELD_DESC);
                oprot.writeBool(struct.biblioContentUpdated);
                oprot.writeFieldEnd();
            }
            if (struct.isSetUpdateSequenceNum()) {
                oprot.writeFieldBegin(UPDATE_SEQUENCE_NUM_FIELD_DESC);
                oprot.writeI64(struct.updateSequenceNum);
                oprot.writeFieldEnd();
            }
            if (struct.groupGuids != null) {
                if (struct.isSetGroupGuids()) {
                    oprot.writeFieldBegin(GROUP_GUIDS_FIELD_DESC);
                    {
                        // String lists declare STRING as the element type, which the standard
                        // reader relies on when reading elements.
                        oprot.writeListBegin(new TList(TType.STRING, struct.groupGuids.size()));
                        for (String _iter13 : struct.groupGuids)
                        {
                            oprot.writeString(_iter13);
                        }
                        oprot.writeListEnd();
                    }
                    oprot.writeFieldEnd();
                }
            }
            if (struct.isSetDeleted()) {
                oprot.writeFieldBegin(DELETED_FIELD_DESC);
                oprot.writeBool(struct.deleted);
                oprot.writeFieldEnd();
            }
            if (struct.isSetUserRating()) {
                oprot.writeFieldBegin(USER_RATING_FIELD_DESC);
                oprot.writeI32(struct.userRating);
                oprot.writeFieldEnd();
            }
            if (struct.isSetReadStatus()) {
                oprot.writeFieldBegin(READ_STATUS_FIELD_DESC);
                oprot.writeI32(struct.readStatus);
                oprot.writeFieldEnd();
            }
            if (struct.created != null) {
                if (struct.isSetCreated()) {
                    oprot.writeFieldBegin(CREATED_FIELD_DESC);
                    oprot.writeString(struct.created);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.updated != null) {
                if (struct.isSetUpdated()) {
                    oprot.writeFieldBegin(UPDATED_FIELD_DESC);
                    oprot.writeString(struct.updated);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.fileResources != null) {
                if (struct.isSetFileResources()) {
                    oprot.writeFieldBegin(FILE_RESOURCES_FIELD_DESC);
                    {
                        oprot.writeListBegin(new TList(TType.STRUCT, struct.fileResources.size()));
                        for (FileResource _iter14 : struct.fileResources)
                        {
                            _iter14.write(oprot);
                        }
                        oprot.writeListEnd();
                    }
                    oprot.writeFieldEnd();
                }
            }
            if (struct.figureResources != null) {
                if (struct.isSetFigureResources()) {
                    oprot.writeFieldBegin(FIGURE_RESOURCES_FIELD_DESC);
                    {
                        oprot.writeListBegin(new TList(TType.STRUCT, struct.figureResources.size()));
                        for (FigureResource _iter15 : struct.figureResources)
                        {
                            _iter15.write(oprot);
                        }
                        oprot.writeListEnd();
                    }
                    oprot.writeFieldEnd();
                }
            }
            if (struct.isSetId()) {
                oprot.writeFieldBegin(ID_FIELD_DESC);
                oprot.writeI32(struct.id);
                oprot.writeFieldEnd();
            }
            // The STOP marker ends the reader's field loop; without it the reader would run on
            // into the bytes that follow.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    private static class ReferenceTupleSchemeFactory implements SchemeFactory {
        public ReferenceTupleScheme getScheme() {
            return new ReferenceTupleScheme();
        }
    }

    /**
     * Compact codec for tuple protocols. There are no struct, field or list headers, only a
     * presence mask and values in a fixed order, so both ends must share this exact field list and
     * order.
     */
    private static class ReferenceTupleScheme extends TupleScheme<Reference> {

        @Override
        public void write(TProtocol prot, Reference struct) throws TException {
            // The cast is needed for writeBitSet, which only the tuple protocol provides.
            TTupleProtocol oprot = (TTupleProtocol) prot;
            // Bit i stands for field id i+1; for example, an object with only guid and id set gets
            // bits 0 and 12.
            BitSet optionals = new BitSet();
            if (struct.isSetGuid()) {
                optionals.set(0);
            }
            if (struct.isSetBiblioContent()) {
                optionals.set(1);
            }
            if (struct.isSetBiblioContentUpdated()) {
                optionals.set(2);
            }
            if (struct.isSetUpdateSequenceNum()) {
                optionals.set(3);
            }
            if (struct.isSetGroupGuids()) {
                optionals.set(4);
            }
            if (struct.isSetDeleted()) {
                optionals.set(5);
            }
            if (struct.isSetUserRating()) {
                optionals.set(6);
            }
            if (struct.isSetReadStatus()) {
                optionals.set(7);
            }
            if (struct.isSetCreated()) {
                optionals.set(8);
            }
            if (struct.isSetUpdated()) {
                optionals.set(9);
            }
            if (struct.isSetFileResources()) {
                optionals.set(10);
            }
            if (struct.isSetFigureResources()) {
                optionals.set(11);
            }
            if (struct.isSetId()) {
                optionals.set(12);
            }
            // Writes exactly 13 bits, matching the 13 the reader asks for; the width must change
            // on both sides together.
            oprot.writeBitSet(optionals, 13);
            // Values follow in the same order as the mask bits, each only if its bit is set, with
            // no type or id tags.
            if (struct.isSetGuid()) {
                oprot.writeString(struct.guid);
            }
            if (struct.isSetBiblioContent()) {
                {
                    // A list carries only an I32 count before its elements; the element type is
                    // implied by the field.
                    oprot.writeI32(struct.biblioContent.size());
                    for (ReferenceBiblioContent _iter16 : struct.biblioContent)
                    {
                        _iter16.write(oprot);
                    }
                }
            }
            if (struct.isSetBiblioContentUpdated()) {
                oprot.writeBool(struct.biblioContentUpdated);
            }
            if (struct.isSetUpdateSequenceNum()) {
                // Written as a full 64-bit value, matching the readI64 on the reading side.
                oprot.writeI64(struct.updateSequenceNum);
            }
            if (struct.isSetGroupGuids()) {
                {
                    oprot.writeI32(struct.groupGuids.size());
                    for (String _iter17 : struct.groupGuids)
                    {
                        oprot.writeString(_iter17);
                    }
                }
            }
            if (struct.isSetDeleted()) {
                oprot.writeBool(struct.deleted);
            }
            if (struct.isSetUserRating()) {
                oprot.writeI32(struct.userRating);
            }
            if (struct.isSetReadStatus()) {
                oprot.writeI32(struct.readStatus);
            }
            if (struct.isSetCreated()) {
                oprot.writeString(struct.created);
            }
            if (struct.isSetUpdated()) {
                oprot.writeString(struct.updated);
            }
            if (struct.isSetFileResources()) {
                {
                    oprot.writeI32(struct.fileResources.size());
                    for (FileResource _iter18 : struct.fileResources)
                    {
                        _iter18.write(oprot);
                    }
                }
            }
            if (struct.isSetFigureResources()) {
                {
                    oprot.writeI32(struct.figureResources.size());
                    for (FigureResource _iter19 : struct.figureResources)
                    {
                        _iter19.write(oprot);
                    }
                }
            }
            if (struct.isSetId()) {
                oprot.writeI32(struct.id);
            }
        }

        @Override
        public void read(TProtocol prot, Reference struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            // Reads the mask written above. Each bit decides whether the next value belongs to
            // that field, so reading out of order would misassign every later value.
            BitSet incoming = iprot.readBitSet(13);
            if (incoming.get(0)) {
                // For object fields the assignment itself marks presence; the setGuidIsSet(true)
                // call changes nothing.
                struct.guid = iprot.readString();
                struct.setGuidIsSet(true);
            }
            if (incoming.get(1)) {
                {
                    // The TList is built locally only to hold the count read from the stream; this
                    // wire has no list header.
                    TList _list20 = new TList(TType.STRUCT, iprot.readI32());
                    struct.biblioContent = new ArrayList<ReferenceBiblioContent>(_list20.size);
                    for (int _i21 = 0; _i21 < _list20.size; ++_i21)
                    {
                        ReferenceBiblioContent _elem22;
                        _elem22 = new ReferenceBiblioContent();
                        // Nested structs are read with the same tuple protocol, so their own
                        // layout must also match on both ends.
                        _elem22.read(iprot);
                        struct.biblioContent.add(_elem22);
                    }
                }
                struct.setBiblioContentIsSet(true);
            }
            if (incoming.get(2)) {
                struct.biblioContentUpdated = iprot.readBool();
                // Reading the value without setting the bit would lose presence, and the next
                // write would then drop the field.
                struct.setBiblioContentUpdatedIsSet(true);
            }
            if (incoming.get(3)) {
                struct.updateSequenceNum = iprot.readI64();
                struct.setUpdateSequenceNumIsSet(true);
            }
            if (incoming.get(4)) {
                {
                    TList _list23 = new TList(TType.STRING, iprot.readI32());
                    // Replaces any list already held, as the standard reader does.
                    struct.groupGuids = new ArrayList<String>(_list23.size);
                    for (int _i24 = 0; _i24 < _list23.size; ++_i24)
                    {
                        String _elem25;
                        _elem25 = iprot.readString();
                        struct.groupGuids.add(_elem25);
                    }
                }
                struct.setGroupGuidsIsSet(true);
            }
            if (incoming.get(5)) {
                struct.deleted = iprot.readBool();
                struct.setDeletedIsSet(true);
            }
            if (incoming.get(6)) {
                struct.userRating = iprot.readI32();
                struct.setUserRatingIsSet(true);
            }
            if (incoming.get(7)) {
                struct.readStatus = iprot.readI32();
                struct.setReadStatusIsSet(true);
            }
            if (incoming.get(8)) {
                struct.created = iprot.readString();
                struct.setCreatedIsSet(true);
            }
            if (incoming.get(9)) {
                struct.updated = iprot.readString();
                struct.setUpdatedIsSet(true);
            }
            if (incoming.get(10)) {
                {
                    TList _list26 = new TList(TType.STRUCT, iprot.readI32());
                    // Each FileResource reads itself from the stream in turn, and the count fixes
                    // how many are read.
                    struct.fileResources = new ArrayList<FileResource>(_list26.size);
                    for (int _i27 = 0; _i27 < _list26.size; ++_i27)
                    {
                        FileResource _elem28;
                        _elem28 = new FileResource();
                        _elem28.read(iprot);
                        struct.fileResources.add(_elem28);
                    }
                }
                struct.setFileResourcesIsSet(true);
            }
            if (incoming.get(11)) {
                {
                    TList _list29 = new TList(TType.STRUCT, iprot.readI32());
                    struct.figureResources = new ArrayList<FigureResource>(_list29.size);
                    for (int _i30 = 0; _i30 < _list29.size; ++_i30)
                    {
                        FigureResource _elem31;
                        _elem31 = new FigureResource();
                        _elem31.read(iprot);
                        struct.figureResources.add(_elem31);
                    }
                }
                struct.setFigureResourcesIsSet(true);
            }
            if (incoming.get(12)) {
                // Last field in the mask order; nothing else is read after it, so trailing data
                // stays in the stream.
                struct.id = iprot.readI32();
                struct.setIdIsSet(true);
            }
        }
    }

}
