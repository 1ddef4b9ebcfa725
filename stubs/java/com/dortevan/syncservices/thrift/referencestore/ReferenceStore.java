// Stand-in for the citation sync SDK's reference store service (com.dortevan.syncservices.thrift.referencestore.ReferenceStore),
// which no registry serves. Written in the Thrift 0.9 style of the given structs, with only the
// members that the app (models.sharing.EndNote) and the given structs use.
package com.dortevan.syncservices.thrift.referencestore;

import com.dortevan.syncservices.thrift.error.AuthenticationTokenException;
import com.dortevan.syncservices.thrift.type.Reference;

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
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

public class ReferenceStore {

  public interface Iface {

    public Reference createReference(Reference reference) throws AuthenticationTokenException, TException;

  }

  public static class Client extends TServiceClient implements Iface {

    public Client(TProtocol prot)
    {
      super(prot, prot);
    }

    public Client(TProtocol iprot, TProtocol oprot) {
      super(iprot, oprot);
    }

    public Reference createReference(Reference reference) throws AuthenticationTokenException, TException
    {
      send_createReference(reference);
      return recv_createReference();
    }

    public void send_createReference(Reference reference) throws TException
    {
      createReference_args args = new createReference_args();
      args.reference = reference;
      sendBase("createReference", args);
    }

    public Reference recv_createReference() throws AuthenticationTokenException, TException
    {
      createReference_result result = new createReference_result();
      receiveBase(result, "createReference");
      if (result.success != null) {
        return result.success;
      }
      if (result.authenticationTokenException != null) {
        throw result.authenticationTokenException;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "createReference failed: unknown result");
    }
  }

  public static class createReference_args implements TBase<createReference_args, createReference_args._Fields>, Serializable, Cloneable {
    private static final TStruct STRUCT_DESC = new TStruct("createReference_args");

    private static final TField REFERENCE_FIELD_DESC = new TField("reference", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new createReference_argsStandardSchemeFactory());
    }

    public Reference reference; // optional

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields implements TFieldIdEnum {
      REFERENCE((short)1, "reference");

      private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

      static {
        for (_Fields field : EnumSet.allOf(_Fields.class)) {
          byName.put(field.getFieldName(), field);
        }
      }

      /** Find the _Fields constant that matches fieldId, or null if its not found. */
      public static _Fields findByThriftId(int fieldId) {
        switch(fieldId) {
          case 1: // REFERENCE
            return REFERENCE;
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
      tmpMap.put(_Fields.REFERENCE, new FieldMetaData("reference", TFieldRequirementType.OPTIONAL, 
          new StructMetaData(TType.STRUCT, Reference.class)));
      metaDataMap = Collections.unmodifiableMap(tmpMap);
      FieldMetaData.addStructMetaDataMap(createReference_args.class, metaDataMap);
    }

    public createReference_args() {
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public createReference_args(createReference_args other) {
      if (other.reference != null) {
        this.reference = new Reference(other.reference);
      }
    }

    public createReference_args deepCopy() {
      return new createReference_args(this);
    }

    @Override
    public void clear() {
      this.reference = null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case REFERENCE:
        this.reference = (Reference)value;
        break;

      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case REFERENCE:
        return this.reference;

      }
      throw new IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    public boolean isSet(_Fields field) {
      if (field == null) {
        throw new IllegalArgumentException();
      }

      switch (field) {
      case REFERENCE:
        return this.reference != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(createReference_args other) {
      if (!getClass().equals(other.getClass())) {
        return getClass().getName().compareTo(other.getClass().getName());
      }

      int lastComparison = 0;

      lastComparison = Boolean.valueOf(this.reference != null).compareTo(other.reference != null);
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (this.reference != null) {
        lastComparison = TBaseHelper.compareTo(this.reference, other.reference);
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

    private static class createReference_argsStandardSchemeFactory implements SchemeFactory {
      public createReference_argsStandardScheme getScheme() {
        return new createReference_argsStandardScheme();
      }
    }

    private static class createReference_argsStandardScheme extends StandardScheme<createReference_args> {

      public void read(TProtocol iprot, createReference_args struct) throws TException {
        TField schemeField;
        iprot.readStructBegin();
        while (true)
        {
          schemeField = iprot.readFieldBegin();
          if (schemeField.type == TType.STOP) { 
            break;
          }
          switch (schemeField.id) {
            case 1: // REFERENCE
              if (schemeField.type == TType.STRUCT) {
                struct.reference = new Reference();
                struct.reference.read(iprot);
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

      public void write(TProtocol oprot, createReference_args struct) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.reference != null) {
          oprot.writeFieldBegin(REFERENCE_FIELD_DESC);
          struct.reference.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

  public static class createReference_result implements TBase<createReference_result, createReference_result._Fields>, Serializable, Cloneable {
    private static final TStruct STRUCT_DESC = new TStruct("createReference_result");

    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short)0);
    private static final TField AUTHENTICATION_TOKEN_EXCEPTION_FIELD_DESC = new TField("authenticationTokenException", TType.STRUCT, (short)1);

    private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
    static {
      schemes.put(StandardScheme.class, new createReference_resultStandardSchemeFactory());
    }

    public Reference success; // optional
    public AuthenticationTokenException authenticationTokenException; // optional

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields implements TFieldIdEnum {
      SUCCESS((short)0, "success"),
      AUTHENTICATION_TOKEN_EXCEPTION((short)1, "authenticationTokenException");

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
          case 1: // AUTHENTICATION_TOKEN_EXCEPTION
            return AUTHENTICATION_TOKEN_EXCEPTION;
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
          new StructMetaData(TType.STRUCT, Reference.class)));
      tmpMap.put(_Fields.AUTHENTICATION_TOKEN_EXCEPTION, new FieldMetaData("authenticationTokenException", TFieldRequirementType.OPTIONAL, 
          new StructMetaData(TType.STRUCT, AuthenticationTokenException.class)));
      metaDataMap = Collections.unmodifiableMap(tmpMap);
      FieldMetaData.addStructMetaDataMap(createReference_result.class, metaDataMap);
    }

    public createReference_result() {
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public createReference_result(createReference_result other) {
      if (other.success != null) {
        this.success = new Reference(other.success);
      }
      if (other.authenticationTokenException != null) {
        this.authenticationTokenException = new AuthenticationTokenException(other.authenticationTokenException);
      }
    }

    public createReference_result deepCopy() {
      return new createReference_result(this);
    }

    @Override
    public void clear() {
      this.success = null;
      this.authenticationTokenException = null;
    }

    public void setFieldValue(_Fields field, Object value) {
      switch (field) {
      case SUCCESS:
        this.success = (Reference)value;
        break;

      case AUTHENTICATION_TOKEN_EXCEPTION:
        this.authenticationTokenException = (AuthenticationTokenException)value;
        break;

      }
    }

    public Object getFieldValue(_Fields field) {
      switch (field) {
      case SUCCESS:
        return this.success;

      case AUTHENTICATION_TOKEN_EXCEPTION:
        return this.authenticationTokenException;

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
      case AUTHENTICATION_TOKEN_EXCEPTION:
        return this.authenticationTokenException != null;
      }
      throw new IllegalStateException();
    }

    public int compareTo(createReference_result other) {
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
      lastComparison = Boolean.valueOf(this.authenticationTokenException != null).compareTo(other.authenticationTokenException != null);
      if (lastComparison != 0) {
        return lastComparison;
      }
      if (this.authenticationTokenException != null) {
        lastComparison = TBaseHelper.compareTo(this.authenticationTokenException, other.authenticationTokenException);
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

    private static class createReference_resultStandardSchemeFactory implements SchemeFactory {
      public createReference_resultStandardScheme getScheme() {
        return new createReference_resultStandardScheme();
      }
    }

    private static class createReference_resultStandardScheme extends StandardScheme<createReference_result> {

      public void read(TProtocol iprot, createReference_result struct) throws TException {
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
                struct.success = new Reference();
                struct.success.read(iprot);
              } else { 
                TProtocolUtil.skip(iprot, schemeField.type);
              }
              break;
            case 1: // AUTHENTICATION_TOKEN_EXCEPTION
              if (schemeField.type == TType.STRUCT) {
                struct.authenticationTokenException = new AuthenticationTokenException();
                struct.authenticationTokenException.read(iprot);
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

      public void write(TProtocol oprot, createReference_result struct) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (struct.success != null) {
          oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
          struct.success.write(oprot);
          oprot.writeFieldEnd();
        }
        if (struct.authenticationTokenException != null) {
          oprot.writeFieldBegin(AUTHENTICATION_TOKEN_EXCEPTION_FIELD_DESC);
          struct.authenticationTokenException.write(oprot);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
      }
    }
  }

}
