/*
 * Maps three kinds of change to fixed integer codes, and fromValue turns a code back into its
 * constant or throws IllegalArgumentException for any unknown code.
 */
package com.syvoto.layout.portgroups;

enum ChangeType {

  REMOVED(0),
  ADDED(1),
  CHANGED(2);
  private final int value;

  ChangeType(int val) {
    value = val;
  }

  public int getValue() {
    return value;
  }

  public static final ChangeType fromValue(int value) {
    ChangeType[] e = ChangeType.values();
    for (ChangeType typ : e) {
      try {
        if (value == typ.value) {
          return typ;
        }
      } catch (IllegalArgumentException ex) {
        throw ex;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
