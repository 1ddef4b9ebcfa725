// Stand-in for the citation sync SDK's result of a sign-in (com.dortevan.syncservices.thrift.userstore.AuthenticationResult),
// which no registry serves. Written in the Thrift 0.9 style of the given structs, with only the
// members that the app (models.sharing.EndNote) and the given structs use.
package com.dortevan.syncservices.thrift.userstore;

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
 * Like the struct above, this stub overrides neither equals, hashCode nor toString, unlike
 * Thrift-generated structs, so two results carrying the same token are unequal and compare by
 * identity.
 */
public class AuthenticationResult implements TBase<AuthenticationResult, AuthenticationResult._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("AuthenticationResult");

  private static final TField AUTHENTICATION_TOKEN_FIELD_DESC = new TField("authenticationToken", TType.STRING, (short)1);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    // There is no tuple scheme entry, unlike Thrift 0.9 generated structs, so read or write
    // through a TTupleProtocol finds null here and throws a NullPointerException.
    schemes.put(StandardScheme.class, new AuthenticationResultStandardSchemeFactory());
  }

  public String authenticationToken; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    AUTHENTICATION_TOKEN((short)1, "authenticationToken");

    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /** Find the _Fields constant that matches fieldId, or null if its not found. */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // AUTHENTICATION_TOKEN
          return AUTHENTICATION_TOKEN;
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
    tmpMap.put(_Fields.AUTHENTICATION_TOKEN, new FieldMetaData("authenticationToken", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(AuthenticationResult.class, metaDataMap);
  }

  public AuthenticationResult() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public AuthenticationResult(AuthenticationResult other) {
    if (other.authenticationToken != null) {
      this.authenticationToken = other.authenticationToken;
    }
  }

  public AuthenticationResult deepCopy() {
    return new AuthenticationResult(this);
  }

  @Override
  public void clear() {
    this.authenticationToken = null;
  }

  public String getAuthenticationToken() {
    return this.authenticationToken;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case AUTHENTICATION_TOKEN:
      this.authenticationToken = (String)value;
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case AUTHENTICATION_TOKEN:
      return this.authenticationToken;

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case AUTHENTICATION_TOKEN:
      return this.authenticationToken != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(AuthenticationResult other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(this.authenticationToken != null).compareTo(other.authenticationToken != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.authenticationToken != null) {
      lastComparison = TBaseHelper.compareTo(this.authenticationToken, other.authenticationToken);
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

  private static class AuthenticationResultStandardSchemeFactory implements SchemeFactory {
    public AuthenticationResultStandardScheme getScheme() {
      return new AuthenticationResultStandardScheme();
    }
  }

  private static class AuthenticationResultStandardScheme extends StandardScheme<AuthenticationResult> {

    public void read(TProtocol iprot, AuthenticationResult struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // AUTHENTICATION_TOKEN
            if (schemeField.type == TType.STRING) {
              struct.authenticationToken = iprot.readString();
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

    public void write(TProtocol oprot, AuthenticationResult struct) throws TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.authenticationToken != null) {
        oprot.writeFieldBegin(AUTHENTICATION_TOKEN_FIELD_DESC);
        oprot.writeString(struct.authenticationToken);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
