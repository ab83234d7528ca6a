/*
 * Adds path-search costs that keep an edge's first segment away from its source node and its last
 * segment away from its target node, by a minimum distance widened by label insets. D(r)
 * precomputes the widened boxes, the target's blocked sides and its port candidates per edge, and
 * registers this object as a listener on the layout graph; C(r) and B(r) unregister it. During the
 * search, the batch cost method decides once per expansion whether the end hugs the source box,
 * and the single-probe method charges Õ per violation. B(O) adds a heuristic estimate near the
 * target, and the probe hook adds probes that step out of the source box.
 */
package com.syvoto.A.C.K.A;

import com.syvoto.A.B.NB;
import com.syvoto.A.C.nA;
import com.syvoto.A.C.xA;
import com.syvoto.A.C.yA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Penalizes first and last segments that stay too close to the source or the target node.
 */
class Z extends a implements n, C {
   private static final double Ð = 1.0E-6;
   // source box widened by the source distance and label insets
   private com.syvoto.A.B.u Ø;
   // x and y range of Ø
   private Y Ö;
   private Y Ù;
   // x and y range of the target box widened by the target distance and label insets
   private Y Ò;
   private Y Ó;
   // x and y range of the target box
   private Y Ì;
   private Y Í;
   /**
    * Penalty charged for each violation, taken from the settings.
    */
   private double Õ;
   /**
    * Heuristic penalty, min(Õ, 2 * settings.B().L()); B(O) returns 0 whenever it is not positive.
    */
   private double Ç;
   // minimum distance at the source
   private double Î;
   // minimum distance at the target
   private double É;
   /**
    * Set in the batch cost method for each expansion and read by the single-probe cost: whether
    * the current path end still lies against the widened source box.
    */
   private boolean Ê;
   /**
    * Whether the calculator is active for the current edge. When false, costs stay 0 and no
    * listeners are registered.
    */
   private boolean Ô;
   // per side: all ports of the target side are blocked
   private boolean[] È;
   // per side: port candidates of the target
   private ArrayList[] Ï;
   /**
    * Port candidate provider of the edge, kept to look up candidate locations in A(O, Y).
    */
   private WA Ë;
   /**
    * Label insets of the source and target node. Any value other than yA.C enables the checks even
    * with a zero distance; E and D widen the x range, F and B the y range.
    */
   private yA Ñ;
   private yA Æ;

   protected void C() {
      super.C();
      this.Ø = null;
      this.Ö = null;
      this.Ù = null;
      this.Ì = null;
      this.Í = null;
      this.Ò = null;
      this.Ó = null;
      this.È = null;
      this.Ï = null;
      this.Ë = null;
      this.Ñ = null;
      this.Æ = null;
   }

   /**
    * Per-edge setup that fills every range and port table read by the later cost queries.
    */
   protected void D(r context) {
      boolean b = a.C;
      super.D(context);
      xA graph = this.B().D();
      com.syvoto.A.B.FA edge = context.J();
      this.Ñ = yA.A(graph, edge.G());
      this.Æ = yA.A(graph, edge.I());
      j settings = context.A();
      this.Õ = settings.B().K();
      this.Î = settings.F();
      this.É = settings.E();
      // Example: Õ = 10 and L() = 3 give Ç = min(10, 6) = 6.
      this.Ç = Math.min(this.Õ, 2.0 * settings.B().L());
      this.Ô = this.Õ > 0.0 && (this.É > 0.0 || this.Î > 0.0 || !yA.C.equals(this.Ñ) || !yA.C.equals(this.Æ));
      if (this.Ô) {
         com.syvoto.A.B.u bounds;
         // The source box is built only with a source distance or non-default insets. Otherwise Ø,
         // Ö and Ù stay null, and every source check is guarded by the same condition.
         if (this.Î > 0.0 || !yA.C.equals(this.Ñ)) {
            bounds = graph.R(edge.G());
            // Each bound is widened by the distance plus the inset of that side: a 20-wide box at
            // x 100 with Î = 5 and zero insets spans [95, 125].
            this.Ö = new Y(bounds.P() - this.Î - this.Ñ.E, bounds.P() + bounds.N() + this.Î + this.Ñ.D);
            this.Ù = new Y(bounds.R() - this.Î - this.Ñ.F, bounds.R() + bounds.O() + this.Î + this.Ñ.B);
            this.Ø = new com.syvoto.A.B.u(this.Ö.A(), this.Ù.A(), this.Ö.C(), this.Ù.C());
         }

         if (this.É > 0.0 || !yA.C.equals(this.Æ)) {
            bounds = graph.R(edge.I());
            this.Ì = new Y(bounds.P(), bounds.P() + bounds.N());
            this.Í = new Y(bounds.R(), bounds.R() + bounds.O());
            this.Ò = new Y(bounds.P() - this.É - this.Æ.E, bounds.P() + bounds.N() + this.É + this.Æ.D);
            this.Ó = new Y(bounds.R() - this.É - this.Æ.F, bounds.R() + bounds.O() + this.É + this.Æ.B);
            // Four entries, indexed by nA.C() of a side.
            this.È = new boolean[4];
            this.Ï = new ArrayList[4];
            this.Ë = this.B().A(edge);
            List available = this.Ë.B(false);
            // Without any candidate, every side is blocked, and the listeners are still registered
            // before returning, so I(r) has both to remove.
            if (available == null || available.size() == 0) {
               Arrays.fill(this.È, true);
               if (!b) {
                  l layoutGraph = context.F();
                  layoutGraph.A((n)this);
                  layoutGraph.A((C)this);
                  return;
               }
            }

            Iterator iterator = available.iterator();

            do {
               if (!iterator.hasNext()) {
                  break;
               }

               com.syvoto.A.C.M segment = (com.syvoto.A.C.M)iterator.next();
               // A candidate with the side value of OA.r blocks all sides and ends the scan.
               if (segment.E().P() == com.syvoto.A.C.OA.r.P()) {
                  Arrays.fill(this.È, true);
                  if (!b) {
                     break;
                  }
               }

               nA side = this.A(segment.E().P());
               if (side != null) {
                  // Candidates failing segment.A() block their side and are not collected.
                  if (!segment.A()) {
                     this.È[side.C()] = true;
                     if (!b) {
                        continue;
                     }
                  }

                  ArrayList segments = this.Ï[side.C()];
                  // Lists are created lazily, so a null entry means the side has no collected
                  // candidate.
                  if (segments == null) {
                     segments = new ArrayList<>(4);
                     this.Ï[side.C()] = segments;
                  }

                  segments.add(segment);
               }
            } while(!b);
         }

         // Registers this object both as n and as C; I(r) removes both again when the route ends.
         l layoutGraph = context.F();
         layoutGraph.A((n)this);
         layoutGraph.A((C)this);
      }
   }

   // maps a port side value to its side
   private nA A(int portSideValue) {
      // Values other than 1, 2, 4 and 8 give null, and D(r) then skips that candidate.
      switch(portSideValue) {
      case 1:
         return nA.C;
      case 2:
         return nA.A;
      case 4:
         return nA.B;
      case 8:
         return nA.D;
      default:
         return null;
      }
   }

   protected void C(r routeContext) {
      super.C(routeContext);
      this.I(routeContext);
   }

   protected void B(r context) {
      super.B(context);
      this.I(context);
   }

   /**
    * Uses the same Ô guard as D(r), so removal mirrors the registration.
    */
   private void I(r context) {
      if (this.Ô) {
         l layoutGraph = context.F();
         layoutGraph.B((n)this);
         layoutGraph.B((C)this);
      }

   }

   /**
    * Computes Ê once for all probes of this expansion, then lets the base class call the
    * single-probe method for each probe. When inactive, it only logs a zero cost and leaves costs
    * as passed in.
    */
   void A(O pathEnd, P node, S[] probes, QA[] nodeSegments, double[] costs, double[] precedingCosts) {
      if (!this.Ô) {
         this.B("minimal first/last segment length penalty", 0.0, false);
         if (!a.C) {
            return;
         }
      }

      // Ê requires a source constraint, an existing segment at the end, H() false, and that
      // segment passing S.B against the widened box Ø.
      this.Ê = (this.Î > 0.0 || !yA.C.equals(this.Ñ)) && pathEnd.I() != null && !pathEnd.H() && S.B(this.Ø, pathEnd.I());
      super.A(pathEnd, node, probes, nodeSegments, costs, precedingCosts);
   }

   /**
    * Returns 0, Õ or 2 * Õ: at most one source violation, which leaves the labelled block, plus at
    * most one target violation.
    */
   protected double A(O pathEnd, P node, S targetProbe, QA nodeSegment, double precedingCost) {
      boolean b = a.C;
      double p = 0.0;
      sourceCheck: {
         if (this.Ê) {
            // A straight continuation with a bend is penalized when the probe's coordinate lies
            // inside the widened source range of its axis, the x range for G() probes.
            if ((byte)nodeSegment.R().A() == (byte)DA.STRAIGHT_BENDING.A()) {
               Y thisRange = targetProbe.G() ? this.Ö : this.Ù;
               if (thisRange.B(targetProbe.E())) {
                  p = this.Õ;
                  if (!b) {
                     break sourceCheck;
                  }
               }
            }

            // After a bend, the probe's extent is tested against the range of the other axis with
            // tolerance 1.0E-6.
            if ((byte)nodeSegment.R().A() == (byte)DA.BENDING.A() && targetProbe.D().A(targetProbe.G() ? this.Ù : this.Ö, 1.0E-6)) {
               p = this.Õ;
               if (!b) {
                  break sourceCheck;
               }
            }

            // A U-turn is penalized when the end's cell lies entirely in the widened source range,
            // checked through both cell coordinates on that axis.
            if ((byte)nodeSegment.R().A() == (byte)DA.U_TURN.A() && pathEnd.I() != null) {
               boolean allInside = false;
               P originNode = pathEnd.C();
               if (pathEnd.I().G()) {
                  allInside = this.Ö.B(originNode.C()) && this.Ö.B(originNode.F());
                  if (b) {
                     allInside = this.Ù.B(originNode.E()) && this.Ù.B(originNode.I());
                  }
               } else {
                  allInside = this.Ù.B(originNode.E()) && this.Ù.B(originNode.I());
               }

               if (allInside) {
                  p = this.Õ;
               }
            }
         }
      }

      // The target check applies only when A().C(node) reports the node as the route's target.
      if ((this.É > 0.0 || !yA.C.equals(this.Æ)) && this.A().C(node) && this.A(pathEnd, nodeSegment, targetProbe)) {
         p += this.Õ;
      }

      this.A("minimal first/last segment length penalty", p, false);
      return p;
   }

   // whether the last segment towards the target ends closer than the minimum distance
   private boolean A(O pathEnd, QA currentSegment, S target) {
      boolean b = a.C;
      // The threshold is É plus one inset of Æ, chosen by the side of the current segment.
      nA targetNodeSide = currentSegment.C();
      double targetSize = this.É;
      insets: {
         if (nA.A.equals(targetNodeSide)) {
            targetSize += this.Æ.B;
            if (!b) {
               break insets;
            }
         }

         if (nA.B.equals(targetNodeSide)) {
            targetSize += this.Æ.D;
            if (!b) {
               break insets;
            }
         }

         if (nA.C.equals(targetNodeSide)) {
            targetSize += this.Æ.F;
            if (b) {
               targetSize += this.Æ.E;
            }
         } else {
            targetSize += this.Æ.E;
         }
      }

      // Walks back over straight segments to the last bend, moving to the previous end and its
      // segment at each step, and stops at a non-straight segment or the path start.
      QA segment = currentSegment;
      O end = pathEnd;

      // skip straight segments back to the last bend
      while (end != null && !b && segment != null && (byte)segment.R().A() == (byte)DA.STRAIGHT.A()) {
         segment = end.F();
         end = end.B();
      }

      if (end != null && segment != null) {
         switch (segment.R()) {
            case BENDING:
               S fixed = end.I();
               // Distance from the probe coordinate to the fixed segment's extent, plus fixed.I():
               // with a threshold of 10, distance 3 and I() = 4, the sum 7 counts as too short.
               return fixed.D().A(target.E()) + fixed.I() < targetSize;
            case STRAIGHT_BENDING:
            case U_TURN:
               P node = end.C();
               // Cell extent on the probe's axis: with range [0, 4] and the probe at 8, distance 4
               // plus length 4 is 8, too short for a threshold of 10.
               Y range = target.G() ? new Y(node.C(), node.F()) : new Y(node.E(), node.I());
               return range.A(target.E()) + range.C() < targetSize;
            default:
               // Any other kind of segment counts as too short.
               return true;
         }
      }

      // Once the path is exhausted, the route context's start cell M() is measured by distance
      // alone.
      Y range = target.G() ? new Y(this.A().M().C(), this.A().M().F()) : new Y(this.A().M().E(), this.A().M().I());
      return range.A(target.E()) < targetSize;
   }

   /**
    * Heuristic estimate for ends nearing the target. It returns 0 without a target constraint,
    * inside the target node, or when K or M rejects the end; otherwise it returns Õ or Ç.
    */
   protected double B(O pathEnd) {
      if ((this.É > 0.0 || !yA.C.equals(this.Æ)) && this.Ç > 0.0) {
         P targetNode = pathEnd.C();
         if (this.A().C(targetNode)) {
            return 0.0;
         } else if (!this.K(pathEnd)) {
            return 0.0;
         } else if (!this.M(pathEnd)) {
            return 0.0;
         } else {
            nA targetNodeSide = pathEnd.J();
            S targetSegment = pathEnd.I();
            // sourceRange holds the target box range Ì or Í, on the axis picked by the end's side.
            Y sourceRange = targetNodeSide.D() ? this.Í : this.Ì;
            double p = 0.0;
            Y intersection = Y.C(targetSegment.D(), sourceRange);
            // If the segment shares a positive length with the target box and a candidate or a
            // blocked side covers it, there is no cost. Otherwise Õ applies when the side has
            // candidates and the coordinate sits in the widened range.
            if (intersection != null && intersection.C() > 0.0) {
               if (this.A(pathEnd, intersection)) {
                  return 0.0;
               }

               if (this.L(pathEnd)) {
                  p = this.Õ;
               }
            }

            // Sides D and A swap which neighbouring side belongs to the low end and which to the
            // high end.
            boolean orthogonal = false;
            if (targetNodeSide == nA.D || targetNodeSide == nA.A) {
               orthogonal = true;
            }

            // For a segment entirely before or after the target range, Ç applies when the
            // neighbouring side B() or F() is blocked or has candidates; this replaces an earlier
            // Õ.
            if (orthogonal && targetSegment.B() < sourceRange.A() || !orthogonal && targetSegment.J() > sourceRange.D()) {
               int side1 = targetNodeSide.B().C();
               if (this.È[side1] || this.Ï[side1] != null) {
                  p = this.Ç;
               }
            }

            if (!orthogonal && targetSegment.B() < sourceRange.A() || orthogonal && targetSegment.J() > sourceRange.D()) {
               int side2 = targetNodeSide.F().C();
               if (this.È[side2] || this.Ï[side2] != null) {
                  p = this.Ç;
               }
            }

            this.A("HEUR minimal first/last segment length penalty", p, true);
            return p;
         }
      } else {
         return 0.0;
      }
   }

   /**
    * For sides D and C, the end's coordinate must be at most the box's upper bound; for the other
    * sides, at least its lower bound.
    */
   private boolean K(O pathEnd) {
      nA targetNodeSide = pathEnd.J();
      Y aligned = targetNodeSide.D() ? this.Ì : this.Í;
      return !targetNodeSide.equals(nA.D) && !targetNodeSide.equals(nA.C) ? pathEnd.I().E() >= aligned.A() : pathEnd.I().E() <= aligned.D();
   }

   /**
    * The end's extent must lie within the widened target range, with a slack of 1.0E-6.
    */
   private boolean M(O pathEnd) {
      Y expandedRange = pathEnd.J().D() ? this.Ó : this.Ò;
      return pathEnd.I().D().B(expandedRange, 1.0E-6);
   }

   // whether a port candidate of the side lies inside the range
   private boolean A(O pathEnd, Y sourceRange) {
      boolean b = a.C;
      int side = pathEnd.J().C();
      // A blocked side counts as having a candidate everywhere, so B(O) then returns 0.
      if (this.È[side]) {
         return true;
      } else if (this.Ï[side] == null) {
         return false;
      } else {
         ArrayList segments = this.Ï[side];

         for(int i = 0; i < segments.size(); ++i) {
            com.syvoto.A.C.M segment = (com.syvoto.A.C.M)segments.get(i);
            NB location = this.Ë.A(segment, false);
            boolean horizontal = pathEnd.J().A();
            if (b) {
               return horizontal;
            }

            // Horizontal sides compare the candidate's first coordinate, the others its second.
            if (sourceRange.B(horizontal ? location.A() : location.B())) {
               return true;
            }

            if (b) {
               return false;
            }
         }

         return false;
      }
   }

   /**
    * True only if the side has collected candidates and the end's coordinate lies in the widened
    * target range of that side.
    */
   private boolean L(O pathEnd) {
      int side = pathEnd.J().C();
      if (this.Ï[side] == null) {
         return false;
      } else {
         Y segmentRange = pathEnd.J().D() ? this.Ò : this.Ó;
         return segmentRange.B(pathEnd.I().E());
      }
   }

   /**
    * Probe hook for source constraints. It adds a bridge probe from the source segment to the
    * target when the move keeps the end's direction and the target line crosses the widened box.
    * It also adds a probe for the part of the target extent outside the box.
    */
   public void A(O pathEnd, P node, S target, List<Object> probes, r context) {
      if (this.Ô) {
         boolean targetDirection = !target.G();
         S sourceSegment = pathEnd.I();
         if (!pathEnd.H() && sourceSegment != null) {
            if (this.Î > 0.0 || !yA.C.equals(this.Ñ)) {
               if (l.A(pathEnd, node) == pathEnd.J()) {
                  Y thisRange = targetDirection ? this.Ù : this.Ö;
                  if (thisRange.B(target.E()) && !target.D().B(sourceSegment.D(), 1.0E-6)) {
                     S bridge = S.B(sourceSegment, target);
                     // A null bridge ends the method, so the extent probe below is skipped as
                     // well.
                     if (bridge == null) {
                        return;
                     }

                     probes.add(bridge);
                  }
               }

               // The extra probe is added only when the source segment runs in the target's
               // orientation.
               if (sourceSegment.G() == targetDirection) {
                  Y unionRange = this.A(target.D(), targetDirection ? this.Ö : this.Ù);
                  if (unionRange != null) {
                     probes.add(new S(unionRange.A(), unionRange.D(), target.E(), target.G()));
                  }
               }
            }

         }
      }
   }

   // part of the first range that sticks out of the second one on one side, or null
   private Y A(Y r1, Y r2) {
      // [0, 10] against [4, 20] gives [0, 4]. If r1 sticks out on both sides, as [0, 30] does,
      // only the lower part [0, 4] is returned; a nested or disjoint r1 gives null.
      Y unionRange = null;
      if (r1.A(r2, 1.0E-6) && !r1.B(r2, 1.0E-6)) {
         if (r1.A() < r2.A()) {
            unionRange = new Y(r1.A(), r2.A());
         } else {
            unionRange = new Y(r2.D(), r1.D());
         }
      }

      return unionRange;
   }

   /**
    * Change hook for source constraints, active for any change except REMOVED. It sets C(true) on
    * the anchor when its successor is H(), faces another side, or has a segment not overlapping
    * the anchor's; otherwise it sets C(false).
    */
   public void A(O anchor, r context, VA changeType) {
      boolean b = a.C;
      if ((this.Î > 0.0 || !yA.C.equals(this.Ñ)) && (byte)changeType.A() != (byte)VA.REMOVED.A()) {
         O successor = anchor.B();
         if (successor != null && successor.I() != null) {
            if (successor.H()) {
               anchor.C(true);
               if (!b) {
                  return;
               }
            }

            if (successor.J() != anchor.J()) {
               anchor.C(true);
               if (!b) {
                  return;
               }
            }

            // Zero tolerance, so touching segments count as overlapping.
            if (!successor.I().A(anchor.I(), 0.0)) {
               anchor.C(true);
               if (!b) {
                  return;
               }
            }

            anchor.C(false);
         } else {
            anchor.C(false);
         }

      }
   }
}
