/*
 * Charges a cost for paths that cross the border of a group node while one edge is routed. It is
 * active only when settings.B().Q() is positive. D(r) then records the edge's end nodes and the
 * boxes Č and Đ from context.M() and context.H(), while A(D) keeps the hierarchy Ď. A cell's
 * groups come from its I.I list, compared between the end's cell and a candidate cell; A(O) adds
 * the cost as an estimate for cells in a group that does not hold the source.
 */
package com.syvoto.A.C.K.A;

import com.syvoto.A.B.$B;
import com.syvoto.A.C.B_2;

import java.util.Arrays;
import java.util.List;

/**
 * Penalizes paths that enter or leave group nodes.
 */
class ZA extends a {
   private static final double Ē = 1.0E-6;
   /**
    * Penalty per crossing; 0 or less disables the calculator through ċ.
    */
   private double č;
   // source and target node of the current edge
   private $B ď;
   private $B đ;
   private com.syvoto.A.B.u Č;
   private com.syvoto.A.B.u Đ;
   private B_2 Ď;
   private boolean ċ;

   protected void C() {
      super.C();
      this.ď = null;
      this.đ = null;
      this.Č = null;
      this.Đ = null;
      this.Ď = null;
   }

   protected void A(D context) {
      super.A(context);
      this.Ď = context.C();
   }

   protected void D(r context) {
      super.D(context);
      j settings = context.A();
      this.č = settings.B().Q();
      this.ċ = this.č > 0.0;
      if (this.ċ) {
         this.ď = context.J().G();
         this.đ = context.J().I();
         this.Č = context.M().H();
         this.Đ = context.H().H();
      }

   }

   protected double A(O pathEnd) {
      if (!this.ċ) {
         return 0.0;
      } else {
         double c = 0.0;
         // Only ends with a predecessor are charged, testing both the end's cell and the
         // predecessor's cell.
         if (pathEnd.B() != null) {
            P onode = pathEnd.C();
            P tnode = pathEnd.B().C();
            boolean inGroup = this.R(onode);
            boolean toGroup = this.R(tnode);
            if (inGroup || toGroup) {
               c += this.č;
            }
         }

         return c;
      }
   }

   /**
    * Every probe receives the same p. When p is 0, the costs array keeps the values passed in.
    */
   void A(O pathEnd, P node, S[] probes, QA[] nodeSegments, double[] costs, double[] precedingCosts) {
      if (!this.ċ) {
         this.B("punish group node crossing", 0.0, false);
      } else {
         double p = 0.0;
         if (this.J(pathEnd, node)) {
            p = this.č;
         }

         if (p > 0.0) {
            Arrays.fill(costs, p);
         }

         this.B("punish group node crossing", p, false);
      }
   }

   // whether the node lies in a group node that does not contain the source node
   private boolean R(P node) {
      boolean b = a.C;
      boolean inSource;
      // Entries that Ď.E(group) does not accept are skipped.
      for ($B group : (List<$B>)(List)this.S(node)) {
         inSource = this.Ď.E(group);
         if (b) {
            return inSource;
         }

         if (inSource && !this.H(group)) {
            return true;
         }

         if (b) {
            break;
         }
      }

      return false;
   }

   private boolean J(O pathEnd, P node) {
      List<Object> sourceGroups = this.S(pathEnd.C());
      List<Object> targetGroups = this.S(node);
      // Entering a group: the first target group missing from the source groups, penalized unless
      // it holds box Đ.
      $B groupNode = this.D(sourceGroups, targetGroups);
      if (groupNode != null && !this.J(groupNode)) {
         return true;
      } else {
         groupNode = this.C(sourceGroups, targetGroups);
         if (groupNode != null) {
            boolean creator = this.I(groupNode);
            boolean owner = this.J(groupNode);
            // Leaving a group: with owner true, the expression reduces to groupNode != ď and, if
            // creator, groupNode != đ; without owner it is false.
            return owner && (!owner || groupNode != this.ď) && (!creator || groupNode != this.đ);
         } else {
            return false;
         }
      }
   }

   private boolean J($B groupNode) {
      return this.E(this.Đ, groupNode);
   }

   private boolean I($B groupNode) {
      return this.E(this.Č, groupNode);
   }

   // tests the box against the slightly enlarged bounds of the node
   private boolean E(com.syvoto.A.B.u box, $B node) {
      com.syvoto.A.B.u groupRect = this.B().D().R(node);
      // Grown by 1.0E-6 on every side: x and y shift by -1.0E-6, width and height grow by 2.0E-6.
      com.syvoto.A.B.u expanded = new com.syvoto.A.B.u(groupRect.P() - 1.0E-6, groupRect.R() - 1.0E-6, groupRect.N() + 2.0E-6, groupRect.O() + 2.0E-6);
      return expanded.A(box);
   }

   // first group node of the target groups that is not among the source groups
   private $B D(List<Object> sourceGroups, List<Object> targetGroups) {
      boolean b = a.C;
      for ($B group : (List<$B>)(List)targetGroups) {
         if (this.Ď.E(group) && !sourceGroups.contains(group)) {
            return group;
         }

         if (b) {
            break;
         }
      }

      return null;
   }

   // first group node of the source groups that is not among the target groups
   private $B C(List<Object> sourceGroups, List<Object> targetGroups) {
      boolean b = a.C;
      for ($B group : (List<$B>)(List)sourceGroups) {
         if (this.Ď.E(group) && !targetGroups.contains(group)) {
            return group;
         }

         if (b) {
            break;
         }
      }

      return null;
   }

   private boolean H($B group) {
      return this.A(group, this.ď);
   }

   // whether node is the ancestor itself or one of its parents in the hierarchy
   private boolean A($B node, $B ancestor) {
      boolean b = a.C;

      // Walks from ancestor upward via Ď.G until reaching Ď.E(). The node returned by Ď.E() is
      // never compared, so passing it as node yields false.
      for($B n = ancestor; n != this.Ď.E(); n = this.Ď.G(n)) {
         if (n == node) {
            return true;
         }

         if (b) {
            return false;
         }
      }

      return false;
   }

   /**
    * Casts the untyped value stored under I.I to a list of group entries.
    */
   private List<Object> S(P node) {
      return (List)node.A(I.I);
   }
}
