/*
 * Key made of a value class and a name, with hashing and equality over both. The fields are set
 * only by the constructor, through private setters, so the hash is computed once and stays valid.
 */
package com.syvoto.geom;

/**
 * This class encapsulates a pair of a type and a name used as a key.
 * The hash code combines the hash codes of the type and the name.
 */
public class TypedKey3<TValue> {
  private Class type;

  private String name;

  private final int hash;

  public TypedKey3(Class type, String name) {
    this.setType(type);
    this.setName(name);
    // The type hash times 397, XOR the name hash, with 0 for a null part.
    hash = ((this.getType() != null) ? this.getType().hashCode() : 0) * 397
        ^ (this.getName() != null ? this.getName().hashCode() : 0);
  }

  /**
   * Gets the type object wrapped by this typed key.
   */
  public final Class getType() {
    return this.type;
  }

  /**
   * Sets the type object wrapped by this typed key.
   */
  private final void setType(Class value) {
    this.type = value;
  }

  /**
   * Gets the name for the typed key.
   */
  public final String getName() {
    return this.name;
  }

  /**
   * Sets the name for the typed key.
   */
  private final void setName(String value) {
    this.name = value;
  }

  /**
   * Compares the TypedKey's with each other.
   * <p/>
   * <param name="otherKey">The other TypedKey</param>
   * <returns><c>true</c> if the keys match</returns>
   */
  protected final boolean matchesKey(TypedKey3<TValue> otherKey) {
    // The type compares by reference and the name by value; two null names also match.
    return (getType() == otherKey.getType())
        && (getName() == null ? otherKey.getName() == null : getName().equals(otherKey.getName()));
  }

  /**
   * Returns a value indicating whether the typed element is equal to this typed element.
   * <p/>
   * <param name="obj">The obj to compare.</param>
   * <returns>True if both elements are equal.</returns>
   */

  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    // Requires identical runtime classes, so keys of different subclasses never compare equal,
    // even with the same type and name.
    return (o == this) || (o.getClass() == this.getClass() && matchesKey((TypedKey3) o));
  }

  public int hashCode() {
    return hash;
  }
}
