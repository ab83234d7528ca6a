/*
 * Base of the open int-valued enumerations: each constant carries an int and a name; values
 * without a constant get instances without a name.
 */
package com.syvoto.annotations;

@Internal
public abstract class IntEnum<T extends IntEnum<T>> {
  private final int value;
  private final String name;

  protected IntEnum(int value, String name) {
    this.value = value;
    this.name = name;
  }

  /**
   * The named constants of the enumeration.
   */
  protected abstract T[] getValues();

  /**
   * The instance for the given value: a named constant where one matches.
   */
  protected abstract T lookup(int value);

  public final int intValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && ((IntEnum<?>) o).value == value;
  }

  @Override
  public int hashCode() {
    return value;
  }

  @Override
  public String toString() {
    return name != null ? name : String.valueOf(value);
  }
}
