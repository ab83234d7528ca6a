/*
 * A RoutingElement that exposes its source edges, an edge cursor and its two end nodes, and
 * accepts an EdgeSequencer and a map of edge groups.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;

interface GraphTraversal extends RoutingElement {
   EdgeList getSourceEdges();

   EdgeCursor edgeCursor();

   void visit(EdgeSequencer sequencer);

   void applyGroups(EdgeMap groups);

   Node getSourceNode();

   Node getTargetNode();
}
