/*
 * Turns the edges around each dummy node of a routing graph into a cyclic list of segments, then
 * rewrites that list with pattern rules; each rewrite records ordering constraints between anchors
 * on the left and right locators. route walks the dummy nodes, collectSegments builds each node's
 * list, and applyRules rotates the list while trying the bend and dispatch rules on its last four
 * entries. A list that does not end with exactly four segments is regrouped into arcs by
 * normalizeSegments and rewritten once more with ThreeSegmentRule. The graph and both locators are
 * stored by route and read by every rule through its router reference; rules are only created
 * inside routeNode, after route has set those fields.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;

class OrthogonalEdgeRouter implements EdgeRouter {
     /**
      * Routing view of the graph passed to route; collectSegments reads segment types, port sides,
      * node roles and marks from it.
      */
     private RoutingGraph graph;
     
     
     /**
      * Locators that receive ordering constraints; collectSegments swaps their roles per edge for
      * left-side ports, and the rules add constraints on them.
      */
     private Locator leftSide;
     private Locator rightSide;
     
     /**
      * Dummy nodes that route skips; null means every dummy node is routed. It has to be set
      * before route is called to have any effect.
      */
     private CoordinateList pendingSegments;
     
     public void setPendingSegments(CoordinateList pendingSegments) {
         this.pendingSegments = pendingSegments;
     }
     
     @Override
    public void route(LabelLayoutGraph graph, Locator leftSide,
              Locator rightSide) {
       // A LabelLayoutGraph that is not a RoutingGraph fails here with a ClassCastException.
       this.graph = (RoutingGraph) graph;
       this.leftSide = leftSide;
       this.rightSide = rightSide;
       
       
       // Each dummy node is handled on its own with a fresh segment list; routeNode returns
       // nothing, so its only lasting effect is the constraints added through
       // Anchor.addConstraint.
       EdgeRouteCursor c = this.graph.dummyNodes();
       while(c.ok()) {
           if ((this.pendingSegments == null)||(!pendingSegments.contains(c.current())))
               routeNode(c.current());
           c.next();
       }
     }
     
     private void routeNode(DummyNode node) {
         
         CoordinateList segments =  collectSegments(node);
         
         // applyRules tries these rules in list order and stops at the first that succeeds, so
         // BendRuleLeft wins over BendRuleRight when both match the same tail.
         CoordinateList rules = new CoordinateList();
         rules.add(new BendRuleLeft(this));
         rules.add(new BendRuleRight(this));
         rules.add(new DispatchRule(this));
         
         
         applyRules(segments,rules);
         
         // A list of exactly four segments is finished: applyRules has already added the
         // constraints for an all-plain four-segment face, and normalization is skipped.
         if ((segments.size() == 4)) return;
         
         // Normalization regroups the remaining segments into arcs between merged anchors, and
         // ThreeSegmentRule then runs over those arcs.
         segments = normalizeSegments(segments);
         
         rules = new CoordinateList();
         rules.add(new ThreeSegmentRule(this));

         
         applyRules(segments,rules);
         
     }
     
     
     
     /**
      * Builds one or two segments per edge of the node, in the edge cursor's order. Each edge gets
      * new source and target anchors, so at this stage segments from different edges never share
      * an anchor object.
      */
     private CoordinateList collectSegments(DummyNode node) {
         CoordinateList l = new CoordinateList();
         EdgeCursor c = node.edges();
         int x;
         while (c.ok()) {
             Edge edge = c.edge();
             
             // Edges of segment type 2 contribute nothing; types other than 1, 3 and 4 also add
             // nothing, since the switch has no case for them.
             if (graph.segmentType(edge) != 2) {
                 Locator leftSide,rightSide;
                 // For left-facing ports the locators swap roles, so the source anchor is read
                 // from the left locator and the target anchor from the right one.
                 if ((graph.portSide(edge) == PortSide.LEFT_INVERSE) || (graph.portSide(edge) == PortSide.LEFT)) {
                     leftSide = this.rightSide;
                     rightSide = this.leftSide;
                 }
                 else {
                     leftSide = this.leftSide;
                     rightSide = this.rightSide;
                 }
                 // The source anchor comes from the edge's location and the target anchor from the
                 // target node's location, each on the opposite locator.
                 Location sW = rightSide.edgeLocation(edge);
                 Node tnode = edge.target();
                 Anchor sA = new Anchor(sW);
                 sW = leftSide.nodeLocation(tnode);
                 Anchor tA = new Anchor(sW);  
                 // Position of the target node: 2 by default, 1 for an inner node, 0 for a start
                 // node. The start check runs last, so a node that is both inner and start gets 0.
                 x = 2;
                 if (graph.isInnerNode(tnode)) x = 1;
                 if (graph.isStartNode(tnode)) x = 0;
                 switch (graph.segmentType(edge)) {
                    case 1: {
                     // Type 1 yields one plain (kind 0) segment from the target anchor to the
                     // source anchor.
                     l.add(new Segment(tA,sA,0,graph.portSide(edge),x));  
                    } // just one segment
                    break;
                    case 3: {
                        // Type 3 yields one kind-1 segment. Its marks are set only when the target
                        // node is marked: the start mark from this edge's info, the end mark from
                        // the info of the edge it maps to. DispatchRule reads these marks to
                        // choose a shift rule.
                        Segment first = new Segment(tA, sA, 1,graph.portSide(edge),x);
                        if (graph.isMarked(tnode)) {
                            if (graph.isFlagged(graph.edgeInfo(edge)))
                                first.setStartMarked(true);
                            if (graph.isFlagged(graph.edgeInfo(graph.edgeMapping().map(edge))))
                                first.setEndMarked(true);
                        }
                        l.add(first);
                    }
                    break;
                    case 4: {
                        // Type 4 yields two kind-1 segments, out and back over the same pair of
                        // anchors; the outgoing one uses the opposite port side.
                        PortSide d0 = graph.portSide(edge).opposite();
                        l.add(new Segment(sA, tA, 1, d0,x));
                        l.add(new Segment(tA,sA,1,graph.portSide(edge),x));
                    }
                    break;
                 }
             }
           c.next();
         }
         return l;         
     }
     
     /**
      * Drains the input list and returns a new ring of arcs, each a position-2 segment between
      * anchors that merge several segment endpoints. The first loop rotates the list so that an
      * arc starts at its head. The second loop then consumes segments one arc at a time until it
      * reaches the segment the rotation stopped on, and the ring is closed back to the first
      * anchor.
      */
     CoordinateList normalizeSegments(CoordinateList segments) {
         Segment prev, curr;
         prev = null;
         curr = null;
         int state = 0;
         // rotate the list until the start of an arc is reached
         while (true) {
             prev = curr;
             curr = (Segment) segments.get(0);
             segments.removeFirst();
             segments.add(curr);
             if (curr.position() == 2) {
                 state = 0;
                 break;
             }
             if ((curr.kind() == 0) && ((state == 2)||(state == 4)||(state == 5)))
                 break;
             if ((curr.kind() == 1) && (state == 4)) state = 5;
             else
             if ((curr.kind() == 1) && (state == 3)) state = 4;
             else
             if ((curr.kind() == 1) && (state == 2)) state = 3;
             else
             if ((curr.kind() == 1) && (state == 1)) state = 2;
             else
             if (curr.kind() == 0) state = 1;
             else state = 0;
         }
         Segment stop = curr;
        
         Anchor firstAnchor = null;
         Anchor lastAnchor = null;
         PortSide d = null;
         Anchor anchor = new Anchor();

         // After a break on a kind-based state, the first anchor also takes the end of the segment
         // before curr. A position-2 break resets the state, so the anchor starts from curr alone.
         if (state != 0) {          
             anchor.addLocation(prev.end().location());           
         }
         
         anchor.addLocation(curr.start().location());
         
         
         CoordinateList result = new CoordinateList();
         int onepart = -1;
         Segment s = null;
         Anchor firstStart = null;
                 
         // Each outer pass closes the previous arc and opens the next one. The loop ends once the
         // stop segment, the last element after rotation, has been consumed.
         while (s != stop) {    
             int nst = 0;
             Anchor arcStart = null;
             // consume segments as long as the state changes
             while (true) {
                 prev = s;
                 s = (Segment) segments.get(0);
                 segments.removeFirst();
                 if (arcStart == null) arcStart = s.start();
                 if (s.position() == 2) {
                     nst = -1;
                     break;
                 }
                 int oldState = nst;
                 if ((nst == 0)&&(s.kind() == 0)) 
                     nst = 1;
                 else if ((nst == 1)&&(s.kind() == 1)) {
                     anchor.addLocation(s.start().location());
                     nst = 2;
                 }
                 else if ((nst == 2)&&(s.kind() == 1)) {
                     nst = 3;
                 }
                 else if ((nst == 3)&&(s.kind() == 0)) {
                     anchor.addLocation(s.start().location());
                     nst = 0;
                 }
                 if (oldState == nst) break;
             }
             // The first arc only records its anchor and start; its segment is emitted at the very
             // end, when the ring closes.
             if (firstAnchor == null) { 
                 firstAnchor = anchor;
                 firstStart = arcStart;
             }
             else {
                 Segment arc = new Segment(lastAnchor,anchor,onepart,d,2);
                 result.add(arc);
                 // These are reference comparisons. When an arc consumed a single segment,
                 // arcStart is that segment's start and no direction constraint is added.
                 if (arcStart != s.start())  
                   this.applyDirection(d,lastAnchor,arcStart);
             }
             lastAnchor = anchor;
             anchor = new Anchor();

             
             // The next anchor is seeded according to how the arc ended.
             if (nst == -1) {
                 anchor.addLocation(s.start().location());
                 d = s.side();
                 onepart = s.kind();    
             }
             else if ((nst == 0)||(nst == 1)) {
                 // Ending in state 0 or 1 means a segment broke the pattern mid-arc, and this is
                 // reported as a consistency error.
                 throw new RuntimeException("Consistency error: State == "+nst);
             }
             else if (nst == 2) {
                 // One kind-1 segment followed by a stop: the anchor spans the previous segment's
                 // end and the current start, and the arc is plain.
                 anchor.addLocation(prev.end().location());
                 anchor.addLocation(s.start().location());
                 d=s.side();
                 onepart = 0; 
             }
             else if (nst == 3) {
                 
                 // Two kind-1 segments were consumed; the anchor takes the current end and the
                 // code reads one segment further ahead.
                 anchor.addLocation(s.end().location());
                 Segment next = (Segment) segments.get(0);
                 segments.removeFirst();
                 // A plain segment next joins the same anchor, and it becomes the current segment.
                 if (next.kind() == 0) {
                  anchor.addLocation(next.start().location());
                  onepart = 1; 
                  d = next.side();
                  s = next;
                 }
                 else {
                  // A kind-1 segment next instead emits an extra kind-1 arc with the opposite
                  // side. A new anchor then starts from the current start plus the start of the
                  // segment after it, so two more segments are consumed in this case.
                  onepart = 1; 
                  d = s.side();
                  PortSide dinv = d.opposite();
                  result.add(new Segment(lastAnchor,anchor,1,dinv,2));
                  lastAnchor = anchor;
                  anchor = new Anchor();
                  anchor.addLocation(s.start().location());
                  next = (Segment) segments.get(0);
                  segments.removeFirst();
                  anchor.addLocation(next.start().location());    
                  s = next;
                 }
             }
              
         }
         
         // Closes the ring back to the first anchor, with the kind and side of the last arc.
         result.add(new Segment(lastAnchor,firstAnchor,onepart,d,2));
         this.applyDirection(d,lastAnchor,firstStart);
         
         return result;
     }
     
     /**
      * Inverts the side and adds ordering constraints between the two anchors on the locator that
      * fits that side. The argument order flips between the plain and INVERSE variants. A null
      * side adds nothing.
      */
     private void applyDirection(PortSide side, Anchor first, Anchor second) {
         if (side == null) return;
         side = side.opposite();
         if ((side).matches(PortSide.LEFT_INVERSE))
             Anchor.addConstraint(leftSide,first,second,1);
         if ((side).matches(PortSide.LEFT))
             Anchor.addConstraint(leftSide,second,first,1);
         if ((side).matches(PortSide.RIGHT))
             Anchor.addConstraint(rightSide,second,first,1);
         if ((side).matches(PortSide.RIGHT_INVERSE))             
             Anchor.addConstraint(rightSide,first,second,1);
     }


    /**
     * Applies the rules until a full cycle passes in which no rule fires. Any rule that fires
     * resets the counter and re-reads the size, because the list has changed.
     */
    private void applyRules(CoordinateList segments, CoordinateList rules) {
        int i = 0;
        int size = segments.size();
        // rotate the list until no rule applies at any position
        while (i < size) {
            boolean ruled = false;
            CoordinateIterator it = rules.cursor();
            // Each rule looks only at the tail, so the rotation below is what brings every window
            // of four consecutive segments into view.
            while (it.ok() && !ruled) {
                ruled = ((SegmentRule) it.current()).apply(segments);
                it.next();
            }
            if (ruled) {
                i = 0;
                size = segments.size();
            }
            else {
                // Moves the head to the tail so that the next window ends one segment further
                // along the ring.
                segments.add(segments.removeFirst());
                i++;
            }
        }
        // A face left with four plain segments gets two constraints around its LEFT_INVERSE
        // segment: with that segment at index 2, index 3's start is ordered on the right locator
        // and index 1's end on the left locator.
        if (segments.size() == 4) {
            Segment[] ss = new Segment[4];
            ss[0] = (Segment) segments.get(0);
            ss[1] = (Segment) segments.get(1);
            ss[2] = (Segment) segments.get(2);
            ss[3] = (Segment) segments.get(3); 
            if (ss[0].kind() != 0) return;
            if (ss[1].kind() != 0) return;
            if ((ss[2].kind() != 0)||(ss[3].kind() != 0)) return;
            int index = 0;
            while (index < 4 && !ss[index].side().matches(PortSide.LEFT_INVERSE)) index++;
            Anchor.addConstraint(rightSide,ss[(index+1)%4].start(),ss[index].end(),1);
            Anchor.addConstraint(leftSide,ss[(index+3)%4].end(),ss[index].start(),1);
            
        }
    }

    /**
     * Runs on the normalized arc list. first is the last element and fourth the fourth from the
     * end.
     */
    static class ThreeSegmentRule implements SegmentRule {

        private final OrthogonalEdgeRouter router;

        ThreeSegmentRule(OrthogonalEdgeRouter router) {
            this.router = router;
        }
        
        @Override
        public boolean apply(CoordinateList arr) {
            if (arr.size() < 4) return false;        
            Bounds bound = arr.lastCell();
            Segment first = (Segment) bound.value();
            bound = bound.prev();
            Segment second = (Segment) bound.value();
            bound = bound.prev();
            Segment third = (Segment) bound.value();
            bound = bound.prev();
            Segment fourth = (Segment) bound.value();  
            Segment p00 = fourth;
    
        
            // Tail [A(1), B(0), C(0), D] becomes [segment from A.end to C.start, D]. The list
            // shrinks by two and the new segment shares anchors with the old ones.
            if ((p00.kind() == 1)&&(third.kind() == 0)&&(second.kind() == 0)) { // check for 1-0-0 sequence
                arr.removeLast();
                arr.removeLast();
                arr.removeLast();
                arr.removeLast();
                arr.add(new Segment(p00.end(), second.start(), 0, second.side(), 2));
                arr.add(first);
                Anchor p00A = p00.end();
                
                Anchor p01 = first.start();            
                Anchor p1 = second.start();               
                Anchor p2 = third.start();               
                Anchor p3 = fourth.start();      
                // Constraints depend on A's side, tying A.end to D.start and to B.start, and
                // A.start to C.start, on opposite locators.
                if (fourth.side().matches(PortSide.RIGHT)) {
                  Anchor.addConstraint(router.leftSide,p00A,p01,1);
                  Anchor.addConstraint(router.leftSide,p2,p00A,1);
                  Anchor.addConstraint(router.rightSide,p3,p1,1);
                  return true;
                }
                if (fourth.side().matches(PortSide.RIGHT_INVERSE)) {
                  Anchor.addConstraint(router.leftSide,p01,p00A,1);
                  Anchor.addConstraint(router.leftSide,p00A,p2,1);
                  Anchor.addConstraint(router.rightSide,p1,p3,1);
                  return true;
                }
                if (fourth.side().matches(PortSide.LEFT)){
                    Anchor.addConstraint(router.rightSide,p01,p00A,1);
                    Anchor.addConstraint(router.rightSide,p00A,p2,1);
                    Anchor.addConstraint(router.leftSide,p3,p1,1);
                    return true;
                }
                if (fourth.side().matches(PortSide.LEFT_INVERSE)) {
                  Anchor.addConstraint(router.rightSide,p00A,p01,1);
                  Anchor.addConstraint(router.rightSide,p2,p00A,1);
                  Anchor.addConstraint(router.leftSide,p1,p3,1);
                }
                // Returns true even when no side matched, because the list has already been
                // rewritten.
                return true;
            }
            return false;         
        }
    }

    /**
     * Does the same rewrite as ThreeSegmentRule, but requires D plain as well and the position
     * pattern 2,1,1 from A onward. It adds one constraint between A.end and D.start.
     */
    static class BendRuleRight implements SegmentRule {
        private final OrthogonalEdgeRouter router;
            
        BendRuleRight(OrthogonalEdgeRouter router) {
            this.router = router;
        }
        
        /** 1-0-0-0 rule */
        @Override
        public boolean apply(CoordinateList arr) {
            if (arr.size() < 4) return false;     
            Bounds bound = arr.lastCell();
            Segment first = (Segment) bound.value();
            bound = bound.prev();
            Segment second = (Segment) bound.value();
            bound = bound.prev();
            Segment third = (Segment) bound.value();
            bound = bound.prev();
            Segment fourth = (Segment) bound.value();            
        
            Segment p00 = fourth;
            
            if ((p00.kind() == 1)&&(third.kind() == 0)&&(second.kind() == 0)&&(first.kind() == 0)
                    &&(p00.position() == 2)&&(third.position() == 1)&&(second.position() == 1)) { // check for 1-0-0-0 sequence
                arr.removeLast();
                arr.removeLast();
                arr.removeLast();
                arr.removeLast();
                arr.add(new Segment(p00.end(), second.start(), 0, second.side(), 2));
                arr.add(first);
                Anchor p00A = p00.end();
                Anchor p00B = first.start();
                
                if (p00.side().matches(PortSide.RIGHT)) {
                    Anchor.addConstraint(router.leftSide,p00A,p00B,1);
                  return true;
                }
                if (p00.side().matches(PortSide.RIGHT_INVERSE)) {
                    Anchor.addConstraint(router.leftSide,p00B,p00A,1);
                  return true;
                }
                if (p00.side().matches(PortSide.LEFT)){
                  Anchor.addConstraint(router.rightSide,p00B,p00A,1);
                  return true;
                }
                if (p00.side().matches(PortSide.LEFT_INVERSE)) {
                  Anchor.addConstraint(router.rightSide,p00A,p00B,1);
                }
                return true;
            }
            return false;         
        }
    }

    /**
     * Names here follow list order: first is the fourth from the end and fourth is the last
     * element.
     */
    static class BendRuleLeft implements SegmentRule {
        private final OrthogonalEdgeRouter router;

        BendRuleLeft(OrthogonalEdgeRouter router) {
            this.router = router;
        }
        
        /** 0-0-0-1 rule */
        @Override
        public boolean apply(CoordinateList arr) {
            if (arr.size() < 4) return false;  
            Bounds bound = arr.lastCell();
            Segment fourth = (Segment) bound.value();
            bound = bound.prev();
            Segment third = (Segment) bound.value();
            bound = bound.prev();
            Segment second = (Segment) bound.value();
            bound = bound.prev();
            Segment first = (Segment) bound.value();            
        
            Segment p00 = first;
            // Only the last three segments are removed, so first stays. A new plain segment from
            // first.start to fourth.start is appended, and the list shrinks by two.
            if ((p00.kind() == 0)&&(second.kind() == 0)&&(third.kind() == 0)&&(fourth.kind() == 1)
                    &&(fourth.position() == 2)&&(second.position() == 1)&&(third.position() == 1)) { // check for 0-0-0-1 sequence
                arr.removeLast();
                arr.removeLast();
                arr.removeLast();
               
                arr.add(new Segment(p00.start(), fourth.start(), 0, fourth.side(), 2));
                Anchor p00A = p00.end();
                Anchor p00B = fourth.start();
                
                // The side of the middle-right segment, third, picks the locator and the order for
                // first.end against fourth.start.
                if (third.side().matches(PortSide.RIGHT)) {
                    Anchor.addConstraint(router.leftSide,p00A,p00B,1);
                  return true;
                }
                if (third.side().matches(PortSide.RIGHT_INVERSE)) {
                    Anchor.addConstraint(router.leftSide,p00B,p00A,1);
                  return true;
                }
                if (third.side().matches(PortSide.LEFT)){
                  Anchor.addConstraint(router.rightSide,p00B,p00A,1);
                  return true;
                }
                if (third.side().matches(PortSide.LEFT_INVERSE)) {
                  Anchor.addConstraint(router.rightSide,p00A,p00B,1);
                }
                return true;
            }
            return false;         
        }        
    }

    /**
     * Keeps the fourth-from-end segment and replaces the three after it with one plain segment
     * from its start to the last segment's start, so the list shrinks by two.
     */
    static class ShiftRuleTwo implements SegmentRule {
        private final OrthogonalEdgeRouter rightSideRouter;
        
        ShiftRuleTwo(OrthogonalEdgeRouter router) {
            rightSideRouter = router;
        }
        
        @Override
        public boolean apply(CoordinateList segmet) {
            if (segmet.size() < 4) return false;     
            Bounds bound = segmet.lastCell();
            Segment first = (Segment) bound.value();
            bound = bound.prev();
            Segment second = (Segment) bound.value();
            bound = bound.prev();
            Segment third = (Segment) bound.value();
            bound = bound.prev();
            Segment fourth = (Segment) bound.value();            
        
            Segment p00 = fourth;
            
            if ((p00.kind() == 1)&&(third.kind() == 0)&&(second.kind() == 0)&&(first.kind() == 1)
                    &&(p00.position() == 2)&&(third.position() == 1)&&(second.position() == 1)&&(first.position() == 2)) { // check for 1-0-0-1 sequence
                segmet.removeLast();
                segmet.removeLast();
                segmet.removeLast();
                segmet.add(new Segment(p00.start(), first.start(), 0, first.side(), 2));
                Anchor p00B = p00.end();
                Anchor p00C = first.start();
                
                // The side of the second-to-last segment selects the constraint between the kept
                // segment's end and the last segment's start.
                if (second.side().matches(PortSide.RIGHT)) {
                    Anchor.addConstraint(rightSideRouter.leftSide,p00B,p00C,1);
                  return true;
                }
                if (second.side().matches(PortSide.RIGHT_INVERSE)) {
                    Anchor.addConstraint(rightSideRouter.leftSide,p00C,p00B,1);
                  return true;
                }
                if (second.side().matches(PortSide.LEFT)){
                  Anchor.addConstraint(rightSideRouter.rightSide,p00C,p00B,1);
                  return true;
                }
                if (second.side().matches(PortSide.LEFT_INVERSE)) {
                  Anchor.addConstraint(rightSideRouter.rightSide,p00B,p00C,1);
                }
                return true;
            }
            return false;         
        }
    }

    /**
     * Does the same rewrite as BendRuleRight on a 1-0-0-1 tail, but keys on second's side and
     * orders each pair the other way round.
     */
    static class ShiftRuleOne implements SegmentRule {
        private final OrthogonalEdgeRouter router;

        ShiftRuleOne(OrthogonalEdgeRouter router) {
            this.router = router;
        }
        
        @Override
        public boolean apply(CoordinateList segmet) {
            if (segmet.size() < 4) return false;
            Bounds bound = segmet.lastCell();
            Segment first = (Segment) bound.value();
            bound = bound.prev();
            Segment second = (Segment) bound.value();
            bound = bound.prev();
            Segment third = (Segment) bound.value();
            bound = bound.prev();
            Segment fourth = (Segment) bound.value();
            
            Segment p00 = fourth;
            if ((p00.kind() == 1)&&(third.kind() == 0)&&(second.kind() == 0)&&(first.kind() == 1)
                    &&(p00.position() == 2)&&(third.position() == 1)&&(second.position() == 1)&&(first.position() == 2)) { // check for 1-0-0-1 sequence
                segmet.removeLast();
                segmet.removeLast();
                segmet.removeLast();
                segmet.removeLast();
                segmet.add(new Segment(p00.end(), second.start(), 0, second.side(), 2));
                segmet.add(first);
                Anchor p00A = p00.end();
                Anchor p00B = first.start();
                    
                if (second.side().matches(PortSide.RIGHT)) {
                    Anchor.addConstraint(router.leftSide,p00B,p00A,1);
                  return true;
                }
                if (second.side().matches(PortSide.RIGHT_INVERSE)) {
                    Anchor.addConstraint(router.leftSide,p00A,p00B,1);
                  return true;
                }
                if (second.side().matches(PortSide.LEFT)){
                    Anchor.addConstraint(router.rightSide,p00A,p00B,1);
                  return true;
                }
                if (second.side().matches(PortSide.LEFT_INVERSE)) {
                    Anchor.addConstraint(router.rightSide,p00B,p00A,1);
                }
                return true;
            }
            return false;         
        }
    }

    /**
     * Chooses between the two shift rules for a 1-0-0-1 tail with positions 2,1,1,2, using the
     * marks set in collectSegments.
     */
    static class DispatchRule implements SegmentRule {
        private ShiftRuleTwo shiftRuleTwo;
        private ShiftRuleOne shiftRuleOne;
        private final OrthogonalEdgeRouter router;
        
        public DispatchRule(OrthogonalEdgeRouter router) {
            this.router = router;
            shiftRuleTwo = new ShiftRuleTwo(this.router);
            shiftRuleOne = new ShiftRuleOne(this.router);
        }
        
        @Override
        public boolean apply(CoordinateList arr) {
            // Needs at least six segments, so shorter lists never reach the shift rules.
            if (arr.size() < 6) return false;     
            Bounds bound = arr.lastCell();
            Segment first = (Segment) bound.value();
            bound = bound.prev();
            Segment second = (Segment) bound.value();
            bound = bound.prev();
            Segment third = (Segment) bound.value();
            bound = bound.prev();
            Segment fourth = (Segment) bound.value();            
        
            Segment p00 = fourth;
            
            if ((p00.kind() == 1)&&(third.kind() == 0)&&(second.kind() == 0)&&(first.kind() == 1)) { // check for 1-0-0-1 sequence
                if (p00.position() == 2) {
                    if ((third.position()== 1)&&(second.position()== 1)&&(first.position()== 2)&&(p00.position()== 2)) {
                        // The last segment's start mark takes precedence over the end mark of the
                        // fourth from the end.
                        if (first.isStartMarked())
                            return shiftRuleTwo.apply(arr);
                        if (fourth.isEndMarked())
                            return shiftRuleOne.apply(arr);
                        // A matching tail with neither mark aborts routing with an exception, and
                        // later dummy nodes are not routed.
                        throw new RuntimeException("Cannot dispatch 1001 rule in KanCompactor !");
                    }
                }
                else return false;
            }
            return false;         
        }
    }

    /**
     * Each implementation here checks the last four entries, rewrites the tail in place and
     * returns true when its pattern matches; false leaves the list unchanged.
     */
    static interface SegmentRule {
        boolean apply(CoordinateList segmet);	
    }

    /**
     * A straight piece of a face boundary between two anchors: its kind (0 a plain segment, 1 one
     * ending in a bend), the direction it runs in, the position of its end node (0 start, 1 inner,
     * 2 other) and the marks DispatchRule reads. (The package's top-level Segment is a geometric
     * segment, a different thing.)
     */
    static class Segment {
        /**
         * Anchors are held by reference, so segments created by rewrites share them with the
         * originals, and a constraint on one applies wherever that anchor appears.
         */
        private final Anchor start;
        private final Anchor end;
        private final int kind;
        private final PortSide side;
        private final int position;
        /**
         * These are the only mutable state: set in collectSegments for type-3 edges and read by
         * DispatchRule.
         */
        private boolean startMarked;
        private boolean endMarked;

        Segment(Anchor start, Anchor end, int kind, PortSide side, int position) {
            this.start = start;
            this.end = end;
            this.kind = kind;
            this.side = side;
            this.position = position;
        }

        Anchor start() { return start; }
        Anchor end() { return end; }
        int kind() { return kind; }
        PortSide side() { return side; }
        int position() { return position; }
        boolean isStartMarked() { return startMarked; }
        void setStartMarked(boolean marked) { startMarked = marked; }
        boolean isEndMarked() { return endMarked; }
        void setEndMarked(boolean marked) { endMarked = marked; }
    }
}
