/*
 * A map keyed by faces (DummyNode), holding objects or ints.
 */
package com.syvoto.layout.labeling;

import java.util.HashMap;

class DummyNodeMap {
  private final HashMap<DummyNode, Object> values = new HashMap<DummyNode, Object>();

  public void put(DummyNode face, Object value) {
    values.put(face, value);
  }

  public void put(DummyNode face, int value) {
    values.put(face, Integer.valueOf(value));
  }

  public Object getObject(DummyNode face) {
    return values.get(face);
  }

  public int getInt(DummyNode face) {
    Object v = values.get(face);
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }

  /** Whether the face has an entry other than false. */
  public boolean contains(DummyNode face) {
    Object v = values.get(face);
    return v != null && !Boolean.FALSE.equals(v);
  }
}
