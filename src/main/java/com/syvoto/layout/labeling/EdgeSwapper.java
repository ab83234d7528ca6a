/*
 * Rebuilds the in-edge and out-edge lists of nodes in a RoutingContext by walking faces around
 * each node and swapping edges for their redirects. apply builds a swapper and calls rerouteAll.
 * rerouteAll initialises all nodes and then visits the context's node ordering in post-order, so a
 * node's children are handled before the node itself. For each node that is not skipped, not fixed
 * and has out-edges, rerouteIncoming runs first, rerouteOutgoing reads its result, and the node's
 * edges are then sorted.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;

class EdgeSwapper {
   private LabelEnvironment context;
   private NodeComparator graph;
   private NodeOrdering nodes;

   public EdgeSwapper(LabelEnvironment context) {
      this.context = context;
      this.graph = this.context.getGraph();
      this.nodes = this.context.getOrdering();
   }

   public static final void apply(LabelEnvironment context) {
      new EdgeSwapper(context).rerouteAll();
   }

   public void rerouteAll() {
      this.context.initAllNodes();
      TraversalUtils.visitDepthFirstGraph(new EdgeSwapper.RerouteVisitor(this), this.nodes);
   }

   /**
    * Starts at the first out-edge and follows getOppositeFace until it comes back to that edge. An
    * edge leaving n is swapped for its redirect and checked again without advancing. Edges
    * entering n are collected, and the collected list replaces n's out-edge list. The out-list
    * must not be empty, which the visitor ensures.
    */
   public void rerouteIncoming(Node n) {
      boolean bypass = LabelLayoutGraph.bypass;
      EdgeList oldPath = this.context.getOutEdges(n);
      EdgeList newPath = new EdgeList();
      Edge cur = (Edge)oldPath.first();
      Edge end = this.context.getOppositeFace(cur);
      newPath.addLast(cur);

      while (cur != end) {
         if (end.source() == n) {
            end = this.context.getRedirect(end);
            if (!bypass) {
               continue;
            }
         }

         if (end.target() == n) {
            newPath.addLast(end);
         }

         end = this.context.getOppositeFace(end);
         if (bypass) {
            break;
         }
      }

      this.context.setOutEdges(n, newPath);
   }

   /**
    * Must run after rerouteIncoming, because it iterates the out-list that method just wrote. For
    * each edge it takes the previous face edge, swaps it for its redirect if it leaves n, and
    * removes it from the in-list. In-edges not reached this way keep their order at the end of the
    * new in-list.
    */
   public void rerouteOutgoing(Node n) {
      boolean bypass = LabelLayoutGraph.bypass;
      EdgeList oldPath = this.context.getOutEdges(n);
      EdgeList inList = this.context.getInEdges(n);
      EdgeList newPath = new EdgeList();
      EdgeCursor edgeCursor = oldPath.cursor();

      while (edgeCursor.ok()) {
         Edge e = edgeCursor.edge();
         Edge next = this.context.getPrevFace(e);
         if (bypass) {
            return;
         }

         if (n == next.source()) {
            next = this.context.getRedirect(next);
         }

         newPath.addLast(next);
         inList.remove(next);
         edgeCursor.next();
         if (bypass) {
            break;
         }
      }

      newPath.addAll(inList);
      this.context.setInEdges(n, newPath);
   }

   private static class RerouteVisitor implements RouteVisitor {
      private final EdgeSwapper owner;

      @Override
      public void visit(GraphView graphView) {
         // Every view in the ordering must be a NodeGraphView, or this cast throws
         // ClassCastException.
         TreeNodeItem view = (TreeNodeItem)graphView;
         Node n = view.node();
         if (!view.isSkipped()) {
            EdgeList outs = this.owner.context.getOutEdges(n);
            // Fixed nodes and nodes without out-edges keep their lists and are only sorted.
            if (view.isFixed() || outs.size() == 0) {
               this.owner.context.sortNodeEdges(n);
            } else {
               this.owner.rerouteIncoming(n);
               this.owner.rerouteOutgoing(n);
               this.owner.context.sortNodeEdges(n);
            }
         }
      }

      RerouteVisitor(EdgeSwapper owner) {
         this.owner = owner;
      }
   }
}
