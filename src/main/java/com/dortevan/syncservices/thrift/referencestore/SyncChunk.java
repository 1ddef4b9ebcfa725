/*
 * Defines a Thrift struct for one chunk of sync data: three optional 64-bit counters or
 * timestamps, two lists of Group and Reference structs, and four lists of string ids marked as
 * expunged. The three longs record presence in a private bit vector, while each list counts as
 * present exactly when it is non-null. read and write look up a scheme factory by the protocol's
 * scheme class. The standard scheme writes tagged fields ended by a stop marker; the tuple scheme
 * writes a 9-bit presence mask followed by the present values only. Java serialization goes
 * through the same write and read, using the compact protocol over the object stream.
 */
package com.dortevan.syncservices.thrift.referencestore;

import com.dortevan.syncservices.thrift.type.Group;
import com.dortevan.syncservices.thrift.type.Reference;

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
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Implements TBase so generic Thrift code can read, write, copy, compare and inspect fields
 * through _Fields, and Serializable so Java serialization goes through the private writeObject and
 * readObject below.
 */
public class SyncChunk implements TBase<SyncChunk, SyncChunk._Fields>, Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("SyncChunk");
  /**
   * In each descriptor the byte is the Thrift wire type (10 for i64, 15 for list) and the short is
   * the field id. The standard scheme writes these ids and matches them again when reading.
   */
  private static final TField CURRENT_TIME_FIELD_DESC = new TField("currentTime", (byte)10, (short)1);
  private static final TField CHUNK_HIGH_USN_FIELD_DESC = new TField("chunkHighUSN", (byte)10, (short)2);
  private static final TField UPDATE_COUNT_FIELD_DESC = new TField("updateCount", (byte)10, (short)3);
  private static final TField GROUPS_FIELD_DESC = new TField("groups", (byte)15, (short)4);
  private static final TField REFERENCES_FIELD_DESC = new TField("references", (byte)15, (short)5);
  private static final TField EXPUNGED_GROUPS_FIELD_DESC = new TField("expungedGroups", (byte)15, (short)6);
  private static final TField EXPUNGED_REFERENCES_FIELD_DESC = new TField("expungedReferences", (byte)15, (short)7);
  private static final TField EXPUNGED_FILE_RESOURCES_FIELD_DESC = new TField("expungedFileResources", (byte)15, (short)8);
  private static final TField EXPUNGED_FIGURE_RESOURCES_FIELD_DESC = new TField("expungedFigureResources", (byte)15, (short)9);
  /**
   * Keyed by the scheme class that a protocol reports from getScheme(). read and write pick their
   * codec here, so a protocol whose scheme class is not in this map has no entry to use.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap();
  public long currentTime;
  
  static
  {
    // Both factories are registered in a static block, so they are in place before any instance
    // can call read or write.
    schemes.put(StandardScheme.class, new SyncChunkStandardSchemeFactory());
    schemes.put(TupleScheme.class, new SyncChunkTupleSchemeFactory());
  }
  /**
   * Like currentTime and updateCount, this is a primitive that cannot be null, so whether it is
   * set is tracked in __isset_bit_vector and not by its value; 0 can be a real value.
   */
  public long chunkHighUSN;
  public long updateCount;
  /**
   * Each list field is unset when null and set when non-null, so an empty list still counts as
   * present and is written as a zero-length list.
   */
  public List<Group> groups;
  public List<Reference> references;
  public List<String> expungedGroups;
  public List<String> expungedReferences;
  public List<String> expungedFileResources;
  public List<String> expungedFigureResources;
  /**
   * Bit positions in __isset_bit_vector: 0 for currentTime, 1 for chunkHighUSN, 2 for updateCount.
   * The accessors below use these literal positions directly, so any change here must be matched
   * there.
   */
  private static final int __CURRENTTIME_ISSET_ID = 0;
  private static final int __CHUNKHIGHUSN_ISSET_ID = 1;
  private static final int __UPDATECOUNT_ISSET_ID = 2;
  /**
   * Holds presence only for the three long fields; the list fields do not use it.
   */
  private BitSet __isset_bit_vector = new BitSet(3);
  private _Fields[] optionals = { _Fields.CURRENT_TIME, _Fields.CHUNK_HIGH_USN, _Fields.UPDATE_COUNT, _Fields.GROUPS, _Fields.REFERENCES, _Fields.EXPUNGED_GROUPS, _Fields.EXPUNGED_REFERENCES, _Fields.EXPUNGED_FILE_RESOURCES, _Fields.EXPUNGED_FIGURE_RESOURCES };

  public static final Map<_Fields, FieldMetaData> metaDataMap;

  static
  {
    // An EnumMap keeps entries in _Fields declaration order, which is also field-id order. It is
    // wrapped unmodifiable before it is published.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    // The requirement byte 2 marks every field as optional; the string names the typedef the field
    // was declared with, such as ServerTime or USN.
    tmpMap.put(_Fields.CURRENT_TIME, new FieldMetaData("currentTime", (byte)2, new FieldValueMetaData((byte)10, "ServerTime")));
    tmpMap.put(_Fields.CHUNK_HIGH_USN, new FieldMetaData("chunkHighUSN", (byte)2, new FieldValueMetaData((byte)10, "USN")));
    tmpMap.put(_Fields.UPDATE_COUNT, new FieldMetaData("updateCount", (byte)2, new FieldValueMetaData((byte)10)));
    tmpMap.put(_Fields.GROUPS, new FieldMetaData("groups", (byte)2, new ListMetaData((byte)15, new StructMetaData((byte)12, Group.class))));
    tmpMap.put(_Fields.REFERENCES, new FieldMetaData("references", (byte)2, new ListMetaData((byte)15, new StructMetaData((byte)12, Reference.class))));
    tmpMap.put(_Fields.EXPUNGED_GROUPS, new FieldMetaData("expungedGroups", (byte)2, new ListMetaData((byte)15, new FieldValueMetaData((byte)11, "Guid"))));
    tmpMap.put(_Fields.EXPUNGED_REFERENCES, new FieldMetaData("expungedReferences", (byte)2, new ListMetaData((byte)15, new FieldValueMetaData((byte)11, "Guid"))));
    tmpMap.put(_Fields.EXPUNGED_FILE_RESOURCES, new FieldMetaData("expungedFileResources", (byte)2, new ListMetaData((byte)15, new FieldValueMetaData((byte)11, "Guid"))));
    tmpMap.put(_Fields.EXPUNGED_FIGURE_RESOURCES, new FieldMetaData("expungedFigureResources", (byte)2, new ListMetaData((byte)15, new FieldValueMetaData((byte)11, "Guid"))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the field metadata under this class so Thrift utilities can find it by class
    // without an instance.
    FieldMetaData.addStructMetaDataMap(SyncChunk.class, metaDataMap);
  }

  /**
   * Starts with every field unset: longs are 0 with their bits clear, and lists are null.
   */
  public SyncChunk()
  {
  }

  /**
   * Copy constructor used by deepCopy. It copies presence bits and primitives directly, gives each
   * present list a new ArrayList, and copies Group and Reference elements through their own copy
   * constructors, so changes to the copy's structs do not reach the source. String elements are
   * immutable, so the same instances are reused.
   */
  public SyncChunk(SyncChunk other)
  {
    // Clears before OR-ing so the result holds exactly the source's bits, whatever this instance's
    // vector held.
    this.__isset_bit_vector.clear();
    this.__isset_bit_vector.or(other.__isset_bit_vector);
    this.currentTime = other.currentTime;
    this.chunkHighUSN = other.chunkHighUSN;
    this.updateCount = other.updateCount;
    if (other.isSetGroups()) {
      // The new list is built only when the source list is non-null, so an unset list stays null
      // in the copy and keeps reporting unset.
      List __this__groups = new ArrayList();
      for (Group other_element : other.groups) {
        __this__groups.add(new Group(other_element));
      }
      this.groups = __this__groups;
    }
    if (other.isSetReferences()) {
      List __this__references = new ArrayList();
      for (Reference other_element : other.references) {
        __this__references.add(new Reference(other_element));
      }
      this.references = __this__references;
    }
    if (other.isSetExpungedGroups()) {
      List __this__expungedGroups = new ArrayList();
      for (String other_element : other.expungedGroups) {
        __this__expungedGroups.add(other_element);
      }
      this.expungedGroups = __this__expungedGroups;
    }
    if (other.isSetExpungedReferences()) {
      List __this__expungedReferences = new ArrayList();
      for (String other_element : other.expungedReferences) {
        __this__expungedReferences.add(other_element);
      }
      this.expungedReferences = __this__expungedReferences;
    }
    if (other.isSetExpungedFileResources()) {
      List __this__expungedFileResources = new ArrayList();
      for (String other_element : other.expungedFileResources) {
        __this__expungedFileResources.add(other_element);
      }
      this.expungedFileResources = __this__expungedFileResources;
    }
    if (other.isSetExpungedFigureResources()) {
      List __this__expungedFigureResources = new ArrayList();
      for (String other_element : other.expungedFigureResources) {
        __this__expungedFigureResources.add(other_element);
      }
      this.expungedFigureResources = __this__expungedFigureResources;
    }
  }

  /**
   * Returns an independent copy through the copy constructor above, with the same field-by-field
   * sharing rules.
   */
  public SyncChunk deepCopy()
  {
    return new SyncChunk(this);
  }

  /**
   * Returns the instance to the state of a new SyncChunk(): the three presence bits are cleared
   * with their values zeroed, and every list is set to null.
   */
  public void clear()
  {
    setCurrentTimeIsSet(false);
    this.currentTime = 0L;
    setChunkHighUSNIsSet(false);
    this.chunkHighUSN = 0L;
    setUpdateCountIsSet(false);
    this.updateCount = 0L;
    this.groups = null;
    this.references = null;
    this.expungedGroups = null;
    this.expungedReferences = null;
    this.expungedFileResources = null;
    this.expungedFigureResources = null;
  }

  public long getCurrentTime()
  {
    return this.currentTime;
  }

  /**
   * Sets the presence bit along with the value, so setCurrentTime(0) still counts as set and is
   * serialized. Returns this so calls can be chained.
   */
  public SyncChunk setCurrentTime(long currentTime) {
    this.currentTime = currentTime;
    setCurrentTimeIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit and leaves the stored value; getCurrentTime still returns the old
   * number, but equals, compareTo, toString and both writers treat the field as absent.
   */
  public void unsetCurrentTime() {
    this.__isset_bit_vector.clear(0);
  }

  public boolean isSetCurrentTime()
  {
    return this.__isset_bit_vector.get(0);
  }

  /**
   * Used by both read schemes after assigning the field directly, since that assignment does not
   * touch the bit.
   */
  public void setCurrentTimeIsSet(boolean value) {
    this.__isset_bit_vector.set(0, value);
  }

  public long getChunkHighUSN() {
    return this.chunkHighUSN;
  }

  public SyncChunk setChunkHighUSN(long chunkHighUSN) {
    this.chunkHighUSN = chunkHighUSN;
    setChunkHighUSNIsSet(true);
    return this;
  }

  public void unsetChunkHighUSN() {
    this.__isset_bit_vector.clear(1);
  }

  public boolean isSetChunkHighUSN()
  {
    return this.__isset_bit_vector.get(1);
  }

  public void setChunkHighUSNIsSet(boolean value) {
    this.__isset_bit_vector.set(1, value);
  }

  public long getUpdateCount() {
    return this.updateCount;
  }

  public SyncChunk setUpdateCount(long updateCount) {
    this.updateCount = updateCount;
    setUpdateCountIsSet(true);
    return this;
  }

  public void unsetUpdateCount() {
    this.__isset_bit_vector.clear(2);
  }

  public boolean isSetUpdateCount()
  {
    return this.__isset_bit_vector.get(2);
  }

  public void setUpdateCountIsSet(boolean value) {
    this.__isset_bit_vector.set(2, value);
  }

  /**
   * Reports 0 for a null list, so callers cannot tell an unset list from an empty one by size
   * alone; isSetGroups makes that distinction.
   */
  public int getGroupsSize() {
    return this.groups == null ? 0 : this.groups.size();
  }

  /**
   * Returns null, not an empty iterator, when the list is unset, so callers must check before
   * iterating.
   */
  public Iterator<Group> getGroupsIterator() {
    return this.groups == null ? null : this.groups.iterator();
  }

  /**
   * Creates the list on first use, which also makes groups count as set from this call on.
   */
  public void addToGroups(Group elem) {
    if (this.groups == null) {
      this.groups = new ArrayList();
    }
    this.groups.add(elem);
  }

  public List<Group> getGroups() {
    return this.groups;
  }

  /**
   * Stores the caller's list itself, not a copy, so later changes the caller makes to that list
   * show up here. Passing null unsets the field.
   */
  public SyncChunk setGroups(List<Group> groups) {
    this.groups = groups;
    return this;
  }

  public void unsetGroups() {
    this.groups = null;
  }

  public boolean isSetGroups()
  {
    return this.groups != null;
  }

  /**
   * Only false has an effect (it nulls the list); true does nothing, because presence follows from
   * the list being non-null.
   */
  public void setGroupsIsSet(boolean value) {
    if (!value)
      this.groups = null;
  }

  public int getReferencesSize()
  {
    return this.references == null ? 0 : this.references.size();
  }

  public Iterator<Reference> getReferencesIterator() {
    return this.references == null ? null : this.references.iterator();
  }

  public void addToReferences(Reference elem) {
    if (this.references == null) {
      this.references = new ArrayList();
    }
    this.references.add(elem);
  }

  public List<Reference> getReferences() {
    return this.references;
  }

  public SyncChunk setReferences(List<Reference> references) {
    this.references = references;
    return this;
  }

  public void unsetReferences() {
    this.references = null;
  }

  public boolean isSetReferences()
  {
    return this.references != null;
  }

  public void setReferencesIsSet(boolean value) {
    if (!value)
      this.references = null;
  }

  public int getExpungedGroupsSize()
  {
    return this.expungedGroups == null ? 0 : this.expungedGroups.size();
  }

  public Iterator<String> getExpungedGroupsIterator() {
    return this.expungedGroups == null ? null : this.expungedGroups.iterator();
  }

  public void addToExpungedGroups(String elem) {
    if (this.expungedGroups == null) {
      this.expungedGroups = new ArrayList();
    }
    this.expungedGroups.add(elem);
  }

  public List<String> getExpungedGroups() {
    return this.expungedGroups;
  }

  public SyncChunk setExpungedGroups(List<String> expungedGroups) {
    this.expungedGroups = expungedGroups;
    return this;
  }

  public void unsetExpungedGroups() {
    this.expungedGroups = null;
  }

  public boolean isSetExpungedGroups()
  {
    return this.expungedGroups != null;
  }

  public void setExpungedGroupsIsSet(boolean value) {
    if (!value)
      this.expungedGroups = null;
  }

  public int getExpungedReferencesSize()
  {
    return this.expungedReferences == null ? 0 : this.expungedReferences.size();
  }

  public Iterator<String> getExpungedReferencesIterator() {
    return this.expungedReferences == null ? null : this.expungedReferences.iterator();
  }

  public void addToExpungedReferences(String elem) {
    if (this.expungedReferences == null) {
      this.expungedReferences = new ArrayList();
    }
    this.expungedReferences.add(elem);
  }

  public List<String> getExpungedReferences() {
    return this.expungedReferences;
  }

  public SyncChunk setExpungedReferences(List<String> expungedReferences) {
    this.expungedReferences = expungedReferences;
    return this;
  }

  public void unsetExpungedReferences() {
    this.expungedReferences = null;
  }

  public boolean isSetExpungedReferences()
  {
    return this.expungedReferences != null;
  }

  public void setExpungedReferencesIsSet(boolean value) {
    if (!value)
      this.expungedReferences = null;
  }

  public int getExpungedFileResourcesSize()
  {
    return this.expungedFileResources == null ? 0 : this.expungedFileResources.size();
  }

  public Iterator<String> getExpungedFileResourcesIterator() {
    return this.expungedFileResources == null ? null : this.expungedFileResources.iterator();
  }

  public void addToExpungedFileResources(String elem) {
    if (this.expungedFileResources == null) {
      this.expungedFileResources = new ArrayList();
    }
    this.expungedFileResources.add(elem);
  }

  public List<String> getExpungedFileResources() {
    return this.expungedFileResources;
  }

  public SyncChunk setExpungedFileResources(List<String> expungedFileResources) {
    this.expungedFileResources = expungedFileResources;
    return this;
  }

  public void unsetExpungedFileResources() {
    this.expungedFileResources = null;
  }

  public boolean isSetExpungedFileResources()
  {
    return this.expungedFileResources != null;
  }

  public void setExpungedFileResourcesIsSet(boolean value) {
    if (!value)
      this.expungedFileResources = null;
  }

  public int getExpungedFigureResourcesSize()
  {
    return this.expungedFigureResources == null ? 0 : this.expungedFigureResources.size();
  }

  public Iterator<String> getExpungedFigureResourcesIterator() {
    return this.expungedFigureResources == null ? null : this.expungedFigureResources.iterator();
  }

  public void addToExpungedFigureResources(String elem) {
    if (this.expungedFigureResources == null) {
      this.expungedFigureResources = new ArrayList();
    }
    this.expungedFigureResources.add(elem);
  }

  public List<String> getExpungedFigureResources() {
    return this.expungedFigureResources;
  }

  public SyncChunk setExpungedFigureResources(List<String> expungedFigureResources) {
    this.expungedFigureResources = expungedFigureResources;
    return this;
  }

  public void unsetExpungedFigureResources() {
    this.expungedFigureResources = null;
  }

  public boolean isSetExpungedFigureResources()
  {
    return this.expungedFigureResources != null;
  }

  public void setExpungedFigureResourcesIsSet(boolean value) {
    if (!value)
      this.expungedFigureResources = null;
  }

  /**
   * Generic setter keyed by _Fields. A null value unsets the field; otherwise the value is cast to
   * Long for the three counters or to List for the rest, so a value of the wrong type throws
   * ClassCastException. A null field throws NullPointerException from the switch.
   */
  public void setFieldValue(_Fields field, Object value)
  {
    switch (field) {
    case CURRENT_TIME:
      if (value == null) {
        unsetCurrentTime(); } else {
        // Goes through the typed setter so the presence bit is set as well as the value.
        setCurrentTime(((Long)value).longValue());
      }
      break;
    case CHUNK_HIGH_USN:
      if (value == null) {
        unsetChunkHighUSN(); } else {
        setChunkHighUSN(((Long)value).longValue());
      }
      break;
    case UPDATE_COUNT:
      if (value == null) {
        unsetUpdateCount(); } else {
        setUpdateCount(((Long)value).longValue());
      }
      break;
    case GROUPS:
      if (value == null) {
        unsetGroups(); } else {
        setGroups((List)value);
      }
      break;
    case REFERENCES:
      if (value == null) {
        unsetReferences(); } else {
        setReferences((List)value);
      }
      break;
    case EXPUNGED_GROUPS:
      if (value == null) {
        unsetExpungedGroups(); } else {
        setExpungedGroups((List)value);
      }
      break;
    case EXPUNGED_REFERENCES:
      if (value == null) {
        unsetExpungedReferences(); } else {
        setExpungedReferences((List)value);
      }
      break;
    case EXPUNGED_FILE_RESOURCES:
      if (value == null) {
        unsetExpungedFileResources(); } else {
        setExpungedFileResources((List)value);
      }
      break;
    case EXPUNGED_FIGURE_RESOURCES:
      if (value == null) {
        unsetExpungedFigureResources(); } else
        setExpungedFigureResources((List)value);
      break;
    }
  }

  /**
   * Generic getter. The long fields are boxed and returned even when unset (the stored value, 0 on
   * a fresh instance). List fields return the live list or null.
   */
  public Object getFieldValue(_Fields field)
  {
    switch (field) {
    case CURRENT_TIME:
      return Long.valueOf(getCurrentTime());

    case CHUNK_HIGH_USN:
      return Long.valueOf(getChunkHighUSN());

    case UPDATE_COUNT:
      return Long.valueOf(getUpdateCount());

    case GROUPS:
      return getGroups();

    case REFERENCES:
      return getReferences();

    case EXPUNGED_GROUPS:
      return getExpungedGroups();

    case EXPUNGED_REFERENCES:
      return getExpungedReferences();

    case EXPUNGED_FILE_RESOURCES:
      return getExpungedFileResources();

    case EXPUNGED_FIGURE_RESOURCES:
      return getExpungedFigureResources();
    }

    // Reached only if a _Fields constant has no case above.
    throw new IllegalStateException();
  }

  /**
   * Answers presence through the same per-field checks as the typed isSet methods. A null field is
   * rejected explicitly with IllegalArgumentException before the switch.
   */
  public boolean isSet(_Fields field)
  {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case CURRENT_TIME:
      return isSetCurrentTime();
    case CHUNK_HIGH_USN:
      return isSetChunkHighUSN();
    case UPDATE_COUNT:
      return isSetUpdateCount();
    case GROUPS:
      return isSetGroups();
    case REFERENCES:
      return isSetReferences();
    case EXPUNGED_GROUPS:
      return isSetExpungedGroups();
    case EXPUNGED_REFERENCES:
      return isSetExpungedReferences();
    case EXPUNGED_FILE_RESOURCES:
      return isSetExpungedFileResources();
    case EXPUNGED_FIGURE_RESOURCES:
      return isSetExpungedFigureResources();
    }

    throw new IllegalStateException();
  }

  /**
   * Accepts any Object so collections use this, and delegates to the typed overload only for
   * SyncChunk instances.
   */
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if ((that instanceof SyncChunk))
      return equals((SyncChunk)that);
    return false;
  }

  /**
   * Compares field by field, including presence. Two unset fields match whatever values they hold,
   * a field set on one side only makes them unequal, and two set fields must have equal values.
   * For example, two chunks with only currentTime = 5 set are equal even if their unset
   * chunkHighUSN values differ.
   */
  public boolean equals(SyncChunk that) {
    if (that == null) {
      return false;
    }
    boolean this_present_currentTime = isSetCurrentTime();
    boolean that_present_currentTime = that.isSetCurrentTime();
    // Values are compared only when at least one side has the field. With exactly one side
    // present, one of the two early returns fires.
    if ((this_present_currentTime) || (that_present_currentTime)) {
      if (!this_present_currentTime) {
        return false;
      }if (!that_present_currentTime) {
        return false;
      }if (this.currentTime != that.currentTime) {
        return false;
      }
    }
    boolean this_present_chunkHighUSN = isSetChunkHighUSN();
    boolean that_present_chunkHighUSN = that.isSetChunkHighUSN();
    if ((this_present_chunkHighUSN) || (that_present_chunkHighUSN)) {
      if (!this_present_chunkHighUSN) {
        return false;
      }if (!that_present_chunkHighUSN) {
        return false;
      }if (this.chunkHighUSN != that.chunkHighUSN) {
        return false;
      }
    }
    boolean this_present_updateCount = isSetUpdateCount();
    boolean that_present_updateCount = that.isSetUpdateCount();
    if ((this_present_updateCount) || (that_present_updateCount)) {
      if (!this_present_updateCount) {
        return false;
      }if (!that_present_updateCount) {
        return false;
      }if (this.updateCount != that.updateCount) {
        return false;
      }
    }
    boolean this_present_groups = isSetGroups();
    boolean that_present_groups = that.isSetGroups();
    if ((this_present_groups) || (that_present_groups)) {
      if (!this_present_groups) {
        return false;
      }if (!that_present_groups) {
        return false;
      }if (!this.groups.equals(that.groups)) {
        return false;
      }
    }
    boolean this_present_references = isSetReferences();
    boolean that_present_references = that.isSetReferences();
    if ((this_present_references) || (that_present_references)) {
      if (!this_present_references) {
        return false;
      }if (!that_present_references) {
        return false;
      }if (!this.references.equals(that.references)) {
        return false;
      }
    }
    boolean this_present_expungedGroups = isSetExpungedGroups();
    boolean that_present_expungedGroups = that.isSetExpungedGroups();
    if ((this_present_expungedGroups) || (that_present_expungedGroups)) {
      if (!this_present_expungedGroups) {
        return false;
      }if (!that_present_expungedGroups) {
        return false;
      }if (!this.expungedGroups.equals(that.expungedGroups)) {
        return false;
      }
    }
    boolean this_present_expungedReferences = isSetExpungedReferences();
    boolean that_present_expungedReferences = that.isSetExpungedReferences();
    if ((this_present_expungedReferences) || (that_present_expungedReferences)) {
      if (!this_present_expungedReferences) {
        return false;
      }if (!that_present_expungedReferences) {
        return false;
      }if (!this.expungedReferences.equals(that.expungedReferences)) {
        return false;
      }
    }
    boolean this_present_expungedFileResources = isSetExpungedFileResources();
    boolean that_present_expungedFileResources = that.isSetExpungedFileResources();
    if ((this_present_expungedFileResources) || (that_present_expungedFileResources)) {
      if (!this_present_expungedFileResources) {
        return false;
      }if (!that_present_expungedFileResources) {
        return false;
      }if (!this.expungedFileResources.equals(that.expungedFileResources)) {
        return false;
      }
    }
    boolean this_present_expungedFigureResources = isSetExpungedFigureResources();
    boolean that_present_expungedFigureResources = that.isSetExpungedFigureResources();
    if ((this_present_expungedFigureResources) || (that_present_expungedFigureResources)) {
      if (!this_present_expungedFigureResources) {
        return false;
      }if (!that_present_expungedFigureResources) {
        return false;
      }if (!this.expungedFigureResources.equals(that.expungedFigureResources)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Every instance gets the same hash. This meets the equals contract, since equal chunks always
   * share a hash, but hash-based collections cannot spread SyncChunk keys across buckets.
   */
  public int hashCode()
  {
    return 0;
  }

  /**
   * Orders by each field in id order. For each field it first compares presence (unset sorts
   * before set, since false < true) and then, only when both are set, compares the values; the
   * first difference decides. Example: a chunk without currentTime sorts before any chunk with it,
   * whatever the other fields hold.
   */
  public int compareTo(SyncChunk other)
  {
    // Guards against subclasses: instances of different classes are ordered by class name, not by
    // field contents.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    SyncChunk typedOther = other;

    lastComparison = Boolean.valueOf(isSetCurrentTime()).compareTo(Boolean.valueOf(typedOther.isSetCurrentTime()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCurrentTime()) {
      // Both sides are known to be set here, because the presence comparison just above returned
      // 0.
      lastComparison = TBaseHelper.compareTo(this.currentTime, typedOther.currentTime);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetChunkHighUSN()).compareTo(Boolean.valueOf(typedOther.isSetChunkHighUSN()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetChunkHighUSN()) {
      lastComparison = TBaseHelper.compareTo(this.chunkHighUSN, typedOther.chunkHighUSN);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetUpdateCount()).compareTo(Boolean.valueOf(typedOther.isSetUpdateCount()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetUpdateCount()) {
      lastComparison = TBaseHelper.compareTo(this.updateCount, typedOther.updateCount);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroups()).compareTo(Boolean.valueOf(typedOther.isSetGroups()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroups()) {
      // TBaseHelper compares lists element by element, which needs Group to be comparable.
      lastComparison = TBaseHelper.compareTo(this.groups, typedOther.groups);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetReferences()).compareTo(Boolean.valueOf(typedOther.isSetReferences()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetReferences()) {
      lastComparison = TBaseHelper.compareTo(this.references, typedOther.references);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExpungedGroups()).compareTo(Boolean.valueOf(typedOther.isSetExpungedGroups()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExpungedGroups()) {
      lastComparison = TBaseHelper.compareTo(this.expungedGroups, typedOther.expungedGroups);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExpungedReferences()).compareTo(Boolean.valueOf(typedOther.isSetExpungedReferences()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExpungedReferences()) {
      lastComparison = TBaseHelper.compareTo(this.expungedReferences, typedOther.expungedReferences);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExpungedFileResources()).compareTo(Boolean.valueOf(typedOther.isSetExpungedFileResources()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExpungedFileResources()) {
      lastComparison = TBaseHelper.compareTo(this.expungedFileResources, typedOther.expungedFileResources);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExpungedFigureResources()).compareTo(Boolean.valueOf(typedOther.isSetExpungedFigureResources()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExpungedFigureResources()) {
      lastComparison = TBaseHelper.compareTo(this.expungedFigureResources, typedOther.expungedFigureResources);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Maps a numeric field id to its constant, or null for an id this struct does not define.
   */
  public _Fields fieldForId(int fieldId)
  {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Picks the standard or tuple codec from the protocol's scheme class and decodes into this
   * instance. Fields missing from the input keep whatever they held before, so reading into a
   * reused instance should follow clear().
   */
  public void read(TProtocol iprot) throws TException {
    ((SchemeFactory)schemes.get(iprot.getScheme())).getScheme().read(iprot, this);
  }

  /**
   * Encodes with the codec that matches the protocol's scheme class, the same lookup read uses, so
   * a chunk written through one protocol type is read back through the matching scheme.
   */
  public void write(TProtocol oprot) throws TException {
    ((SchemeFactory)schemes.get(oprot.getScheme())).getScheme().write(oprot, this);
  }

  /**
   * Lists only the fields that are set, comma-separated in id order. An all-unset chunk prints as
   * SyncChunk(). Lists print through their own toString, so Group and Reference elements appear as
   * those classes render them.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder("SyncChunk(");
    boolean first = true;

    if (isSetCurrentTime()) {
      sb.append("currentTime:");
      sb.append(this.currentTime);
      first = false;
    }
    if (isSetChunkHighUSN()) {
      if (!first) sb.append(", ");
      sb.append("chunkHighUSN:");
      sb.append(this.chunkHighUSN);
      first = false;
    }
    if (isSetUpdateCount()) {
      if (!first) sb.append(", ");
      sb.append("updateCount:");
      sb.append(this.updateCount);
      first = false;
    }
    if (isSetGroups()) {
      if (!first) sb.append(", ");
      sb.append("groups:");
      if (this.groups == null)
        sb.append("null");
      else {
        sb.append(this.groups);
      }
      first = false;
    }
    if (isSetReferences()) {
      if (!first) sb.append(", ");
      sb.append("references:");
      if (this.references == null)
        sb.append("null");
      else {
        sb.append(this.references);
      }
      first = false;
    }
    if (isSetExpungedGroups()) {
      if (!first) sb.append(", ");
      sb.append("expungedGroups:");
      if (this.expungedGroups == null)
        sb.append("null");
      else {
        sb.append(this.expungedGroups);
      }
      first = false;
    }
    if (isSetExpungedReferences()) {
      if (!first) sb.append(", ");
      sb.append("expungedReferences:");
      if (this.expungedReferences == null)
        sb.append("null");
      else {
        sb.append(this.expungedReferences);
      }
      first = false;
    }
    if (isSetExpungedFileResources()) {
      if (!first) sb.append(", ");
      sb.append("expungedFileResources:");
      if (this.expungedFileResources == null)
        sb.append("null");
      else {
        sb.append(this.expungedFileResources);
      }
      first = false;
    }
    if (isSetExpungedFigureResources()) {
      if (!first) sb.append(", ");
      sb.append("expungedFigureResources:");
      if (this.expungedFigureResources == null)
        sb.append("null");
      else {
        sb.append(this.expungedFigureResources);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Contains no checks, so any mix of set and unset fields passes. Both standard-scheme read and
   * write call it.
   */
  public void validate()
    throws TException
  {
  }

  /**
   * Java serialization hook: writes the struct in Thrift compact form straight onto the object
   * stream instead of using default field serialization. A TException is wrapped in IOException,
   * since that is all this hook may throw.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException
  {
    try
    {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Counterpart of writeObject: decodes the compact-protocol bytes that writeObject produced.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization does not run field initializers for this class, so the presence
      // vector would be null here. It must be created before read calls the set*IsSet methods. A
      // BitSet grows as needed, so the small initial size still fits bits 0 to 2.
      this.__isset_bit_vector = new BitSet(1);
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }
  /**
   * Tuple encoding: no field ids or per-field type tags, only a presence mask and then the present
   * values in fixed id order. Writer and reader must agree exactly on the field list and its
   * order.
   */
  private static class SyncChunkTupleScheme extends TupleScheme<SyncChunk> {
    private SyncChunkTupleScheme() {
    }

    public void write(TProtocol prot, SyncChunk struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol)prot;
      // Mask bit i stands for field id i + 1. For example, a chunk with currentTime and
      // expungedGroups set gets bits 0 and 5.
      BitSet optionals = new BitSet();
      if (struct.isSetCurrentTime()) {
        optionals.set(0);
      }
      if (struct.isSetChunkHighUSN()) {
        optionals.set(1);
      }
      if (struct.isSetUpdateCount()) {
        optionals.set(2);
      }
      if (struct.isSetGroups()) {
        optionals.set(3);
      }
      if (struct.isSetReferences()) {
        optionals.set(4);
      }
      if (struct.isSetExpungedGroups()) {
        optionals.set(5);
      }
      if (struct.isSetExpungedReferences()) {
        optionals.set(6);
      }
      if (struct.isSetExpungedFileResources()) {
        optionals.set(7);
      }
      if (struct.isSetExpungedFigureResources()) {
        optionals.set(8);
      }
      // Writes exactly 9 bits, one per field, matching readBitSet(9) in read.
      oprot.writeBitSet(optionals, 9);
      if (struct.isSetCurrentTime()) {
        oprot.writeI64(struct.currentTime);
      }
      if (struct.isSetChunkHighUSN()) {
        oprot.writeI64(struct.chunkHighUSN);
      }
      if (struct.isSetUpdateCount()) {
        oprot.writeI64(struct.updateCount);
      }
      // In the tuple scheme a list is only an i32 count followed by its elements. No list header
      // or element type is written, and the reader rebuilds the element type itself.
      if (struct.isSetGroups()) {
        oprot.writeI32(struct.groups.size());
        for (Group group : struct.groups) {
          group.write(oprot);
        }
      }
      if (struct.isSetReferences()) {
        oprot.writeI32(struct.references.size());
        for (Reference reference : struct.references) {
          reference.write(oprot);
        }
      }
      if (struct.isSetExpungedGroups()) {
        oprot.writeI32(struct.expungedGroups.size());
        for (String elem : struct.expungedGroups) {
          oprot.writeString(elem);
        }
      }
      if (struct.isSetExpungedReferences()) {
        oprot.writeI32(struct.expungedReferences.size());
        for (String elem : struct.expungedReferences) {
          oprot.writeString(elem);
        }
      }
      if (struct.isSetExpungedFileResources()) {
        oprot.writeI32(struct.expungedFileResources.size());
        for (String elem : struct.expungedFileResources) {
          oprot.writeString(elem);
        }
      }
      if (struct.isSetExpungedFigureResources()) {
        oprot.writeI32(struct.expungedFigureResources.size());
        for (String elem : struct.expungedFigureResources)
          oprot.writeString(elem);
      }
    }

    /**
     * Reads the 9-bit mask, then for each set bit reads the value in the same order write produced
     * it. Fields whose bit is clear are left untouched.
     */
    public void read(TProtocol prot, SyncChunk struct)
      throws TException
    {
      TTupleProtocol iprot = (TTupleProtocol)prot;
      BitSet incoming = iprot.readBitSet(9);
      if (incoming.get(0)) {
        struct.currentTime = iprot.readI64();
        struct.setCurrentTimeIsSet(true);
      }
      if (incoming.get(1)) {
        struct.chunkHighUSN = iprot.readI64();
        struct.setChunkHighUSNIsSet(true);
      }
      if (incoming.get(2)) {
        struct.updateCount = iprot.readI64();
        struct.setUpdateCountIsSet(true);
      }
      if (incoming.get(3)) {
        // Rebuilds a list header locally from the i32 count, with element type 12 (struct) that is
        // fixed here, because the tuple stream carries only the count.
        TList list = new TList((byte)12, iprot.readI32());
        struct.groups = new ArrayList(list.size);
        for (int i = 0; i < list.size; i++)
        {
          Group elem = new Group();
          elem.read(iprot);
          struct.groups.add(elem);
        }
        // For lists this call does nothing. Presence was already recorded when the non-null list
        // was assigned above.
        struct.setGroupsIsSet(true);
      }
      if (incoming.get(4)) {
        TList list = new TList((byte)12, iprot.readI32());
        struct.references = new ArrayList(list.size);
        for (int i = 0; i < list.size; i++)
        {
          Reference elem = new Reference();
          elem.read(iprot);
          struct.references.add(elem);
        }
        struct.setReferencesIsSet(true);
      }
      if (incoming.get(5)) {
        // Element type 11 is the Thrift string type; each element is read with readString.
        TList list = new TList((byte)11, iprot.readI32());
        struct.expungedGroups = new ArrayList(list.size);
        for (int i = 0; i < list.size; i++)
        {
          String elem = iprot.readString();
          struct.expungedGroups.add(elem);
        }
        struct.setExpungedGroupsIsSet(true);
      }
      if (incoming.get(6)) {
        TList list = new TList((byte)11, iprot.readI32());
        struct.expungedReferences = new ArrayList(list.size);
        for (int i = 0; i < list.size; i++)
        {
          String elem = iprot.readString();
          struct.expungedReferences.add(elem);
        }
        struct.setExpungedReferencesIsSet(true);
      }
      if (incoming.get(7)) {
        TList list = new TList((byte)11, iprot.readI32());
        struct.expungedFileResources = new ArrayList(list.size);
        for (int i = 0; i < list.size; i++)
        {
          String elem = iprot.readString();
          struct.expungedFileResources.add(elem);
        }
        struct.setExpungedFileResourcesIsSet(true);
      }
      if (incoming.get(8)) {
        TList list = new TList((byte)11, iprot.readI32());
        struct.expungedFigureResources = new ArrayList(list.size);
        for (int i = 0; i < list.size; i++)
        {
          String elem = iprot.readString();
          struct.expungedFigureResources.add(elem);
        }
        struct.setExpungedFigureResourcesIsSet(true);
      }
    }
  }

  /**
   * Creates a new tuple scheme object on each getScheme call; the scheme keeps no state between
   * calls.
   */
  private static class SyncChunkTupleSchemeFactory implements SchemeFactory
  {
    public SyncChunk.SyncChunkTupleScheme getScheme() {
      return new SyncChunk.SyncChunkTupleScheme();
    }
  }

  /**
   * Standard encoding: each field carries its own id and wire type, so fields may arrive in any
   * order, and ids or types this code does not expect are skipped instead of failing.
   */
  private static class SyncChunkStandardScheme extends StandardScheme<SyncChunk>
  {
    public void read(TProtocol iprot, SyncChunk struct)
      throws TException
    {
      iprot.readStructBegin();
      while (true)
      {
        // Each loop step reads one field header; its id selects the field and its type is checked
        // against the expected wire type.
        TField schemeField = iprot.readFieldBegin();
        // Type 0 is the stop marker written by writeFieldStop, which ends the struct.
        if (schemeField.type == 0) {
          break;
        }
        switch (schemeField.id) {
        case 1:
          if (schemeField.type == 10) {
            struct.currentTime = iprot.readI64();
            struct.setCurrentTimeIsSet(true);
          } else {
            // A known id with an unexpected wire type is skipped, not read. The field keeps its
            // previous value and presence, and decoding continues with the next field.
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 2:
          if (schemeField.type == 10) {
            struct.chunkHighUSN = iprot.readI64();
            struct.setChunkHighUSNIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 3:
          if (schemeField.type == 10) {
            struct.updateCount = iprot.readI64();
            struct.setUpdateCountIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 4:
          if (schemeField.type == 15) {
            // The list header gives the element count, used to size the ArrayList and drive the
            // loop. The element type in the header is not checked here.
            TList list = iprot.readListBegin();
            struct.groups = new ArrayList(list.size);
            for (int i = 0; i < list.size; i++)
            {
              Group elem = new Group();
              elem.read(iprot);
              struct.groups.add(elem);
            }
            iprot.readListEnd();
            struct.setGroupsIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 5:
          if (schemeField.type == 15) {
            TList list = iprot.readListBegin();
            struct.references = new ArrayList(list.size);
            for (int i = 0; i < list.size; i++)
            {
              Reference elem = new Reference();
              elem.read(iprot);
              struct.references.add(elem);
            }
            iprot.readListEnd();
            struct.setReferencesIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 6:
          if (schemeField.type == 15) {
            TList list = iprot.readListBegin();
            struct.expungedGroups = new ArrayList(list.size);
            for (int i = 0; i < list.size; i++)
            {
              String elem = iprot.readString();
              struct.expungedGroups.add(elem);
            }
            iprot.readListEnd();
            struct.setExpungedGroupsIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 7:
          if (schemeField.type == 15) {
            TList list = iprot.readListBegin();
            struct.expungedReferences = new ArrayList(list.size);
            for (int i = 0; i < list.size; i++)
            {
              String elem = iprot.readString();
              struct.expungedReferences.add(elem);
            }
            iprot.readListEnd();
            struct.setExpungedReferencesIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 8:
          if (schemeField.type == 15) {
            TList list = iprot.readListBegin();
            struct.expungedFileResources = new ArrayList(list.size);
            for (int i = 0; i < list.size; i++)
            {
              String elem = iprot.readString();
              struct.expungedFileResources.add(elem);
            }
            iprot.readListEnd();
            struct.setExpungedFileResourcesIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        case 9:
          if (schemeField.type == 15) {
            TList list = iprot.readListBegin();
            struct.expungedFigureResources = new ArrayList(list.size);
            for (int i = 0; i < list.size; i++)
            {
              String elem = iprot.readString();
              struct.expungedFigureResources.add(elem);
            }
            iprot.readListEnd();
            struct.setExpungedFigureResourcesIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type);
          }
          break;
        // Unknown field ids are skipped whole, so data with extra fields still decodes.
        default:
          TProtocolUtil.skip(iprot, schemeField.type);
        }

        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // Runs the (empty) validation only after the whole struct has been consumed.
      struct.validate();
    }

    /**
     * Writes set fields in id order, each framed by a field header, with unset fields left out
     * entirely, then a stop marker. An all-unset chunk therefore encodes as just the struct frame
     * and the stop.
     */
    public void write(TProtocol oprot, SyncChunk struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(SyncChunk.STRUCT_DESC);
      if (struct.isSetCurrentTime()) {
        oprot.writeFieldBegin(SyncChunk.CURRENT_TIME_FIELD_DESC);
        oprot.writeI64(struct.currentTime);
        oprot.writeFieldEnd();
      }
      if (struct.isSetChunkHighUSN()) {
        oprot.writeFieldBegin(SyncChunk.CHUNK_HIGH_USN_FIELD_DESC);
        oprot.writeI64(struct.chunkHighUSN);
        oprot.writeFieldEnd();
      }
      if (struct.isSetUpdateCount()) {
        oprot.writeFieldBegin(SyncChunk.UPDATE_COUNT_FIELD_DESC);
        oprot.writeI64(struct.updateCount);
        oprot.writeFieldEnd();
      }
      // For lists, being non-null and being set are the same condition.
      if ((struct.groups != null) && (struct.isSetGroups())) {
        oprot.writeFieldBegin(SyncChunk.GROUPS_FIELD_DESC);
        // The list header carries element type 12 (struct) and the current size. The list must not
        // change size while it is being written, or the count would not match the elements that
        // follow.
        oprot.writeListBegin(new TList((byte)12, struct.groups.size()));
        for (Group group : struct.groups) {
          group.write(oprot);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      if ((struct.references != null) && (struct.isSetReferences())) {
        oprot.writeFieldBegin(SyncChunk.REFERENCES_FIELD_DESC);
        oprot.writeListBegin(new TList((byte)12, struct.references.size()));
        for (Reference reference : struct.references) {
          reference.write(oprot);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      if ((struct.expungedGroups != null) && (struct.isSetExpungedGroups())) {
        oprot.writeFieldBegin(SyncChunk.EXPUNGED_GROUPS_FIELD_DESC);
        oprot.writeListBegin(new TList((byte)11, struct.expungedGroups.size()));
        for (String elem : struct.expungedGroups) {
          oprot.writeString(elem);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      if ((struct.expungedReferences != null) && (struct.isSetExpungedReferences())) {
        oprot.writeFieldBegin(SyncChunk.EXPUNGED_REFERENCES_FIELD_DESC);
        oprot.writeListBegin(new TList((byte)11, struct.expungedReferences.size()));
        for (String elem : struct.expungedReferences) {
          oprot.writeString(elem);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      if ((struct.expungedFileResources != null) && (struct.isSetExpungedFileResources())) {
        oprot.writeFieldBegin(SyncChunk.EXPUNGED_FILE_RESOURCES_FIELD_DESC);
        oprot.writeListBegin(new TList((byte)11, struct.expungedFileResources.size()));
        for (String elem : struct.expungedFileResources) {
          oprot.writeString(elem);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      if ((struct.expungedFigureResources != null) && (struct.isSetExpungedFigureResources())) {
        oprot.writeFieldBegin(SyncChunk.EXPUNGED_FIGURE_RESOURCES_FIELD_DESC);
        oprot.writeListBegin(new TList((byte)11, struct.expungedFigureResources.size()));
        for (String elem : struct.expungedFigureResources) {
          oprot.writeString(elem);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      // The stop marker is what lets the reader's loop end (type 0).
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Standard-scheme counterpart of the tuple factory, also returning a new scheme per call.
   */
  private static class SyncChunkStandardSchemeFactory implements SchemeFactory
  {
    public SyncChunk.SyncChunkStandardScheme getScheme() {
      return new SyncChunk.SyncChunkStandardScheme();
    }
  }

  /**
   * One constant per struct field, pairing the Thrift field id with the field name. These are used
   * as keys for the generic accessors, the metadata map and name lookup.
   */
  public static enum _Fields implements TFieldIdEnum
  {
    CURRENT_TIME((short)1, "currentTime"), 
    CHUNK_HIGH_USN((short)2, "chunkHighUSN"), 
    UPDATE_COUNT((short)3, "updateCount"), 
    GROUPS((short)4, "groups"), 
    REFERENCES((short)5, "references"), 
    EXPUNGED_GROUPS((short)6, "expungedGroups"), 
    EXPUNGED_REFERENCES((short)7, "expungedReferences"), 
    EXPUNGED_FILE_RESOURCES((short)8, "expungedFileResources"), 
    EXPUNGED_FIGURE_RESOURCES((short)9, "expungedFigureResources");

    private static final Map<String, _Fields> byName = new HashMap();
    private final short _thriftId;
    private final String _fieldName;

    /**
     * Maps ids 1 to 9 to their constants. Any other id, including 0 or a negative one, returns
     * null instead of throwing.
     */
    public static _Fields findByThriftId(int fieldId)
    {
      switch (fieldId) {
      case 1:
        return CURRENT_TIME;
      case 2:
        return CHUNK_HIGH_USN;
      case 3:
        return UPDATE_COUNT;
      case 4:
        return GROUPS;
      case 5:
        return REFERENCES;
      case 6:
        return EXPUNGED_GROUPS;
      case 7:
        return EXPUNGED_REFERENCES;
      case 8:
        return EXPUNGED_FILE_RESOURCES;
      case 9:
        return EXPUNGED_FIGURE_RESOURCES;
      }
      return null;
    }

    /**
     * Same lookup, but an unknown id throws IllegalArgumentException naming the id. For example,
     * 10 gives "Field 10 doesn't exist!".
     */
    public static _Fields findByThriftIdOrThrow(int fieldId)
    {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Looks up by the exact, case-sensitive field name, such as "chunkHighUSN", and returns null
     * for an unknown name.
     */
    public static _Fields findByName(String name)
    {
      return (_Fields)byName.get(name);
    }

    private _Fields(short thriftId, String fieldName) {
      this._thriftId = thriftId;
      this._fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return this._thriftId;
    }

    public String getFieldName() {
      return this._fieldName;
    }

    /**
     * Fills byName once when the enum loads, keyed by getFieldName(), so findByName works from the
     * first call.
     */
    static
    {
      for (_Fields field : EnumSet.allOf(_Fields.class))
        byName.put(field.getFieldName(), field);
    }
  }
}
