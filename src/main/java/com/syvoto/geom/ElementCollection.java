/*
 * Marks a collection whose elements are graph elements (NodeStack holds nodes).
 */
package com.syvoto.geom;

public interface ElementCollection<T> {
}
