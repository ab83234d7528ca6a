/*
 * Helpers over the current path of an edge: its segments from the source point through the bends
 * to the target point, whether a segment is vertical, horizontal or more horizontal than vertical,
 * whether the path can be lined up with others, and the group the edge belongs to.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bend;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.PointPath;
import com.syvoto.geom.TypedKey2;
import com.syvoto.layout.core.GraphData;

/**
 * Segment helpers for edge paths.
 */
final class SegmentUtils {

  private static final double EPSILON = 1.0E-6;

  /**
   * Edge data key of the PortGroupHandler.EdgeGroup an edge belongs to.
   */
  static final TypedKey2<PortGroupHandler.EdgeGroup> GROUP_KEY =
      new TypedKey2<>(PortGroupHandler.EdgeGroup.class, "SegmentUtils.GROUP_KEY");

  private SegmentUtils() {
  }

  /**
   * The segments of the edge's path, source point first.
   */
  static Bend[] computeBends(Edge edge, GraphData graph) {
    PointPath path = graph.getFullPath(edge);
    Bend[] segments = new Bend[Math.max(0, path.size() - 1)];
    for (int i = 0; i < segments.length; i++) {
      segments[i] = path.segmentAt(i);
    }
    return segments;
  }

  /**
   * Whether the edge's path can be lined up with others: no self-loop, and its first and last
   * segments are axis-parallel.
   */
  static boolean isCandidate(Edge edge, GraphData graph) {
    if (edge.isSelfLoop()) {
      return false;
    }
    Bend[] segments = computeBends(edge, graph);
    return segments.length > 0
        && (isVertical(segments[0]) || isHorizontal(segments[0]))
        && (isVertical(segments[segments.length - 1]) || isHorizontal(segments[segments.length - 1]));
  }

  static boolean isVertical(Bend segment) {
    return Math.abs(segment.getStart().getX() - segment.getEnd().getX()) < EPSILON;
  }

  static boolean isHorizontal(Bend segment) {
    return Math.abs(segment.getStart().getY() - segment.getEnd().getY()) < EPSILON;
  }

  /**
   * Whether the segment runs more horizontally than vertically.
   */
  static boolean isFlat(Bend segment) {
    return Math.abs(segment.getEnd().getX() - segment.getStart().getX())
        >= Math.abs(segment.getEnd().getY() - segment.getStart().getY());
  }

  /**
   * The group of the edge, or null.
   */
  static Object groupOf(Edge edge, GraphData graph) {
    EdgeMap2 groups = graph.getDataProvider(GROUP_KEY);
    return groups != null ? groups.getObject(edge) : null;
  }
}
