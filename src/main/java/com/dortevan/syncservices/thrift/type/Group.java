/*
 * Holds one group record as a Thrift struct with fourteen optional fields, and converts it to and
 * from Thrift protocols. Presence is tracked in two ways. The reference fields count as set while
 * non-null, and the long and boolean fields use bits in a BitSet. equals, compareTo, toString and
 * both serializers consult the isSet methods rather than raw values. read and write look up a
 * scheme in the static schemes map by the protocol's scheme class. The standard scheme writes
 * tagged fields, while the tuple scheme writes a 14-bit presence mask followed by the set values
 * in field-id order. Java serialization is routed through the compact protocol.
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
 * Implements TBase keyed by its own _Fields enum, so generic Thrift code can get, set and test any
 * field by constant. Serializable is served by the private writeObject and readObject below, which
 * store the compact-protocol encoding instead of the default field layout.
 */
public class Group implements TBase<Group, Group._Fields>, Serializable, Cloneable {
  /**
   * Struct name that the standard scheme passes to writeStructBegin before any field.
   */
  private static final TStruct STRUCT_DESC = new TStruct("Group");

  /**
   * Each descriptor pairs a wire name with its Thrift type and numeric id. The standard scheme
   * writes one before each present value. The ids 1 to 14 must agree with the _Fields constants
   * and with the case labels in the standard reader's switch, or fields would be read into the
   * wrong member or skipped.
   */
  private static final TField GUID_FIELD_DESC = new TField("guid", TType.STRING, (short)1);
  private static final TField NAME_FIELD_DESC = new TField("name", TType.STRING, (short)2);
  private static final TField UPDATE_SEQUENCE_NUM_FIELD_DESC = new TField("updateSequenceNum", TType.I64, (short)3);
  private static final TField PARENT_GUID_FIELD_DESC = new TField("parentGuid", TType.STRING, (short)4);
  private static final TField PUBLISHED_FIELD_DESC = new TField("published", TType.BOOL, (short)5);
  private static final TField CREATED_FIELD_DESC = new TField("created", TType.STRING, (short)6);
  private static final TField UPDATED_FIELD_DESC = new TField("updated", TType.STRING, (short)7);
  private static final TField ADD_SUBSCRIBER_FIELD_DESC = new TField("addSubscriber", TType.STRING, (short)8);
  private static final TField PERMISSION_FIELD_DESC = new TField("permission", TType.STRING, (short)9);
  private static final TField UPDATE_SUBSCRIBER_FIELD_DESC = new TField("updateSubscriber", TType.STRING, (short)10);
  private static final TField UPDATE_PERMISSION_FIELD_DESC = new TField("updatePermission", TType.STRING, (short)11);
  private static final TField DELETE_SUBSCRIBER_FIELD_DESC = new TField("deleteSubscriber", TType.STRING, (short)12);
  /**
   * Declared as LIST here. The STRING element type is carried separately in the list header that
   * the standard writer emits.
   */
  private static final TField EMAILLIST_FIELD_DESC = new TField("emaillist", TType.LIST, (short)13);
  private static final TField IS_SHARED_FIELD_DESC = new TField("isShared", TType.STRING, (short)14);

  /**
   * Keyed by scheme class (standard or tuple). read and write use the protocol's getScheme()
   * result as the key. The map is filled once during class initialization and only read
   * afterwards.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    // Each factory builds a new scheme object per getScheme call, so no scheme state is shared
    // between reads or writes.
    schemes.put(StandardScheme.class, new GroupStandardSchemeFactory());
    schemes.put(TupleScheme.class, new GroupTupleSchemeFactory());
  }

  /**
   * The GUID for the group.
   */
  public String guid; // optional
  /**
   * The name of the group.
   */
  public String name; // optional
  /**
   * The update sequence number of the group.
   */
  public long updateSequenceNum; // optional
  /**
   * Like the other String fields it has no isset bit; it counts as present only while non-null.
   * metaDataMap tags it with the same Guid typedef as guid.
   */
  public String parentGuid; // optional
  /**
   * If true, group is published.
   */
  public boolean published; // optional
  /**
   * Time at which the group was created.
   */
  public String created; // optional
  /**
   * Time at which the group was last updated.
   */
  public String updated; // optional
  /**
   * addSubscriber through deleteSubscriber are plain optional strings with no typedef in
   * metaDataMap. Setting any of them to null is the same as unsetting it.
   */
  public String addSubscriber; // optional
  public String permission; // optional
  public String updateSubscriber; // optional
  public String updatePermission; // optional
  public String deleteSubscriber; // optional
  /**
   * null means unset. An empty but non-null list still counts as set, is written as a zero-length
   * list and compares unequal to an unset one.
   */
  public List<String> emaillist; // optional
  /**
   * Held as a String rather than a boolean, so it has no isset bit and is present only while
   * non-null.
   */
  public String isShared; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Ids run 1 to 14 in declaration order, matching the field descriptors and the tuple scheme's
     * bit positions 0 to 13.
     */
    GUID((short)1, "guid"),
    NAME((short)2, "name"),
    UPDATE_SEQUENCE_NUM((short)3, "updateSequenceNum"),
    PARENT_GUID((short)4, "parentGuid"),
    PUBLISHED((short)5, "published"),
    CREATED((short)6, "created"),
    UPDATED((short)7, "updated"),
    ADD_SUBSCRIBER((short)8, "addSubscriber"),
    PERMISSION((short)9, "permission"),
    UPDATE_SUBSCRIBER((short)10, "updateSubscriber"),
    UPDATE_PERMISSION((short)11, "updatePermission"),
    DELETE_SUBSCRIBER((short)12, "deleteSubscriber"),
    EMAILLIST((short)13, "emaillist"),
    IS_SHARED((short)14, "isShared");

    /**
     * Filled once from every constant at class initialization and keyed by the wire name, for
     * findByName.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // EnumSet.allOf walks the constants in declaration order. The names are all distinct, so no
      // entry overwrites another.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps ids 1 to 14 to constants by a switch rather than a lookup table. Any other id,
      // including 0 or a negative value, returns null.
      switch(fieldId) {
        case 1: // GUID
          return GUID;
        case 2: // NAME
          return NAME;
        case 3: // UPDATE_SEQUENCE_NUM
          return UPDATE_SEQUENCE_NUM;
        case 4: // PARENT_GUID
          return PARENT_GUID;
        case 5: // PUBLISHED
          return PUBLISHED;
        case 6: // CREATED
          return CREATED;
        case 7: // UPDATED
          return UPDATED;
        case 8: // ADD_SUBSCRIBER
          return ADD_SUBSCRIBER;
        case 9: // PERMISSION
          return PERMISSION;
        case 10: // UPDATE_SUBSCRIBER
          return UPDATE_SUBSCRIBER;
        case 11: // UPDATE_PERMISSION
          return UPDATE_PERMISSION;
        case 12: // DELETE_SUBSCRIBER
          return DELETE_SUBSCRIBER;
        case 13: // EMAILLIST
          return EMAILLIST;
        case 14: // IS_SHARED
          return IS_SHARED;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // Turns the null from findByThriftId into an error that names the id, e.g. 15 gives "Field
      // 15 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Exact, case-sensitive match against wire names such as "updateSequenceNum". An unknown
      // name or null returns null.
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __UPDATESEQUENCENUM_ISSET_ID = 0;
  /**
   * Bit indexes into __isset_bit_vector: 0 for updateSequenceNum and 1 for published. Only these
   * two primitive fields need bits, because a long or boolean cannot hold null to mean absent.
   */
  private static final int __PUBLISHED_ISSET_ID = 1;
  /**
   * Sized for the two bits above; BitSet grows on demand. The reference fields never touch it.
   */
  private BitSet __isset_bit_vector = new BitSet(2);
  private _Fields optionals[] = {_Fields.GUID,_Fields.NAME,_Fields.UPDATE_SEQUENCE_NUM,_Fields.PARENT_GUID,_Fields.PUBLISHED,_Fields.CREATED,_Fields.UPDATED,_Fields.ADD_SUBSCRIBER,_Fields.PERMISSION,_Fields.UPDATE_SUBSCRIBER,_Fields.UPDATE_PERMISSION,_Fields.DELETE_SUBSCRIBER,_Fields.EMAILLIST,_Fields.IS_SHARED};
  /**
   * Per-field requirement and type information, exposed read-only for reflective Thrift tooling.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps entries in _Fields order, so iterating the metadata follows field-id order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // The second FieldValueMetaData argument records a typedef name ("Guid", "USN", "Timestamp")
    // as metadata only. The value on the wire is still a plain string or i64.
    tmpMap.put(_Fields.GUID, new FieldMetaData("guid", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING , "Guid")));
    tmpMap.put(_Fields.NAME, new FieldMetaData("name", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.UPDATE_SEQUENCE_NUM, new FieldMetaData("updateSequenceNum", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64, "USN")));
    tmpMap.put(_Fields.PARENT_GUID, new FieldMetaData("parentGuid", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING , "Guid")));
    tmpMap.put(_Fields.PUBLISHED, new FieldMetaData("published", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.CREATED, new FieldMetaData("created", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING , "Timestamp")));
    tmpMap.put(_Fields.UPDATED, new FieldMetaData("updated", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING , "Timestamp")));
    tmpMap.put(_Fields.ADD_SUBSCRIBER, new FieldMetaData("addSubscriber", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.PERMISSION, new FieldMetaData("permission", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.UPDATE_SUBSCRIBER, new FieldMetaData("updateSubscriber", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.UPDATE_PERMISSION, new FieldMetaData("updatePermission", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DELETE_SUBSCRIBER, new FieldMetaData("deleteSubscriber", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    // ListMetaData nests the element's metadata, describing emaillist as a list of strings.
    tmpMap.put(_Fields.EMAILLIST, new FieldMetaData("emaillist", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.IS_SHARED, new FieldMetaData("isShared", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    // Wrapped unmodifiable so callers of the public map cannot alter the shared metadata.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map globally under Group.class, where Thrift's FieldMetaData lookup can find
    // it by struct class.
    FieldMetaData.addStructMetaDataMap(Group.class, metaDataMap);
  }

  /**
   * Leaves every field unset: the reference fields are null and both isset bits are clear.
   */
  public Group() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public Group(Group other) {
    // Clearing then OR-ing copies both isset bits exactly. Together with the unconditional
    // primitive copies below, an unset updateSequenceNum stays unset in the copy even though its
    // raw value is carried over.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    // Strings are immutable, so sharing the reference is enough for an independent copy.
    if (other.isSetGuid()) {
      this.guid = other.guid;
    }
    if (other.isSetName()) {
      this.name = other.name;
    }
    // Copied whether set or not; the isset bit copied above decides whether the copy treats it as
    // present.
    this.updateSequenceNum = other.updateSequenceNum;
    if (other.isSetParentGuid()) {
      this.parentGuid = other.parentGuid;
    }
    this.published = other.published;
    if (other.isSetCreated()) {
      this.created = other.created;
    }
    if (other.isSetUpdated()) {
      this.updated = other.updated;
    }
    if (other.isSetAddSubscriber()) {
      this.addSubscriber = other.addSubscriber;
    }
    if (other.isSetPermission()) {
      this.permission = other.permission;
    }
    if (other.isSetUpdateSubscriber()) {
      this.updateSubscriber = other.updateSubscriber;
    }
    if (other.isSetUpdatePermission()) {
      this.updatePermission = other.updatePermission;
    }
    if (other.isSetDeleteSubscriber()) {
      this.deleteSubscriber = other.deleteSubscriber;
    }
    if (other.isSetEmaillist()) {
      // A new ArrayList is built so that adding to or removing from either object's list leaves
      // the other untouched. The elements are the same String references, and null elements are
      // kept as null.
      List<String> __this__emaillist = new ArrayList<String>();
      for (String other_element : other.emaillist) {
        __this__emaillist.add(other_element);
      }
      this.emaillist = __this__emaillist;
    }
    if (other.isSetIsShared()) {
      this.isShared = other.isShared;
    }
  }

  /**
   * Produces an independent Group through the copy constructor; see its rules for which parts are
   * shared.
   */
  public Group deepCopy() {
    return new Group(this);
  }

  @Override
  public void clear() {
    this.guid = null;
    this.name = null;
    // Clearing the bit is what makes the field unset. Zeroing the value afterwards only makes
    // getUpdateSequenceNum match a fresh instance.
    setUpdateSequenceNumIsSet(false);
    this.updateSequenceNum = 0;
    this.parentGuid = null;
    setPublishedIsSet(false);
    this.published = false;
    this.created = null;
    this.updated = null;
    this.addSubscriber = null;
    this.permission = null;
    this.updateSubscriber = null;
    this.updatePermission = null;
    this.deleteSubscriber = null;
    this.emaillist = null;
    this.isShared = null;
  }

  /**
   * The GUID for the group.
   */
  public String getGuid() {
    return this.guid;
  }

  /**
   * The GUID for the group.
   */
  public Group setGuid(String guid) {
    this.guid = guid;
    return this;
  }

  public void unsetGuid() {
    this.guid = null;
  }

  /** Returns true if field guid is set (has been assigned a value) and false otherwise */
  public boolean isSetGuid() {
    return this.guid != null;
  }

  /**
   * For reference fields the value itself is the presence flag. false nulls the field and true
   * does nothing, which is why the readers assign the value first and then call this.
   */
  public void setGuidIsSet(boolean value) {
    if (!value) {
      this.guid = null;
    }
  }

  /**
   * The name of the group.
   */
  public String getName() {
    return this.name;
  }

  /**
   * The name of the group.
   */
  public Group setName(String name) {
    this.name = name;
    return this;
  }

  public void unsetName() {
    this.name = null;
  }

  /** Returns true if field name is set (has been assigned a value) and false otherwise */
  public boolean isSetName() {
    return this.name != null;
  }

  public void setNameIsSet(boolean value) {
    if (!value) {
      this.name = null;
    }
  }

  /**
   * The update sequence number of the group.
   */
  public long getUpdateSequenceNum() {
    return this.updateSequenceNum;
  }

  /**
   * The update sequence number of the group.
   */
  public Group setUpdateSequenceNum(long updateSequenceNum) {
    // Setting the value also sets the isset bit, so even 0 counts as present afterwards and is
    // serialized.
    this.updateSequenceNum = updateSequenceNum;
    setUpdateSequenceNumIsSet(true);
    return this;
  }

  /**
   * Only the bit is cleared; the stored number survives. For example, after
   * setUpdateSequenceNum(42) then unsetUpdateSequenceNum(), isSetUpdateSequenceNum() is false but
   * getUpdateSequenceNum() still returns 42.
   */
  public void unsetUpdateSequenceNum() {
    __isset_bit_vector.clear(__UPDATESEQUENCENUM_ISSET_ID);
  }

  /** Returns true if field updateSequenceNum is set (has been assigned a value) and false otherwise */
  public boolean isSetUpdateSequenceNum() {
    return __isset_bit_vector.get(__UPDATESEQUENCENUM_ISSET_ID);
  }

  /**
   * Passing true marks the field present without touching its value. On a new Group that makes 0
   * the present value.
   */
  public void setUpdateSequenceNumIsSet(boolean value) {
    __isset_bit_vector.set(__UPDATESEQUENCENUM_ISSET_ID, value);
  }

  public String getParentGuid() {
    return this.parentGuid;
  }

  public Group setParentGuid(String parentGuid) {
    this.parentGuid = parentGuid;
    return this;
  }

  public void unsetParentGuid() {
    this.parentGuid = null;
  }

  /** Returns true if field parentGuid is set (has been assigned a value) and false otherwise */
  public boolean isSetParentGuid() {
    return this.parentGuid != null;
  }

  public void setParentGuidIsSet(boolean value) {
    if (!value) {
      this.parentGuid = null;
    }
  }

  /**
   * If true, group is published.
   */
  public boolean isPublished() {
    return this.published;
  }

  /**
   * If true, group is published.
   */
  public Group setPublished(boolean published) {
    // Like setUpdateSequenceNum, this sets the isset bit too, so published=false becomes an
    // explicit value that is written on the wire.
    this.published = published;
    setPublishedIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit; the last assigned boolean stays in the field.
   */
  public void unsetPublished() {
    __isset_bit_vector.clear(__PUBLISHED_ISSET_ID);
  }

  /** Returns true if field published is set (has been assigned a value) and false otherwise */
  public boolean isSetPublished() {
    return __isset_bit_vector.get(__PUBLISHED_ISSET_ID);
  }

  public void setPublishedIsSet(boolean value) {
    __isset_bit_vector.set(__PUBLISHED_ISSET_ID, value);
  }

  /**
   * Time at which the group was created.
   */
  public String getCreated() {
    return this.created;
  }

  /**
   * Time at which the group was created.
   */
  public Group setCreated(String created) {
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

  /**
   * Time at which the group was last updated.
   */
  public String getUpdated() {
    return this.updated;
  }

  /**
   * Time at which the group was last updated.
   */
  public Group setUpdated(String updated) {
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

  public String getAddSubscriber() {
    return this.addSubscriber;
  }

  public Group setAddSubscriber(String addSubscriber) {
    this.addSubscriber = addSubscriber;
    return this;
  }

  public void unsetAddSubscriber() {
    this.addSubscriber = null;
  }

  /** Returns true if field addSubscriber is set (has been assigned a value) and false otherwise */
  public boolean isSetAddSubscriber() {
    return this.addSubscriber != null;
  }

  public void setAddSubscriberIsSet(boolean value) {
    if (!value) {
      this.addSubscriber = null;
    }
  }

  public String getPermission() {
    return this.permission;
  }

  public Group setPermission(String permission) {
    this.permission = permission;
    return this;
  }

  public void unsetPermission() {
    this.permission = null;
  }

  /** Returns true if field permission is set (has been assigned a value) and false otherwise */
  public boolean isSetPermission() {
    return this.permission != null;
  }

  public void setPermissionIsSet(boolean value) {
    if (!value) {
      this.permission = null;
    }
  }

  public String getUpdateSubscriber() {
    return this.updateSubscriber;
  }

  public Group setUpdateSubscriber(String updateSubscriber) {
    this.updateSubscriber = updateSubscriber;
    return this;
  }

  public void unsetUpdateSubscriber() {
    this.updateSubscriber = null;
  }

  /** Returns true if field updateSubscriber is set (has been assigned a value) and false otherwise */
  public boolean isSetUpdateSubscriber() {
    return this.updateSubscriber != null;
  }

  public void setUpdateSubscriberIsSet(boolean value) {
    if (!value) {
      this.updateSubscriber = null;
    }
  }

  public String getUpdatePermission() {
    return this.updatePermission;
  }

  public Group setUpdatePermission(String updatePermission) {
    this.updatePermission = updatePermission;
    return this;
  }

  public void unsetUpdatePermission() {
    this.updatePermission = null;
  }

  /** Returns true if field updatePermission is set (has been assigned a value) and false otherwise */
  public boolean isSetUpdatePermission() {
    return this.updatePermission != null;
  }

  public void setUpdatePermissionIsSet(boolean value) {
    if (!value) {
      this.updatePermission = null;
    }
  }

  public String getDeleteSubscriber() {
    return this.deleteSubscriber;
  }

  public Group setDeleteSubscriber(String deleteSubscriber) {
    this.deleteSubscriber = deleteSubscriber;
    return this;
  }

  public void unsetDeleteSubscriber() {
    this.deleteSubscriber = null;
  }

  /** Returns true if field deleteSubscriber is set (has been assigned a value) and false otherwise */
  public boolean isSetDeleteSubscriber() {
    return this.deleteSubscriber != null;
  }

  public void setDeleteSubscriberIsSet(boolean value) {
    if (!value) {
      this.deleteSubscriber = null;
    }
  }

  /**
   * Treats an unset list as size 0, so the size alone cannot tell unset from empty.
   */
  public int getEmaillistSize() {
    return (this.emaillist == null) ? 0 : this.emaillist.size();
  }

  /**
   * Returns null, not an empty iterator, when the list is unset, so callers must check before
   * iterating.
   */
  public Iterator<String> getEmaillistIterator() {
    return (this.emaillist == null) ? null : this.emaillist.iterator();
  }

  /**
   * Creates an ArrayList on first use, which also makes the field count as set. Duplicates and
   * null elements are appended as given.
   */
  public void addToEmaillist(String elem) {
    if (this.emaillist == null) {
      this.emaillist = new ArrayList<String>();
    }
    this.emaillist.add(elem);
  }

  public List<String> getEmaillist() {
    return this.emaillist;
  }

  /**
   * Stores the caller's list itself, so later changes to that list show up in this Group and in
   * what gets serialized. Passing null unsets the field.
   */
  public Group setEmaillist(List<String> emaillist) {
    this.emaillist = emaillist;
    return this;
  }

  public void unsetEmaillist() {
    this.emaillist = null;
  }

  /** Returns true if field emaillist is set (has been assigned a value) and false otherwise */
  public boolean isSetEmaillist() {
    return this.emaillist != null;
  }

  public void setEmaillistIsSet(boolean value) {
    if (!value) {
      this.emaillist = null;
    }
  }

  public String getIsShared() {
    return this.isShared;
  }

  public Group setIsShared(String isShared) {
    this.isShared = isShared;
    return this;
  }

  public void unsetIsShared() {
    this.isShared = null;
  }

  /** Returns true if field isShared is set (has been assigned a value) and false otherwise */
  public boolean isSetIsShared() {
    return this.isShared != null;
  }

  public void setIsSharedIsSet(boolean value) {
    if (!value) {
      this.isShared = null;
    }
  }

  /**
   * null always means unset. Any other value is cast to the field's Java type, so a value of the
   * wrong class fails with ClassCastException before anything changes.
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

    case NAME:
      if (value == null) {
        unsetName();
      } else {
        setName((String)value);
      }
      break;

    case UPDATE_SEQUENCE_NUM:
      if (value == null) {
        unsetUpdateSequenceNum();
      } else {
        // The cast needs a Long: an Integer fails rather than widening. The unboxed value goes
        // through setUpdateSequenceNum, which also sets the isset bit.
        setUpdateSequenceNum((Long)value);
      }
      break;

    case PARENT_GUID:
      if (value == null) {
        unsetParentGuid();
      } else {
        setParentGuid((String)value);
      }
      break;

    case PUBLISHED:
      if (value == null) {
        unsetPublished();
      } else {
        // Must be a Boolean. Like the long case, the primitive setter marks the field present.
        setPublished((Boolean)value);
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

    case ADD_SUBSCRIBER:
      if (value == null) {
        unsetAddSubscriber();
      } else {
        setAddSubscriber((String)value);
      }
      break;

    case PERMISSION:
      if (value == null) {
        unsetPermission();
      } else {
        setPermission((String)value);
      }
      break;

    case UPDATE_SUBSCRIBER:
      if (value == null) {
        unsetUpdateSubscriber();
      } else {
        setUpdateSubscriber((String)value);
      }
      break;

    case UPDATE_PERMISSION:
      if (value == null) {
        unsetUpdatePermission();
      } else {
        setUpdatePermission((String)value);
      }
      break;

    case DELETE_SUBSCRIBER:
      if (value == null) {
        unsetDeleteSubscriber();
      } else {
        setDeleteSubscriber((String)value);
      }
      break;

    case EMAILLIST:
      if (value == null) {
        unsetEmaillist();
      } else {
        // The cast is unchecked, so element types are not verified here. The list is stored by
        // reference, not copied.
        setEmaillist((List<String>)value);
      }
      break;

    case IS_SHARED:
      if (value == null) {
        unsetIsShared();
      } else {
        setIsShared((String)value);
      }
      break;

    }
  }

  /**
   * Primitive fields come back boxed even when unset. For example, a fresh Group yields Long 0 for
   * UPDATE_SEQUENCE_NUM and Boolean false for PUBLISHED, so use isSet to tell absence from a real
   * zero or false.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case GUID:
      return getGuid();

    case NAME:
      return getName();

    case UPDATE_SEQUENCE_NUM:
      return Long.valueOf(getUpdateSequenceNum());

    case PARENT_GUID:
      return getParentGuid();

    case PUBLISHED:
      return Boolean.valueOf(isPublished());

    case CREATED:
      return getCreated();

    case UPDATED:
      return getUpdated();

    case ADD_SUBSCRIBER:
      return getAddSubscriber();

    case PERMISSION:
      return getPermission();

    case UPDATE_SUBSCRIBER:
      return getUpdateSubscriber();

    case UPDATE_PERMISSION:
      return getUpdatePermission();

    case DELETE_SUBSCRIBER:
      return getDeleteSubscriber();

    case EMAILLIST:
      return getEmaillist();

    case IS_SHARED:
      return getIsShared();

    }
    // All fourteen constants return above, so this line runs only if a constant is added without a
    // matching case. A null argument fails earlier, because switching on a null enum throws
    // NullPointerException.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Rejects null explicitly with IllegalArgumentException, before the switch would fail on it.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case GUID:
      return isSetGuid();
    case NAME:
      return isSetName();
    case UPDATE_SEQUENCE_NUM:
      return isSetUpdateSequenceNum();
    case PARENT_GUID:
      return isSetParentGuid();
    case PUBLISHED:
      return isSetPublished();
    case CREATED:
      return isSetCreated();
    case UPDATED:
      return isSetUpdated();
    case ADD_SUBSCRIBER:
      return isSetAddSubscriber();
    case PERMISSION:
      return isSetPermission();
    case UPDATE_SUBSCRIBER:
      return isSetUpdateSubscriber();
    case UPDATE_PERMISSION:
      return isSetUpdatePermission();
    case DELETE_SUBSCRIBER:
      return isSetDeleteSubscriber();
    case EMAILLIST:
      return isSetEmaillist();
    case IS_SHARED:
      return isSetIsShared();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Delegates to the typed overload for any Group, subclasses included. Any other type, or null,
    // is unequal.
    if (that == null)
      return false;
    if (that instanceof Group)
      return this.equals((Group)that);
    return false;
  }

  /**
   * Compares each field in id order: presence must match first, then the values, and two unset
   * fields match whatever their raw values. For example, a Group with updateSequenceNum set to 0
   * differs from a fresh Group, yet one where 5 was set and then unset equals a fresh Group.
   */
  public boolean equals(Group that) {
    if (that == null)
      return false;

    boolean this_present_guid = true && this.isSetGuid();
    boolean that_present_guid = true && that.isSetGuid();
    if (this_present_guid || that_present_guid) {
      if (!(this_present_guid && that_present_guid))
        return false;
      if (!this.guid.equals(that.guid))
        return false;
    }

    boolean this_present_name = true && this.isSetName();
    boolean that_present_name = true && that.isSetName();
    if (this_present_name || that_present_name) {
      if (!(this_present_name && that_present_name))
        return false;
      if (!this.name.equals(that.name))
        return false;
    }

    boolean this_present_updateSequenceNum = true && this.isSetUpdateSequenceNum();
    boolean that_present_updateSequenceNum = true && that.isSetUpdateSequenceNum();
    if (this_present_updateSequenceNum || that_present_updateSequenceNum) {
      if (!(this_present_updateSequenceNum && that_present_updateSequenceNum))
        return false;
      // Primitives compare by value only after both isset bits were found set, so a stale raw
      // value in an unset field never affects the result.
      if (this.updateSequenceNum != that.updateSequenceNum)
        return false;
    }

    boolean this_present_parentGuid = true && this.isSetParentGuid();
    boolean that_present_parentGuid = true && that.isSetParentGuid();
    if (this_present_parentGuid || that_present_parentGuid) {
      if (!(this_present_parentGuid && that_present_parentGuid))
        return false;
      if (!this.parentGuid.equals(that.parentGuid))
        return false;
    }

    boolean this_present_published = true && this.isSetPublished();
    boolean that_present_published = true && that.isSetPublished();
    if (this_present_published || that_present_published) {
      if (!(this_present_published && that_present_published))
        return false;
      if (this.published != that.published)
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

    boolean this_present_addSubscriber = true && this.isSetAddSubscriber();
    boolean that_present_addSubscriber = true && that.isSetAddSubscriber();
    if (this_present_addSubscriber || that_present_addSubscriber) {
      if (!(this_present_addSubscriber && that_present_addSubscriber))
        return false;
      if (!this.addSubscriber.equals(that.addSubscriber))
        return false;
    }

    boolean this_present_permission = true && this.isSetPermission();
    boolean that_present_permission = true && that.isSetPermission();
    if (this_present_permission || that_present_permission) {
      if (!(this_present_permission && that_present_permission))
        return false;
      if (!this.permission.equals(that.permission))
        return false;
    }

    boolean this_present_updateSubscriber = true && this.isSetUpdateSubscriber();
    boolean that_present_updateSubscriber = true && that.isSetUpdateSubscriber();
    if (this_present_updateSubscriber || that_present_updateSubscriber) {
      if (!(this_present_updateSubscriber && that_present_updateSubscriber))
        return false;
      if (!this.updateSubscriber.equals(that.updateSubscriber))
        return false;
    }

    boolean this_present_updatePermission = true && this.isSetUpdatePermission();
    boolean that_present_updatePermission = true && that.isSetUpdatePermission();
    if (this_present_updatePermission || that_present_updatePermission) {
      if (!(this_present_updatePermission && that_present_updatePermission))
        return false;
      if (!this.updatePermission.equals(that.updatePermission))
        return false;
    }

    boolean this_present_deleteSubscriber = true && this.isSetDeleteSubscriber();
    boolean that_present_deleteSubscriber = true && that.isSetDeleteSubscriber();
    if (this_present_deleteSubscriber || that_present_deleteSubscriber) {
      if (!(this_present_deleteSubscriber && that_present_deleteSubscriber))
        return false;
      if (!this.deleteSubscriber.equals(that.deleteSubscriber))
        return false;
    }

    boolean this_present_emaillist = true && this.isSetEmaillist();
    boolean that_present_emaillist = true && that.isSetEmaillist();
    if (this_present_emaillist || that_present_emaillist) {
      if (!(this_present_emaillist && that_present_emaillist))
        return false;
      // Uses List.equals, which is order-sensitive: the same addresses in a different order make
      // the groups unequal.
      if (!this.emaillist.equals(that.emaillist))
        return false;
    }

    boolean this_present_isShared = true && this.isSetIsShared();
    boolean that_present_isShared = true && that.isSetIsShared();
    if (this_present_isShared || that_present_isShared) {
      if (!(this_present_isShared && that_present_isShared))
        return false;
      if (!this.isShared.equals(that.isShared))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Orders groups field by field in id order. At each field an unset value sorts before a set one,
   * because Boolean false compares below true; if both are set, the values are compared with
   * TBaseHelper. The first difference decides. For example, a group without a guid sorts before
   * any group with one, whatever its other fields hold.
   */
  public int compareTo(Group other) {
    // Instances of different classes, such as a Group and a subclass, are ordered by class name
    // before any field. A null argument throws NullPointerException at other.getClass().
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    Group typedOther = (Group)other;

    // The presence comparison comes before the value comparison, so the value branch runs only
    // when both sides are set or both unset. Testing isSetGuid() on this side is then enough.
    lastComparison = Boolean.valueOf(isSetGuid()).compareTo(typedOther.isSetGuid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGuid()) {
      lastComparison = TBaseHelper.compareTo(this.guid, typedOther.guid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetName()).compareTo(typedOther.isSetName());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetName()) {
      lastComparison = TBaseHelper.compareTo(this.name, typedOther.name);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUpdateSequenceNum()).compareTo(typedOther.isSetUpdateSequenceNum());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUpdateSequenceNum()) {
      lastComparison = TBaseHelper.compareTo(this.updateSequenceNum, typedOther.updateSequenceNum);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetParentGuid()).compareTo(typedOther.isSetParentGuid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetParentGuid()) {
      lastComparison = TBaseHelper.compareTo(this.parentGuid, typedOther.parentGuid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPublished()).compareTo(typedOther.isSetPublished());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPublished()) {
      // For booleans, false sorts before true when both are set.
      lastComparison = TBaseHelper.compareTo(this.published, typedOther.published);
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
    lastComparison = Boolean.valueOf(isSetAddSubscriber()).compareTo(typedOther.isSetAddSubscriber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetAddSubscriber()) {
      lastComparison = TBaseHelper.compareTo(this.addSubscriber, typedOther.addSubscriber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPermission()).compareTo(typedOther.isSetPermission());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPermission()) {
      lastComparison = TBaseHelper.compareTo(this.permission, typedOther.permission);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUpdateSubscriber()).compareTo(typedOther.isSetUpdateSubscriber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUpdateSubscriber()) {
      lastComparison = TBaseHelper.compareTo(this.updateSubscriber, typedOther.updateSubscriber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUpdatePermission()).compareTo(typedOther.isSetUpdatePermission());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUpdatePermission()) {
      lastComparison = TBaseHelper.compareTo(this.updatePermission, typedOther.updatePermission);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDeleteSubscriber()).compareTo(typedOther.isSetDeleteSubscriber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDeleteSubscriber()) {
      lastComparison = TBaseHelper.compareTo(this.deleteSubscriber, typedOther.deleteSubscriber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEmaillist()).compareTo(typedOther.isSetEmaillist());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEmaillist()) {
      lastComparison = TBaseHelper.compareTo(this.emaillist, typedOther.emaillist);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIsShared()).compareTo(typedOther.isSetIsShared());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsShared()) {
      lastComparison = TBaseHelper.compareTo(this.isShared, typedOther.isShared);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Translates a wire id to its constant; unknown ids give null rather than an exception.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Picks the scheme from the map by the protocol's scheme class, then fills this instance in
   * place. Fields missing from the input are not reset first.
   */
  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  /**
   * Uses the same map lookup as read, so a value written with one protocol must be read back with
   * a protocol of the same scheme.
   */
  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  /**
   * Lists only the set fields, separated by ", ". For example, a Group with only name "a" and
   * published false set prints Group(name:a, published:false).
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Group(");
    // Tracks whether a field has been printed yet, so the separator is added only between entries
    // and never before the first.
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
    if (isSetName()) {
      if (!first) sb.append(", ");
      sb.append("name:");
      if (this.name == null) {
        sb.append("null");
      } else {
        sb.append(this.name);
      }
      first = false;
    }
    if (isSetUpdateSequenceNum()) {
      if (!first) sb.append(", ");
      sb.append("updateSequenceNum:");
      sb.append(this.updateSequenceNum);
      first = false;
    }
    if (isSetParentGuid()) {
      if (!first) sb.append(", ");
      sb.append("parentGuid:");
      if (this.parentGuid == null) {
        sb.append("null");
      } else {
        sb.append(this.parentGuid);
      }
      first = false;
    }
    if (isSetPublished()) {
      if (!first) sb.append(", ");
      sb.append("published:");
      sb.append(this.published);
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
    if (isSetAddSubscriber()) {
      if (!first) sb.append(", ");
      sb.append("addSubscriber:");
      if (this.addSubscriber == null) {
        sb.append("null");
      } else {
        sb.append(this.addSubscriber);
      }
      first = false;
    }
    if (isSetPermission()) {
      if (!first) sb.append(", ");
      sb.append("permission:");
      if (this.permission == null) {
        sb.append("null");
      } else {
        sb.append(this.permission);
      }
      first = false;
    }
    if (isSetUpdateSubscriber()) {
      if (!first) sb.append(", ");
      sb.append("updateSubscriber:");
      if (this.updateSubscriber == null) {
        sb.append("null");
      } else {
        sb.append(this.updateSubscriber);
      }
      first = false;
    }
    if (isSetUpdatePermission()) {
      if (!first) sb.append(", ");
      sb.append("updatePermission:");
      if (this.updatePermission == null) {
        sb.append("null");
      } else {
        sb.append(this.updatePermission);
      }
      first = false;
    }
    if (isSetDeleteSubscriber()) {
      if (!first) sb.append(", ");
      sb.append("deleteSubscriber:");
      if (this.deleteSubscriber == null) {
        sb.append("null");
      } else {
        sb.append(this.deleteSubscriber);
      }
      first = false;
    }
    if (isSetEmaillist()) {
      if (!first) sb.append(", ");
      sb.append("emaillist:");
      if (this.emaillist == null) {
        sb.append("null");
      } else {
        // Appends the list's own toString, e.g. [x, y].
        sb.append(this.emaillist);
      }
      first = false;
    }
    if (isSetIsShared()) {
      if (!first) sb.append(", ");
      sb.append("isShared:");
      if (this.isShared == null) {
        sb.append("null");
      } else {
        sb.append(this.isShared);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks nothing: every field is OPTIONAL in metaDataMap. The standard scheme calls it before
   * writing and after reading; the tuple scheme does not call it.
   */
  public void validate() throws TException {
  }

  /**
   * The Java serialization stream holds only the compact-protocol bytes of this struct. A
   * TException is wrapped in an IOException, as the serialization contract requires.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization doesn't call the default constructor, so the isset bits are reset here.
      __isset_bit_vector = new BitSet(1);
      // Fills the fields from the compact-protocol bytes written by writeObject. Any field absent
      // from the stream keeps the JVM default: null, 0 or false.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Stateless factory registered under StandardScheme in the schemes map.
   */
  private static class GroupStandardSchemeFactory implements SchemeFactory {
    public GroupStandardScheme getScheme() {
      return new GroupStandardScheme();
    }
  }

  private static class GroupStandardScheme extends StandardScheme<Group> {

    /**
     * Reads tagged fields in whatever order they arrive until the STOP marker. A known id with an
     * unexpected wire type, and any id outside 1 to 14, is skipped with TProtocolUtil.skip so the
     * stream stays aligned on the next field.
     */
    public void read(TProtocol iprot, Group struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // The STOP type ends the struct; the writer emits it through writeFieldStop.
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // GUID
            // Reads the value only when the wire type matches the declared type. Otherwise the
            // bytes are skipped and the field keeps its previous value.
            if (schemeField.type == TType.STRING) {
              struct.guid = iprot.readString();
              struct.setGuidIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // NAME
            if (schemeField.type == TType.STRING) {
              struct.name = iprot.readString();
              struct.setNameIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // UPDATE_SEQUENCE_NUM
            if (schemeField.type == TType.I64) {
              struct.updateSequenceNum = iprot.readI64();
              struct.setUpdateSequenceNumIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // PARENT_GUID
            if (schemeField.type == TType.STRING) {
              struct.parentGuid = iprot.readString();
              struct.setParentGuidIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // PUBLISHED
            if (schemeField.type == TType.BOOL) {
              struct.published = iprot.readBool();
              struct.setPublishedIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // CREATED
            if (schemeField.type == TType.STRING) {
              struct.created = iprot.readString();
              struct.setCreatedIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // UPDATED
            if (schemeField.type == TType.STRING) {
              struct.updated = iprot.readString();
              struct.setUpdatedIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // ADD_SUBSCRIBER
            if (schemeField.type == TType.STRING) {
              struct.addSubscriber = iprot.readString();
              struct.setAddSubscriberIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // PERMISSION
            if (schemeField.type == TType.STRING) {
              struct.permission = iprot.readString();
              struct.setPermissionIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // UPDATE_SUBSCRIBER
            if (schemeField.type == TType.STRING) {
              struct.updateSubscriber = iprot.readString();
              struct.setUpdateSubscriberIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // UPDATE_PERMISSION
            if (schemeField.type == TType.STRING) {
              struct.updatePermission = iprot.readString();
              struct.setUpdatePermissionIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 12: // DELETE_SUBSCRIBER
            if (schemeField.type == TType.STRING) {
              struct.deleteSubscriber = iprot.readString();
              struct.setDeleteSubscriberIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 13: // EMAILLIST
            if (schemeField.type == TType.LIST) {
              {
                // The list header's size presizes the ArrayList and bounds the loop. Each element
                // is read as a string, and a new list replaces any existing one.
                TList list = iprot.readListBegin();
                struct.emaillist = new ArrayList<String>(list.size);
                for (int i = 0; i < list.size; ++i)
                {
                  String elem;
                  elem = iprot.readString();
                  struct.emaillist.add(elem);
                }
                iprot.readListEnd();
              }
              struct.setEmaillistIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 14: // IS_SHARED
            if (schemeField.type == TType.STRING) {
              struct.isShared = iprot.readString();
              struct.setIsSharedIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Unknown ids are skipped whole, including nested structures, so input carrying extra
          // fields still parses.
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Called after every field, including skipped ones, to keep the protocol's field
        // bookkeeping balanced.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs after readStructEnd, so it sees the fully populated struct.
      struct.validate();
    }

    /**
     * Writes only the present fields, in id order, each preceded by its descriptor. Unset fields
     * are left out entirely rather than written as null or zero.
     */
    public void write(TProtocol oprot, Group struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.guid != null) {
        if (struct.isSetGuid()) {
          oprot.writeFieldBegin(GUID_FIELD_DESC);
          oprot.writeString(struct.guid);
          oprot.writeFieldEnd();
        }
      }
      if (struct.name != null) {
        if (struct.isSetName()) {
          oprot.writeFieldBegin(NAME_FIELD_DESC);
          oprot.writeString(struct.name);
          oprot.writeFieldEnd();
        }
      }
      // Primitive fields are gated only by their isset bit. A set value of 0 is written, while an
      // unset field is omitted whatever its raw value.
      if (struct.isSetUpdateSequenceNum()) {
        oprot.writeFieldBegin(UPDATE_SEQUENCE_NUM_FIELD_DESC);
        oprot.writeI64(struct.updateSequenceNum);
        oprot.writeFieldEnd();
      }
      if (struct.parentGuid != null) {
        if (struct.isSetParentGuid()) {
          oprot.writeFieldBegin(PARENT_GUID_FIELD_DESC);
          oprot.writeString(struct.parentGuid);
          oprot.writeFieldEnd();
        }
      }
      if (struct.isSetPublished()) {
        oprot.writeFieldBegin(PUBLISHED_FIELD_DESC);
        oprot.writeBool(struct.published);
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
      if (struct.addSubscriber != null) {
        if (struct.isSetAddSubscriber()) {
          oprot.writeFieldBegin(ADD_SUBSCRIBER_FIELD_DESC);
          oprot.writeString(struct.addSubscriber);
          oprot.writeFieldEnd();
        }
      }
      if (struct.permission != null) {
        if (struct.isSetPermission()) {
          oprot.writeFieldBegin(PERMISSION_FIELD_DESC);
          oprot.writeString(struct.permission);
          oprot.writeFieldEnd();
        }
      }
      if (struct.updateSubscriber != null) {
        if (struct.isSetUpdateSubscriber()) {
          oprot.writeFieldBegin(UPDATE_SUBSCRIBER_FIELD_DESC);
          oprot.writeString(struct.updateSubscriber);
          oprot.writeFieldEnd();
        }
      }
      if (struct.updatePermission != null) {
        if (struct.isSetUpdatePermission()) {
          oprot.writeFieldBegin(UPDATE_PERMISSION_FIELD_DESC);
          oprot.writeString(struct.updatePermission);
          oprot.writeFieldEnd();
        }
      }
      if (struct.deleteSubscriber != null) {
        if (struct.isSetDeleteSubscriber()) {
          oprot.writeFieldBegin(DELETE_SUBSCRIBER_FIELD_DESC);
          oprot.writeString(struct.deleteSubscriber);
          oprot.writeFieldEnd();
        }
      }
      if (struct.emaillist != null) {
        if (struct.isSetEmaillist()) {
          oprot.writeFieldBegin(EMAILLIST_FIELD_DESC);
          {
            // The list header carries the element type STRING and the current size, and then each
            // element is written in list order.
            oprot.writeListBegin(new TList(TType.STRING, struct.emaillist.size()));
            for (String element : struct.emaillist)
            {
              oprot.writeString(element);
            }
            oprot.writeListEnd();
          }
          oprot.writeFieldEnd();
        }
      }
      if (struct.isShared != null) {
        if (struct.isSetIsShared()) {
          oprot.writeFieldBegin(IS_SHARED_FIELD_DESC);
          oprot.writeString(struct.isShared);
          oprot.writeFieldEnd();
        }
      }
      // The stop marker is what ends the reader's loop; without it a reader would keep consuming
      // the bytes that follow.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  /**
   * Stateless factory registered under TupleScheme in the schemes map.
   */
  private static class GroupTupleSchemeFactory implements SchemeFactory {
    public GroupTupleScheme getScheme() {
      return new GroupTupleScheme();
    }
  }

  /**
   * Positional encoding with no field ids or type tags: a 14-bit presence mask, then the values of
   * the set fields in id order. The reader relies entirely on the same bit positions and order, so
   * changing the field list changes the format.
   */
  private static class GroupTupleScheme extends TupleScheme<Group> {

    @Override
    public void write(TProtocol prot, Group struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i stands for field id i+1. For example, with only guid and emaillist set, bits 0 and
      // 12 are on and just those two values follow the mask.
      BitSet optionals = new BitSet();
      if (struct.isSetGuid()) {
        optionals.set(0);
      }
      if (struct.isSetName()) {
        optionals.set(1);
      }
      if (struct.isSetUpdateSequenceNum()) {
        optionals.set(2);
      }
      if (struct.isSetParentGuid()) {
        optionals.set(3);
      }
      if (struct.isSetPublished()) {
        optionals.set(4);
      }
      if (struct.isSetCreated()) {
        optionals.set(5);
      }
      if (struct.isSetUpdated()) {
        optionals.set(6);
      }
      if (struct.isSetAddSubscriber()) {
        optionals.set(7);
      }
      if (struct.isSetPermission()) {
        optionals.set(8);
      }
      if (struct.isSetUpdateSubscriber()) {
        optionals.set(9);
      }
      if (struct.isSetUpdatePermission()) {
        optionals.set(10);
      }
      if (struct.isSetDeleteSubscriber()) {
        optionals.set(11);
      }
      if (struct.isSetEmaillist()) {
        optionals.set(12);
      }
      if (struct.isSetIsShared()) {
        optionals.set(13);
      }
      // Written with a fixed width of 14 so the reader can read exactly that many bits back with
      // readBitSet(14).
      oprot.writeBitSet(optionals, 14);
      if (struct.isSetGuid()) {
        oprot.writeString(struct.guid);
      }
      if (struct.isSetName()) {
        oprot.writeString(struct.name);
      }
      if (struct.isSetUpdateSequenceNum()) {
        oprot.writeI64(struct.updateSequenceNum);
      }
      if (struct.isSetParentGuid()) {
        oprot.writeString(struct.parentGuid);
      }
      if (struct.isSetPublished()) {
        oprot.writeBool(struct.published);
      }
      if (struct.isSetCreated()) {
        oprot.writeString(struct.created);
      }
      if (struct.isSetUpdated()) {
        oprot.writeString(struct.updated);
      }
      if (struct.isSetAddSubscriber()) {
        oprot.writeString(struct.addSubscriber);
      }
      if (struct.isSetPermission()) {
        oprot.writeString(struct.permission);
      }
      if (struct.isSetUpdateSubscriber()) {
        oprot.writeString(struct.updateSubscriber);
      }
      if (struct.isSetUpdatePermission()) {
        oprot.writeString(struct.updatePermission);
      }
      if (struct.isSetDeleteSubscriber()) {
        oprot.writeString(struct.deleteSubscriber);
      }
      if (struct.isSetEmaillist()) {
        {
          // Unlike the standard scheme, there is no list header with an element type: just an i32
          // count followed by that many strings.
          oprot.writeI32(struct.emaillist.size());
          for (String element : struct.emaillist)
          {
            oprot.writeString(element);
          }
        }
      }
      if (struct.isSetIsShared()) {
        oprot.writeString(struct.isShared);
      }
    }

    @Override
    public void read(TProtocol prot, Group struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // The mask must be read before any value, because it alone says which values follow.
      BitSet incoming = iprot.readBitSet(14);
      if (incoming.get(0)) {
        // Each value is read in the same order the writer used. Reading them in any other order
        // would assign bytes to the wrong field.
        struct.guid = iprot.readString();
        struct.setGuidIsSet(true);
      }
      if (incoming.get(1)) {
        struct.name = iprot.readString();
        struct.setNameIsSet(true);
      }
      if (incoming.get(2)) {
        struct.updateSequenceNum = iprot.readI64();
        struct.setUpdateSequenceNumIsSet(true);
      }
      if (incoming.get(3)) {
        struct.parentGuid = iprot.readString();
        struct.setParentGuidIsSet(true);
      }
      if (incoming.get(4)) {
        struct.published = iprot.readBool();
        struct.setPublishedIsSet(true);
      }
      if (incoming.get(5)) {
        struct.created = iprot.readString();
        struct.setCreatedIsSet(true);
      }
      if (incoming.get(6)) {
        struct.updated = iprot.readString();
        struct.setUpdatedIsSet(true);
      }
      if (incoming.get(7)) {
        struct.addSubscriber = iprot.readString();
        struct.setAddSubscriberIsSet(true);
      }
      if (incoming.get(8)) {
        struct.permission = iprot.readString();
        struct.setPermissionIsSet(true);
      }
      if (incoming.get(9)) {
        struct.updateSubscriber = iprot.readString();
        struct.setUpdateSubscriberIsSet(true);
      }
      if (incoming.get(10)) {
        struct.updatePermission = iprot.readString();
        struct.setUpdatePermissionIsSet(true);
      }
      if (incoming.get(11)) {
        struct.deleteSubscriber = iprot.readString();
        struct.setDeleteSubscriberIsSet(true);
      }
      if (incoming.get(12)) {
        {
          // The TList is built locally just to hold the count read as an i32. A negative count
          // makes the ArrayList constructor throw IllegalArgumentException, and zero yields an
          // empty but set list.
          TList list = new TList(TType.STRING, iprot.readI32());
          struct.emaillist = new ArrayList<String>(list.size);
          for (int i = 0; i < list.size; ++i)
          {
            String elem;
            elem = iprot.readString();
            struct.emaillist.add(elem);
          }
        }
        // The list is already non-null at this point, so the field counts as set. The call only
        // keeps the pattern shared with the other fields.
        struct.setEmaillistIsSet(true);
      }
      if (incoming.get(13)) {
        struct.isShared = iprot.readString();
        struct.setIsSharedIsSet(true);
      }
    }
  }

}
