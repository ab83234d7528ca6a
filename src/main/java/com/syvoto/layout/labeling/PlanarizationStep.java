/*
 * A step that makes an embedding (LabelLayoutGraph) planar and hands out the edges it inserted.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeList;

interface PlanarizationStep {
  void layout(LabelLayoutGraph graph);

  EdgeList getResult();
}
