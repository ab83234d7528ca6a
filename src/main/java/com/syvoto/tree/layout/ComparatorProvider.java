/*
 * Supplies the comparator that orders the out-edges of a tree node before its children are
 * placed.
 */
package com.syvoto.tree.layout;

import java.util.Comparator;

public interface ComparatorProvider {
  Comparator<Object> comparator();
}
