/*
 * Reads the edge group records (GroupEdgeInfo under the source and target group keys) of an edge
 * label layout run. prepare marks the edges whose end sides are fixed as pinned, remembers their
 * ports and flags their end nodes in the given node map, which it publishes under LABEL_REF;
 * assign gives every edge its side in the sequencer (the source side of its record), marks the
 * routed edges as barriers and the edges with an invalid target kind, and self-loops, as
 * excluded; restore puts the pinned edges' ports back; cleanup drops the key and the maps.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey2;
import com.syvoto.layout.core.GraphData;
import java.util.HashMap;
import java.util.Map;

class EdgeKeys {
  /** Node key: the nodes at which a pinned edge ends. */
  static final TypedKey2<Object> LABEL_REF = new TypedKey2<Object>(EdgeKeys.class, "LABEL_REF");

  private EdgeMap pinned;
  private EdgeMap2 sourceInfo;
  private EdgeMap2 targetInfo;
  private LabelLayoutListener listener;
  private boolean compact;
  private final Map<Edge, Point[]> ports = new HashMap<Edge, Point[]>();

  public void setListener(LabelLayoutListener listener) {
    this.listener = listener;
  }

  public LabelLayoutListener getListener() {
    return listener;
  }

  /** In compact mode only the source records count. */
  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public EdgeMap getPinned() {
    return pinned;
  }

  private GroupEdgeInfo info(EdgeMap2 map, Edge e) {
    Object o = map != null ? map.getObject(e) : null;
    return o instanceof GroupEdgeInfo ? (GroupEdgeInfo) o : null;
  }

  public void prepare(GraphData graph, DataMap ignored, EdgeMap2 sourceInfo, EdgeMap2 targetInfo,
      DataMap labels) {
    this.sourceInfo = sourceInfo;
    this.targetInfo = compact ? null : targetInfo;
    pinned = graph.createEdgeMap();
    ports.clear();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      GroupEdgeInfo s = info(this.sourceInfo, e);
      GroupEdgeInfo t = info(this.targetInfo, e);
      boolean fixed = (s != null && s.isSourceSideFixed())
          || (t != null && t.getTargetSide() != GroupEdgeInfo.SIDE_NONE);
      if (fixed) {
        pinned.setBool(e, true);
        ports.put(e, new Point[] {graph.getSourcePoint(e), graph.getTargetPoint(e)});
        ignored.set(e.source(), e);
        ignored.set(e.target(), e);
      }
    }
    graph.addDataProvider(LABEL_REF, ignored);
  }

  public void assign(GraphData graph, EdgeSequencer sequencer, EdgeMap barriers, DataMap ignored,
      EdgeMap excluded) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      GroupEdgeInfo s = info(sourceInfo, e);
      GroupEdgeInfo t = info(targetInfo, e);
      if (s != null && s.getSourceSide() != GroupEdgeInfo.SIDE_NONE) {
        sequencer.setPortIndex(e, s.getSourceSide());
      }
      if ((s != null && s.isRouted()) || (t != null && t.isRouted())) {
        barriers.setBool(e, true);
      }
      if (e.isSelfLoop() || (t != null && !t.isTargetKindValid())) {
        excluded.setBool(e, true);
      }
    }
  }

  public void restore(GraphData graph, DataMap ignored) {
    for (Map.Entry<Edge, Point[]> entry : ports.entrySet()) {
      Edge e = entry.getKey();
      if (graph.contains(e) && ignored.get(e.source()) != null) {
        graph.setSourcePoint(e, entry.getValue()[0]);
        graph.setTargetPoint(e, entry.getValue()[1]);
      }
    }
  }

  public void cleanup(GraphData graph) {
    graph.removeDataProvider(LABEL_REF);
    if (pinned != null) {
      graph.disposeEdgeMap(pinned);
      pinned = null;
    }
    ports.clear();
  }
}
