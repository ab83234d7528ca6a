/*
 * Groups the parallel edges of a graph under one representative edge per node pair and hides the
 * rest. assignGroups records each hidden edge both in an edge map keyed by its representative and
 * in affectedEdges. collectEdges copies the hidden edges into a caller's list, and commit releases
 * the edge map. Calls must come in that order, because commit leaves groupGraph disposed.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;

class GroupAssigner {
   /**
    * Never cleared, so edges hidden by every assignGroups call on this instance accumulate here.
    */
   private EdgeList affectedEdges = new EdgeList();
   private EdgeMap groupGraph;
   private NodeComparator graph;

   public GroupAssigner() {
   }

   public void assignGroups(NodeComparator graph) {
      boolean bypass = LabelLayoutGraph.bypass;
      this.graph = graph;
      // Created on each assignGroups call and freed only by commit. A list is stored only for
      // edges that have at least one parallel edge; all other edges map to null.
      this.groupGraph = this.graph.createEdgeMap();
      DataMap oppositeEdge = this.graph.createNodeMap();
      NodeCursor nodeCursor = this.graph.nodes();

      while (nodeCursor.ok()) {
         Node n = nodeCursor.node();
         if (bypass) {
            return;
         }

         EdgeCursor oppositeEdgeCursor = n.edges();
         Edge oppositeEdge_xs = null;
         boolean advanceOppositeEdgeCursor;

         // first pass: parallel edges are grouped under the first edge to the same neighbour and hidden
         while (true) {
            if (oppositeEdgeCursor.ok()) {
               Edge e = oppositeEdgeCursor.edge();
               Node neighbour = e.opposite(n);
               oppositeEdge_xs = (Edge)oppositeEdge.get(neighbour);
               if (bypass) {
                  advanceOppositeEdgeCursor = true;
                  break;
               }

               if (oppositeEdge_xs != e) {
                  if (oppositeEdge_xs == null) {
                     oppositeEdge.set(neighbour, e);
                  } else {
                     // The group list is created lazily. For edges e1, e2 and e3 from n to m, e1
                     // stays visible and the list under e1 becomes e2 then e3, both hidden.
                     if (this.groupGraph.get(oppositeEdge_xs) == null) {
                        this.groupGraph.set(oppositeEdge_xs, new EdgeList());
                     }

                     ((EdgeList)this.groupGraph.get(oppositeEdge_xs)).add(e);
                     this.affectedEdges.push(e);
                     this.graph.hideEdge(e);
                  }
               }

               oppositeEdgeCursor.next();
               continue;
            }

            oppositeEdgeCursor = n.edges();
            advanceOppositeEdgeCursor = false;
            break;
         }

         // second pass: clear the entries of this node's neighbours
         while (true) {
            if (advanceOppositeEdgeCursor) {
               // Resets each neighbour's entry so the shared node map starts empty for the next
               // node. A stale entry would make that node's first edge to the same neighbour look
               // parallel.
               oppositeEdge.set(oppositeEdge_xs.opposite(n), null);
               oppositeEdgeCursor.next();
               if (bypass) {
                  break;
               }

               advanceOppositeEdgeCursor = false;
            } else if (oppositeEdgeCursor.ok()) {
               oppositeEdge_xs = oppositeEdgeCursor.edge();
               advanceOppositeEdgeCursor = true;
            } else {
               nodeCursor.next();
               break;
            }
         }

         if (bypass) {
            break;
         }
      }

      this.graph.disposeNodeMap(oppositeEdge);
   }

   public void collectEdges(LabelLayoutGraph lg, EdgeList edges) {
      boolean bypass = LabelLayoutGraph.bypass;
      EdgeCursor edgeCursor = this.affectedEdges.cursor();

      while (edgeCursor.ok()) {
         // Appends in the order of affectedEdges and leaves the earlier contents of the given list
         // in place.
         edges.add(edgeCursor.edge());
         edgeCursor.next();
         if (bypass) {
            break;
         }
      }
   }

   public void commit() {
      this.graph.disposeEdgeMap(this.groupGraph);
   }
}
