/*
 * Base of the open int-flag enumerations: each constant carries a bit mask and a name. Masks that
 * combine several flags get instances without a name, which print as the names of their flags.
 */
package com.syvoto.annotations;

@Internal
public abstract class FlagEnum<T extends FlagEnum<T>> {
  private final int value;
  private final String name;

  protected FlagEnum(int value, String name) {
    this.value = value;
    this.name = name;
  }

  /**
   * The named constants of the enumeration.
   */
  protected abstract T[] getAll();

  /**
   * The instance for the given mask: a named constant where one matches.
   */
  protected abstract T lookup(int value);

  public final int intValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && ((FlagEnum<?>) o).value == value;
  }

  @Override
  public int hashCode() {
    return value;
  }

  @Override
  public String toString() {
    if (name != null) {
      return name;
    }
    StringBuilder sb = new StringBuilder();
    for (T flag : getAll()) {
      int bits = flag.intValue();
      if (bits != 0 && Integer.bitCount(bits) == 1 && (value & bits) == bits) {
        sb.append(sb.length() == 0 ? "" : "|").append(flag.toString());
      }
    }
    return sb.toString();
  }
}
