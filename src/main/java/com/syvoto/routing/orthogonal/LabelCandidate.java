/*
 * Describes one edge segment that could carry a label. The segment is stored normalized, its
 * length serves as the score, and layout creates a node in the graph that covers the segment,
 * padded to at least MIN_SIZE in each direction. getDataKey returns null until layout has run and
 * returns the same node afterwards.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Node;
import com.syvoto.geom.Rectangle;
import com.syvoto.layout.core.GraphData;

// Candidate for placing a label on an edge segment.
class LabelCandidate {
  // Minimum width and height of the node created for a candidate.
  static final double MIN_SIZE = 4.0;

  // Normalized copy of the input segment
  private final Segment segment;

  // The length of the input segment (used as score)
  private final double length;
  // Bounds given at construction, or derived from the input segment otherwise.
  private final Rectangle bounds;
  // True if the input segment's start and end have the same y-coordinate
  private final boolean horizontal;
  // Whether this candidate is reversed, as given at construction
  private final boolean reversed;
  // The node created for this candidate by layout(GraphData)
  private Node dataKey;

  // Creates a LabelCandidate for the given segment that is not reversed and 
  // with bounds derived from the segment.
  LabelCandidate(Segment segment) {
    this(segment, false, null);
  }

  /**
   * Length, bounds and the horizontal flag are computed from the segment as given, not from the
   * normalized copy stored in the field.
   */
  LabelCandidate(Segment segment, boolean reversed, Rectangle nodeBounds) {
    this.segment = normalize(segment);
    double segLength = segment.getStart().distanceTo(segment.getEnd());

    double segStartX = segment.getStartX();
    double segEndX = segment.getEndX();
    double segStartY = segment.getStartY();
    double segEndY = segment.getEndY();

    length = segLength;
    bounds = nodeBounds != null ? nodeBounds 
      : new Rectangle(segStartX, segStartY, segEndX - segStartX, segEndY - segStartY);
    this.reversed = reversed;
    // Uses exact equality of the y values, so any y difference makes the segment not horizontal,
    // and a zero-length segment counts as horizontal.
    horizontal = segStartY == segEndY;
  }

  boolean isHorizontal() {
    return horizontal;
  }

  Segment getSegment() {
    return segment;
  }
  
  Rectangle getBounds() {
    return bounds;
  }
  
  // The y-coordinate of horizontal, x-coordinate of other candidates
  double getCoordinate() {
    // Reads from the normalized segment. For a horizontal segment both ends share y, so it makes
    // no difference which end is read.
    return horizontal ? segment.getStartY() : segment.getStartX();
  }

  double getLength() {
    return length;
  }

  boolean isReversed() {
    return reversed;
  }

  // Creates a node for this candidate in graph.
  void layout(GraphData graph) {
    // A repeated call returns at once, so at most one node is ever created per candidate.
    if (dataKey != null) {
      return;
    }
    double w = MIN_SIZE;

    double boundsX;
    double boundsY;
    double boundsW; 
    double boundsH; 
        
    double start2D_x = segment.getStartX();
    double end2D_x = segment.getEndX();
    double start2D_y = segment.getStartY();
    double end2D_y = segment.getEndY();

    boundsW = Math.abs(end2D_x - start2D_x);
    boundsH = Math.abs(end2D_y - start2D_y);
    boundsX = Math.min(start2D_x, end2D_x);
    boundsY = Math.min(start2D_y, end2D_y);

    // A side shorter than MIN_SIZE grows to MIN_SIZE around its centre. A segment from (0,10) to
    // (20,10) has height 0, which becomes 4 with y moved to 8, giving bounds (0,8,20,4).
    if (boundsW < w) {
      double d = (w - boundsW) / 2.0;
      boundsW = w;
      boundsX -= d;
    }
    if (boundsH < w) {
      double d = (w - boundsH) / 2.0;
      boundsH = w;
      boundsY -= d;
    }

    dataKey = graph.createNode();
    graph.setSize(dataKey, boundsW, boundsH);
    graph.setLocation(dataKey, boundsX, boundsY);
  }

  Node getDataKey() {
    return dataKey;
  }

  // Returns a segment whose start is the end of the input segment with the 
  // smaller x-coordinate, or with the smaller y-coordinate if both are equal.
  static final Segment normalize(Segment s) {
    // (5,3)-(2,3) becomes (2,3)-(5,3), and with equal x, (4,9)-(4,1) becomes (4,1)-(4,9). A
    // segment that is already ordered is returned as the same instance.
    if (s.getStartX() < s.getEndX()) {
      return s;
    }
    if (s.getStartX() > s.getEndX()) {
      return new Segment(s.getEnd(), s.getStart());
    }
    if (s.getStartY() <= s.getEndY()) {
      return s;
    } 
    return new Segment(s.getEnd(), s.getStart());
  }
}
