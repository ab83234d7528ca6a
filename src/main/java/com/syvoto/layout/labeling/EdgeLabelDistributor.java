/*
 * Hands the labels of the merged edges of a label environment on: every edge marked merged that
 * is linked to another edge gives its label list to that edge (appended to the list it has) and,
 * when that edge has no label metrics yet, its metrics too; the merged edge keeps neither.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import java.util.ArrayList;
import java.util.List;

final class EdgeLabelDistributor {
  private EdgeLabelDistributor() {
  }

  @SuppressWarnings("unchecked")
  static void distribute(LabelEnvironment env, EdgeMap lists, EdgeMap metrics) {
    for (EdgeCursor ec = env.getGraph().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Edge link = env.isMerged(e) ? env.getLink(e) : null;
      if (link == null || link == e) {
        continue;
      }
      Object labels = lists.get(e);
      if (labels instanceof List) {
        Object existing = lists.get(link);
        List<Object> merged = existing instanceof List ? (List<Object>) existing : new ArrayList<Object>();
        merged.addAll((List<Object>) labels);
        lists.set(link, merged);
        lists.set(e, null);
      }
      if (metrics != null && metrics.get(e) != null) {
        if (metrics.get(link) == null) {
          metrics.set(link, metrics.get(e));
        }
        metrics.set(e, null);
      }
    }
  }
}
