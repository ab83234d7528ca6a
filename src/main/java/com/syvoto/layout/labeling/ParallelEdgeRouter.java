/*
 * Prepares a graph for routing by hiding its self-loops and all but one edge between each pair of
 * nodes. It then routes what remains through a LabelLayoutGraph wrapper and copies the wrapper's
 * redirect data into the RoutingContext. init drives the whole sequence. collectSelfLoops and
 * reconnectEdges share the graph field and the removedEdges list, and getBundle exposes that list
 * afterwards.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;

class ParallelEdgeRouter extends EdgeRouterBase implements EdgeSource {
   /**
    * Filled by init with the hidden self-loops, then the hidden parallel edges, then the result
    * edges of routing. It is cleared at the start of every init, so repeated calls do not add up.
    */
   private EdgeList removedEdges = new EdgeList();
   private NodeComparator graph;

   public ParallelEdgeRouter() {
   }

   @Override
   public EdgeList getBundle() {
      return this.removedEdges;
   }

   @Override
   public void init(LabelEnvironment context) {
      boolean bypass = LabelLayoutGraph.bypass;
      this.graph = context.getGraph();
      LabelLayoutGraph lg = new LabelLayoutGraph(this.graph);
      this.removedEdges.clear();
      // Both hiding steps run before the ComponentLayouter is built and before route runs.
      this.collectSelfLoops();
      this.reconnectEdges();
      this.componentLayouter = new ComponentLayouter(context.getGraph(), context.getOrdering());
      this.route(lg);
      EdgeCursor edgeCursor = this.graph.edges();

      while (true) {
         if (edgeCursor.ok()) {
            Edge e = edgeCursor.edge();
            // For each edge the wrapper marked as redirected, the mark and its redirect edge are
            // moved into the context. The wrapper's own mark is cleared before the wrapper is
            // disposed.
            boolean redirected = ((LabelAware)lg).isRedirected(e);
            if (bypass) {
               break;
            }

            if (redirected) {
               context.setRedirected(e, true);
               ((LabelAware)lg).setRedirected(e, false);
               context.setRedirect(e, ((LabelAware)lg).getRedirect(e));
            }

            edgeCursor.next();
            continue;
         }

         this.removedEdges.addAll(this.getResultEdges());
         break;
      }

      lg.dispose();
   }

   private void collectSelfLoops() {
      boolean bypass = LabelLayoutGraph.bypass;
      EdgeCursor edgeCursor = this.graph.edges();

      while (edgeCursor.ok()) {
         if (edgeCursor.edge().isSelfLoop()) {
            this.removedEdges.push(edgeCursor.edge());
            this.graph.hideEdge(edgeCursor.edge());
         }

         edgeCursor.next();
         if (bypass) {
            break;
         }
      }
   }

   /**
    * Uses a node map from each neighbour to the first edge seen from the current node. Any later
    * edge to the same neighbour is parallel, so it is pushed onto removedEdges and hidden. For a
    * node n with edges e1 and e2 to m and e3 to k, e1 and e3 are kept and e2 is hidden.
    */
   private void reconnectEdges() {
      boolean bypass = LabelLayoutGraph.bypass;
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

         // first pass: keep one edge per neighbour, remove the parallel ones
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
                     if (bypass) {
                        this.removedEdges.push(e);
                        this.graph.hideEdge(e);
                     }
                  } else {
                     this.removedEdges.push(e);
                     this.graph.hideEdge(e);
                  }
               }

               oppositeEdgeCursor.next();
               continue;
            }

            // Restarts the cursor so the second pass can reset every map entry this node set.
            oppositeEdgeCursor = n.edges();
            advanceOppositeEdgeCursor = false;
            break;
         }

         // second pass: clear the entries of this node's neighbours
         while (true) {
            if (advanceOppositeEdgeCursor) {
               // The map is shared across nodes. A stale entry for m left by n would make the next
               // node's first edge to m look parallel and get it hidden.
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
}
