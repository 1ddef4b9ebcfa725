// Stand-in for the citation sync SDK's user store service (com.dortevan.syncservices.thrift.userstore.UserStore),
// which no registry serves. Written in the Thrift 0.9 style of the given structs, with only the
// members that the app (models.sharing.EndNote) and the given structs use.
package com.dortevan.syncservices.thrift.userstore;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

public class UserStore {

  public interface Iface {

    public AuthenticationResult authenticate(String username, String password, String consumerKey, String consumerSecret) throws TException;

  }

  public static class Client extends TServiceClient implements Iface {

    public Client(TProtocol prot)
    {
      super(prot, prot);
    }

    public Client(TProtocol iprot, TProtocol oprot) {
      super(iprot, oprot);
    }

    public AuthenticationResult authenticate(String username, String password, String consumerKey, String consumerSecret) throws TException
    {
      send_authenticate(username, password, consumerKey, consumerSecret);
      return recv_authenticate();
    }

    public void send_authenticate(String username, String password, String consumerKey, String consumerSecret) throws TException
    {
      authenticate_args args = new authenticate_args();
      args.username = username;
      args.password = password;
      args.consumerKey = consumerKey;
      args.consumerSecret = consumerSecret;
      sendBase("authenticate", args);
    }

    public AuthenticationResult recv_authenticate() throws TException
    {
      authenticate_result result = new authenticate_result();
      receiveBase(result, "authenticate");
      if (result.success != null) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "authenticate failed: unknown result");
    }
  }

  /**
   * Defines no equals or hashCode, so in this stub two instances count as equal only when they are
   * the same object, unlike structs that Thrift generates for Java, whose equals compares the
   * values field by field.
   */
  public static class authenticate_args implements TBase<authenticate_args, authenticate_args._Fields>, Serializable, Cloneable {
    private static final TStruct STRUCT_DESC = new TStruct("authenticate_args");

    private static final TField USERNAME_FIELD_DESC = new TField("username", TType.STRING, (short)1);
    private static final TField PASSWORD_FIELD_DESC = new TField("password", TType.STRING, (short)2);
    private static final TField CONSUMER_KEY_FIELD_DESC = new TField("consumerKey", TType.STRING, (short)3);
    private static final TField CONSUMER_SECRET_FIELD_DESC = new TField("consumerSecret", TType.STRING, (short)4);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new authenticate_argsStandardSchemeFactory());
    }

    public String username; // optional
    public String password; // optional
    public String consumerKey; // optional
    public String consumerSecret; // optional

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields implements TFieldIdEnum {
      USERNAME((short)1, "username"),
      PASSWORD((short)2, "password"),
      CONSUMER_KEY((short)3, "consumerKey"),
      CONSUMER_SECRET((short)4, "consumerSecret");

      private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

      static {
        for (_Fields field : EnumSet.allOf(_Fields.class)) {
          byName.put(field.getFieldName(), field);
        }
      }

      /** Find the _Fields constant that matches fieldId, or null if its not found. */
      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 1: // USERNAME
            return USERNAME;
          case 2: // PASSWORD
            return PASSWORD;
          case 3: // CONSUMER_KEY
            return CONSUMER_KEY;
          case 4: // CONSUMER_SECRET
            return CONSUMER_SECRET;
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
      tmpMap.put(_Fields.USERNAME, new FieldMetaData("username", TFieldRequirementType.OPTIONAL, 
          new FieldValueMetaData(TType.STRING)));
      tmpMap.put(_Fields.PASSWORD, new FieldMetaData("password", TFieldRequirementType.OPTIONAL, 
          new FieldValueMetaData(TType.STRING)));
      tmpMap.put(_Fields.CONSUMER_KEY, new FieldMetaData("consumerKey", TFieldRequirementType.OPTIONAL, 
          new FieldValueMetaData(TType.STRING)));
      tmpMap.put(_Fields.CONSUMER_SECRET, new FieldMetaData("consumerSecret", TFieldRequirementType.OPTIONAL, 
          new FieldValueMetaData(TType.STRING)));
      metaDataMap = Collections.unmodifiableMap(tmpMap);
      FieldMetaData.addStructMetaDataMap(authenticate_args.class, metaDataMap);
    }

    public authenticate_args() {
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public authenticate_args(authenticate_args other) {
      if (other.username != null) {
        this.username = other.username;
      }
      if (other.password != null) {
        this.password = other.password;
      }
      if (other.consumerKey != null) {
        this.consumerKey = other.consumerKey;
      }
      if (other.consumerSecret != null) {
        this.consumerSecret = other.consumerSecret;
      }
    }

    public authenticate_args deepCopy() {
      return new authenticate_args(this);
    }

    @Override
    public void clear() {
      this.username = null;
      this.password = null;
      this.consumerKey = null;
      this.consumerSecret = null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case USERNAME:
        this.username = (String)value;
        break;

      case PASSWORD:
        this.password = (String)value;
        break;

      case CONSUMER_KEY:
        this.consumerKey = (String)value;
        break;

      case CONSUMER_SECRET:
        this.consumerSecret = (String)value;
        break;

      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case USERNAME:
        return this.username;

      case PASSWORD:
        return this.password;

      case CONSUMER_KEY:
        return this.consumerKey;

      case CONSUMER_SECRET:
        return this.consumerSecret;

      }
      throw new IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case USERNAME:
        return this.username != null;
      case PASSWORD:
        return this.password != null;
      case CONSUMER_KEY:
        return this.consumerKey != null;
      case CONSUMER_SECRET:
        return this.consumerSecret != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(authenticate_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }

      int lastComparison = 0;

      lastComparison = Boolean.valueOf(this.username != null).compareTo(other.username != null);
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (this.username != null) {
        lastComparison = TBaseHelper.compareTo(this.username, other.username);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(this.password != null).compareTo(other.password != null);
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (this.password != null) {
        lastComparison = TBaseHelper.compareTo(this.password, other.password);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(this.consumerKey != null).compareTo(other.consumerKey != null);
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (this.consumerKey != null) {
        lastComparison = TBaseHelper.compareTo(this.consumerKey, other.consumerKey);
        if (lastComparison != 0) {
          return lastComparison;
        }
      }
      lastComparison = Boolean.valueOf(this.consumerSecret != null).compareTo(other.consumerSecret != null);
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (this.consumerSecret != null) {
        lastComparison = TBaseHelper.compareTo(this.consumerSecret, other.consumerSecret);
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

    private static class authenticate_argsStandardSchemeFactory implements SchemeFactory {
      public authenticate_argsStandardScheme getScheme() {
        return new authenticate_argsStandardScheme();
      }
    }

    private static class authenticate_argsStandardScheme extends StandardScheme<authenticate_args> {

      public void read(TProtocol iprot, authenticate_args struct) throws TException {
        TField schemeField;
        iprot.readStructBegin();
        while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == TType.STOP) { 
            break;
          }
          switch (schemeField.id) {
            case 1: // USERNAME
              if (schemeField.type == TType.STRING) {
                struct.username = iprot.readString();
              } else { 
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            case 2: // PASSWORD
              if (schemeField.type == TType.STRING) {
                struct.password = iprot.readString();
              } else { 
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            case 3: // CONSUMER_KEY
              if (schemeField.type == TType.STRING) {
                struct.consumerKey = iprot.readString();
              } else { 
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            case 4: // CONSUMER_SECRET
              if (schemeField.type == TType.STRING) {
                struct.consumerSecret = iprot.readString();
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

      public void write(TProtocol oprot, authenticate_args struct) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.username != null) {
          oprot.writeFieldBegin(USERNAME_FIELD_DESC);
          oprot.writeString(struct.username);
          oprot.writeFieldEnd();
        }
        if (struct.password != null) {
          oprot.writeFieldBegin(PASSWORD_FIELD_DESC);
          oprot.writeString(struct.password);
          oprot.writeFieldEnd();
        }
        if (struct.consumerKey != null) {
          oprot.writeFieldBegin(CONSUMER_KEY_FIELD_DESC);
          oprot.writeString(struct.consumerKey);
          oprot.writeFieldEnd();
        }
        if (struct.consumerSecret != null) {
          oprot.writeFieldBegin(CONSUMER_SECRET_FIELD_DESC);
          oprot.writeString(struct.consumerSecret);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  /**
   * Defines no equals or hashCode, so in this stub two results are equal only when they are the
   * same object, unlike structs that Thrift generates for Java, which compare their fields, here
   * success, by value.
   */
  public static class authenticate_result implements TBase<authenticate_result, authenticate_result._Fields>, Serializable, Cloneable {
    private static final TStruct STRUCT_DESC = new TStruct("authenticate_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new authenticate_resultStandardSchemeFactory());
    }

    public AuthenticationResult success; // optional

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields implements TFieldIdEnum {
      SUCCESS((short)0, "success");

      private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

      static {
        for (_Fields field : EnumSet.allOf(_Fields.class)) {
          byName.put(field.getFieldName(), field);
        }
      }

      /** Find the _Fields constant that matches fieldId, or null if its not found. */
      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 0: // SUCCESS
            return SUCCESS;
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
      tmpMap.put(_Fields.SUCCESS, new FieldMetaData("success", TFieldRequirementType.OPTIONAL, 
          new StructMetaData(TType.STRUCT, AuthenticationResult.class)));
      metaDataMap = Collections.unmodifiableMap(tmpMap);
      FieldMetaData.addStructMetaDataMap(authenticate_result.class, metaDataMap);
    }

    public authenticate_result() {
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public authenticate_result(authenticate_result other) {
      if (other.success != null) {
        this.success = new AuthenticationResult(other.success);
      }
    }

    public authenticate_result deepCopy() {
      return new authenticate_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (AuthenticationResult)value;
        break;

      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;

      }
      throw new IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case SUCCESS:
        return this.success != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(authenticate_result other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }

      int lastComparison = 0;

      lastComparison = Boolean.valueOf(this.success != null).compareTo(other.success != null);
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (this.success != null) {
        lastComparison = TBaseHelper.compareTo(this.success, other.success);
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

    private static class authenticate_resultStandardSchemeFactory implements SchemeFactory {
      public authenticate_resultStandardScheme getScheme() {
        return new authenticate_resultStandardScheme();
      }
    }

    private static class authenticate_resultStandardScheme extends StandardScheme<authenticate_result> {

      public void read(TProtocol iprot, authenticate_result struct) throws TException {
        TField schemeField;
        iprot.readStructBegin();
        while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == TType.STOP) { 
            break;
          }
          switch (schemeField.id) {
            case 0: // SUCCESS
              if (schemeField.type == TType.STRUCT) {
                struct.success = new AuthenticationResult();
                struct.success.read(iprot);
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

      public void write(TProtocol oprot, authenticate_result struct) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.success != null) {
          oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
          struct.success.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

}
