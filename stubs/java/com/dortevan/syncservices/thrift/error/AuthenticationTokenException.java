// Stand-in for the citation sync SDK's error for a rejected authentication token (com.dortevan.syncservices.thrift.error.AuthenticationTokenException),
// which no registry serves. Written in the Thrift 0.9 style of the given structs, with only the
// members that the app (models.sharing.EndNote) and the given structs use.
package com.dortevan.syncservices.thrift.error;

import java.io.Serializable;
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
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

/**
 * Unlike Thrift 0.9 generated structs, this stub does not override equals or hashCode, so two
 * instances with the same message are not equal.
 */
public class AuthenticationTokenException extends TException implements TBase<AuthenticationTokenException, AuthenticationTokenException._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("AuthenticationTokenException");

  private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRING, (short)1);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    // Only the standard scheme is registered. Thrift 0.9 generated code also registers a tuple
    // scheme, so reading or writing through TTupleProtocol finds no factory here and throws
    // NullPointerException.
    schemes.put(StandardScheme.class, new AuthenticationTokenExceptionStandardSchemeFactory());
  }

  /**
   * There is no getMessage accessor for this field as generated code would have, and the
   * constructors never pass the text to the superclass, so Throwable.getMessage() returns null
   * even when message is set.
   */
  public String message; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    MESSAGE((short)1, "message");

    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /** Find the _Fields constant that matches fieldId, or null if its not found. */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // MESSAGE
          return MESSAGE;
        default:
          return null;
      }
    }

    /** Find the _Fields constant that matches name, or null if its not found. */
    public static _Fields findByName(String name) {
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

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.MESSAGE, new FieldMetaData("message", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(AuthenticationTokenException.class, metaDataMap);
  }

  public AuthenticationTokenException() {
  }

  public AuthenticationTokenException(String message) {
    this();
    this.message = message;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public AuthenticationTokenException(AuthenticationTokenException other) {
    if (other.message != null) {
      this.message = other.message;
    }
  }

  public AuthenticationTokenException deepCopy() {
    return new AuthenticationTokenException(this);
  }

  @Override
  public void clear() {
    this.message = null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case MESSAGE:
      this.message = (String)value;
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case MESSAGE:
      return this.message;

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case MESSAGE:
      return this.message != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(AuthenticationTokenException other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(this.message != null).compareTo(other.message != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.message != null) {
      lastComparison = TBaseHelper.compareTo(this.message, other.message);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  private static class AuthenticationTokenExceptionStandardSchemeFactory implements SchemeFactory {
    public AuthenticationTokenExceptionStandardScheme getScheme() {
      return new AuthenticationTokenExceptionStandardScheme();
    }
  }

  private static class AuthenticationTokenExceptionStandardScheme extends StandardScheme<AuthenticationTokenException> {

    public void read(TProtocol iprot, AuthenticationTokenException struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // MESSAGE
            if (schemeField.type == TType.STRING) {
              struct.message = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot, AuthenticationTokenException struct) throws TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.message != null) {
        oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
        oprot.writeString(struct.message);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
