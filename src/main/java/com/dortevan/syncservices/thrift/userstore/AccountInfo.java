/*
 * Holds one account record and moves it to and from Thrift protocols. The record has nine required
 * fields: seven strings, a PrivilegeLevel and the isPremium flag. It also has four optional 64-bit
 * times. The string and PrivilegeLevel fields count as present when non-null, while the boolean
 * and the four longs have presence bits in a BitSet. read and write choose a scheme from the
 * protocol's scheme class: the standard scheme writes tagged fields and validates them, and the
 * tuple scheme writes values by position with a bit mask for the optional times. Java
 * serialization goes through the compact protocol, and equals and compareTo check presence before
 * they compare values.
 */
package com.dortevan.syncservices.thrift.userstore;

import com.dortevan.syncservices.thrift.type.PrivilegeLevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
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
 * The fields are public and may be assigned directly, but that skips the presence bits for the
 * primitive fields. For example, assigning registrationTime directly leaves isSetRegistrationTime
 * false, so both writers leave that value out.
 */
public class AccountInfo implements TBase<AccountInfo, AccountInfo._Fields>, Serializable, Cloneable {
  /**
   * This string, the other five strings below it and privilegeLevel have no presence bit. A field
   * among them is set exactly when it is non-null.
   */
  public String registrationDate;
  public String expirationDate;
  public String lastIPAccessDate;
  public String ipAccessExpirationDate;
  public String steamID;
  /**
   * Presence is held in bit 0 of __isset_bit_vector, because false is both the default and a real
   * value. Without the bit, an unsent flag could not be told apart from false.
   */
  public boolean isPremium;
  public String uid;
  public String serialNumber;
  public PrivilegeLevel privilegeLevel;
  /**
   * This field and the three longs below it use presence bits 1 to 4. Their stored number can stay
   * non-zero after an unset, so check isSet before using the value.
   */
  public long registrationTime;
  public long expirationTime;
  public long lastIPAccessTime;
  public long ipAccessExpirationTime;

  /**
   * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
   */
  public enum _Fields implements TFieldIdEnum {
    /**
     * These short ids are the wire field ids. findByThriftId, the TField descriptors and the
     * reader's case labels all repeat them, so renumbering one changes the encoding and breaks
     * data written with the old number.
     */
    REGISTRATION_DATE((short)1, "registrationDate"),
    EXPIRATION_DATE((short)2, "expirationDate"),
    LAST_IPACCESS_DATE((short)3, "lastIPAccessDate"),
    IP_ACCESS_EXPIRATION_DATE((short)4, "ipAccessExpirationDate"),
    STEAM_ID((short)5, "steamID"),
    IS_PREMIUM((short)6, "isPremium"),
    UID((short)7, "uid"),
    SERIAL_NUMBER((short)8, "serialNumber"),
    PRIVILEGE_LEVEL((short)9, "privilegeLevel"),
    REGISTRATION_TIME((short)10, "registrationTime"),
    EXPIRATION_TIME((short)11, "expirationTime"),
    LAST_IPACCESS_TIME((short)12, "lastIPAccessTime"),
    IP_ACCESS_EXPIRATION_TIME((short)13, "ipAccessExpirationTime");

    /**
     * Maps the camelCase field name, not the constant name, to its constant. It is filled once in
     * the static block below.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Java creates enum constants before the enum's static blocks run, so allOf already holds
      // all thirteen constants when this loop fills byName.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Only ids 1 to 13 match. For example, 14, 0 and negative ids fall to default and return
      // null, and the readers skip such fields instead of failing.
      switch(fieldId) {
        case 1: // REGISTRATION_DATE
          return REGISTRATION_DATE;
        case 2: // EXPIRATION_DATE
          return EXPIRATION_DATE;
        case 3: // LAST_IPACCESS_DATE
          return LAST_IPACCESS_DATE;
        case 4: // IP_ACCESS_EXPIRATION_DATE
          return IP_ACCESS_EXPIRATION_DATE;
        case 5: // STEAM_ID
          return STEAM_ID;
        case 6: // IS_PREMIUM
          return IS_PREMIUM;
        case 7: // UID
          return UID;
        case 8: // SERIAL_NUMBER
          return SERIAL_NUMBER;
        case 9: // PRIVILEGE_LEVEL
          return PRIVILEGE_LEVEL;
        case 10: // REGISTRATION_TIME
          return REGISTRATION_TIME;
        case 11: // EXPIRATION_TIME
          return EXPIRATION_TIME;
        case 12: // LAST_IPACCESS_TIME
          return LAST_IPACCESS_TIME;
        case 13: // IP_ACCESS_EXPIRATION_TIME
          return IP_ACCESS_EXPIRATION_TIME;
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
      // For example, findByThriftIdOrThrow(14) throws with the message "Field 14 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // The lookup uses the names passed to the constructors. For example, "steamID" finds
      // STEAM_ID, but "STEAM_ID" returns null.
      return byName.get(name);
    }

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
  private static final int __ISPREMIUM_ISSET_ID = 0;
  private static final int __REGISTRATIONTIME_ISSET_ID = 1;
  private static final int __EXPIRATIONTIME_ISSET_ID = 2;
  private static final int __LASTIPACCESSTIME_ISSET_ID = 3;
  private static final int __IPACCESSEXPIRATIONTIME_ISSET_ID = 4;
  /**
   * Bit 0 belongs to isPremium and bits 1 to 4 to the four times, as the constants above assign
   * them. The size is only an initial capacity, since a BitSet grows on demand.
   */
  private BitSet __isset_bit_vector = new BitSet(5);

  /**
   * Lists the four fields marked OPTIONAL in metaDataMap. The order matches bits 0 to 3 of the
   * tuple scheme's mask.
   */
  private _Fields optionals[] = {_Fields.REGISTRATION_TIME,_Fields.EXPIRATION_TIME,_Fields.LAST_IPACCESS_TIME,_Fields.IP_ACCESS_EXPIRATION_TIME};
  /**
   * Describes every field by name, requirement level and wire type. Once the static block
   * finishes, the map can only be read.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap iterates in enum declaration order, so the metadata comes out in field-id order
    // from 1 to 13.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.REGISTRATION_DATE, new FieldMetaData("registrationDate", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING , "Timestamp")));
    tmpMap.put(_Fields.EXPIRATION_DATE, new FieldMetaData("expirationDate", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING , "Timestamp")));
    tmpMap.put(_Fields.LAST_IPACCESS_DATE, new FieldMetaData("lastIPAccessDate", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING , "Timestamp")));
    tmpMap.put(_Fields.IP_ACCESS_EXPIRATION_DATE, new FieldMetaData("ipAccessExpirationDate", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING , "Timestamp")));
    tmpMap.put(_Fields.STEAM_ID, new FieldMetaData("steamID", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.IS_PREMIUM, new FieldMetaData("isPremium", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.UID, new FieldMetaData("uid", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SERIAL_NUMBER, new FieldMetaData("serialNumber", TFieldRequirementType.REQUIRED, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.PRIVILEGE_LEVEL, new FieldMetaData("privilegeLevel", TFieldRequirementType.REQUIRED, 
        new EnumMetaData(TType.ENUM, PrivilegeLevel.class)));
    // OPTIONAL here matches validate, which never checks the four times. A record without them
    // still passes validation and the standard write.
    tmpMap.put(_Fields.REGISTRATION_TIME, new FieldMetaData("registrationTime", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64 , "ServerTime")));
    tmpMap.put(_Fields.EXPIRATION_TIME, new FieldMetaData("expirationTime", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64 , "ServerTime")));
    tmpMap.put(_Fields.LAST_IPACCESS_TIME, new FieldMetaData("lastIPAccessTime", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64 , "ServerTime")));
    tmpMap.put(_Fields.IP_ACCESS_EXPIRATION_TIME, new FieldMetaData("ipAccessExpirationTime", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.I64 , "ServerTime")));
    // Wrapping the map stops callers from changing the shared metadata through the public static
    // field.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under AccountInfo.class in Thrift's metadata registry, so that code
    // holding only the class can look up its field descriptions.
    FieldMetaData.addStructMetaDataMap(AccountInfo.class, metaDataMap);
  }

  /**
   * Leaves every field unset: all references are null and all five bits are clear. validate fails
   * until the required references are filled in, and the standard reader also rejects data that
   * lacks isPremium.
   */
  public AccountInfo() {
  }

  public AccountInfo(
    String registrationDate,
    String expirationDate,
    String lastIPAccessDate,
    String ipAccessExpirationDate,
    String steamID,
    boolean isPremium,
    String uid,
    String serialNumber,
    PrivilegeLevel privilegeLevel)
  {
    // Runs the field initializers, including creation of the presence BitSet, before any field is
    // assigned.
    this();
    // A null argument here leaves that field unset, and validate will reject it later. No check is
    // made at construction time.
    this.registrationDate = registrationDate;
    this.expirationDate = expirationDate;
    this.lastIPAccessDate = lastIPAccessDate;
    this.ipAccessExpirationDate = ipAccessExpirationDate;
    this.steamID = steamID;
    this.isPremium = isPremium;
    // isPremium is a primitive, so its presence must be recorded explicitly. The reference fields
    // become present simply by being non-null, and the four times stay unset.
    setIsPremiumIsSet(true);
    this.uid = uid;
    this.serialNumber = serialNumber;
    this.privilegeLevel = privilegeLevel;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public AccountInfo(AccountInfo other) {
    // Clearing and then OR-ing copies the other record's five presence bits exactly, without
    // sharing the BitSet object between the two instances.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetRegistrationDate()) {
      // Strings are immutable in Java, so sharing the reference keeps the copy independent of the
      // source.
      this.registrationDate = other.registrationDate;
    }
    if (other.isSetExpirationDate()) {
      this.expirationDate = other.expirationDate;
    }
    if (other.isSetLastIPAccessDate()) {
      this.lastIPAccessDate = other.lastIPAccessDate;
    }
    if (other.isSetIpAccessExpirationDate()) {
      this.ipAccessExpirationDate = other.ipAccessExpirationDate;
    }
    if (other.isSetSteamID()) {
      this.steamID = other.steamID;
    }
    // Primitive values are copied whether or not they are set. Their presence already came across
    // with the bits above, so an unset value travels along but still reads as unset.
    this.isPremium = other.isPremium;
    if (other.isSetUid()) {
      this.uid = other.uid;
    }
    if (other.isSetSerialNumber()) {
      this.serialNumber = other.serialNumber;
    }
    if (other.isSetPrivilegeLevel()) {
      // The same PrivilegeLevel reference is shared with the source record.
      this.privilegeLevel = other.privilegeLevel;
    }
    // The four times are copied as plain numbers. Their set state comes only from bits 1 to 4
    // copied earlier.
    this.registrationTime = other.registrationTime;
    this.expirationTime = other.expirationTime;
    this.lastIPAccessTime = other.lastIPAccessTime;
    this.ipAccessExpirationTime = other.ipAccessExpirationTime;
  }

  public AccountInfo deepCopy() {
    // Delegates to the copy constructor, so the result starts with the same presence bits and the
    // same values.
    return new AccountInfo(this);
  }

  @Override
  public void clear() {
    this.registrationDate = null;
    this.expirationDate = null;
    this.lastIPAccessDate = null;
    this.ipAccessExpirationDate = null;
    this.steamID = null;
    setIsPremiumIsSet(false);
    this.isPremium = false;
    this.uid = null;
    this.serialNumber = null;
    this.privilegeLevel = null;
    setRegistrationTimeIsSet(false);
    this.registrationTime = 0;
    setExpirationTimeIsSet(false);
    this.expirationTime = 0;
    setLastIPAccessTimeIsSet(false);
    this.lastIPAccessTime = 0;
    setIpAccessExpirationTimeIsSet(false);
    this.ipAccessExpirationTime = 0;
  }

  public String getRegistrationDate() {
    return this.registrationDate;
  }

  /**
   * Returns this so that calls can be chained. Passing null has the same effect as
   * unsetRegistrationDate.
   */
  public AccountInfo setRegistrationDate(String registrationDate) {
    this.registrationDate = registrationDate;
    return this;
  }

  public void unsetRegistrationDate() {
    this.registrationDate = null;
  }

  /** Returns true if field registrationDate is set (has been assigned a value) and false otherwise */
  public boolean isSetRegistrationDate() {
    return this.registrationDate != null;
  }

  /**
   * Passing true does nothing, because presence for this field is non-null-ness. For example,
   * calling it with true on a null field leaves isSetRegistrationDate false; only false changes
   * anything, by clearing the value.
   */
  public void setRegistrationDateIsSet(boolean value) {
    if (!value) {
      this.registrationDate = null;
    }
  }

  public String getExpirationDate() {
    return this.expirationDate;
  }

  public AccountInfo setExpirationDate(String expirationDate) {
    this.expirationDate = expirationDate;
    return this;
  }

  public void unsetExpirationDate() {
    this.expirationDate = null;
  }

  /** Returns true if field expirationDate is set (has been assigned a value) and false otherwise */
  public boolean isSetExpirationDate() {
    return this.expirationDate != null;
  }

  /**
   * Same behavior as setRegistrationDateIsSet: true is a no-op and false nulls the field.
   */
  public void setExpirationDateIsSet(boolean value) {
    if (!value) {
      this.expirationDate = null;
    }
  }

  public String getLastIPAccessDate() {
    return this.lastIPAccessDate;
  }

  public AccountInfo setLastIPAccessDate(String lastIPAccessDate) {
    this.lastIPAccessDate = lastIPAccessDate;
    return this;
  }

  public void unsetLastIPAccessDate() {
    this.lastIPAccessDate = null;
  }

  /** Returns true if field lastIPAccessDate is set (has been assigned a value) and false otherwise */
  public boolean isSetLastIPAccessDate() {
    return this.lastIPAccessDate != null;
  }

  public void setLastIPAccessDateIsSet(boolean value) {
    if (!value) {
      this.lastIPAccessDate = null;
    }
  }

  public String getIpAccessExpirationDate() {
    return this.ipAccessExpirationDate;
  }

  public AccountInfo setIpAccessExpirationDate(String ipAccessExpirationDate) {
    this.ipAccessExpirationDate = ipAccessExpirationDate;
    return this;
  }

  public void unsetIpAccessExpirationDate() {
    this.ipAccessExpirationDate = null;
  }

  /** Returns true if field ipAccessExpirationDate is set (has been assigned a value) and false otherwise */
  public boolean isSetIpAccessExpirationDate() {
    return this.ipAccessExpirationDate != null;
  }

  public void setIpAccessExpirationDateIsSet(boolean value) {
    if (!value) {
      this.ipAccessExpirationDate = null;
    }
  }

  public String getSteamID() {
    return this.steamID;
  }

  public AccountInfo setSteamID(String steamID) {
    this.steamID = steamID;
    return this;
  }

  public void unsetSteamID() {
    this.steamID = null;
  }

  /** Returns true if field steamID is set (has been assigned a value) and false otherwise */
  public boolean isSetSteamID() {
    return this.steamID != null;
  }

  /**
   * Same behavior as setRegistrationDateIsSet: true is a no-op and false nulls the field.
   */
  public void setSteamIDIsSet(boolean value) {
    if (!value) {
      this.steamID = null;
    }
  }

  /**
   * Returns false both when the flag was sent as false and when it was never set. isSetIsPremium
   * tells the two cases apart.
   */
  public boolean isIsPremium() {
    return this.isPremium;
  }

  public AccountInfo setIsPremium(boolean isPremium) {
    this.isPremium = isPremium;
    // The presence bit must be set along with the value. Without it, the standard reader's check
    // would report the flag as missing after a round trip.
    setIsPremiumIsSet(true);
    return this;
  }

  public void unsetIsPremium() {
    // Only the bit is cleared, so the stored boolean keeps its last value. isIsPremium may still
    // return true afterwards.
    __isset_bit_vector.clear(__ISPREMIUM_ISSET_ID);
  }

  /** Returns true if field isPremium is set (has been assigned a value) and false otherwise */
  public boolean isSetIsPremium() {
    return __isset_bit_vector.get(__ISPREMIUM_ISSET_ID);
  }

  public void setIsPremiumIsSet(boolean value) {
    __isset_bit_vector.set(__ISPREMIUM_ISSET_ID, value);
  }

  public String getUid() {
    return this.uid;
  }

  public AccountInfo setUid(String uid) {
    this.uid = uid;
    return this;
  }

  public void unsetUid() {
    this.uid = null;
  }

  /** Returns true if field uid is set (has been assigned a value) and false otherwise */
  public boolean isSetUid() {
    return this.uid != null;
  }

  public void setUidIsSet(boolean value) {
    if (!value) {
      this.uid = null;
    }
  }

  public String getSerialNumber() {
    return this.serialNumber;
  }

  public AccountInfo setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
    return this;
  }

  public void unsetSerialNumber() {
    this.serialNumber = null;
  }

  /** Returns true if field serialNumber is set (has been assigned a value) and false otherwise */
  public boolean isSetSerialNumber() {
    return this.serialNumber != null;
  }

  public void setSerialNumberIsSet(boolean value) {
    if (!value) {
      this.serialNumber = null;
    }
  }

  /**
   * @see PrivilegeLevel
   */
  public PrivilegeLevel getPrivilegeLevel() {
    return this.privilegeLevel;
  }

  /**
   * @see PrivilegeLevel
   */
  public AccountInfo setPrivilegeLevel(PrivilegeLevel privilegeLevel) {
    this.privilegeLevel = privilegeLevel;
    return this;
  }

  public void unsetPrivilegeLevel() {
    this.privilegeLevel = null;
  }

  /** Returns true if field privilegeLevel is set (has been assigned a value) and false otherwise */
  public boolean isSetPrivilegeLevel() {
    return this.privilegeLevel != null;
  }

  public void setPrivilegeLevelIsSet(boolean value) {
    if (!value) {
      this.privilegeLevel = null;
    }
  }

  /**
   * Returns the stored number even when the field is unset, which is 0 for a new or cleared
   * record. isSetRegistrationTime shows whether the number is meaningful.
   */
  public long getRegistrationTime() {
    return this.registrationTime;
  }

  public AccountInfo setRegistrationTime(long registrationTime) {
    this.registrationTime = registrationTime;
    // Setting the bit here is what makes both writers include this time. Assigning the public
    // field directly would not include it.
    setRegistrationTimeIsSet(true);
    return this;
  }

  public void unsetRegistrationTime() {
    // Clears the bit but keeps the number. For example, after setRegistrationTime(42) and then
    // this call, getRegistrationTime still returns 42, isSetRegistrationTime returns false, and
    // the writers leave the value out.
    __isset_bit_vector.clear(__REGISTRATIONTIME_ISSET_ID);
  }

  /** Returns true if field registrationTime is set (has been assigned a value) and false otherwise */
  public boolean isSetRegistrationTime() {
    return __isset_bit_vector.get(__REGISTRATIONTIME_ISSET_ID);
  }

  public void setRegistrationTimeIsSet(boolean value) {
    __isset_bit_vector.set(__REGISTRATIONTIME_ISSET_ID, value);
  }

  public long getExpirationTime() {
    return this.expirationTime;
  }

  public AccountInfo setExpirationTime(long expirationTime) {
    this.expirationTime = expirationTime;
    setExpirationTimeIsSet(true);
    return this;
  }

  public void unsetExpirationTime() {
    __isset_bit_vector.clear(__EXPIRATIONTIME_ISSET_ID);
  }

  /** Returns true if field expirationTime is set (has been assigned a value) and false otherwise */
  public boolean isSetExpirationTime() {
    return __isset_bit_vector.get(__EXPIRATIONTIME_ISSET_ID);
  }

  public void setExpirationTimeIsSet(boolean value) {
    __isset_bit_vector.set(__EXPIRATIONTIME_ISSET_ID, value);
  }

  public long getLastIPAccessTime() {
    return this.lastIPAccessTime;
  }

  public AccountInfo setLastIPAccessTime(long lastIPAccessTime) {
    this.lastIPAccessTime = lastIPAccessTime;
    setLastIPAccessTimeIsSet(true);
    return this;
  }

  public void unsetLastIPAccessTime() {
    __isset_bit_vector.clear(__LASTIPACCESSTIME_ISSET_ID);
  }

  /** Returns true if field lastIPAccessTime is set (has been assigned a value) and false otherwise */
  public boolean isSetLastIPAccessTime() {
    return __isset_bit_vector.get(__LASTIPACCESSTIME_ISSET_ID);
  }

  public void setLastIPAccessTimeIsSet(boolean value) {
    __isset_bit_vector.set(__LASTIPACCESSTIME_ISSET_ID, value);
  }

  public long getIpAccessExpirationTime() {
    return this.ipAccessExpirationTime;
  }

  public AccountInfo setIpAccessExpirationTime(long ipAccessExpirationTime) {
    this.ipAccessExpirationTime = ipAccessExpirationTime;
    setIpAccessExpirationTimeIsSet(true);
    return this;
  }

  public void unsetIpAccessExpirationTime() {
    __isset_bit_vector.clear(__IPACCESSEXPIRATIONTIME_ISSET_ID);
  }

  /** Returns true if field ipAccessExpirationTime is set (has been assigned a value) and false otherwise */
  public boolean isSetIpAccessExpirationTime() {
    return __isset_bit_vector.get(__IPACCESSEXPIRATIONTIME_ISSET_ID);
  }

  public void setIpAccessExpirationTimeIsSet(boolean value) {
    __isset_bit_vector.set(__IPACCESSEXPIRATIONTIME_ISSET_ID, value);
  }

  /**
   * A null value routes to the field's unset method, and any other value is cast to the field's
   * Java type. A value of the wrong type throws ClassCastException from the cast.
   */
  public void setFieldValue(_Fields field, Object value) {
    // A null field makes this switch throw NullPointerException, because Java switches on an enum
    // by calling ordinal() on it.
    switch (field) {
    case REGISTRATION_DATE:
      if (value == null) {
        unsetRegistrationDate();
      } else {
        setRegistrationDate((String)value);
      }
      break;

    case EXPIRATION_DATE:
      if (value == null) {
        unsetExpirationDate();
      } else {
        setExpirationDate((String)value);
      }
      break;

    case LAST_IPACCESS_DATE:
      if (value == null) {
        unsetLastIPAccessDate();
      } else {
        setLastIPAccessDate((String)value);
      }
      break;

    case IP_ACCESS_EXPIRATION_DATE:
      if (value == null) {
        unsetIpAccessExpirationDate();
      } else {
        setIpAccessExpirationDate((String)value);
      }
      break;

    case STEAM_ID:
      if (value == null) {
        unsetSteamID();
      } else {
        setSteamID((String)value);
      }
      break;

    case IS_PREMIUM:
      if (value == null) {
        unsetIsPremium();
      } else {
        // The value must be a Boolean. Unboxing then calls setIsPremium, which also sets the
        // presence bit.
        setIsPremium((Boolean)value);
      }
      break;

    case UID:
      if (value == null) {
        unsetUid();
      } else {
        setUid((String)value);
      }
      break;

    case SERIAL_NUMBER:
      if (value == null) {
        unsetSerialNumber();
      } else {
        setSerialNumber((String)value);
      }
      break;

    case PRIVILEGE_LEVEL:
      if (value == null) {
        unsetPrivilegeLevel();
      } else {
        setPrivilegeLevel((PrivilegeLevel)value);
      }
      break;

    case REGISTRATION_TIME:
      if (value == null) {
        unsetRegistrationTime();
      } else {
        // The value must be a Long. For example, setFieldValue(REGISTRATION_TIME, 5) passes an
        // autoboxed Integer, and the cast throws ClassCastException.
        setRegistrationTime((Long)value);
      }
      break;

    case EXPIRATION_TIME:
      if (value == null) {
        unsetExpirationTime();
      } else {
        setExpirationTime((Long)value);
      }
      break;

    case LAST_IPACCESS_TIME:
      if (value == null) {
        unsetLastIPAccessTime();
      } else {
        setLastIPAccessTime((Long)value);
      }
      break;

    case IP_ACCESS_EXPIRATION_TIME:
      if (value == null) {
        unsetIpAccessExpirationTime();
      } else {
        setIpAccessExpirationTime((Long)value);
      }
      break;

    }
  }

  /**
   * Returns the getter's result for the field, boxed for the primitives. An unset primitive comes
   * back as its stored value rather than null, so call isSet to tell unset from zero.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case REGISTRATION_DATE:
      return getRegistrationDate();

    case EXPIRATION_DATE:
      return getExpirationDate();

    case LAST_IPACCESS_DATE:
      return getLastIPAccessDate();

    case IP_ACCESS_EXPIRATION_DATE:
      return getIpAccessExpirationDate();

    case STEAM_ID:
      return getSteamID();

    case IS_PREMIUM:
      // Autoboxes the primitive into a Boolean. The time cases below box into a Long.
      return isIsPremium();

    case UID:
      return getUid();

    case SERIAL_NUMBER:
      return getSerialNumber();

    case PRIVILEGE_LEVEL:
      return getPrivilegeLevel();

    case REGISTRATION_TIME:
      return getRegistrationTime();

    case EXPIRATION_TIME:
      return getExpirationTime();

    case LAST_IPACCESS_TIME:
      return getLastIPAccessTime();

    case IP_ACCESS_EXPIRATION_TIME:
      return getIpAccessExpirationTime();

    }
    // Reached only by a constant that has no case above. As written, every one of the thirteen
    // constants returns before this line.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected explicitly with IllegalArgumentException, before the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case REGISTRATION_DATE:
      return isSetRegistrationDate();
    case EXPIRATION_DATE:
      return isSetExpirationDate();
    case LAST_IPACCESS_DATE:
      return isSetLastIPAccessDate();
    case IP_ACCESS_EXPIRATION_DATE:
      return isSetIpAccessExpirationDate();
    case STEAM_ID:
      return isSetSteamID();
    case IS_PREMIUM:
      return isSetIsPremium();
    case UID:
      return isSetUid();
    case SERIAL_NUMBER:
      return isSetSerialNumber();
    case PRIVILEGE_LEVEL:
      return isSetPrivilegeLevel();
    case REGISTRATION_TIME:
      return isSetRegistrationTime();
    case EXPIRATION_TIME:
      return isSetExpirationTime();
    case LAST_IPACCESS_TIME:
      return isSetLastIPAccessTime();
    case IP_ACCESS_EXPIRATION_TIME:
      return isSetIpAccessExpirationTime();
    }
    // Reached only by a constant that has no case in the switch. As written, every constant
    // returns earlier.
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Anything that is not an AccountInfo, including a subclass-unrelated type, is unequal. Other
    // AccountInfo objects go on to the field-by-field comparison.
    if (that == null)
      return false;
    if (that instanceof AccountInfo)
      return this.equals((AccountInfo)that);
    return false;
  }

  public boolean equals(AccountInfo that) {
    if (that == null)
      return false;

    // Checks presence first. A field set on only one side makes the records unequal, a field
    // absent on both sides is skipped, and the values are compared only when the field is present
    // on both.
    boolean this_present_registrationDate = true && this.isSetRegistrationDate();
    boolean that_present_registrationDate = true && that.isSetRegistrationDate();
    if (this_present_registrationDate || that_present_registrationDate) {
      if (!(this_present_registrationDate && that_present_registrationDate))
        return false;
      if (!this.registrationDate.equals(that.registrationDate))
        return false;
    }

    boolean this_present_expirationDate = true && this.isSetExpirationDate();
    boolean that_present_expirationDate = true && that.isSetExpirationDate();
    if (this_present_expirationDate || that_present_expirationDate) {
      if (!(this_present_expirationDate && that_present_expirationDate))
        return false;
      if (!this.expirationDate.equals(that.expirationDate))
        return false;
    }

    boolean this_present_lastIPAccessDate = true && this.isSetLastIPAccessDate();
    boolean that_present_lastIPAccessDate = true && that.isSetLastIPAccessDate();
    if (this_present_lastIPAccessDate || that_present_lastIPAccessDate) {
      if (!(this_present_lastIPAccessDate && that_present_lastIPAccessDate))
        return false;
      if (!this.lastIPAccessDate.equals(that.lastIPAccessDate))
        return false;
    }

    boolean this_present_ipAccessExpirationDate = true && this.isSetIpAccessExpirationDate();
    boolean that_present_ipAccessExpirationDate = true && that.isSetIpAccessExpirationDate();
    if (this_present_ipAccessExpirationDate || that_present_ipAccessExpirationDate) {
      if (!(this_present_ipAccessExpirationDate && that_present_ipAccessExpirationDate))
        return false;
      if (!this.ipAccessExpirationDate.equals(that.ipAccessExpirationDate))
        return false;
    }

    boolean this_present_steamID = true && this.isSetSteamID();
    boolean that_present_steamID = true && that.isSetSteamID();
    if (this_present_steamID || that_present_steamID) {
      if (!(this_present_steamID && that_present_steamID))
        return false;
      if (!this.steamID.equals(that.steamID))
        return false;
    }

    // Both flags are fixed to true, so isPremium is compared by value whatever its presence bit
    // says. Two records that differ only in that bit compare equal.
    boolean this_present_isPremium = true;
    boolean that_present_isPremium = true;
    if (this_present_isPremium || that_present_isPremium) {
      if (!(this_present_isPremium && that_present_isPremium))
        return false;
      if (this.isPremium != that.isPremium)
        return false;
    }

    boolean this_present_uid = true && this.isSetUid();
    boolean that_present_uid = true && that.isSetUid();
    if (this_present_uid || that_present_uid) {
      if (!(this_present_uid && that_present_uid))
        return false;
      if (!this.uid.equals(that.uid))
        return false;
    }

    boolean this_present_serialNumber = true && this.isSetSerialNumber();
    boolean that_present_serialNumber = true && that.isSetSerialNumber();
    if (this_present_serialNumber || that_present_serialNumber) {
      if (!(this_present_serialNumber && that_present_serialNumber))
        return false;
      if (!this.serialNumber.equals(that.serialNumber))
        return false;
    }

    boolean this_present_privilegeLevel = true && this.isSetPrivilegeLevel();
    boolean that_present_privilegeLevel = true && that.isSetPrivilegeLevel();
    if (this_present_privilegeLevel || that_present_privilegeLevel) {
      if (!(this_present_privilegeLevel && that_present_privilegeLevel))
        return false;
      if (!this.privilegeLevel.equals(that.privilegeLevel))
        return false;
    }

    // Unset times are skipped even if their stored numbers differ. For example, two records with
    // registrationTime unset but holding 0 and 42 still compare equal.
    boolean this_present_registrationTime = true && this.isSetRegistrationTime();
    boolean that_present_registrationTime = true && that.isSetRegistrationTime();
    if (this_present_registrationTime || that_present_registrationTime) {
      if (!(this_present_registrationTime && that_present_registrationTime))
        return false;
      if (this.registrationTime != that.registrationTime)
        return false;
    }

    boolean this_present_expirationTime = true && this.isSetExpirationTime();
    boolean that_present_expirationTime = true && that.isSetExpirationTime();
    if (this_present_expirationTime || that_present_expirationTime) {
      if (!(this_present_expirationTime && that_present_expirationTime))
        return false;
      if (this.expirationTime != that.expirationTime)
        return false;
    }

    boolean this_present_lastIPAccessTime = true && this.isSetLastIPAccessTime();
    boolean that_present_lastIPAccessTime = true && that.isSetLastIPAccessTime();
    if (this_present_lastIPAccessTime || that_present_lastIPAccessTime) {
      if (!(this_present_lastIPAccessTime && that_present_lastIPAccessTime))
        return false;
      if (this.lastIPAccessTime != that.lastIPAccessTime)
        return false;
    }

    boolean this_present_ipAccessExpirationTime = true && this.isSetIpAccessExpirationTime();
    boolean that_present_ipAccessExpirationTime = true && that.isSetIpAccessExpirationTime();
    if (this_present_ipAccessExpirationTime || that_present_ipAccessExpirationTime) {
      if (!(this_present_ipAccessExpirationTime && that_present_ipAccessExpirationTime))
        return false;
      if (this.ipAccessExpirationTime != that.ipAccessExpirationTime)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Returns 0 for every instance. That satisfies the rule that equal objects have equal hash
    // codes, but every record lands in the same hash bucket.
    return 0;
  }

  @Override
  public int compareTo(AccountInfo other) {
    // Records of different runtime classes are ordered by class name before any field is looked
    // at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean ordering puts false before true, so an unset field sorts before a set one. For
    // example, a record with a null registrationDate sorts ahead of one whose registrationDate is
    // set, whatever its other fields hold.
    lastComparison = Boolean.valueOf(isSetRegistrationDate()).compareTo(other.isSetRegistrationDate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRegistrationDate()) {
      lastComparison = TBaseHelper.compareTo(this.registrationDate, other.registrationDate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExpirationDate()).compareTo(other.isSetExpirationDate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExpirationDate()) {
      lastComparison = TBaseHelper.compareTo(this.expirationDate, other.expirationDate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLastIPAccessDate()).compareTo(other.isSetLastIPAccessDate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastIPAccessDate()) {
      lastComparison = TBaseHelper.compareTo(this.lastIPAccessDate, other.lastIPAccessDate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIpAccessExpirationDate()).compareTo(other.isSetIpAccessExpirationDate());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIpAccessExpirationDate()) {
      lastComparison = TBaseHelper.compareTo(this.ipAccessExpirationDate, other.ipAccessExpirationDate);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSteamID()).compareTo(other.isSetSteamID());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSteamID()) {
      lastComparison = TBaseHelper.compareTo(this.steamID, other.steamID);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // In this method isPremium's presence comes from its bit, whereas equals compares its value
    // without looking at the bit.
    lastComparison = Boolean.valueOf(isSetIsPremium()).compareTo(other.isSetIsPremium());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIsPremium()) {
      lastComparison = TBaseHelper.compareTo(this.isPremium, other.isPremium);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUid()).compareTo(other.isSetUid());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUid()) {
      lastComparison = TBaseHelper.compareTo(this.uid, other.uid);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSerialNumber()).compareTo(other.isSetSerialNumber());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSerialNumber()) {
      lastComparison = TBaseHelper.compareTo(this.serialNumber, other.serialNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPrivilegeLevel()).compareTo(other.isSetPrivilegeLevel());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPrivilegeLevel()) {
      lastComparison = TBaseHelper.compareTo(this.privilegeLevel, other.privilegeLevel);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetRegistrationTime()).compareTo(other.isSetRegistrationTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetRegistrationTime()) {
      // The longs are compared numerically. The comparison reaches this point only when both sides
      // have the time set, because the presence check above already returned otherwise.
      lastComparison = TBaseHelper.compareTo(this.registrationTime, other.registrationTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExpirationTime()).compareTo(other.isSetExpirationTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExpirationTime()) {
      lastComparison = TBaseHelper.compareTo(this.expirationTime, other.expirationTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLastIPAccessTime()).compareTo(other.isSetLastIPAccessTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLastIPAccessTime()) {
      lastComparison = TBaseHelper.compareTo(this.lastIPAccessTime, other.lastIPAccessTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIpAccessExpirationTime()).compareTo(other.isSetIpAccessExpirationTime());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIpAccessExpirationTime()) {
      lastComparison = TBaseHelper.compareTo(this.ipAccessExpirationTime, other.ipAccessExpirationTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Returns 0 only when all thirteen presence checks and all the compared values match.
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    // Returns null for an unknown id rather than throwing.
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    // Looks up the factory for the protocol's scheme class, either StandardScheme or TupleScheme,
    // and lets a new scheme object from it fill this record.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    // Uses the same scheme dispatch as read, so a record written with one scheme must be read back
    // with the same one.
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Prints the nine required fields even when they are null. The four times appear only when
    // their bits are set. For example, a record with only expirationTime set ends "...,
    // privilegeLevel:X, expirationTime:5)".
    StringBuilder sb = new StringBuilder("AccountInfo(");
    boolean first = true;

    sb.append("registrationDate:");
    if (this.registrationDate == null) {
      sb.append("null");
    } else {
      sb.append(this.registrationDate);
    }
    // first becomes false after the first field, so every later field is preceded by ", ".
    first = false;
    if (!first) sb.append(", ");
    sb.append("expirationDate:");
    if (this.expirationDate == null) {
      sb.append("null");
    } else {
      sb.append(this.expirationDate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("lastIPAccessDate:");
    if (this.lastIPAccessDate == null) {
      sb.append("null");
    } else {
      sb.append(this.lastIPAccessDate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("ipAccessExpirationDate:");
    if (this.ipAccessExpirationDate == null) {
      sb.append("null");
    } else {
      sb.append(this.ipAccessExpirationDate);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("steamID:");
    if (this.steamID == null) {
      sb.append("null");
    } else {
      sb.append(this.steamID);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("isPremium:");
    sb.append(this.isPremium);
    first = false;
    if (!first) sb.append(", ");
    sb.append("uid:");
    if (this.uid == null) {
      sb.append("null");
    } else {
      sb.append(this.uid);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("serialNumber:");
    if (this.serialNumber == null) {
      sb.append("null");
    } else {
      sb.append(this.serialNumber);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("privilegeLevel:");
    if (this.privilegeLevel == null) {
      sb.append("null");
    } else {
      sb.append(this.privilegeLevel);
    }
    first = false;
    // An unset time is left out instead of being printed as its stored number.
    if (isSetRegistrationTime()) {
      if (!first) sb.append(", ");
      sb.append("registrationTime:");
      sb.append(this.registrationTime);
      first = false;
    }
    if (isSetExpirationTime()) {
      if (!first) sb.append(", ");
      sb.append("expirationTime:");
      sb.append(this.expirationTime);
      first = false;
    }
    if (isSetLastIPAccessTime()) {
      if (!first) sb.append(", ");
      sb.append("lastIPAccessTime:");
      sb.append(this.lastIPAccessTime);
      first = false;
    }
    if (isSetIpAccessExpirationTime()) {
      if (!first) sb.append(", ");
      sb.append("ipAccessExpirationTime:");
      sb.append(this.ipAccessExpirationTime);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks only the eight required reference fields, in field-id order, and throws on the first
   * null. isPremium and the four times are not looked at here.
   */
  public void validate() throws TException {
    // check for required fields
    if (registrationDate == null) {
      // The message includes the whole record's toString output, so it shows which of the other
      // fields were filled in.
      throw new TProtocolException("Required field 'registrationDate' was not present! Struct: " + toString());
    }
    if (expirationDate == null) {
      throw new TProtocolException("Required field 'expirationDate' was not present! Struct: " + toString());
    }
    if (lastIPAccessDate == null) {
      throw new TProtocolException("Required field 'lastIPAccessDate' was not present! Struct: " + toString());
    }
    if (ipAccessExpirationDate == null) {
      throw new TProtocolException("Required field 'ipAccessExpirationDate' was not present! Struct: " + toString());
    }
    if (steamID == null) {
      throw new TProtocolException("Required field 'steamID' was not present! Struct: " + toString());
    }
    if (uid == null) {
      throw new TProtocolException("Required field 'uid' was not present! Struct: " + toString());
    }
    if (serialNumber == null) {
      throw new TProtocolException("Required field 'serialNumber' was not present! Struct: " + toString());
    }
    if (privilegeLevel == null) {
      throw new TProtocolException("Required field 'privilegeLevel' was not present! Struct: " + toString());
    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // Sends Java serialization through the Thrift compact protocol over the object stream, so
      // the stream carries the Thrift encoding of the fields instead of Java's default field
      // format.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      // Wraps the Thrift failure in an IOException, because writeObject may only throw
      // IOException. A validation error therefore reaches the serializer as an IOException.
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // java serialization doesn't call the default constructor, so the bit vector has to be created here
      __isset_bit_vector = new BitSet(1);
      // The capacity of 1 is only a hint; the BitSet grows when bits 1 to 4 are set. read goes
      // through the protocol's scheme, which for compact is the standard scheme, so the record is
      // validated on arrival.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private static class AccountInfoStandardSchemeFactory implements SchemeFactory {
    /**
     * Returns a new scheme object on every call, so the reads and writes of different calls share
     * no scheme instance.
     */
    public AccountInfoStandardScheme getScheme() {
      return new AccountInfoStandardScheme();
    }
  }

  private static class AccountInfoStandardScheme extends StandardScheme<AccountInfo> {

    /**
     * Reads tagged fields in any order until the STOP marker, then checks the required fields.
     * Fields with unknown ids or unexpected wire types are skipped rather than rejected.
     */
    public void read(TProtocol iprot, AccountInfo struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        // A STOP field marks the end of the struct and ends the loop. The writer emits it through
        // writeFieldStop.
        if (schemeField.type == TType.STOP) { 
          break;
        }
        // Dispatches on the wire id. If an id repeats in the data, the later value overwrites the
        // earlier one.
        switch (schemeField.id) {
          case 1: // REGISTRATION_DATE
            if (schemeField.type == TType.STRING) {
              struct.registrationDate = iprot.readString();
              // For a reference field, passing true does nothing. Presence already follows from
              // the non-null string just read.
              struct.setRegistrationDateIsSet(true);
            } else { 
              // A known id that arrives with a different wire type is skipped, not converted, and
              // the field stays unset.
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // EXPIRATION_DATE
            if (schemeField.type == TType.STRING) {
              struct.expirationDate = iprot.readString();
              struct.setExpirationDateIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // LAST_IPACCESS_DATE
            if (schemeField.type == TType.STRING) {
              struct.lastIPAccessDate = iprot.readString();
              struct.setLastIPAccessDateIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // IP_ACCESS_EXPIRATION_DATE
            if (schemeField.type == TType.STRING) {
              struct.ipAccessExpirationDate = iprot.readString();
              struct.setIpAccessExpirationDateIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // STEAM_ID
            if (schemeField.type == TType.STRING) {
              struct.steamID = iprot.readString();
              struct.setSteamIDIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // IS_PREMIUM
            if (schemeField.type == TType.BOOL) {
              struct.isPremium = iprot.readBool();
              struct.setIsPremiumIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // UID
            if (schemeField.type == TType.STRING) {
              struct.uid = iprot.readString();
              struct.setUidIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // SERIAL_NUMBER
            if (schemeField.type == TType.STRING) {
              struct.serialNumber = iprot.readString();
              struct.setSerialNumberIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // PRIVILEGE_LEVEL
            if (schemeField.type == TType.I32) {
              // The int is mapped through PrivilegeLevel.findByValue. Whatever that returns is
              // stored, and validate then checks that it is non-null.
              struct.privilegeLevel = PrivilegeLevel.findByValue(iprot.readI32());
              struct.setPrivilegeLevelIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // REGISTRATION_TIME
            if (schemeField.type == TType.I64) {
              struct.registrationTime = iprot.readI64();
              struct.setRegistrationTimeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // EXPIRATION_TIME
            if (schemeField.type == TType.I64) {
              struct.expirationTime = iprot.readI64();
              struct.setExpirationTimeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 12: // LAST_IPACCESS_TIME
            if (schemeField.type == TType.I64) {
              struct.lastIPAccessTime = iprot.readI64();
              struct.setLastIPAccessTimeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 13: // IP_ACCESS_EXPIRATION_TIME
            if (schemeField.type == TType.I64) {
              struct.ipAccessExpirationTime = iprot.readI64();
              struct.setIpAccessExpirationTimeIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Unknown ids are skipped whole, including nested content, so data that carries extra
          // fields can still be read.
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // check for required fields of primitive type, which can't be checked in the validate method
      if (!struct.isSetIsPremium()) {
        // This check runs before validate, so a missing isPremium is reported ahead of any missing
        // string field.
        throw new TProtocolException("Required field 'isPremium' was not found in serialized data! Struct: " + toString());
      }
      // Rejects the record if any required reference field is still null after all fields have
      // been read.
      struct.validate();
    }

    public void write(TProtocol oprot, AccountInfo struct) throws TException {
      // Validating first makes a record with a missing required field throw before any bytes are
      // written.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.registrationDate != null) {
        oprot.writeFieldBegin(REGISTRATION_DATE_FIELD_DESC);
        oprot.writeString(struct.registrationDate);
        oprot.writeFieldEnd();
      }
      if (struct.expirationDate != null) {
        oprot.writeFieldBegin(EXPIRATION_DATE_FIELD_DESC);
        oprot.writeString(struct.expirationDate);
        oprot.writeFieldEnd();
      }
      if (struct.lastIPAccessDate != null) {
        oprot.writeFieldBegin(LAST_IPACCESS_DATE_FIELD_DESC);
        oprot.writeString(struct.lastIPAccessDate);
        oprot.writeFieldEnd();
      }
      if (struct.ipAccessExpirationDate != null) {
        oprot.writeFieldBegin(IP_ACCESS_EXPIRATION_DATE_FIELD_DESC);
        oprot.writeString(struct.ipAccessExpirationDate);
        oprot.writeFieldEnd();
      }
      if (struct.steamID != null) {
        oprot.writeFieldBegin(STEAM_ID_FIELD_DESC);
        oprot.writeString(struct.steamID);
        oprot.writeFieldEnd();
      }
      // isPremium is written without checking its bit. A record that never set it is sent as
      // false.
      oprot.writeFieldBegin(IS_PREMIUM_FIELD_DESC);
      oprot.writeBool(struct.isPremium);
      oprot.writeFieldEnd();
      if (struct.uid != null) {
        oprot.writeFieldBegin(UID_FIELD_DESC);
        oprot.writeString(struct.uid);
        oprot.writeFieldEnd();
      }
      if (struct.serialNumber != null) {
        oprot.writeFieldBegin(SERIAL_NUMBER_FIELD_DESC);
        oprot.writeString(struct.serialNumber);
        oprot.writeFieldEnd();
      }
      if (struct.privilegeLevel != null) {
        oprot.writeFieldBegin(PRIVILEGE_LEVEL_FIELD_DESC);
        oprot.writeI32(struct.privilegeLevel.getValue());
        oprot.writeFieldEnd();
      }
      // Each optional time is written only when its bit is set, and the reader marks the field set
      // only when the field arrives.
      if (struct.isSetRegistrationTime()) {
        oprot.writeFieldBegin(REGISTRATION_TIME_FIELD_DESC);
        oprot.writeI64(struct.registrationTime);
        oprot.writeFieldEnd();
      }
      if (struct.isSetExpirationTime()) {
        oprot.writeFieldBegin(EXPIRATION_TIME_FIELD_DESC);
        oprot.writeI64(struct.expirationTime);
        oprot.writeFieldEnd();
      }
      if (struct.isSetLastIPAccessTime()) {
        oprot.writeFieldBegin(LAST_IPACCESS_TIME_FIELD_DESC);
        oprot.writeI64(struct.lastIPAccessTime);
        oprot.writeFieldEnd();
      }
      if (struct.isSetIpAccessExpirationTime()) {
        oprot.writeFieldBegin(IP_ACCESS_EXPIRATION_TIME_FIELD_DESC);
        oprot.writeI64(struct.ipAccessExpirationTime);
        oprot.writeFieldEnd();
      }
      // The STOP marker is what ends the reader's loop. Without it the reader would keep reading
      // past the struct.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class AccountInfoTupleSchemeFactory implements SchemeFactory {
    public AccountInfoTupleScheme getScheme() {
      return new AccountInfoTupleScheme();
    }
  }

  /**
   * Writes values by position with no field headers, so the writer and reader must keep exactly
   * the same order of fields.
   */
  private static class AccountInfoTupleScheme extends TupleScheme<AccountInfo> {

    @Override
    public void write(TProtocol prot, AccountInfo struct) throws TException {
      // The cast needs a TTupleProtocol. Any other protocol throws ClassCastException.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // The nine required values go out in field-id order with no presence check and no validate
      // call, and the reader reads them back in the same order.
      oprot.writeString(struct.registrationDate);
      oprot.writeString(struct.expirationDate);
      oprot.writeString(struct.lastIPAccessDate);
      oprot.writeString(struct.ipAccessExpirationDate);
      oprot.writeString(struct.steamID);
      oprot.writeBool(struct.isPremium);
      oprot.writeString(struct.uid);
      oprot.writeString(struct.serialNumber);
      // The enum is sent as its int value, and the reader turns it back with
      // PrivilegeLevel.findByValue.
      oprot.writeI32(struct.privilegeLevel.getValue());
      // Bit i is set when the i-th optional time in field-id order is present, matching the order
      // in optionals.
      BitSet optionals = new BitSet();
      if (struct.isSetRegistrationTime()) {
        optionals.set(0);
      }
      if (struct.isSetExpirationTime()) {
        optionals.set(1);
      }
      if (struct.isSetLastIPAccessTime()) {
        optionals.set(2);
      }
      if (struct.isSetIpAccessExpirationTime()) {
        optionals.set(3);
      }
      // Writes exactly four mask bits. For example, with registrationTime and lastIPAccessTime
      // set, bits 0 and 2 are written, followed by those two longs in that order.
      oprot.writeBitSet(optionals, 4);
      // Only present times follow the mask, in bit order. The reader uses the mask to know how
      // many longs come next.
      if (struct.isSetRegistrationTime()) {
        oprot.writeI64(struct.registrationTime);
      }
      if (struct.isSetExpirationTime()) {
        oprot.writeI64(struct.expirationTime);
      }
      if (struct.isSetLastIPAccessTime()) {
        oprot.writeI64(struct.lastIPAccessTime);
      }
      if (struct.isSetIpAccessExpirationTime()) {
        oprot.writeI64(struct.ipAccessExpirationTime);
      }
    }

    @Override
    public void read(TProtocol prot, AccountInfo struct) throws TException {
      // Like write, this needs a TTupleProtocol. The order of reads mirrors the order of writes in
      // the tuple writer.
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // The required fields are read unconditionally, and neither validate nor the isPremium check
      // runs in this reader.
      struct.registrationDate = iprot.readString();
      struct.setRegistrationDateIsSet(true);
      struct.expirationDate = iprot.readString();
      struct.setExpirationDateIsSet(true);
      struct.lastIPAccessDate = iprot.readString();
      struct.setLastIPAccessDateIsSet(true);
      struct.ipAccessExpirationDate = iprot.readString();
      struct.setIpAccessExpirationDateIsSet(true);
      struct.steamID = iprot.readString();
      struct.setSteamIDIsSet(true);
      struct.isPremium = iprot.readBool();
      struct.setIsPremiumIsSet(true);
      struct.uid = iprot.readString();
      struct.setUidIsSet(true);
      struct.serialNumber = iprot.readString();
      struct.setSerialNumberIsSet(true);
      struct.privilegeLevel = PrivilegeLevel.findByValue(iprot.readI32());
      struct.setPrivilegeLevelIsSet(true);
      // Reads the four-bit mask written by the tuple writer. Each set bit means one long follows,
      // in bit order.
      BitSet incoming = iprot.readBitSet(4);
      if (incoming.get(0)) {
        struct.registrationTime = iprot.readI64();
        struct.setRegistrationTimeIsSet(true);
      }
      if (incoming.get(1)) {
        struct.expirationTime = iprot.readI64();
        struct.setExpirationTimeIsSet(true);
      }
      if (incoming.get(2)) {
        struct.lastIPAccessTime = iprot.readI64();
        struct.setLastIPAccessTimeIsSet(true);
      }
      if (incoming.get(3)) {
        struct.ipAccessExpirationTime = iprot.readI64();
        struct.setIpAccessExpirationTimeIsSet(true);
      }
    }
  }

  /**
   * The standard writer uses these descriptors for the struct and field headers. Each one pairs a
   * name with the wire type and the id that the reader's case labels expect.
   */
  private static final TStruct STRUCT_DESC = new TStruct("AccountInfo");
  private static final TField REGISTRATION_DATE_FIELD_DESC = new TField("registrationDate", TType.STRING, (short)1);
  private static final TField EXPIRATION_DATE_FIELD_DESC = new TField("expirationDate", TType.STRING, (short)2);
  private static final TField LAST_IPACCESS_DATE_FIELD_DESC = new TField("lastIPAccessDate", TType.STRING, (short)3);
  private static final TField IP_ACCESS_EXPIRATION_DATE_FIELD_DESC = new TField("ipAccessExpirationDate", TType.STRING, (short)4);
  private static final TField STEAM_ID_FIELD_DESC = new TField("steamID", TType.STRING, (short)5);
  private static final TField IS_PREMIUM_FIELD_DESC = new TField("isPremium", TType.BOOL, (short)6);
  private static final TField UID_FIELD_DESC = new TField("uid", TType.STRING, (short)7);
  private static final TField SERIAL_NUMBER_FIELD_DESC = new TField("serialNumber", TType.STRING, (short)8);
  private static final TField PRIVILEGE_LEVEL_FIELD_DESC = new TField("privilegeLevel", TType.I32, (short)9);
  private static final TField REGISTRATION_TIME_FIELD_DESC = new TField("registrationTime", TType.I64, (short)10);
  private static final TField EXPIRATION_TIME_FIELD_DESC = new TField("expirationTime", TType.I64, (short)11);
  private static final TField LAST_IPACCESS_TIME_FIELD_DESC = new TField("lastIPAccessTime", TType.I64, (short)12);
  private static final TField IP_ACCESS_EXPIRATION_TIME_FIELD_DESC = new TField("ipAccessExpirationTime", TType.I64, (short)13);

  /**
   * Keyed by the scheme class a protocol reports. read and write look up the factory here, so a
   * protocol reporting any other scheme class finds no entry.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new AccountInfoStandardSchemeFactory());
    schemes.put(TupleScheme.class, new AccountInfoTupleSchemeFactory());
  }

}
