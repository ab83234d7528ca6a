/*
 * Base class of read-only lookups: a subclass overrides the accessors it can answer; the others
 * throw UnsupportedOperationException.
 */
package com.syvoto.geom;

public abstract class DataProvider implements EdgeMap2 {
  public Object getObject(Object key) {
    throw new UnsupportedOperationException();
  }

  public int asInt(Object key) {
    throw new UnsupportedOperationException();
  }

  public double asDouble(Object key) {
    throw new UnsupportedOperationException();
  }

  public boolean asBoolean(Object key) {
    throw new UnsupportedOperationException();
  }
}
