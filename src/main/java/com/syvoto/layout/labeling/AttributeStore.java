/*
 * A store of attributes kept per item of a tree; getRoot gives the attribute of the root item.
 */
package com.syvoto.layout.labeling;

interface AttributeStore {
  GraphView getRoot();
}
