/*
 * An EdgeRouter that also supplies a comparator over plain objects.
 */
package com.syvoto.tree.layout;

import java.util.Comparator;

public interface LayoutComparable extends EdgeRouter {
  Comparator<Object> getComparator();
}
