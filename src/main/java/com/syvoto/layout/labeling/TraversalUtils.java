/*
 * Walks a tree of GraphView objects and calls a RouteVisitor once for each view, starting from a
 * given view or from a GraphViewSource's graph. Breadth-first order uses a CoordinateList as a
 * queue and pre-order uses it as a stack. Post-order recurses so that every child is visited
 * before its parent. The walks only follow children() and keep no visited set, so a view reachable
 * through two parents would be visited twice.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;

class TraversalUtils {
   public static final void visitBreadthFirst(RouteVisitor routeVisitor, GraphView graphView) {
      boolean bypass = LabelLayoutGraph.bypass;
      // Used as a FIFO queue: children are appended at the back and views are taken from the
      // front, so every view at depth d is visited before any view at depth d+1.
      CoordinateList cl = new CoordinateList();
      cl.addLast(graphView);

      while (!cl.isEmpty()) {
         GraphView gv = (GraphView)cl.removeFirst();
         routeVisitor.visit(gv);
         CoordinateIterator it = gv.points();

         while (true) {
            if (it.ok()) {
               cl.addLast((GraphView)it.current());
               it.next();
               if (bypass) {
                  break;
               }

               continue;
            }

            if (bypass) {
               return;
            }

            break;
         }
      }
   }

   public static final void visitPostOrder(RouteVisitor routeVisitor, GraphViewSource source) {
      // Runs the recursive post-order walk, so here every child is visited before its parent.
      visitPostOrderNode(routeVisitor, source.getGraph());
   }

   public static final void visitDepthFirst(RouteVisitor routeVisitor, GraphView graphView) {
      boolean bypass = LabelLayoutGraph.bypass;
      CoordinateList cl = new CoordinateList();
      // Used as a stack: children are pushed at the front, so for children A, B and C the next
      // views are C, B, A, and each subtree is finished before its earlier sibling.
      cl.addFirst(graphView);

      while (!cl.isEmpty()) {
         GraphView gv = (GraphView)cl.removeFirst();
         routeVisitor.visit(gv);
         CoordinateIterator it = gv.points();

         while (true) {
            if (it.ok()) {
               cl.addFirst((GraphView)it.current());
               it.next();
               if (bypass) {
                  break;
               }

               continue;
            }

            if (bypass) {
               return;
            }

            break;
         }
      }
   }

   public static final void visitBreadthFirstGraph(RouteVisitor routeVisitor, GraphViewSource source) {
      visitBreadthFirst(routeVisitor, source.getGraph());
   }

   /**
    * Recurses into every child before visiting graphView itself, so leaves come first and the root
    * comes last. The recursion depth grows with the height of the tree.
    */
   public static final void visitPostOrderNode(RouteVisitor routeVisitor, GraphView graphView) {
      boolean bypass = LabelLayoutGraph.bypass;
      CoordinateIterator it = graphView.points();

      while (it.ok()) {
         visitPostOrderNode(routeVisitor, (GraphView)it.current());
         it.next();
         if (bypass) {
            return;
         }
      }

      routeVisitor.visit(graphView);
   }

   public static final void visitDepthFirstGraph(RouteVisitor routeVisitor, GraphViewSource source) {
      visitPostOrderNode(routeVisitor, source.getGraph());
   }
}
