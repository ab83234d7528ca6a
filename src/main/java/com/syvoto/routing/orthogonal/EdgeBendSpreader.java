/*
 * Wraps the next layout stage. Before delegating, it walks each handled edge path, merges runs of
 * collinear points and removes points from the path. For each run it records how far along the run
 * its inner points lay, using OffsetSegment records collected in offsetGroups. After the next
 * stage returns, each record finds its segment again by point index in the new path and writes
 * points at the same fractions of that segment. The records are built entirely before getNext is
 * called and are consumed only afterwards.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GeometryUtil;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Layout stage that removes collinear bends from the edge paths before the
 * next stage runs and afterwards re-inserts them at their relative positions
 * on the resulting segments. If a DataProvider is registered for
 * AFFECTED_EDGES_KEY, only the edges it marks are handled; otherwise all
 * edges are considered.
 */
@SuppressWarnings("rawtypes")
class EdgeBendSpreader extends LayoutStage {
    /**
     * When a provider is registered under this key, only edges for which it returns true are
     * stripped and restored, and all others are skipped.
     */
    public static final TypedKey<Boolean> AFFECTED_EDGES_KEY = new TypedKey<Boolean>(EdgeBendSpreader.class, "AffectedEdgesDpKey");
    /** 
     * Creates a new instance of EdgeBendSpreader.
     */
    public EdgeBendSpreader(LayoutHost owner) {
        super(owner);
    }
    
    @Override
    public void visitGraph(GraphData graph) {
      List offsetGroups = new ArrayList();
      CoordinateList list;
      EdgeMap2 affectedEdgesDp = graph.getDataProvider(AFFECTED_EDGES_KEY);
      //Step 1: Search for collinear segments
      //        and remove collinear bends from routes
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (affectedEdgesDp != null && !affectedEdgesDp.asBoolean(edge)) {
          continue;
        }
        list = graph.getFullPathSet(edge);
        
        // The walk reads the first and second path points unconditionally, so every handled path
        // needs at least two points.
        Bounds firstCoord = list.firstCell();
        Point ref1 = (Point)firstCoord.value();
        Bounds secondCoord = firstCoord.next();
        Point ref2 = (Point)secondCoord.value();
        // Index of ref2 in the walked path, used as the segment index that step 3 looks up later.
        int endCoordLocation = 1;
        int initialPathSize = list.size();
        
        OffsetSegment currentOs = new OffsetSegment(edge, endCoordLocation);
        for (Bounds thirdCoord = secondCoord.next(); thirdCoord != null; thirdCoord = thirdCoord.next()) {
          Point ref3 = (Point)thirdCoord.value();
          // While the three points stay on one line, the distance from ref1 to ref2 is recorded
          // and ref2 advances, so the run from ref1 keeps growing until the path turns.
          if (GeometryUtil.isCollinear(ref1, ref3, ref2)) {
            currentOs.offsets.add(Double.valueOf(ref1.distanceTo(ref2)));
            list.removeCell(thirdCoord.prev());
            ref2 = ref3;
            endCoordLocation++;
            continue;
          }
          
          // At a turn, the finished run is queued only if it collected offsets. The next record
          // starts one index further on.
          addGroup(ref1, ref2, currentOs, offsetGroups);
          currentOs = new OffsetSegment(edge, endCoordLocation + 1);
          ref1 = ref2;
          ref2 = ref3;
          endCoordLocation++;
        }
        
        // Flushes the run that reaches the last point, because the loop only flushes at turns.
        if (!currentOs.offsets.isEmpty()) {
          addGroup(ref1, ref2, currentOs, offsetGroups);
        }
        
        // The path is written back only when points were actually removed.
        if (list.size() < initialPathSize) {
          graph.setPathFromSet(edge, list);
        }    
      }
      
      //Step 2: Propagate the changed edge settings to the next stage
      getNext().visitGraph(graph);
      
      //step 3: "Normalize" segments and re-add them to the routing
      for (Iterator it = offsetGroups.iterator(); it.hasNext();) {
        OffsetSegment os = (OffsetSegment) it.next();
        list = graph.getFullPathSet(os.edge);
        
        Bounds coordC = list.firstCell();
        Point c1 = (Point)list.first();
        
        // Advances os.index points from the start while c1 trails one point behind, so c1 to c2 is
        // the segment that ends at index os.index: with index 2, c1 is point 1 and c2 is point 2.
        for (int i = os.index; coordC != null && i > 0; i--) {
          if (i == 1) {  //create a reference segment
            c1 = (Point)coordC.value();
          }
          coordC = coordC.next();
        }
        
        // If the new path has too few points to reach os.index, the record is dropped.
        if (coordC != null) {
          Point c2 = (Point)coordC.value();
          for (Iterator it2 = os.offsets.iterator(); it2.hasNext();) {
            double offset = ((Number)it2.next()).doubleValue();
            // Each offset is a fraction t of c1 to c2 and is placed at c1 + t*(c2 - c1): c1=(0,0),
            // c2=(0,20) and t=0.3 give (0,6).
            list.insertBefore(new Point(c1.x + (offset * (c2.x - c1.x)), c1.y + (offset * (c2.y - c1.y))), coordC);
          }
          graph.setPathFromSet(os.edge, list);
        }
      }
    }
    
    /**
     * Ignores empty runs and turns the run's raw distances into fractions of the ref1 to ref2
     * length before queuing the run.
     */
    private void addGroup(Point ref1, Point ref2, OffsetSegment currentOs, List<Object> offsetGroups) {
      if (currentOs.isEmpty()) {
        return;
      }
      currentOs.normalize(ref1, ref2);
      offsetGroups.add(currentOs);
    }
    
    
    private static class OffsetSegment {
      Edge edge;
      int index;
      List<Object> offsets = new ArrayList<>(); //offsets along the segment, scaled to 0-1 by normalize()
      
      public OffsetSegment(Edge e, int i) {
        this.edge = e;
        this.index = i;
      }
      
      public boolean isEmpty() {
        return offsets.isEmpty();
      }
      
      /**
       * Divides each recorded distance by |ab|: a distance of 3 on a run of length 10 becomes 0.3.
       * For a zero-length run the offsets stay raw distances.
       */
      public void normalize(Point a, Point b) {
        double totalLength = a.distanceTo(b);
        if (totalLength > 0) {
          List newList = new ArrayList();
          for(Iterator it = offsets.iterator(); it.hasNext();) {
            double d = ((Number)it.next()).doubleValue();
            newList.add(Double.valueOf(d / totalLength));
          }
          offsets = newList;
        }
      }
    }
}
