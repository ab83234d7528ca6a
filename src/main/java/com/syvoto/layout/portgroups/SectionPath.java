/*
 * A rebuilt path of an edge of a group: the sections it runs through and the lengths by which each
 * section was moved to line up with the group.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bend;
import com.syvoto.geom.Edge;

import java.util.List;

/**
 * An edge path made of explicit sections.
 */
public class SectionPath extends EdgeSegment {

  private final Bend[] sections;
  private final List<Object> lengths;

  public SectionPath(Edge edge, Bend[] sections, List<Object> lengths, LayoutContext context) {
    super(edge, sections);
    this.sections = sections;
    this.lengths = lengths;
    Object group = SegmentUtils.groupOf(edge, context.getGraphData());
    if (group != null) {
      key = new PathKey(group, edge);
    }
  }

  public Bend[] getSections() {
    return sections;
  }

  public List<Object> getLengths() {
    return lengths;
  }
}
