/*
 * Write-only key-value store with typed setters for objects, ints, doubles and booleans.
 */
package com.syvoto.geom;

/**
 * Stores values for keys.
 */
public interface WritableMap {
  public void set(Object k, Object v);

  public void setInt(Object k, int v);

  public void setDouble(Object k, double v);

  public void setBoolean(Object k, boolean v);
}
