/*
 * Read-write map from any key to a value. Implementations store objects through get and
 * set(Object, Object); the typed accessors default to boxing through them (a missing or
 * non-numeric value reads as 0, a non-Boolean as false), and the other spellings callers use
 * (put, setInt, asInt, getBool, setWeight, setIndex, setFlag, ...) lead to these.
 */
package com.syvoto.geom;

public interface GenericMap extends EdgeMap2, WritableMap {
  /**
   * Returns the value stored for key, or null.
   */
  Object get(Object key);

  /**
   * Stores value for key.
   */
  void set(Object key, Object value);

  default int getInt(Object key) {
    Object value = get(key);
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }

  default double getDouble(Object key) {
    Object value = get(key);
    return value instanceof Number ? ((Number) value).doubleValue() : 0;
  }

  default boolean getBoolean(Object key) {
    return Boolean.TRUE.equals(get(key));
  }

  default void set(Object key, int value) {
    set(key, (Object) Integer.valueOf(value));
  }

  default void set(Object key, double value) {
    set(key, (Object) Double.valueOf(value));
  }

  default void set(Object key, boolean value) {
    set(key, (Object) Boolean.valueOf(value));
  }

  @Override
  default Object getObject(Object key) {
    return get(key);
  }

  @Override
  default int asInt(Object key) {
    return getInt(key);
  }

  @Override
  default double asDouble(Object key) {
    return getDouble(key);
  }

  @Override
  default boolean asBoolean(Object key) {
    return getBoolean(key);
  }

  default boolean getBool(Object key) {
    return getBoolean(key);
  }

  default void put(Object key, Object value) {
    set(key, value);
  }

  @Override
  default void setInt(Object key, int value) {
    set(key, value);
  }

  @Override
  default void setDouble(Object key, double value) {
    set(key, value);
  }

  @Override
  default void setBoolean(Object key, boolean value) {
    set(key, value);
  }

  default void setBool(Object key, boolean value) {
    set(key, value);
  }

  default Object getValue(Object key) {
    return get(key);
  }

  default void setValue(Object key, Object value) {
    set(key, value);
  }

  default double getWeight(Object key) {
    return getDouble(key);
  }

  default void setWeight(Object key, double value) {
    set(key, value);
  }

  default int getIndex(Object key) {
    return getInt(key);
  }

  default void setIndex(Object key, int value) {
    set(key, value);
  }

  default boolean getFlag(Object key) {
    return getBoolean(key);
  }

  default void setFlag(Object key, boolean value) {
    set(key, value);
  }
}
