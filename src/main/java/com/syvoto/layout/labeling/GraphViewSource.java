/*
 * Something that holds a tree of GraphView items and hands out its root.
 */
package com.syvoto.layout.labeling;

interface GraphViewSource {
  GraphView getGraph();
}
