/*
 * Builds a working graph from the graph handed in by the router, lets the router K work on it, and
 * carries the result back. C() gives each node of degree at most H one copy node, and each node of
 * higher degree one port node per edge end. The ports of such a node are joined by a chain of
 * connector edges that closes back on its first port. Every original edge then gets a working edge
 * between the nodes at its two ends, and the maps M, C, S and O record all these links. A() reads
 * the working positions back, places nodes from the bounds of their ports in modes 2 and 3, and
 * writes edge geometry for mode 2 or mode 3. A(yA) must come before C(), and C() before A(),
 * because each step reads the fields the one before it fills.
 */
package com.syvoto.A.C.B;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.AB;
import com.syvoto.A.B.EB;
import com.syvoto.A.B.FA;
import com.syvoto.A.B.GA;
import com.syvoto.A.B.GB;
import com.syvoto.A.B.JA;
import com.syvoto.A.B.JB;
import com.syvoto.A.B.NB;
import com.syvoto.A.B.PB;
import com.syvoto.A.B.Q;
import com.syvoto.A.B.TB;
import com.syvoto.A.B.U;
import com.syvoto.A.B.X;
import com.syvoto.A.B.a;
import com.syvoto.A.B.aA;
import com.syvoto.A.B.eA;
import com.syvoto.A.B.nA;
import com.syvoto.A.C.fA;
import com.syvoto.A.C.xA;
import java.util.Comparator;

/**
 * Holds the state that C() creates and A() consumes. The maps are rebuilt on every C() call, and N
 * is released at the end of A().
 */
class IA implements zB {
   /**
    * Key under which C() registers a provider with Q. It first holds the plain sizes map and is
    * then replaced by a _B that also answers for small-node copies from N.
    */
   public static final TB<Object> F = new TB<>(IA.class, "NodeSizeDpKey");
   /**
    * Mode value that A() compares D with. With 2, nodes are moved and each edge gets its working
    * bend list, with port points added at high-degree ends.
    */
   public static final short R = 2;
   /**
    * Same value as the literal 3 that A() tests D against. In that mode nodes are moved, whole
    * working paths are copied, and edge ends at high-degree nodes are snapped or rerouted onto a
    * side of the node box.
    */
   public static final short G = 3;
   /**
    * Original graph, read through the router's G() in A(yA). C() reads it, and A() writes node
    * centers, point lists, bends and paths into it.
    */
   private xA B;
   /**
    * The router passed to A(yA). E.H gives the paired reverse of an edge, and E.I decides whether
    * a working edge goes to K.E or to K.P.
    */
   private CA E;
   /**
    * Working graph, made anew by each C() call. It holds copies, ports, connector edges, and one
    * working edge per original edge.
    */
   private xA Q;
   /**
    * Router built over Q and returned by B(). C() registers edge pairs and edge choices with it,
    * and A() calls K.X() once nodes are placed.
    */
   private yA K;
   /**
    * Mode read by A(). Only 2 and 3 move nodes and write edge geometry; any other value leaves B's
    * centers and edge shapes as they were.
    */
   private short D;
   private int A;
   /**
    * Per original node: for degree at most H, its copy in Q. For a higher degree it first holds
    * the last connector of its ring, and later in C() the kA that K.J gives for that connector.
    * A() depends on these final contents.
    */
   private JA M;
   /**
    * Maps each original edge to its working edge in Q. Both halves of a reverse pair get their own
    * entry, so lookups through E.H(edge) find a value.
    */
   private AB C;
   /**
    * Maps an original edge to the working node at its source end: the source's copy if the source
    * is small, else the port made for this edge.
    */
   private AB S;
   /**
    * Maps an original edge to the working node at its target end. The value is taken from S of the
    * reverse edge, so both halves of a pair share the same two end nodes.
    */
   private AB O;
   /**
    * Degree threshold. Nodes whose M() is above 4 are split into port rings; the rest keep a
    * single copy.
    */
   private int H = 4;
   private static final int P = 0;
   private static final int L = 1;
   private static final int I = 2;
   private static final int J = 3;
   /**
    * Node map created on K's graph in C(). It holds sizes for small-node copies whose B.K size is
    * non-zero. A() hands it back through K.G().A and sets it to null.
    */
   private JA N;

   public IA() {
   }

   @Override
   public void A(yA router) {
      this.B = (xA) router.G();
      this.E = router;
   }

   /**
    * Stores the mode that A() reads. Only 2 and 3 change B there.
    */
   public void A(short mode) {
      this.D = mode;
   }

   @Override
   public void A(int level) {
      this.A = level;
   }

   @Override
   public yA B() {
      return this.K;
   }

   // Builds the working graph: nodes of low degree are copied, nodes of higher degree get one port node per edge end.
   @Override
   public void C() {
      // Copy of yA.t. Every loop below makes its full walk only while this is false; a true value
      // cuts the walks short.
      boolean flag = yA.t;
      // Edge read from the router through Q().B().K(). Its working edge later picks the kA handed
      // to K.A after K.O().
      FA firstEdge = this.E.Q().B().K();
      // A new working graph and router replace those from any earlier call, so the maps below are
      // built against this Q.
      this.Q = new fA();
      this.K = new yA(this.Q);
      // The node map is backed by an array of size B.E(), the edge maps by arrays of size B.J().
      this.M = a.A(new Object[this.B.E()]);
      this.C = a.B(new Object[this.B.J()]);
      JB nodes = this.B.V();

      while (true) {
         if (nodes.C()) {
            $B node = nodes.L();
            if (flag) {
               break;
            }

            // Small nodes get their copy in this first pass. A(S, O) runs only after it, because
            // A(FA) looks these copies up for every edge such a node sources.
            if (node.M() <= this.H) {
               $B copy = this.Q.e();
               this.M.A(node, copy);
            }

            nodes.B();
            if (!flag) {
               continue;
            }
         }

         // S and O are created and filled only after all copies exist. Each edge leaving a
         // high-degree node gets a new port node during this fill.
         this.S = a.B(new Object[this.B.J()]);
         this.O = a.B(new Object[this.B.J()]);
         this.A(this.S, this.O);
         break;
      }

      // Second pass. It walks each node's edge cursor once, joins consecutive ports by connector
      // edges, and creates the working edge for every original edge.
      JB nodes2 = this.B.V();

      while (true) {
         int state = nodes2.C() ? 1 : 0;

         scan:
         while (true) {
            if (state != 0) {
               $B node = nodes2.L();
               // Nodes of degree zero have no edges to walk and keep only their copy.
               if (node.M() != 0) {
                  GA edges = node.I((FA) null);
                  // The current edge becomes both the stop marker and the first port. After one
                  // H() step it is handled last, if the cursor wraps round to it; the loop also
                  // stops once C() turns false. Example: with edges e1, e2, e3 and e1 current,
                  // connectors join the ports of e1–e2, e2–e3 and e3–e1.
                  FA lastEdge = edges.K();
                  $B previous = ($B) this.S.D(lastEdge);
                  edges.H();

                  do {
                     if (!edges.C()) {
                        break;
                     }

                     FA edge = edges.K();
                     $B source = ($B) this.S.D(edge);
                     $B target = ($B) this.O.D(edge);
                     // For a small node, previous and source are the same copy. A($B, $B) then
                     // returns null and no connector is made.
                     FA connector = this.A(previous, source);
                     state = node.M();
                     if (flag) {
                        continue scan;
                     }

                     // Only high-degree nodes store a connector, and each step overwrites it. The
                     // connector kept is the one made on the step for lastEdge, between its port
                     // and the port before it.
                     if (state > this.H) {
                        this.M.A(node, connector);
                     }

                     previous = ($B) this.S.D(edge);
                     // Each original edge, in either direction, gets its own working edge from its
                     // source-end node to its target-end node. C keeps that link for every later
                     // lookup.
                     FA copy = this.Q.A(source, target);
                     this.C.A(edge, copy);
                     if (edge == lastEdge) {
                        break;
                     }

                     edges.H();
                  } while (!flag);
               }

               nodes2.B();
               if (!flag) {
                  break;
               }
            }

            GA edges = this.B.___2();
            IA self;

            while (true) {
               if (edges.C()) {
                  FA edge = edges.K();
                  self = this;
                  if (flag) {
                     break;
                  }

                  if (self.E.I(edge)) {
                     ((CA) this.K).E((FA) this.C.D(edge));
                     if (flag) {
                        this.K.P((FA) this.C.D(edge));
                     }
                  } else {
                     this.K.P((FA) this.C.D(edge));
                  }

                  FA reverse = this.E.H(edge);
                  ((CA) this.K).A((FA) this.C.D(edge), (FA) this.C.D(reverse));
                  edges.B();
                  if (!flag) {
                     continue;
                  }
               }

               self = this;
               break;
            }

            // markers is registered under vA.A. It later tells apart the kA objects that stand for
            // high-degree nodes.
            A markers = self.K.N();
            this.Q.A(vA.A, markers);
            A sizes = this.K.N();
            this.Q.A(F, sizes);
            // sizes first goes under F, then the same key is replaced by a _B, which answers kA
            // keys from sizes and $B keys from N.
            this.N = this.K.G().Q();
            this.Q.A(F, new _B(sizes, this.N));
            // K.O() runs before the K.J lookups that follow. The working edge of firstEdge, found
            // through C, picks the kA passed to K.A.
            this.K.O();
            FA startEdge = (FA) this.C.D(firstEdge);
            ((CA) this.K).A(((CA) this.K).J(startEdge));
            // Every kA from K.R() is first cleared to false. Only those marked in the next loop
            // for high-degree nodes are true when the last loop runs.
            AC dummies = this.K.R();

            while (true) {
               if (dummies.C()) {
                  markers.A(dummies.S(), false);
                  dummies.B();
                  if (flag) {
                     break;
                  }

                  if (!flag) {
                     continue;
                  }
               }

               JB nodes3 = this.B.V();

               while (nodes3.C()) {
                  $B node = nodes3.L();
                  handleNode: {
                     // For a high-degree node, the kA that K.J gives for its stored connector
                     // replaces that connector in M, is marked true, and receives the node's width
                     // and height truncated to int. Example: 30.7 by 12.2 is stored as {30, 12}.
                     if (node.M() > this.H) {
                        FA connector = (FA) this.M.D(node);
                        kA dummy = ((CA) this.K).J(connector);
                        this.M.A(node, dummy);
                        markers.A(dummy, true);
                        double width = this.B.L(node);
                        double height = this.B.O(node);
                        sizes.A(dummy, new int[]{(int) width, (int) height});
                        // After a high-degree node the size step is skipped, so N gets entries
                        // only for copies of small nodes.
                        if (!flag) {
                           break handleNode;
                        }
                     }

                     aA size = this.B.K(node);
                     // A small node's size goes into N only if either component of B.K(node) is
                     // above zero. A 0-by-0 node gets no entry, and _B then finds none in N for
                     // its copy.
                     if (size.L > 0.0 || size.K > 0.0) {
                        $B copy = ($B) this.M.D(node);
                        this.N.A(copy, this.B.K(node));
                     }
                  }

                  nodes3.B();
                  if (flag) {
                     break;
                  }
               }

               // A fresh K.R() cursor is taken, because the first one was walked to its end while
               // clearing markers.
               dummies = this.K.R();
               break;
            }

            // For every marked kA, each edge from its B() is handed out twice: K.E gets the edge
            // that K.H gives for it, and K.P gets the edge itself.
            while (dummies.C()) {
               kA dummy = (kA) dummies.D();
               removeEdges: {
                  if (markers.B(dummy)) {
                     GA dummyEdges = dummy.B();

                     do {
                        if (!dummyEdges.C()) {
                           break;
                        }

                        FA edge = dummyEdges.K();
                        ((CA) this.K).E(((CA) this.K).H(edge));
                        this.K.P(edge);
                        dummyEdges.B();
                        if (flag) {
                           break removeEdges;
                        }
                     } while (!flag);
                  }

                  dummies.B();
               }

               if (flag) {
                  break;
               }
            }

            return;
         }
      }
   }

   /**
    * Makes a connector from source to target in Q plus an edge back from target to source,
    * registers both with K.A, and returns the back edge. It returns null when both ends are the
    * same node, which is the case at every node of degree at most H.
    */
   private FA A($B source, $B target) {
      if (source.equals(target)) {
         return null;
      }

      FA edge = this.Q.A(source, target);
      GA targetEdges = target.I((FA) null);
      FA reverse;
      FA anchor;
      // If target has no edges yet, the back edge is added plainly. Otherwise it is inserted with
      // U.BEFORE next to the edge that target's cursor reaches after one B() step, which fixes its
      // place among target's edges.
      if (!targetEdges.C()) {
         reverse = this.Q.A(target, source);
         if (yA.t) {
            targetEdges.B();
            anchor = targetEdges.K();
            reverse = this.Q.A(target, anchor, source, null, U.BEFORE, U.A(0));
         }
      } else {
         targetEdges.B();
         anchor = targetEdges.K();
         reverse = this.Q.A(target, anchor, source, null, U.BEFORE, U.A(0));
      }

      ((CA) this.K).A(edge, reverse);
      return reverse;
   }

   /**
    * Fills S for every edge from its source's copy or from a new port, then fills O from S of the
    * reverse edge. M must already hold the copies of small nodes.
    */
   private void A(AB sourceNodes, AB targetNodes) {
      boolean flag = yA.t;
      JB nodes = this.B.V();
      GA edges;

      while (true) {
         if (nodes.C()) {
            edges = nodes.L().I((FA) null);
            if (flag) {
               break;
            }

            GA nodeEdges = edges;

            while (true) {
               if (nodeEdges.C()) {
                  FA edge = nodeEdges.K();
                  sourceNodes.A(edge, this.A(edge));
                  nodeEdges.B();
                  if (flag) {
                     break;
                  }

                  if (!flag) {
                     continue;
                  }
               }

               nodes.B();
               break;
            }

            if (!flag) {
               continue;
            }
         }

         // For each edge e with partner r = E.H(e), this sets O[e] = S[r] and O[r] = S[e]. Each
         // pair is written once from each side with the same values.
         edges = this.B.___2();
         break;
      }

      GA allEdges = edges;

      while (allEdges.C()) {
         FA edge = allEdges.K();
         FA reverse = this.E.H(edge);
         targetNodes.A(edge, sourceNodes.D(reverse));
         targetNodes.A(reverse, sourceNodes.D(edge));
         allEdges.B();
         if (flag) {
            break;
         }
      }
   }

   /**
    * Returns the copy of the edge's source if that node's degree is at most H. Otherwise it
    * returns a new node in Q, which serves as the port for this one edge end. Example: a node of
    * degree 6 gets six distinct ports.
    */
   private $B A(FA edge) {
      if (edge.G().M() <= this.H) {
         $B node = ($B) this.M.D(edge.G());
         if (!yA.t) {
            return node;
         }
      }

      return this.Q.e();
   }

   // Transfers the routed working graph back: places the nodes and sets the edge paths according to mode D.
   @Override
   public void A() {
      boolean flag = yA.t;
      JB workNodes = this.Q.V();
      xA graph;

      while (true) {
         if (workNodes.C()) {
            // Each working node is given the size 10 by 10 through Q.A, and then Q.B is given the
            // point read before that change.
            NB center = this.Q.M(workNodes.L());
            this.Q.A(workNodes.L(), 10.0, 10.0);
            graph = this.Q;
            if (flag) {
               break;
            }

            graph.B(workNodes.L(), center);
            workNodes.B();
            if (!flag) {
               continue;
            }
         }

         graph = this.B;
         break;
      }

      // pointLists is a node map on B. It is filled here and passed to B.A near the end in every
      // mode.
      JA pointLists = graph.Q();
      JB nodes = this.B.V();
      int first;
      int second;

      while (true) {
         if (nodes.C()) {
            $B node = nodes.L();
            eA points = new eA();
            first = node.M();
            second = this.H;
            if (flag) {
               break;
            }

            collect: {
               $B copy;
               // A high-degree node collects the point of every port on its ring, read as the G()
               // node of each edge its kA yields. A small node contributes only the point of its
               // copy.
               if (first > second) {
                  GA edges = ((kA) this.M.D(node)).B();

                  while (edges.C()) {
                     FA edge = edges.K();
                     points.add(this.Q.M(edge.G()));
                     edges.B();
                     if (flag) {
                        break collect;
                     }

                     if (flag) {
                        break;
                     }
                  }

                  if (flag) {
                     copy = ($B) this.M.D(node);
                     points.add(this.Q.M(copy));
                  }
               } else {
                  copy = ($B) this.M.D(node);
                  points.add(this.Q.M(copy));
               }

               pointLists.A(node, points);
               nodes.B();
            }

            if (!flag) {
               continue;
            }
         }

         // The bounds are the min and max of the collected points, each truncated to int when
         // stored. Example: points (12.8, 5) and (40, 20.6) give x from 12 to 40 and y from 5 to
         // 20.
         JB nodes2 = this.B.V();

         while (true) {
            if (nodes2.C()) {
               $B node = nodes2.L();
               int minX = Integer.MAX_VALUE;
               int maxX = Integer.MIN_VALUE;
               int minY = Integer.MAX_VALUE;
               int maxY = Integer.MIN_VALUE;
               eA points = (eA) pointLists.D(node);
               if (flag) {
                  break;
               }

               Q pointCursor = points.P();
               int compare;

               while (true) {
                  if (pointCursor.C()) {
                     NB point = (NB) pointCursor.D();
                     double x = point.A();
                     double bound = minX;
                     compare = x < bound ? -1 : x == bound ? 0 : 1;
                     if (flag) {
                        break;
                     }

                     if (compare < 0) {
                        minX = (int) point.A();
                     }

                     if (point.B() < minY) {
                        minY = (int) point.B();
                     }

                     if (point.A() > maxX) {
                        maxX = (int) point.A();
                     }

                     if (point.B() > maxY) {
                        maxY = (int) point.B();
                     }

                     pointCursor.B();
                     if (!flag) {
                        continue;
                     }
                  }

                  compare = this.D;
                  break;
               }

               resize: {
                  // Nodes are moved only in modes 2 and 3. In other modes B keeps its centers.
                  if (compare == 3 || this.D == 2) {
                     this.B.L(node);
                     this.B.O(node);
                     aA size = this.B.K(node);
                     eA topXs = new eA();
                     eA bottomXs = new eA();
                     eA leftYs = new eA();
                     eA rightYs = new eA();
                     // For a high-degree node, ports lying on the bounds are sorted by side: x
                     // values of ports on the top or bottom line, y values of ports on the left or
                     // right line. A coordinate counts only if it equals the truncated bound
                     // exactly, so a port at y 20.6 with maxY 20 is not collected.
                     if (node.M() > this.H) {
                        GA edges = ((kA) this.M.D(node)).B();

                        while (true) {
                           int result;
                           if (edges.C()) {
                              FA edge = edges.K();
                              NB point = this.Q.M(edge.G());
                              double x = point.A();
                              double bound = minX;
                              result = x > bound ? 1 : x == bound ? 0 : -1;
                              if (!flag) {
                                 if (result >= 0 && point.A() <= maxX) {
                                    if (point.B() == minY) {
                                       topXs.add(Integer.valueOf((int) point.A()));
                                    }

                                    if (point.B() == maxY) {
                                       bottomXs.add(Integer.valueOf((int) point.A()));
                                    }
                                 }

                                 if (point.B() >= minY && point.B() <= maxY) {
                                    if (point.A() == minX) {
                                       leftYs.add(Integer.valueOf((int) point.B()));
                                    }

                                    if (point.A() == maxX) {
                                       rightYs.add(Integer.valueOf((int) point.B()));
                                    }
                                 }

                                 edges.B();
                                 if (!flag) {
                                    continue;
                                 }

                                 result = this.A(topXs, bottomXs, minX, maxX, (int) size.L);
                              }
                           } else {
                              // Each axis of the center comes from A(..., extent), which keeps the
                              // node's truncated width or height within the port bounds where it
                              // fits.
                              result = this.A(topXs, bottomXs, minX, maxX, (int) size.L);
                           }

                           int centerX = result;
                           int centerY = this.A(leftYs, rightYs, minY, maxY, (int) size.K);
                           this.B.B(node, centerX, centerY);
                           if (flag) {
                              break;
                           }

                           break resize;
                        }
                     }

                     // For a small node the bounds shrink to its one point, so the center lands
                     // there after truncation. Example: a point at (12.8, 5.4) gives (12, 5).
                     this.B.B(node, (minX + maxX) / 2, (minY + maxY) / 2);
                  }
               }

               nodes2.B();
               if (!flag) {
                  continue;
               }
            }

            // K.X() runs after all nodes are placed and before any edge geometry is written to B.
            this.K.X();
            break;
         }

         first = this.D;
         second = 2;
         break;
      }

      IA self;
      finish: {
         routing: {
            // Mode 2: each edge gets the bend list of its working edge. At a high-degree end, a
            // port inside the node box grown by one unit per side becomes the edge's end point. A
            // port outside it is added as a bend, but only when both its coordinates differ from
            // the current end point.
            if (first == second) {
               PB box = new PB();
               GA edges = this.B.___2();

               do {
                  if (!edges.C()) {
                     break;
                  }

                  FA edge = edges.K();
                  $B source = edge.G();
                  eA bends = this.Q.Q((FA) this.C.D(edge));
                  if (flag) {
                     break routing;
                  }

                  if (source.M() > this.H) {
                     NB port = this.Q.M(($B) this.S.D(edge));
                     box.I(this.B.V(source) - 1.0, this.B.Q(source) - 1.0, this.B.L(source) + 2.0, this.B.O(source) + 2.0);
                     if (!box.J(port.A, port.C)) {
                        NB sourcePoint = this.B.R(edge);
                        if (sourcePoint.A() != port.A() && sourcePoint.B() != port.B()) {
                           bends.F(port);
                        }

                        if (flag) {
                           this.B.C(edge, port);
                        }
                     } else {
                        this.B.C(edge, port);
                     }
                  }

                  $B target = edge.I();
                  // The target end follows the same rule, with D adding the port to the bends and
                  // B.A setting the end point.
                  if (target.M() > this.H) {
                     NB port = this.Q.M(($B) this.O.D(edge));
                     box.I(this.B.V(target) - 1.0, this.B.Q(target) - 1.0, this.B.L(target) + 2.0, this.B.O(target) + 2.0);
                     if (!box.J(port.A, port.C)) {
                        NB targetPoint = this.B.S(edge);
                        if (targetPoint.A() != port.A() && targetPoint.B() != port.B()) {
                           bends.D(port);
                        }

                        if (flag) {
                           this.B.A(edge, port);
                        }
                     } else {
                        this.B.A(edge, port);
                     }
                  }

                  // The bends, with any ports added, are written to B only after both ends are
                  // handled.
                  this.B.A(edge, bends);
                  edges.B();
               } while (!flag);
            } else if (this.D == 3) {
               new PB();
               GA edges = this.B.___2();

               while (edges.C()) {
                  FA edge = edges.K();
                  eA path = this.Q.J((FA) this.C.D(edge));
                  self = this;
                  if (flag) {
                     break finish;
                  }

                  if (!self.E.I(edge)) {
                     this.A(edge, path);
                  }

                  edges.B();
                  if (flag) {
                     break;
                  }
               }

               // _C reads end points through its owner's B. Its B field picks the ordering for the
               // bucket row being sorted.
               _C comparator = new _C(this);
               comparator.C = this.B;
               JB nodeCursor = this.B.V();

               nodeLoop:
               do {
                  if (!nodeCursor.C()) {
                     break;
                  }

                  $B node = nodeCursor.L();
                  double left = this.B.V(node);
                  double top = this.B.Q(node);
                  double right = left + this.B.L(node);
                  double bottom = top + this.B.O(node);
                  if (flag) {
                     break routing;
                  }

                  // At each high-degree node, edges are grouped by the direction of their last
                  // path segment and by where that segment ends relative to the node box. Each
                  // edge is then bent onto a side of the box.
                  if (node.M() > this.H) {
                     // edges grouped by direction (first index) and by range relative to the node (second index)
                     GB[][] buckets = {new GB[3], new GB[3], new GB[3], new GB[3]};
                     int row = 0;

                     bucketing:
                     while (true) {
                        int nextRow = 0;
                        GA nodeEdges = null;
                        int stage;
                        if (row < buckets.length) {
                           nextRow = 0;
                           if (!flag) {
                              int column = nextRow;

                              while (true) {
                                 if (column < buckets[row].length) {
                                    buckets[row][column] = new GB();
                                    column++;
                                    if (flag) {
                                       break;
                                    }

                                    if (!flag) {
                                       continue;
                                    }
                                 }

                                 row++;
                                 break;
                              }

                              if (!flag) {
                                 continue;
                              }

                              nodeEdges = node.I((FA) null);
                              stage = 0;
                           } else {
                              stage = 1;
                           }
                        } else {
                           nodeEdges = node.I((FA) null);
                           stage = 0;
                        }

                        stages:
                        while (true) {
                           sorting: {
                              if (stage != 0) {
                                 int start;
                                 if (nextRow < buckets.length) {
                                    start = 0;
                                    if (!flag) {
                                       int column = start;

                                       while (true) {
                                          if (column < buckets[row].length) {
                                             // Each row's three buckets are sorted with the
                                             // comparator set to that row's number, so, following
                                             // _C's cases, rows 0 and 2 order by x and rows 1 and
                                             // 3 by y.
                                             comparator.B = row;
                                             buckets[row][column].sort(comparator);
                                             column++;
                                             if (flag) {
                                                break;
                                             }

                                             if (!flag) {
                                                continue;
                                             }
                                          }

                                          row++;
                                          break;
                                       }

                                       if (!flag) {
                                          break sorting;
                                       }

                                       start = 0;
                                    }
                                 } else {
                                    start = 0;
                                 }

                                 int bucketRow = start;

                                 straighten:
                                 while (true) {
                                    int index = bucketRow;

                                    rows:
                                    while (index < buckets.length) {
                                       // Column 1 edges are written before the outer buckets,
                                       // because those buckets measure their span against the
                                       // points B.R gives for these neighbor edges.
                                       nodeEdges = buckets[bucketRow][1].R();
                                       if (!flag) {
                                          GA bucketEdges = nodeEdges;

                                          while (bucketEdges.C()) {
                                             FA edge = bucketEdges.K();
                                             eA path = this.B.J(edge);
                                             NB last = (NB) path.H();
                                             index = bucketRow;
                                             if (flag) {
                                                continue rows;
                                             }

                                             // The last point is replaced while its other
                                             // coordinate is kept: row 0 moves it to y = top, row
                                             // 1 to x = left, row 2 to y = bottom, row 3 to x =
                                             // right.
                                             snap: {
                                                if (index == 0) {
                                                   path.G(new NB(last.A, top));
                                                   if (!flag) {
                                                      break snap;
                                                   }
                                                }

                                                if (bucketRow == 1) {
                                                   path.G(new NB(left, last.C));
                                                   if (!flag) {
                                                      break snap;
                                                   }
                                                }

                                                if (bucketRow == 2) {
                                                   path.G(new NB(last.A, bottom));
                                                   if (!flag) {
                                                      break snap;
                                                   }
                                                }

                                                if (bucketRow == 3) {
                                                   path.G(new NB(right, last.C));
                                                }
                                             }

                                             this.A(edge, path);
                                             bucketEdges.B();
                                             if (flag) {
                                                break;
                                             }
                                          }

                                          bucketRow++;
                                          if (flag) {
                                             break;
                                          }

                                          continue straighten;
                                       }

                                       stage = 0;
                                       continue stages;
                                    }

                                    // Bucket [0][0] holds edges heading toward larger y that end
                                    // left of the box. Each gets a bend at (end x, position) and
                                    // then ends at (left, position). The stretch from top down to
                                    // the y of the [1][1] neighbor from V(), or the full height,
                                    // is cut into equal steps, starting half a step short of the
                                    // bound and decreasing. Example: top 0, bottom 40, no
                                    // neighbor, two edges: step 20, positions 30 then 10.
                                    GB bucket = buckets[0][0];
                                    firstBucket: {
                                       if (!bucket.isEmpty()) {
                                          GB neighbors = buckets[1][1];
                                          double span = bottom - top;
                                          if (!neighbors.isEmpty()) {
                                             span = this.B.R(neighbors.V()).C - top;
                                          }

                                          double step = span / bucket.size();
                                          double position = top + span - 0.5 * step;

                                          do {
                                             if (bucket.isEmpty()) {
                                                break;
                                             }

                                             FA edge = bucket.T();
                                             eA path = this.B.J(edge);
                                             NB last = (NB) path.H();
                                             path.G(new NB(last.A, position));
                                             path.G(new NB(left, position));
                                             this.A(edge, path);
                                             // Each rerouted edge joins the neighbor bucket of the
                                             // side it now ends on, so later buckets for that side
                                             // measure their span against it.
                                             neighbors.D(edge);
                                             position -= step;
                                             if (flag) {
                                                break firstBucket;
                                             }
                                          } while (!flag);
                                       }

                                       bucket = buckets[0][2];
                                    }

                                    // [0][2]: edges heading toward larger y that end right of the
                                    // box are turned onto the right side. They are spaced the same
                                    // way from top, against the [3][1] neighbor from S().
                                    secondBucket: {
                                       if (!bucket.isEmpty()) {
                                          GB neighbors = buckets[3][1];
                                          double span = bottom - top;
                                          if (!neighbors.isEmpty()) {
                                             span = this.B.R(neighbors.S()).C - top;
                                          }

                                          double step = span / bucket.size();
                                          double position = top + span - 0.5 * step;

                                          do {
                                             if (bucket.isEmpty()) {
                                                break;
                                             }

                                             FA edge = (FA) bucket.L();
                                             eA path = this.B.J(edge);
                                             NB last = (NB) path.H();
                                             path.G(new NB(last.A, position));
                                             path.G(new NB(right, position));
                                             this.A(edge, path);
                                             neighbors.F(edge);
                                             position -= step;
                                             if (flag) {
                                                break secondBucket;
                                             }
                                          } while (!flag);
                                       }

                                       bucket = buckets[1][0];
                                    }

                                    // [1][0]: edges heading toward larger x that end above the box
                                    // are turned onto the top side. Positions start at left + span
                                    // − step/2 and decrease, with the span ending at the x of the
                                    // [0][1] neighbor from S().
                                    thirdBucket: {
                                       if (!bucket.isEmpty()) {
                                          GB neighbors = buckets[0][1];
                                          double span = right - left;
                                          if (!neighbors.isEmpty()) {
                                             span = this.B.R(neighbors.S()).A - left;
                                          }

                                          double step = span / bucket.size();
                                          double position = left + span - 0.5 * step;

                                          do {
                                             if (bucket.isEmpty()) {
                                                break;
                                             }

                                             FA edge = (FA) bucket.L();
                                             eA path = this.B.J(edge);
                                             NB last = (NB) path.H();
                                             path.G(new NB(position, last.C));
                                             path.G(new NB(position, top));
                                             this.A(edge, path);
                                             neighbors.F(edge);
                                             position -= step;
                                             if (flag) {
                                                break thirdBucket;
                                             }
                                          } while (!flag);
                                       }

                                       bucket = buckets[1][2];
                                    }

                                    // [1][2]: edges heading toward larger x that end below the box
                                    // are turned onto the bottom side, with the span measured
                                    // against the [2][1] neighbor from V().
                                    fourthBucket: {
                                       if (!bucket.isEmpty()) {
                                          GB neighbors = buckets[2][1];
                                          double span = right - left;
                                          if (!neighbors.isEmpty()) {
                                             span = this.B.R(neighbors.V()).A - left;
                                          }

                                          double step = span / bucket.size();
                                          double position = left + span - 0.5 * step;

                                          do {
                                             if (bucket.isEmpty()) {
                                                break;
                                             }

                                             FA edge = (FA) bucket.H();
                                             eA path = this.B.J(edge);
                                             NB last = (NB) path.H();
                                             path.G(new NB(position, last.C));
                                             path.G(new NB(position, bottom));
                                             this.A(edge, path);
                                             neighbors.D(edge);
                                             position -= step;
                                             if (flag) {
                                                break fourthBucket;
                                             }
                                          } while (!flag);
                                       }

                                       bucket = buckets[3][0];
                                    }

                                    // [3][0]: edges heading toward smaller x that end above the
                                    // box reach the top side from the right. The span runs from
                                    // right back to the [0][1] neighbor's x, and positions rise
                                    // from right − span + step/2. Example: left 0, right 60, no
                                    // neighbor, three edges: step 20, positions 10, 30, 50.
                                    fifthBucket: {
                                       if (!bucket.isEmpty()) {
                                          GB neighbors = buckets[0][1];
                                          double span = right - left;
                                          if (!neighbors.isEmpty()) {
                                             span = right - this.B.R(neighbors.V()).A;
                                          }

                                          double step = span / bucket.size();
                                          double position = right - span + 0.5 * step;

                                          do {
                                             if (bucket.isEmpty()) {
                                                break;
                                             }

                                             FA edge = (FA) bucket.H();
                                             eA path = this.B.J(edge);
                                             NB last = (NB) path.H();
                                             path.G(new NB(position, last.C));
                                             path.G(new NB(position, top));
                                             this.A(edge, path);
                                             neighbors.D(edge);
                                             position += step;
                                             if (flag) {
                                                break fifthBucket;
                                             }
                                          } while (!flag);
                                       }

                                       bucket = buckets[3][2];
                                    }

                                    // [3][2]: edges heading toward smaller x that end below the
                                    // box end on the bottom side. They are spaced from the right
                                    // end as in [3][0], against [2][1].
                                    sixthBucket: {
                                       if (!bucket.isEmpty()) {
                                          GB neighbors = buckets[2][1];
                                          double span = right - left;
                                          if (!neighbors.isEmpty()) {
                                             span = right - this.B.R(neighbors.S()).A;
                                          }

                                          double step = span / bucket.size();
                                          double position = right - span + 0.5 * step;

                                          do {
                                             if (bucket.isEmpty()) {
                                                break;
                                             }

                                             FA edge = (FA) bucket.L();
                                             eA path = this.B.J(edge);
                                             NB last = (NB) path.H();
                                             path.G(new NB(position, last.C));
                                             path.G(new NB(position, bottom));
                                             this.A(edge, path);
                                             neighbors.D(edge);
                                             position += step;
                                             if (flag) {
                                                break sixthBucket;
                                             }
                                          } while (!flag);
                                       }

                                       bucket = buckets[2][0];
                                    }

                                    // [2][0]: edges heading toward smaller y that end left of the
                                    // box end on the left side. The span runs up from bottom to
                                    // the [1][1] neighbor's y, and positions rise from bottom −
                                    // span + step/2.
                                    seventhBucket: {
                                       if (!bucket.isEmpty()) {
                                          GB neighbors = buckets[1][1];
                                          double span = bottom - top;
                                          if (!neighbors.isEmpty()) {
                                             span = bottom - this.B.R(neighbors.S()).C;
                                          }

                                          double step = span / bucket.size();
                                          double position = bottom - span + 0.5 * step;

                                          do {
                                             if (bucket.isEmpty()) {
                                                break;
                                             }

                                             FA edge = (FA) bucket.L();
                                             eA path = this.B.J(edge);
                                             NB last = (NB) path.H();
                                             path.G(new NB(last.A, position));
                                             path.G(new NB(left, position));
                                             this.A(edge, path);
                                             neighbors.D(edge);
                                             position += step;
                                             if (flag) {
                                                break seventhBucket;
                                             }
                                          } while (!flag);
                                       }

                                       bucket = buckets[2][2];
                                    }

                                    // [2][2]: edges heading toward smaller y that end right of the
                                    // box end on the right side, spaced the same way against the
                                    // [3][1] neighbor from V().
                                    if (!bucket.isEmpty()) {
                                       GB neighbors = buckets[3][1];
                                       double span = bottom - top;
                                       if (!neighbors.isEmpty()) {
                                          span = bottom - this.B.R(neighbors.V()).C;
                                       }

                                       double step = span / bucket.size();
                                       double position = bottom - span + 0.5 * step;

                                       do {
                                          if (bucket.isEmpty()) {
                                             break;
                                          }

                                          FA edge = (FA) bucket.H();
                                          eA path = this.B.J(edge);
                                          NB last = (NB) path.H();
                                          path.G(new NB(last.A, position));
                                          path.G(new NB(right, position));
                                          this.A(edge, path);
                                          neighbors.D(edge);
                                          position += step;
                                          if (flag) {
                                             continue nodeLoop;
                                          }
                                       } while (!flag);
                                    }

                                    break bucketing;
                                 }
                              }

                              // end and previous are the last two points H() yields from
                              // B.J(edge). A segment with |dx| under 0.1 counts as vertical: row 0
                              // when end.C exceeds previous.C, else row 2. Any other segment
                              // counts as horizontal: row 1 when end.A exceeds previous.A, else
                              // row 3. Example: previous (50, 0), end (50, 30), box x 40..60 gives
                              // [0][1].
                              GA edgeCursor = nodeEdges;
                              int direction;

                              while (true) {
                                 if (edgeCursor.C()) {
                                    FA edge = edgeCursor.K();
                                    eA path = this.B.J(edge);
                                    NB end = (NB) path.H();
                                    NB previous = (NB) path.H();
                                    double distance = Math.abs(end.A - previous.A);
                                    // A difference of exactly 0.1 yields 0 rather than −1, so such
                                    // a segment is treated as horizontal.
                                    direction = distance < 0.1 ? -1 : distance == 0.1 ? 0 : 1;
                                    if (flag) {
                                       break;
                                    }

                                    classify: {
                                       if (direction < 0) {
                                          // Column 0 means the end lies before the box on the
                                          // crossing axis, 2 after it, and 1 within it. Column 1
                                          // edges are snapped onto a side; the others are rerouted
                                          // with an extra bend.
                                          int range = end.A < left ? 0 : end.A > right ? 2 : 1;
                                          if (end.C > previous.C) {
                                             buckets[0][range].add(edge);
                                             if (flag) {
                                                buckets[2][range].add(edge);
                                             }
                                          } else {
                                             buckets[2][range].add(edge);
                                          }

                                          if (!flag) {
                                             break classify;
                                          }
                                       }

                                       int range = end.C < top ? 0 : end.C > bottom ? 2 : 1;
                                       if (end.A > previous.A) {
                                          buckets[1][range].add(edge);
                                          if (flag) {
                                             buckets[3][range].add(edge);
                                          }
                                       } else {
                                          buckets[3][range].add(edge);
                                       }
                                    }

                                    edgeCursor.B();
                                    if (!flag) {
                                       continue;
                                    }
                                 }

                                 direction = 0;
                                 break;
                              }

                              row = direction;
                           }

                           nextRow = row;
                           stage = 1;
                        }
                     }
                  }

                  nodeCursor.B();
               } while (!flag);
            }

            // pointLists, holding each node's port or copy points, is handed to B whatever the
            // mode.
            this.B.A(pointLists);
         }

         self = this;
      }

      // N is handed back through K.G().A and dropped only if C() created it. A second A() call
      // without a new C() skips this step.
      if (self.N != null) {
         this.K.G().A(this.N);
         this.N = null;
      }
   }

   /**
    * Writes path to the edge first, then calls path.J() on the same list and writes it to the
    * reverse edge from E.H.
    */
   void A(FA edge, eA path) {
      this.B.B(edge, path);
      FA reverse = this.E.H(edge);
      path.J();
      this.B.B(reverse, path);
   }

   /**
    * Returns the value that A(eA) picks from both lists combined. With no values it falls back to
    * the midpoint using integer division; for example, lower 10 and upper 31 give 20.
    */
   private int A(eA first, eA second, int lower, int upper) {
      eA values = new eA();
      values.addAll(first);
      values.addAll(second);
      if (values.size() == 0) {
         return (upper + lower) / 2;
      }

      values.I();
      return this.A(values);
   }

   /**
    * Places the center on one axis. If the extent does not fit between lower and upper, the center
    * is lower + extent/2. Otherwise the pick is shifted so that center ± extent/2 stays inside.
    * Example: lower 0, upper 100, extent 20: a pick of 5 becomes 10, 95 becomes 90, and 50 stays.
    */
   private int A(eA first, eA second, int lower, int upper, int extent) {
      if (extent >= upper - lower) {
         return lower + extent / 2;
      }

      int candidate = this.A(first, second, lower, upper);
      if (candidate - extent / 2 < lower) {
         candidate = lower + extent / 2;
         if (!yA.t) {
            return candidate;
         }
      }

      if (candidate + extent / 2 > upper) {
         candidate = upper - extent / 2;
      }

      return candidate;
   }

   /**
    * Sorts values with _A and returns the element at index size/2, reached by stepping the cursor
    * that many times. Four values give index 2 and three give index 1. The caller returns early on
    * an empty list, so a current element exists here.
    */
   private int A(eA values) {
      boolean flag = yA.t;
      values.sort(new _A(this));
      Q cursor = values.P();
      int count = 0;
      Object item;

      while (true) {
         if (count < values.size() / 2) {
            item = cursor;
            if (flag) {
               break;
            }

            ((Q) item).B();
            count++;
            if (!flag) {
               continue;
            }
         }

         item = cursor.D();
         break;
      }

      return ((Number) item).intValue();
   }

   /**
    * Compares two values by passing their int values to X.A in the order given. Both must be
    * Integer, as the casts require.
    */
   static class _A implements Comparator<Object> {
      private final IA A;

      @Override
      public int compare(Object first, Object second) {
         Number number = (Integer) first;
         Number other = (Integer) second;
         return X.A(number.intValue(), other.intValue());
      }

      _A(IA owner) {
         this.A = owner;
      }
   }

   /**
    * Orders edges by the point its owner's B gives through R, with B choosing the rule. 0 passes x
    * in the given order, 1 passes y swapped, 2 passes x swapped, and 3 passes y in the given
    * order. Any other value makes all edges tie.
    */
   static class _C implements Comparator<Object> {
      EB C;
      /**
       * Row number of the bucket being sorted, set just before each sort.
       */
      int B;
      private final IA A;

      @Override
      public int compare(Object first, Object second) {
         boolean flag = yA.t;
         NB point = this.A.B.R((FA) first);
         NB other = this.A.B.R((FA) second);
         int result = 0;
         reversed: {
            switch (this.B) {
               case 0:
                  result = X.A(point.A, other.A);
                  if (flag) {
                     break;
                  }

                  return result;
               case 1: {
                  int order = X.A(other.C, point.C);
                  return order;
               }
               case 2:
                  break reversed;
               case 3:
                  break;
               default:
                  return result;
            }

            result = X.A(point.C, other.C);
            if (!flag) {
               return result;
            }
         }

         result = X.A(other.A, point.A);
         if (!flag) {
            return result;
         }

         result = X.A(other.C, point.C);
         return result;
      }

      _C(IA owner) {
         this.A = owner;
      }
   }

   /**
    * Answers lookups under key F. kA keys read the map filled for high-degree nodes, $B keys read
    * N, and any other key raises IllegalStateException naming that key.
    */
   static class _B extends nA {
      A ô;
      JA ó;

      _B(A dummyValues, JA nodeValues) {
         this.ô = dummyValues;
         this.ó = nodeValues;
      }

      @Override
      public Object D(Object key) {
         try {
            if (key instanceof kA) {
               return this.ô.D(key);
            }
         } catch (IllegalStateException e) {
            throw e;
         }

         try {
            if (key instanceof $B) {
               return this.ó.D(key);
            }
         } catch (IllegalStateException e) {
            throw e;
         }

         throw new IllegalStateException("Illegal Type " + key);
      }
   }
}
