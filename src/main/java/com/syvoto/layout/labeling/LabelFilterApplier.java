/*
 * Debug aid of the bend router: keeps only the edges a filter accepts. The others lose their bend
 * text (they are drawn straight) and are returned.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;

class LabelFilterApplier {

  EdgeList apply(LabelLayoutContext context, EdgeMap2 filter) {
    EdgeList rejected = new EdgeList();
    for (EdgeCursor ec = context.getGraph().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!filter.asBoolean(e)) {
        context.setText(e, "");
        rejected.add(e);
      }
    }
    return rejected;
  }
}
