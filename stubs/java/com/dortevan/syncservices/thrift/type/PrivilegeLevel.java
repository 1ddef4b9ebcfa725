// Stand-in for the citation sync SDK's account privilege level
// (com.dortevan.syncservices.thrift.type.PrivilegeLevel), which no registry serves: a Thrift 0.9
// style enum with the members AccountInfo uses. Its levels follow AccountInfo's isPremium flag.
package com.dortevan.syncservices.thrift.type;

import org.apache.thrift.TEnum;

public enum PrivilegeLevel implements TEnum {
  NORMAL(1),
  PREMIUM(2);

  private final int value;

  private PrivilegeLevel(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static PrivilegeLevel findByValue(int value) { 
    switch (value) {
      case 1:
        return NORMAL;
      case 2:
        return PREMIUM;
      default:
        return null;
    }
  }
}
