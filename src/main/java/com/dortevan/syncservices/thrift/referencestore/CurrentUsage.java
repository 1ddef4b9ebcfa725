/*
 * Holds twelve usage figures as one Apache Thrift struct: counts, limits and remaining amounts for
 * references, resource bytes, groups and group sets. Each figure is a public primitive paired with
 * a bit in a shared BitSet that records whether it was assigned. Setters raise the bit, unset
 * methods clear it, and equality, ordering, printing and both wire encodings consult it for the
 * three optional group-set fields. The read and write methods pick a field-id-tagged standard
 * encoder or a positional tuple encoder from a static map keyed by the protocol's scheme class,
 * and Java serialization reuses that path over a compact protocol.
 */
package com.dortevan.syncservices.thrift.referencestore;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

/**
 * 
 * CurrentUsage
 * 
 * <p>
 * Reference, resource byte and group counts and limits. The group set fields
 * (groupSetLimit, groupSetCount, groupSetCountRemaining) are optional.
 * 
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
/**
 * Variables in this class are defined in terms of which thrift data types they represent:
 * 
 * i32 -> int
 * i64 -> long
 */
public class CurrentUsage implements org.apache.thrift.TBase<CurrentUsage, CurrentUsage._Fields>, java.io.Serializable, Cloneable {
  // Struct name passed to writeStructBegin by the standard encoder; the tuple encoder never writes
  // it.
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("CurrentUsage");

  // Each descriptor carries the wire name, wire type and field id. The ids here must match the
  // _Fields constants and the case labels in the standard reader, because that reader identifies
  // fields only by id and type.
  private static final org.apache.thrift.protocol.TField REFERENCE_LIMIT_FIELD_DESC = new org.apache.thrift.protocol.TField("referenceLimit", org.apache.thrift.protocol.TType.I32, (short)1);
  private static final org.apache.thrift.protocol.TField REFERENCE_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("referenceCount", org.apache.thrift.protocol.TType.I32, (short)2);
  private static final org.apache.thrift.protocol.TField REFERENCE_COUNT_REMAINING_FIELD_DESC = new org.apache.thrift.protocol.TField("referenceCountRemaining", org.apache.thrift.protocol.TType.I32, (short)3);
  // Ids 4 to 6 are declared I64, so the standard reader accepts only TType.I64 for them. A value
  // tagged I32 with one of these ids is skipped and its field stays unset.
  private static final org.apache.thrift.protocol.TField RESOURCE_BYTE_LIMIT_FIELD_DESC = new org.apache.thrift.protocol.TField("resourceByteLimit", org.apache.thrift.protocol.TType.I64, (short)4);
  private static final org.apache.thrift.protocol.TField RESOURCE_BYTE_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("resourceByteCount", org.apache.thrift.protocol.TType.I64, (short)5);
  private static final org.apache.thrift.protocol.TField RESOURCE_BYTE_COUNT_REMAINING_FIELD_DESC = new org.apache.thrift.protocol.TField("resourceByteCountRemaining", org.apache.thrift.protocol.TType.I64, (short)6);
  private static final org.apache.thrift.protocol.TField GROUP_LIMIT_FIELD_DESC = new org.apache.thrift.protocol.TField("groupLimit", org.apache.thrift.protocol.TType.I32, (short)7);
  private static final org.apache.thrift.protocol.TField GROUP_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("groupCount", org.apache.thrift.protocol.TType.I32, (short)8);
  private static final org.apache.thrift.protocol.TField GROUP_COUNT_REMAINING_FIELD_DESC = new org.apache.thrift.protocol.TField("groupCountRemaining", org.apache.thrift.protocol.TType.I32, (short)9);
  private static final org.apache.thrift.protocol.TField GROUP_SET_LIMIT_FIELD_DESC = new org.apache.thrift.protocol.TField("groupSetLimit", org.apache.thrift.protocol.TType.I32, (short)10);
  private static final org.apache.thrift.protocol.TField GROUP_SET_COUNT_FIELD_DESC = new org.apache.thrift.protocol.TField("groupSetCount", org.apache.thrift.protocol.TType.I32, (short)11);
  private static final org.apache.thrift.protocol.TField GROUP_SET_COUNT_REMAINING_FIELD_DESC = new org.apache.thrift.protocol.TField("groupSetCountRemaining", org.apache.thrift.protocol.TType.I32, (short)12);

  // Only StandardScheme and TupleScheme have entries, so read and write can dispatch only for
  // protocols whose getScheme returns one of these two classes. The map is filled once in the
  // static block below and never changed afterwards.
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new CurrentUsageStandardSchemeFactory());
    schemes.put(TupleScheme.class, new CurrentUsageTupleSchemeFactory());
  }

  // Fields are declared with the resource byte trio first, but their wire ids are 4 to 6.
  // Declaration order has no effect on encoding; the descriptors and the explicit write order do.
  public long resourceByteLimit; // required
  public long resourceByteCount; // required
  public long resourceByteCountRemaining; // required
  public int referenceLimit; // required
  public int referenceCount; // required
  public int referenceCountRemaining; // required
  public int groupLimit; // required
  public int groupCount; // required
  public int groupCountRemaining; // required
  // The three optional fields default to 0 like the others. Only their isset bit distinguishes
  // "absent" from "present with value 0", and that bit decides whether they are encoded, printed
  // or compared.
  public int groupSetLimit; // optional
  public int groupSetCount; // optional
  public int groupSetCountRemaining; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    REFERENCE_LIMIT((short)1, "referenceLimit"),
    REFERENCE_COUNT((short)2, "referenceCount"),
    REFERENCE_COUNT_REMAINING((short)3, "referenceCountRemaining"),
    RESOURCE_BYTE_LIMIT((short)4, "resourceByteLimit"),
    RESOURCE_BYTE_COUNT((short)5, "resourceByteCount"),
    RESOURCE_BYTE_COUNT_REMAINING((short)6, "resourceByteCountRemaining"),
    GROUP_LIMIT((short)7, "groupLimit"),
    GROUP_COUNT((short)8, "groupCount"),
    GROUP_COUNT_REMAINING((short)9, "groupCountRemaining"),
    GROUP_SET_LIMIT((short)10, "groupSetLimit"),
    GROUP_SET_COUNT((short)11, "groupSetCount"),
    GROUP_SET_COUNT_REMAINING((short)12, "groupSetCountRemaining");

    /**
     * Reverse lookup from wire name to constant, built once when the enum class initialises and
     * used by findByName.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Iterates all twelve constants, so every field name has exactly one entry. Two constants
      // sharing a name would leave only the later one in the map.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /** Find the _Fields constant that matches fieldId, or null if its not found. */
    public static _Fields findByThriftId(int fieldId) {
      // Maps wire ids 1 to 12 straight to constants without a lookup table; the ids match the
      // FIELD_DESC descriptors above.
      switch(fieldId) {
        case 1: // REFERENCE_LIMIT
          return REFERENCE_LIMIT;
        case 2: // REFERENCE_COUNT
          return REFERENCE_COUNT;
        case 3: // REFERENCE_COUNT_REMAINING
          return REFERENCE_COUNT_REMAINING;
        case 4: // RESOURCE_BYTE_LIMIT
          return RESOURCE_BYTE_LIMIT;
        case 5: // RESOURCE_BYTE_COUNT
          return RESOURCE_BYTE_COUNT;
        case 6: // RESOURCE_BYTE_COUNT_REMAINING
          return RESOURCE_BYTE_COUNT_REMAINING;
        case 7: // GROUP_LIMIT
          return GROUP_LIMIT;
        case 8: // GROUP_COUNT
          return GROUP_COUNT;
        case 9: // GROUP_COUNT_REMAINING
          return GROUP_COUNT_REMAINING;
        case 10: // GROUP_SET_LIMIT
          return GROUP_SET_LIMIT;
        case 11: // GROUP_SET_COUNT
          return GROUP_SET_COUNT;
        case 12: // GROUP_SET_COUNT_REMAINING
          return GROUP_SET_COUNT_REMAINING;
        // Any id outside 1 to 12, such as 0 or 13, yields null rather than an exception;
        // findByThriftIdOrThrow turns that null into an error.
        default:
          return null;
      }
    }

    /** Find the _Fields constant that matches fieldId, throwing an exception if it is not found. */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // For example, fieldId 13 produces the message "Field 13 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /** Find the _Fields constant that matches name, or null if its not found. */
    public static _Fields findByName(String name) {
      // Returns null for a name that matches no constant, including null, since no null key is
      // ever stored.
      return byName.get(name);
    }

    /**
     * Wire id and name are fixed per constant at construction and read back through the
     * TFieldIdEnum getters.
     */
    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __REFERENCELIMIT_ISSET_ID = 0;
  // Each bit index is the field's wire id minus one, so referenceCount (id 2) uses bit 1 and
  // groupSetCountRemaining (id 12) uses bit 11.
  private static final int __REFERENCECOUNT_ISSET_ID = 1;
  private static final int __REFERENCECOUNTREMAINING_ISSET_ID = 2;
  private static final int __RESOURCEBYTELIMIT_ISSET_ID = 3;
  private static final int __RESOURCEBYTECOUNT_ISSET_ID = 4;
  private static final int __RESOURCEBYTECOUNTREMAINING_ISSET_ID = 5;
  private static final int __GROUPLIMIT_ISSET_ID = 6;
  private static final int __GROUPCOUNT_ISSET_ID = 7;
  private static final int __GROUPCOUNTREMAINING_ISSET_ID = 8;
  private static final int __GROUPSETLIMIT_ISSET_ID = 9;
  private static final int __GROUPSETCOUNT_ISSET_ID = 10;
  private static final int __GROUPSETCOUNTREMAINING_ISSET_ID = 11;
  // Shared presence state for all twelve fields. Every setter, unset method, copy constructor and
  // reader updates it, and it is replaced wholesale during Java deserialization.
  private BitSet __isset_bit_vector = new BitSet(12);
  // Lists the three fields that metaDataMap marks OPTIONAL, in wire-id order.
  private _Fields optionals[] = {_Fields.GROUP_SET_LIMIT,_Fields.GROUP_SET_COUNT,_Fields.GROUP_SET_COUNT_REMAINING};
  // Per-field requirement level and value type, made read-only and registered globally for the
  // class in the static block below.
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps entries in _Fields declaration order, which is also wire-id order here.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.REFERENCE_LIMIT, new FieldMetaData("referenceLimit", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.REFERENCE_COUNT, new FieldMetaData("referenceCount", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.REFERENCE_COUNT_REMAINING, new FieldMetaData("referenceCountRemaining", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.RESOURCE_BYTE_LIMIT, new FieldMetaData("resourceByteLimit", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.RESOURCE_BYTE_COUNT, new FieldMetaData("resourceByteCount", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.RESOURCE_BYTE_COUNT_REMAINING, new FieldMetaData("resourceByteCountRemaining", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I64)));
    tmpMap.put(_Fields.GROUP_LIMIT, new FieldMetaData("groupLimit", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.GROUP_COUNT, new FieldMetaData("groupCount", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.GROUP_COUNT_REMAINING, new FieldMetaData("groupCountRemaining", org.apache.thrift.TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    // Only ids 10 to 12 are OPTIONAL. The encoders write these fields only when their isset bit is
    // raised, while the nine REQUIRED fields are always written.
    tmpMap.put(_Fields.GROUP_SET_LIMIT, new FieldMetaData("groupSetLimit", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.GROUP_SET_COUNT, new FieldMetaData("groupSetCount", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.GROUP_SET_COUNT_REMAINING, new FieldMetaData("groupSetCountRemaining", org.apache.thrift.TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    // Wrapping the map prevents callers from changing the metadata through the public static
    // field.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under CurrentUsage.class with the Thrift metadata registry so library code
    // can look up field metadata by struct class.
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(CurrentUsage.class, metaDataMap);
  }

  // Leaves every field at 0 with every isset bit clear. A standard read into such an object fails
  // unless the stream supplies all nine required fields.
  public CurrentUsage() {
  }

  // Takes the nine required fields in wire-id order, not in field declaration order. The three
  // group-set fields stay unset, so they are neither written nor printed until their setters are
  // called.
  public CurrentUsage(
    int referenceLimit,
    int referenceCount,
    int referenceCountRemaining,
    long resourceByteLimit,
    long resourceByteCount,
    long resourceByteCountRemaining,
    int groupLimit,
    int groupCount,
    int groupCountRemaining)
  {
    // Runs the no-arg constructor first so the field initialisers for the BitSet and the optionals
    // array apply before any bit is raised.
    this();
    this.referenceLimit = referenceLimit;
    setReferenceLimitIsSet(true);
    this.referenceCount = referenceCount;
    setReferenceCountIsSet(true);
    this.referenceCountRemaining = referenceCountRemaining;
    setReferenceCountRemainingIsSet(true);
    this.resourceByteLimit = resourceByteLimit;
    setResourceByteLimitIsSet(true);
    this.resourceByteCount = resourceByteCount;
    setResourceByteCountIsSet(true);
    this.resourceByteCountRemaining = resourceByteCountRemaining;
    setResourceByteCountRemainingIsSet(true);
    this.groupLimit = groupLimit;
    setGroupLimitIsSet(true);
    this.groupCount = groupCount;
    setGroupCountIsSet(true);
    this.groupCountRemaining = groupCountRemaining;
    setGroupCountRemainingIsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public CurrentUsage(CurrentUsage other) {
    // Clearing and then OR-ing with the other object's bits makes this object's presence flags an
    // exact copy. Because every field is a primitive, plain assignment below completes the deep
    // copy.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    this.referenceLimit = other.referenceLimit;
    this.referenceCount = other.referenceCount;
    this.referenceCountRemaining = other.referenceCountRemaining;
    this.resourceByteLimit = other.resourceByteLimit;
    this.resourceByteCount = other.resourceByteCount;
    this.resourceByteCountRemaining = other.resourceByteCountRemaining;
    this.groupLimit = other.groupLimit;
    this.groupCount = other.groupCount;
    this.groupCountRemaining = other.groupCountRemaining;
    // Optional values are copied even when their bit is clear, so a stale value travels along but
    // stays invisible to encoding, equals and toString.
    this.groupSetLimit = other.groupSetLimit;
    this.groupSetCount = other.groupSetCount;
    this.groupSetCountRemaining = other.groupSetCountRemaining;
  }

  @Override
  public CurrentUsage deepCopy() {
    // Returns an independent object; later setters on either copy do not affect the other.
    return new CurrentUsage(this);
  }

  @Override
  public void clear() {
    // Unlike the unset methods, clear also zeroes each value. After clear, a standard write would
    // still emit the nine required fields as 0, because that encoder ignores their bits.
    setReferenceLimitIsSet(false);
    this.referenceLimit = 0;
    setReferenceCountIsSet(false);
    this.referenceCount = 0;
    setReferenceCountRemainingIsSet(false);
    this.referenceCountRemaining = 0;
    setResourceByteLimitIsSet(false);
    this.resourceByteLimit = 0;
    setResourceByteCountIsSet(false);
    this.resourceByteCount = 0;
    setResourceByteCountRemainingIsSet(false);
    this.resourceByteCountRemaining = 0;
    setGroupLimitIsSet(false);
    this.groupLimit = 0;
    setGroupCountIsSet(false);
    this.groupCount = 0;
    setGroupCountRemainingIsSet(false);
    this.groupCountRemaining = 0;
    setGroupSetLimitIsSet(false);
    this.groupSetLimit = 0;
    setGroupSetCountIsSet(false);
    this.groupSetCount = 0;
    setGroupSetCountRemainingIsSet(false);
    this.groupSetCountRemaining = 0;
  }

  public int getReferenceLimit() {
    return this.referenceLimit;
  }

  // Raises the isset bit with the value and returns this, so calls can be chained, for example new
  // CurrentUsage().setReferenceLimit(5).setReferenceCount(2).
  public CurrentUsage setReferenceLimit(int referenceLimit) {
    this.referenceLimit = referenceLimit;
    setReferenceLimitIsSet(true);
    return this;
  }

  // Only the presence bit is cleared; referenceLimit keeps its number, so getReferenceLimit still
  // returns it after this call.
  public void unsetReferenceLimit() {
    __isset_bit_vector.clear(__REFERENCELIMIT_ISSET_ID);
  }

  /** Returns true if field referenceLimit is set (has been assigned a value) and false otherwise */
  public boolean isSetReferenceLimit() {
    // Reflects the bit alone, so a field explicitly set to 0 reports true while a never-set field
    // holding 0 reports false.
    return __isset_bit_vector.get(__REFERENCELIMIT_ISSET_ID);
  }

  // Lets the readers and constructors mark presence after assigning the public field directly,
  // without going through setReferenceLimit.
  public void setReferenceLimitIsSet(boolean value) {
    __isset_bit_vector.set(__REFERENCELIMIT_ISSET_ID, value);
  }

  public int getReferenceCount() {
    return this.referenceCount;
  }

  public CurrentUsage setReferenceCount(int referenceCount) {
    this.referenceCount = referenceCount;
    setReferenceCountIsSet(true);
    return this;
  }

  public void unsetReferenceCount() {
    __isset_bit_vector.clear(__REFERENCECOUNT_ISSET_ID);
  }

  /** Returns true if field referenceCount is set (has been assigned a value) and false otherwise */
  public boolean isSetReferenceCount() {
    return __isset_bit_vector.get(__REFERENCECOUNT_ISSET_ID);
  }

  public void setReferenceCountIsSet(boolean value) {
    __isset_bit_vector.set(__REFERENCECOUNT_ISSET_ID, value);
  }

  public int getReferenceCountRemaining() {
    return this.referenceCountRemaining;
  }

  public CurrentUsage setReferenceCountRemaining(int referenceCountRemaining) {
    this.referenceCountRemaining = referenceCountRemaining;
    setReferenceCountRemainingIsSet(true);
    return this;
  }

  public void unsetReferenceCountRemaining() {
    __isset_bit_vector.clear(__REFERENCECOUNTREMAINING_ISSET_ID);
  }

  /** Returns true if field referenceCountRemaining is set (has been assigned a value) and false otherwise */
  public boolean isSetReferenceCountRemaining() {
    return __isset_bit_vector.get(__REFERENCECOUNTREMAINING_ISSET_ID);
  }

  public void setReferenceCountRemainingIsSet(boolean value) {
    __isset_bit_vector.set(__REFERENCECOUNTREMAINING_ISSET_ID, value);
  }

  // Resource byte values are 64-bit, so they can carry counts above Integer.MAX_VALUE, 2147483647,
  // which the int fields cannot.
  public long getResourceByteLimit() {
    return this.resourceByteLimit;
  }

  public CurrentUsage setResourceByteLimit(long resourceByteLimit) {
    this.resourceByteLimit = resourceByteLimit;
    setResourceByteLimitIsSet(true);
    return this;
  }

  public void unsetResourceByteLimit() {
    __isset_bit_vector.clear(__RESOURCEBYTELIMIT_ISSET_ID);
  }

  /** Returns true if field resourceByteLimit is set (has been assigned a value) and false otherwise */
  public boolean isSetResourceByteLimit() {
    return __isset_bit_vector.get(__RESOURCEBYTELIMIT_ISSET_ID);
  }

  public void setResourceByteLimitIsSet(boolean value) {
    __isset_bit_vector.set(__RESOURCEBYTELIMIT_ISSET_ID, value);
  }

  public long getResourceByteCount() {
    return this.resourceByteCount;
  }

  public CurrentUsage setResourceByteCount(long resourceByteCount) {
    this.resourceByteCount = resourceByteCount;
    setResourceByteCountIsSet(true);
    return this;
  }

  public void unsetResourceByteCount() {
    __isset_bit_vector.clear(__RESOURCEBYTECOUNT_ISSET_ID);
  }

  /** Returns true if field resourceByteCount is set (has been assigned a value) and false otherwise */
  public boolean isSetResourceByteCount() {
    return __isset_bit_vector.get(__RESOURCEBYTECOUNT_ISSET_ID);
  }

  public void setResourceByteCountIsSet(boolean value) {
    __isset_bit_vector.set(__RESOURCEBYTECOUNT_ISSET_ID, value);
  }

  public long getResourceByteCountRemaining() {
    return this.resourceByteCountRemaining;
  }

  public CurrentUsage setResourceByteCountRemaining(long resourceByteCountRemaining) {
    this.resourceByteCountRemaining = resourceByteCountRemaining;
    setResourceByteCountRemainingIsSet(true);
    return this;
  }

  public void unsetResourceByteCountRemaining() {
    __isset_bit_vector.clear(__RESOURCEBYTECOUNTREMAINING_ISSET_ID);
  }

  /** Returns true if field resourceByteCountRemaining is set (has been assigned a value) and false otherwise */
  public boolean isSetResourceByteCountRemaining() {
    return __isset_bit_vector.get(__RESOURCEBYTECOUNTREMAINING_ISSET_ID);
  }

  public void setResourceByteCountRemainingIsSet(boolean value) {
    __isset_bit_vector.set(__RESOURCEBYTECOUNTREMAINING_ISSET_ID, value);
  }

  public int getGroupLimit() {
    return this.groupLimit;
  }

  public CurrentUsage setGroupLimit(int groupLimit) {
    this.groupLimit = groupLimit;
    setGroupLimitIsSet(true);
    return this;
  }

  public void unsetGroupLimit() {
    __isset_bit_vector.clear(__GROUPLIMIT_ISSET_ID);
  }

  /** Returns true if field groupLimit is set (has been assigned a value) and false otherwise */
  public boolean isSetGroupLimit() {
    return __isset_bit_vector.get(__GROUPLIMIT_ISSET_ID);
  }

  public void setGroupLimitIsSet(boolean value) {
    __isset_bit_vector.set(__GROUPLIMIT_ISSET_ID, value);
  }

  public int getGroupCount() {
    return this.groupCount;
  }

  public CurrentUsage setGroupCount(int groupCount) {
    this.groupCount = groupCount;
    setGroupCountIsSet(true);
    return this;
  }

  public void unsetGroupCount() {
    __isset_bit_vector.clear(__GROUPCOUNT_ISSET_ID);
  }

  /** Returns true if field groupCount is set (has been assigned a value) and false otherwise */
  public boolean isSetGroupCount() {
    return __isset_bit_vector.get(__GROUPCOUNT_ISSET_ID);
  }

  public void setGroupCountIsSet(boolean value) {
    __isset_bit_vector.set(__GROUPCOUNT_ISSET_ID, value);
  }

  public int getGroupCountRemaining() {
    return this.groupCountRemaining;
  }

  public CurrentUsage setGroupCountRemaining(int groupCountRemaining) {
    this.groupCountRemaining = groupCountRemaining;
    setGroupCountRemainingIsSet(true);
    return this;
  }

  public void unsetGroupCountRemaining() {
    __isset_bit_vector.clear(__GROUPCOUNTREMAINING_ISSET_ID);
  }

  /** Returns true if field groupCountRemaining is set (has been assigned a value) and false otherwise */
  public boolean isSetGroupCountRemaining() {
    return __isset_bit_vector.get(__GROUPCOUNTREMAINING_ISSET_ID);
  }

  public void setGroupCountRemainingIsSet(boolean value) {
    __isset_bit_vector.set(__GROUPCOUNTREMAINING_ISSET_ID, value);
  }

  // Returns 0 for a never-set group-set limit, the same as an explicit 0; check isSetGroupSetLimit
  // to tell them apart.
  public int getGroupSetLimit() {
    return this.groupSetLimit;
  }

  // Setting this optional field is what makes both encoders include it and toString print it.
  public CurrentUsage setGroupSetLimit(int groupSetLimit) {
    this.groupSetLimit = groupSetLimit;
    setGroupSetLimitIsSet(true);
    return this;
  }

  // Once cleared, the standard and tuple encoders both omit groupSetLimit, and equals treats it as
  // absent even though the stored number is unchanged.
  public void unsetGroupSetLimit() {
    __isset_bit_vector.clear(__GROUPSETLIMIT_ISSET_ID);
  }

  /** Returns true if field groupSetLimit is set (has been assigned a value) and false otherwise */
  public boolean isSetGroupSetLimit() {
    // Consulted by equals, compareTo, toString and both encoders to decide whether the optional
    // value exists.
    return __isset_bit_vector.get(__GROUPSETLIMIT_ISSET_ID);
  }

  public void setGroupSetLimitIsSet(boolean value) {
    __isset_bit_vector.set(__GROUPSETLIMIT_ISSET_ID, value);
  }

  public int getGroupSetCount() {
    return this.groupSetCount;
  }

  public CurrentUsage setGroupSetCount(int groupSetCount) {
    this.groupSetCount = groupSetCount;
    setGroupSetCountIsSet(true);
    return this;
  }

  public void unsetGroupSetCount() {
    __isset_bit_vector.clear(__GROUPSETCOUNT_ISSET_ID);
  }

  /** Returns true if field groupSetCount is set (has been assigned a value) and false otherwise */
  public boolean isSetGroupSetCount() {
    return __isset_bit_vector.get(__GROUPSETCOUNT_ISSET_ID);
  }

  public void setGroupSetCountIsSet(boolean value) {
    __isset_bit_vector.set(__GROUPSETCOUNT_ISSET_ID, value);
  }

  public int getGroupSetCountRemaining() {
    return this.groupSetCountRemaining;
  }

  public CurrentUsage setGroupSetCountRemaining(int groupSetCountRemaining) {
    this.groupSetCountRemaining = groupSetCountRemaining;
    setGroupSetCountRemainingIsSet(true);
    return this;
  }

  public void unsetGroupSetCountRemaining() {
    __isset_bit_vector.clear(__GROUPSETCOUNTREMAINING_ISSET_ID);
  }

  /** Returns true if field groupSetCountRemaining is set (has been assigned a value) and false otherwise */
  public boolean isSetGroupSetCountRemaining() {
    return __isset_bit_vector.get(__GROUPSETCOUNTREMAINING_ISSET_ID);
  }

  public void setGroupSetCountRemainingIsSet(boolean value) {
    __isset_bit_vector.set(__GROUPSETCOUNTREMAINING_ISSET_ID, value);
  }

  // Generic setter keyed by field constant. A null value unsets the field, and any other value is
  // cast to the boxed type of that field.
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case REFERENCE_LIMIT:
      if (value == null) {
        unsetReferenceLimit();
      } else {
        // A value of the wrong boxed type, for example a Long here, fails the cast with
        // ClassCastException.
        setReferenceLimit((Integer)value);
      }
      break;

    case REFERENCE_COUNT:
      if (value == null) {
        unsetReferenceCount();
      } else {
        setReferenceCount((Integer)value);
      }
      break;

    case REFERENCE_COUNT_REMAINING:
      if (value == null) {
        unsetReferenceCountRemaining();
      } else {
        setReferenceCountRemaining((Integer)value);
      }
      break;

    case RESOURCE_BYTE_LIMIT:
      if (value == null) {
        unsetResourceByteLimit();
      } else {
        // The three resource byte cases require a Long; passing an Integer such as 5 fails the
        // cast even though the number would fit.
        setResourceByteLimit((Long)value);
      }
      break;

    case RESOURCE_BYTE_COUNT:
      if (value == null) {
        unsetResourceByteCount();
      } else {
        setResourceByteCount((Long)value);
      }
      break;

    case RESOURCE_BYTE_COUNT_REMAINING:
      if (value == null) {
        unsetResourceByteCountRemaining();
      } else {
        setResourceByteCountRemaining((Long)value);
      }
      break;

    case GROUP_LIMIT:
      if (value == null) {
        unsetGroupLimit();
      } else {
        setGroupLimit((Integer)value);
      }
      break;

    case GROUP_COUNT:
      if (value == null) {
        unsetGroupCount();
      } else {
        setGroupCount((Integer)value);
      }
      break;

    case GROUP_COUNT_REMAINING:
      if (value == null) {
        unsetGroupCountRemaining();
      } else {
        setGroupCountRemaining((Integer)value);
      }
      break;

    case GROUP_SET_LIMIT:
      if (value == null) {
        unsetGroupSetLimit();
      } else {
        setGroupSetLimit((Integer)value);
      }
      break;

    case GROUP_SET_COUNT:
      if (value == null) {
        unsetGroupSetCount();
      } else {
        setGroupSetCount((Integer)value);
      }
      break;

    case GROUP_SET_COUNT_REMAINING:
      if (value == null) {
        unsetGroupSetCountRemaining();
      } else {
        setGroupSetCountRemaining((Integer)value);
      }
      break;

    }
  }

  // Boxes the current primitive whether or not its bit is set, so an unset field comes back as its
  // stored value, usually 0, rather than null.
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case REFERENCE_LIMIT:
      return Integer.valueOf(getReferenceLimit());

    case REFERENCE_COUNT:
      return Integer.valueOf(getReferenceCount());

    case REFERENCE_COUNT_REMAINING:
      return Integer.valueOf(getReferenceCountRemaining());

    case RESOURCE_BYTE_LIMIT:
      return Long.valueOf(getResourceByteLimit());

    case RESOURCE_BYTE_COUNT:
      return Long.valueOf(getResourceByteCount());

    case RESOURCE_BYTE_COUNT_REMAINING:
      return Long.valueOf(getResourceByteCountRemaining());

    case GROUP_LIMIT:
      return Integer.valueOf(getGroupLimit());

    case GROUP_COUNT:
      return Integer.valueOf(getGroupCount());

    case GROUP_COUNT_REMAINING:
      return Integer.valueOf(getGroupCountRemaining());

    case GROUP_SET_LIMIT:
      return Integer.valueOf(getGroupSetLimit());

    case GROUP_SET_COUNT:
      return Integer.valueOf(getGroupSetCount());

    case GROUP_SET_COUNT_REMAINING:
      return Integer.valueOf(getGroupSetCountRemaining());

    }
    // Reached only for a constant without a case above; each of the twelve constants currently has
    // one.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected up front with IllegalArgumentException instead of failing inside
    // the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case REFERENCE_LIMIT:
      return isSetReferenceLimit();
    case REFERENCE_COUNT:
      return isSetReferenceCount();
    case REFERENCE_COUNT_REMAINING:
      return isSetReferenceCountRemaining();
    case RESOURCE_BYTE_LIMIT:
      return isSetResourceByteLimit();
    case RESOURCE_BYTE_COUNT:
      return isSetResourceByteCount();
    case RESOURCE_BYTE_COUNT_REMAINING:
      return isSetResourceByteCountRemaining();
    case GROUP_LIMIT:
      return isSetGroupLimit();
    case GROUP_COUNT:
      return isSetGroupCount();
    case GROUP_COUNT_REMAINING:
      return isSetGroupCountRemaining();
    case GROUP_SET_LIMIT:
      return isSetGroupSetLimit();
    case GROUP_SET_COUNT:
      return isSetGroupSetCount();
    case GROUP_SET_COUNT_REMAINING:
      return isSetGroupSetCountRemaining();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof CurrentUsage)
      return this.equals((CurrentUsage)that);
    return false;
  }

  public boolean equals(CurrentUsage that) {
    if (that == null)
      return false;

    // For the nine required fields presence is fixed at true on both sides, so only the stored
    // numbers are compared and isset bits are ignored. A never-set field equals one explicitly set
    // to 0.
    boolean this_present_referenceLimit = true;
    boolean that_present_referenceLimit = true;
    if (this_present_referenceLimit || that_present_referenceLimit) {
      if (!(this_present_referenceLimit && that_present_referenceLimit))
        return false;
      if (this.referenceLimit != that.referenceLimit)
        return false;
    }

    boolean this_present_referenceCount = true;
    boolean that_present_referenceCount = true;
    if (this_present_referenceCount || that_present_referenceCount) {
      if (!(this_present_referenceCount && that_present_referenceCount))
        return false;
      if (this.referenceCount != that.referenceCount)
        return false;
    }

    boolean this_present_referenceCountRemaining = true;
    boolean that_present_referenceCountRemaining = true;
    if (this_present_referenceCountRemaining || that_present_referenceCountRemaining) {
      if (!(this_present_referenceCountRemaining && that_present_referenceCountRemaining))
        return false;
      if (this.referenceCountRemaining != that.referenceCountRemaining)
        return false;
    }

    boolean this_present_resourceByteLimit = true;
    boolean that_present_resourceByteLimit = true;
    if (this_present_resourceByteLimit || that_present_resourceByteLimit) {
      if (!(this_present_resourceByteLimit && that_present_resourceByteLimit))
        return false;
      if (this.resourceByteLimit != that.resourceByteLimit)
        return false;
    }

    boolean this_present_resourceByteCount = true;
    boolean that_present_resourceByteCount = true;
    if (this_present_resourceByteCount || that_present_resourceByteCount) {
      if (!(this_present_resourceByteCount && that_present_resourceByteCount))
        return false;
      if (this.resourceByteCount != that.resourceByteCount)
        return false;
    }

    boolean this_present_resourceByteCountRemaining = true;
    boolean that_present_resourceByteCountRemaining = true;
    if (this_present_resourceByteCountRemaining || that_present_resourceByteCountRemaining) {
      if (!(this_present_resourceByteCountRemaining && that_present_resourceByteCountRemaining))
        return false;
      if (this.resourceByteCountRemaining != that.resourceByteCountRemaining)
        return false;
    }

    boolean this_present_groupLimit = true;
    boolean that_present_groupLimit = true;
    if (this_present_groupLimit || that_present_groupLimit) {
      if (!(this_present_groupLimit && that_present_groupLimit))
        return false;
      if (this.groupLimit != that.groupLimit)
        return false;
    }

    boolean this_present_groupCount = true;
    boolean that_present_groupCount = true;
    if (this_present_groupCount || that_present_groupCount) {
      if (!(this_present_groupCount && that_present_groupCount))
        return false;
      if (this.groupCount != that.groupCount)
        return false;
    }

    boolean this_present_groupCountRemaining = true;
    boolean that_present_groupCountRemaining = true;
    if (this_present_groupCountRemaining || that_present_groupCountRemaining) {
      if (!(this_present_groupCountRemaining && that_present_groupCountRemaining))
        return false;
      if (this.groupCountRemaining != that.groupCountRemaining)
        return false;
    }

    // Optional fields count as present only when their bit is set. Two objects match here when
    // both lack groupSetLimit or both have it with the same value, whereas set-to-7 against unset
    // returns false.
    boolean this_present_groupSetLimit = true && this.isSetGroupSetLimit();
    boolean that_present_groupSetLimit = true && that.isSetGroupSetLimit();
    if (this_present_groupSetLimit || that_present_groupSetLimit) {
      if (!(this_present_groupSetLimit && that_present_groupSetLimit))
        return false;
      if (this.groupSetLimit != that.groupSetLimit)
        return false;
    }

    boolean this_present_groupSetCount = true && this.isSetGroupSetCount();
    boolean that_present_groupSetCount = true && that.isSetGroupSetCount();
    if (this_present_groupSetCount || that_present_groupSetCount) {
      if (!(this_present_groupSetCount && that_present_groupSetCount))
        return false;
      if (this.groupSetCount != that.groupSetCount)
        return false;
    }

    boolean this_present_groupSetCountRemaining = true && this.isSetGroupSetCountRemaining();
    boolean that_present_groupSetCountRemaining = true && that.isSetGroupSetCountRemaining();
    if (this_present_groupSetCountRemaining || that_present_groupSetCountRemaining) {
      if (!(this_present_groupSetCountRemaining && that_present_groupSetCountRemaining))
        return false;
      if (this.groupSetCountRemaining != that.groupSetCountRemaining)
        return false;
    }

    // Reached only when all nine required values match and each optional field is absent on both
    // sides or present with equal values.
    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns 0, so objects that equals treats as equal always share a hash code.
    return 0;
  }

  public int compareTo(CurrentUsage other) {
    // Objects of different runtime classes are ordered by class name, so the field comparisons
    // below only run between the same class.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so an object whose referenceLimit is unset sorts
    // before one where it is set, whatever the values.
    lastComparison = Boolean.valueOf(isSetReferenceLimit()).compareTo(other.isSetReferenceLimit());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both flags are set. When both are unset, the comparison moves
    // on to the next field, so unset stored numbers never affect order.
    if (isSetReferenceLimit()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.referenceLimit, other.referenceLimit);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Fields are compared in wire-id order and the first difference decides. For example,
    // referenceLimit 3 against 5 returns negative before any later field is looked at.
    lastComparison = Boolean.valueOf(isSetReferenceCount()).compareTo(other.isSetReferenceCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReferenceCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.referenceCount, other.referenceCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReferenceCountRemaining()).compareTo(other.isSetReferenceCountRemaining());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReferenceCountRemaining()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.referenceCountRemaining, other.referenceCountRemaining);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetResourceByteLimit()).compareTo(other.isSetResourceByteLimit());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetResourceByteLimit()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.resourceByteLimit, other.resourceByteLimit);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetResourceByteCount()).compareTo(other.isSetResourceByteCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetResourceByteCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.resourceByteCount, other.resourceByteCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetResourceByteCountRemaining()).compareTo(other.isSetResourceByteCountRemaining());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetResourceByteCountRemaining()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.resourceByteCountRemaining, other.resourceByteCountRemaining);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroupLimit()).compareTo(other.isSetGroupLimit());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroupLimit()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.groupLimit, other.groupLimit);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroupCount()).compareTo(other.isSetGroupCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroupCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.groupCount, other.groupCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroupCountRemaining()).compareTo(other.isSetGroupCountRemaining());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroupCountRemaining()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.groupCountRemaining, other.groupCountRemaining);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroupSetLimit()).compareTo(other.isSetGroupSetLimit());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroupSetLimit()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.groupSetLimit, other.groupSetLimit);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroupSetCount()).compareTo(other.isSetGroupSetCount());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroupSetCount()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.groupSetCount, other.groupSetCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroupSetCountRemaining()).compareTo(other.isSetGroupSetCountRemaining());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroupSetCountRemaining()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.groupSetCountRemaining, other.groupSetCountRemaining);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Zero means every flag and every compared value matched. Unlike equals, this also requires
    // matching isset bits for the required fields.
    return 0;
  }

  // Delegates to the enum's id switch and returns null for ids outside 1 to 12.
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // Looks up the factory registered for the protocol's scheme class and decodes into this
    // object. A fresh scheme instance is created for every call.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    // Same dispatch as read, so the chosen protocol decides between the tagged standard layout and
    // the positional tuple layout.
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Builds text such as "CurrentUsage(referenceLimit:5, referenceCount:2, ...)". The nine
    // required values are always printed, set or not.
    StringBuilder sb = new StringBuilder("CurrentUsage(");
    boolean first = true;

    sb.append("referenceLimit:");
    sb.append(this.referenceLimit);
    first = false;
    if (!first) sb.append(", ");
    sb.append("referenceCount:");
    sb.append(this.referenceCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("referenceCountRemaining:");
    sb.append(this.referenceCountRemaining);
    first = false;
    if (!first) sb.append(", ");
    sb.append("resourceByteLimit:");
    sb.append(this.resourceByteLimit);
    first = false;
    if (!first) sb.append(", ");
    sb.append("resourceByteCount:");
    sb.append(this.resourceByteCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("resourceByteCountRemaining:");
    sb.append(this.resourceByteCountRemaining);
    first = false;
    if (!first) sb.append(", ");
    sb.append("groupLimit:");
    sb.append(this.groupLimit);
    first = false;
    if (!first) sb.append(", ");
    sb.append("groupCount:");
    sb.append(this.groupCount);
    first = false;
    if (!first) sb.append(", ");
    sb.append("groupCountRemaining:");
    sb.append(this.groupCountRemaining);
    first = false;
    // Optional fields appear only when set. The first flag is already false by this point, so each
    // one is preceded by ", ".
    if (isSetGroupSetLimit()) {
      if (!first) sb.append(", ");
      sb.append("groupSetLimit:");
      sb.append(this.groupSetLimit);
      first = false;
    }
    if (isSetGroupSetCount()) {
      if (!first) sb.append(", ");
      sb.append("groupSetCount:");
      sb.append(this.groupSetCount);
      first = false;
    }
    if (isSetGroupSetCountRemaining()) {
      if (!first) sb.append(", ");
      sb.append("groupSetCountRemaining:");
      sb.append(this.groupSetCountRemaining);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  // Performs no checks, so both encoders accept any field values; required-field checks happen
  // only in the standard reader.
  public void validate() throws org.apache.thrift.TException {
  }

  // Java serialization writes the struct through TCompactProtocol over the object stream, so the
  // bytes follow Thrift's encoding rather than default field serialization.
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      // Wrapping keeps writeObject within the IOException that Java serialization declares, with
      // the Thrift error as the cause.
      throw new java.io.IOException(te);
    }
  }

  // Mirror of writeObject: the object stream is decoded with TCompactProtocol, which must match
  // the protocol used when writing.
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // it doesn't seem like you should have to do this, but java serialization is wacky, and doesn't call the default constructor.
      __isset_bit_vector = new BitSet(1);
      // The BitSet grows on demand, so the size hint of 1 above still holds all twelve presence
      // bits that read sets.
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  // Each getScheme call returns a new standard scheme; the schemes map holds only the factories.
  private static class CurrentUsageStandardSchemeFactory implements SchemeFactory {
    public CurrentUsageStandardScheme getScheme() {
      return new CurrentUsageStandardScheme();
    }
  }

  // Tagged encoding: every field travels with its id and type, so the reader tolerates any field
  // order and skips fields it does not recognise.
  private static class CurrentUsageStandardScheme extends StandardScheme<CurrentUsage> {

    /**
     * Decodes into the given struct without clearing it first, so a field already set on the
     * object and absent from the stream keeps its earlier value and bit.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, CurrentUsage struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        // Each iteration reads one field header; the loop ends only at the STOP marker that the
        // writer emits after the last field.
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        // Dispatch is by numeric id alone; the comments on each case name the matching field.
        switch (schemeField.id) {
          case 1: // REFERENCE_LIMIT
            // The wire type must also match. A field with the right id but another type is skipped
            // whole and stays unset, which for a required field makes the checks after the loop
            // fail.
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.referenceLimit = iprot.readI32();
              struct.setReferenceLimitIsSet(true);
            } else { 
              // skip consumes the whole value of the given type, keeping the stream aligned on the
              // next field header.
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // REFERENCE_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.referenceCount = iprot.readI32();
              struct.setReferenceCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // REFERENCE_COUNT_REMAINING
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.referenceCountRemaining = iprot.readI32();
              struct.setReferenceCountRemainingIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // RESOURCE_BYTE_LIMIT
            // Resource byte fields are decoded as 64-bit values to match their I64 descriptors.
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.resourceByteLimit = iprot.readI64();
              struct.setResourceByteLimitIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // RESOURCE_BYTE_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.resourceByteCount = iprot.readI64();
              struct.setResourceByteCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // RESOURCE_BYTE_COUNT_REMAINING
            if (schemeField.type == org.apache.thrift.protocol.TType.I64) {
              struct.resourceByteCountRemaining = iprot.readI64();
              struct.setResourceByteCountRemainingIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // GROUP_LIMIT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.groupLimit = iprot.readI32();
              struct.setGroupLimitIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // GROUP_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.groupCount = iprot.readI32();
              struct.setGroupCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // GROUP_COUNT_REMAINING
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.groupCountRemaining = iprot.readI32();
              struct.setGroupCountRemainingIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Optional fields read here raise their bits. If they are absent, their bits are simply
          // left as they were and no error follows.
          case 10: // GROUP_SET_LIMIT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.groupSetLimit = iprot.readI32();
              struct.setGroupSetLimitIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // GROUP_SET_COUNT
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.groupSetCount = iprot.readI32();
              struct.setGroupSetCountIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 12: // GROUP_SET_COUNT_REMAINING
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.groupSetCountRemaining = iprot.readI32();
              struct.setGroupSetCountRemainingIsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Ids outside 1 to 12 are consumed and ignored, so data carrying extra fields still
          // decodes.
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        // Each field is closed before the next header is read, as the protocol requires for every
        // field begin.
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      if (!struct.isSetReferenceLimit()) {
        // Presence is judged only by the bits raised in the loop. The nine required fields are
        // each checked in id order, and the first missing one ends the read with a
        // TProtocolException; the optional group-set fields are not checked.
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'referenceLimit' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetReferenceCount()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'referenceCount' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetReferenceCountRemaining()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'referenceCountRemaining' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetResourceByteLimit()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'resourceByteLimit' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetResourceByteCount()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'resourceByteCount' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetResourceByteCountRemaining()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'resourceByteCountRemaining' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetGroupLimit()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'groupLimit' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetGroupCount()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'groupCount' was not found in serialized data! Struct: " + toString());
      }
      if (!struct.isSetGroupCountRemaining()) {
        throw new org.apache.thrift.protocol.TProtocolException("Required field 'groupCountRemaining' was not found in serialized data! Struct: " + toString());
      }
      // Runs last, after every required field is confirmed present; it currently performs no
      // checks.
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, CurrentUsage struct) throws org.apache.thrift.TException {
      // Validation precedes any output, so any check added there can reject a struct before a
      // partial struct is written.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // The nine required fields are written in id order from their current values whether or not
      // their bits are set, so a never-set field goes out as 0.
      oprot.writeFieldBegin(REFERENCE_LIMIT_FIELD_DESC);
      oprot.writeI32(struct.referenceLimit);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(REFERENCE_COUNT_FIELD_DESC);
      oprot.writeI32(struct.referenceCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(REFERENCE_COUNT_REMAINING_FIELD_DESC);
      oprot.writeI32(struct.referenceCountRemaining);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(RESOURCE_BYTE_LIMIT_FIELD_DESC);
      oprot.writeI64(struct.resourceByteLimit);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(RESOURCE_BYTE_COUNT_FIELD_DESC);
      oprot.writeI64(struct.resourceByteCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(RESOURCE_BYTE_COUNT_REMAINING_FIELD_DESC);
      oprot.writeI64(struct.resourceByteCountRemaining);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(GROUP_LIMIT_FIELD_DESC);
      oprot.writeI32(struct.groupLimit);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(GROUP_COUNT_FIELD_DESC);
      oprot.writeI32(struct.groupCount);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(GROUP_COUNT_REMAINING_FIELD_DESC);
      oprot.writeI32(struct.groupCountRemaining);
      oprot.writeFieldEnd();
      // Optional fields are written only when set; a reader then sees them absent and leaves its
      // own bits clear.
      if (struct.isSetGroupSetLimit()) {
        oprot.writeFieldBegin(GROUP_SET_LIMIT_FIELD_DESC);
        oprot.writeI32(struct.groupSetLimit);
        oprot.writeFieldEnd();
      }
      if (struct.isSetGroupSetCount()) {
        oprot.writeFieldBegin(GROUP_SET_COUNT_FIELD_DESC);
        oprot.writeI32(struct.groupSetCount);
        oprot.writeFieldEnd();
      }
      if (struct.isSetGroupSetCountRemaining()) {
        oprot.writeFieldBegin(GROUP_SET_COUNT_REMAINING_FIELD_DESC);
        oprot.writeI32(struct.groupSetCountRemaining);
        oprot.writeFieldEnd();
      }
      // The STOP marker is what ends the standard reader's loop; without it the reader would keep
      // consuming the next bytes as field headers.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  // Each getScheme call returns a new tuple scheme for the read or write call that requested it.
  private static class CurrentUsageTupleSchemeFactory implements SchemeFactory {
    public CurrentUsageTupleScheme getScheme() {
      return new CurrentUsageTupleScheme();
    }
  }

  // Positional encoding without field ids or types, so writer and reader must agree exactly on
  // field order and on the optional bitmap layout.
  private static class CurrentUsageTupleScheme extends TupleScheme<CurrentUsage> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, CurrentUsage struct) throws org.apache.thrift.TException {
      // The cast requires a TTupleProtocol; schemes only routes here when the protocol reports
      // TupleScheme.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Required fields are written back to back in wire-id order, with no tags and regardless of
      // their isset bits.
      oprot.writeI32(struct.referenceLimit);
      oprot.writeI32(struct.referenceCount);
      oprot.writeI32(struct.referenceCountRemaining);
      oprot.writeI64(struct.resourceByteLimit);
      oprot.writeI64(struct.resourceByteCount);
      oprot.writeI64(struct.resourceByteCountRemaining);
      oprot.writeI32(struct.groupLimit);
      oprot.writeI32(struct.groupCount);
      oprot.writeI32(struct.groupCountRemaining);
      // Bit 0, 1 and 2 record whether groupSetLimit, groupSetCount and groupSetCountRemaining
      // follow. For example, with only groupSetCount set, only bit 1 is raised and one int follows
      // the bitmap.
      BitSet optionals = new BitSet();
      if (struct.isSetGroupSetLimit()) {
        optionals.set(0);
      }
      if (struct.isSetGroupSetCount()) {
        optionals.set(1);
      }
      if (struct.isSetGroupSetCountRemaining()) {
        optionals.set(2);
      }
      // Exactly three bits are written, matching the readBitSet(3) call in the reader.
      oprot.writeBitSet(optionals, 3);
      // Only optional values flagged in the bitmap are appended, in the same order as their bits.
      if (struct.isSetGroupSetLimit()) {
        oprot.writeI32(struct.groupSetLimit);
      }
      if (struct.isSetGroupSetCount()) {
        oprot.writeI32(struct.groupSetCount);
      }
      if (struct.isSetGroupSetCountRemaining()) {
        oprot.writeI32(struct.groupSetCountRemaining);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, CurrentUsage struct) throws org.apache.thrift.TException {
      // Reads in the writer's exact order; any change to the write sequence must be mirrored here
      // or every later value is misread.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // The tuple layout always contains the nine required values, so each one is stored and
      // marked present without any check.
      struct.referenceLimit = iprot.readI32();
      struct.setReferenceLimitIsSet(true);
      struct.referenceCount = iprot.readI32();
      struct.setReferenceCountIsSet(true);
      struct.referenceCountRemaining = iprot.readI32();
      struct.setReferenceCountRemainingIsSet(true);
      struct.resourceByteLimit = iprot.readI64();
      struct.setResourceByteLimitIsSet(true);
      struct.resourceByteCount = iprot.readI64();
      struct.setResourceByteCountIsSet(true);
      struct.resourceByteCountRemaining = iprot.readI64();
      struct.setResourceByteCountRemainingIsSet(true);
      struct.groupLimit = iprot.readI32();
      struct.setGroupLimitIsSet(true);
      struct.groupCount = iprot.readI32();
      struct.setGroupCountIsSet(true);
      struct.groupCountRemaining = iprot.readI32();
      struct.setGroupCountRemainingIsSet(true);
      // The three-bit bitmap says which optional values follow. A clear bit means nothing was
      // written for that field and its bit on the struct is left unchanged.
      BitSet incoming = iprot.readBitSet(3);
      // Bit 0 stands for groupSetLimit; the values follow in bit order, so a set bit 2 alone means
      // the next int is groupSetCountRemaining.
      if (incoming.get(0)) {
        struct.groupSetLimit = iprot.readI32();
        struct.setGroupSetLimitIsSet(true);
      }
      if (incoming.get(1)) {
        struct.groupSetCount = iprot.readI32();
        struct.setGroupSetCountIsSet(true);
      }
      if (incoming.get(2)) {
        struct.groupSetCountRemaining = iprot.readI32();
        struct.setGroupSetCountRemainingIsSet(true);
      }
    }
  }
}
