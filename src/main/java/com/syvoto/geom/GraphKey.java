/*
 * Key of a data provider that holds one value for the whole graph.
 */
package com.syvoto.geom;

public class GraphKey<TValue> extends TypedKey3<TValue> {
  public GraphKey(Class type, String name) {
    super(type, name);
  }
}
