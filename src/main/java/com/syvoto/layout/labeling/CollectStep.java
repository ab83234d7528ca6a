/*
 * A step that collects edges of an embedding (LabelLayoutGraph) and hands them out.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeList;

interface CollectStep {
  void collect(LabelLayoutGraph graph);

  EdgeList getCollected();
}
