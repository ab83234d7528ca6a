/*
 * Turns every graph node into a rectangle of the size from A(graph, node), centered on the node's
 * center, and registers it with K() under that node. A(P) later stores what K() reports for a cell
 * under key I.I.
 */
package com.syvoto.A.C.K.A;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.JB;
import com.syvoto.A.B.NB;
import com.syvoto.A.B.aA;
import com.syvoto.A.C.xA;

/**
 * Registers a rectangle of the given size centered on every node.
 */
class YA extends M {
   public void A(D context, OA sink) {
      boolean b = a.C;
      super.A(context, sink);
      xA graph = context.D();
      JB nodes = graph.V();

      while(nodes.C()) {
         $B node = nodes.L();
         aA size = this.A(graph, node);
         NB center = graph.M(node);
         // The left edge is the center minus half the width: width 40 around center x 100 gives x
         // 80.
         double x = center.A() - size.L * 0.5;
         double y = center.B() - size.K * 0.5;
         this.K().A(new com.syvoto.A.B.u(x, y, size.L, size.K), node);
         nodes.B();
         if (b) {
            return;
         }
      }

   }

   public void A(P node) {
      node.A(I.I, this.K().F(node));
   }

   protected aA A(xA graph, $B node) {
      return graph.K(node);
   }
}
