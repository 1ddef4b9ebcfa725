// Stand-in for the citation sync SDK's bibliographic content of a reference (com.dortevan.syncservices.thrift.type.ReferenceBiblioContent),
// which no registry serves. Written in the Thrift 0.9 style of the given structs, with only the
// members that the app (models.sharing.EndNote) and the given structs use.
package com.dortevan.syncservices.thrift.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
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
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;

/**
 * Unlike structs made by the Thrift compiler, this stub overrides neither equals, hashCode nor
 * toString. Two instances with the same field values are therefore unequal, hash by identity and
 * print as the class name plus a hash code. Generated structs compare and hash field by field and
 * print each set field. This stub also has no writeObject or readObject, so Java serialization
 * writes the public fields directly rather than going through TCompactProtocol as generated
 * structs do.
 */
public class ReferenceBiblioContent implements TBase<ReferenceBiblioContent, ReferenceBiblioContent._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("ReferenceBiblioContent");

  private static final TField REFERENCE_TYPE_FIELD_DESC = new TField("referenceType", TType.STRING, (short)1);
  private static final TField TITLE_FIELD_DESC = new TField("title", TType.STRING, (short)2);
  private static final TField AUTHORS_FIELD_DESC = new TField("authors", TType.LIST, (short)3);
  private static final TField YEAR_FIELD_DESC = new TField("year", TType.STRING, (short)4);
  private static final TField SECONDARY_TITLE_FIELD_DESC = new TField("secondaryTitle", TType.STRING, (short)5);
  private static final TField VOLUME_FIELD_DESC = new TField("volume", TType.STRING, (short)6);
  private static final TField NUMBER_FIELD_DESC = new TField("number", TType.STRING, (short)7);
  private static final TField PAGES_FIELD_DESC = new TField("pages", TType.STRING, (short)8);
  private static final TField DATE_FIELD_DESC = new TField("date", TType.STRING, (short)9);
  private static final TField ISBN_FIELD_DESC = new TField("isbn", TType.STRING, (short)10);
  private static final TField ELECTRONIC_RESOURCE_NUMBER_FIELD_DESC = new TField("electronicResourceNumber", TType.STRING, (short)11);
  private static final TField URL_FIELD_DESC = new TField("url", TType.LIST, (short)12);
  private static final TField NOTES_FIELD_DESC = new TField("notes", TType.STRING, (short)13);

  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    // Only the standard scheme is registered here, whereas Thrift 0.9 generated structs also
    // register a tuple scheme. With a TTupleProtocol, whose getScheme gives TupleScheme.class,
    // read and write find no factory in this map and fail with a NullPointerException. Protocols
    // that keep the default StandardScheme.class, such as binary, compact and JSON, work as usual.
    schemes.put(StandardScheme.class, new ReferenceBiblioContentStandardSchemeFactory());
  }

  public String referenceType; // optional
  public String title; // optional
  public List<String> authors; // optional
  public String year; // optional
  public String secondaryTitle; // optional
  public String volume; // optional
  public String number; // optional
  public String pages; // optional
  public String date; // optional
  public String isbn; // optional
  public String electronicResourceNumber; // optional
  public List<String> url; // optional
  public String notes; // optional

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    REFERENCE_TYPE((short)1, "referenceType"),
    TITLE((short)2, "title"),
    AUTHORS((short)3, "authors"),
    YEAR((short)4, "year"),
    SECONDARY_TITLE((short)5, "secondaryTitle"),
    VOLUME((short)6, "volume"),
    NUMBER((short)7, "number"),
    PAGES((short)8, "pages"),
    DATE((short)9, "date"),
    ISBN((short)10, "isbn"),
    ELECTRONIC_RESOURCE_NUMBER((short)11, "electronicResourceNumber"),
    URL((short)12, "url"),
    NOTES((short)13, "notes");

    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /** Find the _Fields constant that matches fieldId, or null if its not found. */
    public static _Fields findByThriftId(int fieldId) {
      switch(fieldId) {
        case 1: // REFERENCE_TYPE
          return REFERENCE_TYPE;
        case 2: // TITLE
          return TITLE;
        case 3: // AUTHORS
          return AUTHORS;
        case 4: // YEAR
          return YEAR;
        case 5: // SECONDARY_TITLE
          return SECONDARY_TITLE;
        case 6: // VOLUME
          return VOLUME;
        case 7: // NUMBER
          return NUMBER;
        case 8: // PAGES
          return PAGES;
        case 9: // DATE
          return DATE;
        case 10: // ISBN
          return ISBN;
        case 11: // ELECTRONIC_RESOURCE_NUMBER
          return ELECTRONIC_RESOURCE_NUMBER;
        case 12: // URL
          return URL;
        case 13: // NOTES
          return NOTES;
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
    tmpMap.put(_Fields.REFERENCE_TYPE, new FieldMetaData("referenceType", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.TITLE, new FieldMetaData("title", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.AUTHORS, new FieldMetaData("authors", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.YEAR, new FieldMetaData("year", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SECONDARY_TITLE, new FieldMetaData("secondaryTitle", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.VOLUME, new FieldMetaData("volume", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.NUMBER, new FieldMetaData("number", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.PAGES, new FieldMetaData("pages", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.DATE, new FieldMetaData("date", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.ISBN, new FieldMetaData("isbn", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.ELECTRONIC_RESOURCE_NUMBER, new FieldMetaData("electronicResourceNumber", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.URL, new FieldMetaData("url", TFieldRequirementType.OPTIONAL, 
        new ListMetaData(TType.LIST, new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.NOTES, new FieldMetaData("notes", TFieldRequirementType.OPTIONAL, 
        new FieldValueMetaData(TType.STRING)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(ReferenceBiblioContent.class, metaDataMap);
  }

  public ReferenceBiblioContent() {
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public ReferenceBiblioContent(ReferenceBiblioContent other) {
    if (other.referenceType != null) {
      this.referenceType = other.referenceType;
    }
    if (other.title != null) {
      this.title = other.title;
    }
    if (other.authors != null) {
      this.authors = new ArrayList<String>(other.authors);
    }
    if (other.year != null) {
      this.year = other.year;
    }
    if (other.secondaryTitle != null) {
      this.secondaryTitle = other.secondaryTitle;
    }
    if (other.volume != null) {
      this.volume = other.volume;
    }
    if (other.number != null) {
      this.number = other.number;
    }
    if (other.pages != null) {
      this.pages = other.pages;
    }
    if (other.date != null) {
      this.date = other.date;
    }
    if (other.isbn != null) {
      this.isbn = other.isbn;
    }
    if (other.electronicResourceNumber != null) {
      this.electronicResourceNumber = other.electronicResourceNumber;
    }
    if (other.url != null) {
      this.url = new ArrayList<String>(other.url);
    }
    if (other.notes != null) {
      this.notes = other.notes;
    }
  }

  public ReferenceBiblioContent deepCopy() {
    return new ReferenceBiblioContent(this);
  }

  @Override
  public void clear() {
    this.referenceType = null;
    this.title = null;
    this.authors = null;
    this.year = null;
    this.secondaryTitle = null;
    this.volume = null;
    this.number = null;
    this.pages = null;
    this.date = null;
    this.isbn = null;
    this.electronicResourceNumber = null;
    this.url = null;
    this.notes = null;
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case REFERENCE_TYPE:
      this.referenceType = (String)value;
      break;

    case TITLE:
      this.title = (String)value;
      break;

    case AUTHORS:
      this.authors = (List<String>)value;
      break;

    case YEAR:
      this.year = (String)value;
      break;

    case SECONDARY_TITLE:
      this.secondaryTitle = (String)value;
      break;

    case VOLUME:
      this.volume = (String)value;
      break;

    case NUMBER:
      this.number = (String)value;
      break;

    case PAGES:
      this.pages = (String)value;
      break;

    case DATE:
      this.date = (String)value;
      break;

    case ISBN:
      this.isbn = (String)value;
      break;

    case ELECTRONIC_RESOURCE_NUMBER:
      this.electronicResourceNumber = (String)value;
      break;

    case URL:
      this.url = (List<String>)value;
      break;

    case NOTES:
      this.notes = (String)value;
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case REFERENCE_TYPE:
      return this.referenceType;

    case TITLE:
      return this.title;

    case AUTHORS:
      return this.authors;

    case YEAR:
      return this.year;

    case SECONDARY_TITLE:
      return this.secondaryTitle;

    case VOLUME:
      return this.volume;

    case NUMBER:
      return this.number;

    case PAGES:
      return this.pages;

    case DATE:
      return this.date;

    case ISBN:
      return this.isbn;

    case ELECTRONIC_RESOURCE_NUMBER:
      return this.electronicResourceNumber;

    case URL:
      return this.url;

    case NOTES:
      return this.notes;

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case REFERENCE_TYPE:
      return this.referenceType != null;
    case TITLE:
      return this.title != null;
    case AUTHORS:
      return this.authors != null;
    case YEAR:
      return this.year != null;
    case SECONDARY_TITLE:
      return this.secondaryTitle != null;
    case VOLUME:
      return this.volume != null;
    case NUMBER:
      return this.number != null;
    case PAGES:
      return this.pages != null;
    case DATE:
      return this.date != null;
    case ISBN:
      return this.isbn != null;
    case ELECTRONIC_RESOURCE_NUMBER:
      return this.electronicResourceNumber != null;
    case URL:
      return this.url != null;
    case NOTES:
      return this.notes != null;
    }
    throw new IllegalStateException();
  }

  public int compareTo(ReferenceBiblioContent other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    lastComparison = Boolean.valueOf(this.referenceType != null).compareTo(other.referenceType != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.referenceType != null) {
      lastComparison = TBaseHelper.compareTo(this.referenceType, other.referenceType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.title != null).compareTo(other.title != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.title != null) {
      lastComparison = TBaseHelper.compareTo(this.title, other.title);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.authors != null).compareTo(other.authors != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.authors != null) {
      lastComparison = TBaseHelper.compareTo(this.authors, other.authors);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.year != null).compareTo(other.year != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.year != null) {
      lastComparison = TBaseHelper.compareTo(this.year, other.year);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.secondaryTitle != null).compareTo(other.secondaryTitle != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.secondaryTitle != null) {
      lastComparison = TBaseHelper.compareTo(this.secondaryTitle, other.secondaryTitle);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.volume != null).compareTo(other.volume != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.volume != null) {
      lastComparison = TBaseHelper.compareTo(this.volume, other.volume);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.number != null).compareTo(other.number != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.number != null) {
      lastComparison = TBaseHelper.compareTo(this.number, other.number);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.pages != null).compareTo(other.pages != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.pages != null) {
      lastComparison = TBaseHelper.compareTo(this.pages, other.pages);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.date != null).compareTo(other.date != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.date != null) {
      lastComparison = TBaseHelper.compareTo(this.date, other.date);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.isbn != null).compareTo(other.isbn != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.isbn != null) {
      lastComparison = TBaseHelper.compareTo(this.isbn, other.isbn);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.electronicResourceNumber != null).compareTo(other.electronicResourceNumber != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.electronicResourceNumber != null) {
      lastComparison = TBaseHelper.compareTo(this.electronicResourceNumber, other.electronicResourceNumber);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.url != null).compareTo(other.url != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.url != null) {
      lastComparison = TBaseHelper.compareTo(this.url, other.url);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(this.notes != null).compareTo(other.notes != null);
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (this.notes != null) {
      lastComparison = TBaseHelper.compareTo(this.notes, other.notes);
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

  private static class ReferenceBiblioContentStandardSchemeFactory implements SchemeFactory {
    public ReferenceBiblioContentStandardScheme getScheme() {
      return new ReferenceBiblioContentStandardScheme();
    }
  }

  private static class ReferenceBiblioContentStandardScheme extends StandardScheme<ReferenceBiblioContent> {

    public void read(TProtocol iprot, ReferenceBiblioContent struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // REFERENCE_TYPE
            if (schemeField.type == TType.STRING) {
              struct.referenceType = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // TITLE
            if (schemeField.type == TType.STRING) {
              struct.title = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // AUTHORS
            if (schemeField.type == TType.LIST) {
              {
                TList _list = iprot.readListBegin();
                struct.authors = new ArrayList<String>(_list.size);
                for (int _i = 0; _i < _list.size; ++_i)
                {
                  struct.authors.add(iprot.readString());
                }
                iprot.readListEnd();
              }
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // YEAR
            if (schemeField.type == TType.STRING) {
              struct.year = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // SECONDARY_TITLE
            if (schemeField.type == TType.STRING) {
              struct.secondaryTitle = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // VOLUME
            if (schemeField.type == TType.STRING) {
              struct.volume = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 7: // NUMBER
            if (schemeField.type == TType.STRING) {
              struct.number = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 8: // PAGES
            if (schemeField.type == TType.STRING) {
              struct.pages = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 9: // DATE
            if (schemeField.type == TType.STRING) {
              struct.date = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 10: // ISBN
            if (schemeField.type == TType.STRING) {
              struct.isbn = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 11: // ELECTRONIC_RESOURCE_NUMBER
            if (schemeField.type == TType.STRING) {
              struct.electronicResourceNumber = iprot.readString();
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 12: // URL
            if (schemeField.type == TType.LIST) {
              {
                TList _list = iprot.readListBegin();
                struct.url = new ArrayList<String>(_list.size);
                for (int _i = 0; _i < _list.size; ++_i)
                {
                  struct.url.add(iprot.readString());
                }
                iprot.readListEnd();
              }
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 13: // NOTES
            if (schemeField.type == TType.STRING) {
              struct.notes = iprot.readString();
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

    public void write(TProtocol oprot, ReferenceBiblioContent struct) throws TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.referenceType != null) {
        oprot.writeFieldBegin(REFERENCE_TYPE_FIELD_DESC);
        oprot.writeString(struct.referenceType);
        oprot.writeFieldEnd();
      }
      if (struct.title != null) {
        oprot.writeFieldBegin(TITLE_FIELD_DESC);
        oprot.writeString(struct.title);
        oprot.writeFieldEnd();
      }
      if (struct.authors != null) {
        oprot.writeFieldBegin(AUTHORS_FIELD_DESC);
        {
          oprot.writeListBegin(new TList(TType.STRING, struct.authors.size()));
          for (String _iter : struct.authors)
          {
            oprot.writeString(_iter);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.year != null) {
        oprot.writeFieldBegin(YEAR_FIELD_DESC);
        oprot.writeString(struct.year);
        oprot.writeFieldEnd();
      }
      if (struct.secondaryTitle != null) {
        oprot.writeFieldBegin(SECONDARY_TITLE_FIELD_DESC);
        oprot.writeString(struct.secondaryTitle);
        oprot.writeFieldEnd();
      }
      if (struct.volume != null) {
        oprot.writeFieldBegin(VOLUME_FIELD_DESC);
        oprot.writeString(struct.volume);
        oprot.writeFieldEnd();
      }
      if (struct.number != null) {
        oprot.writeFieldBegin(NUMBER_FIELD_DESC);
        oprot.writeString(struct.number);
        oprot.writeFieldEnd();
      }
      if (struct.pages != null) {
        oprot.writeFieldBegin(PAGES_FIELD_DESC);
        oprot.writeString(struct.pages);
        oprot.writeFieldEnd();
      }
      if (struct.date != null) {
        oprot.writeFieldBegin(DATE_FIELD_DESC);
        oprot.writeString(struct.date);
        oprot.writeFieldEnd();
      }
      if (struct.isbn != null) {
        oprot.writeFieldBegin(ISBN_FIELD_DESC);
        oprot.writeString(struct.isbn);
        oprot.writeFieldEnd();
      }
      if (struct.electronicResourceNumber != null) {
        oprot.writeFieldBegin(ELECTRONIC_RESOURCE_NUMBER_FIELD_DESC);
        oprot.writeString(struct.electronicResourceNumber);
        oprot.writeFieldEnd();
      }
      if (struct.url != null) {
        oprot.writeFieldBegin(URL_FIELD_DESC);
        {
          oprot.writeListBegin(new TList(TType.STRING, struct.url.size()));
          for (String _iter : struct.url)
          {
            oprot.writeString(_iter);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      if (struct.notes != null) {
        oprot.writeFieldBegin(NOTES_FIELD_DESC);
        oprot.writeString(struct.notes);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
