/*
 * The view of an embedding (LabelLayoutGraph) as faces traced along edges and the redirects
 * between edges and their copies.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;

interface FaceGraph {
  /** Base of the per-edge records a face graph keeps. */
  class FaceRecord {
  }

  boolean isRedirected(Edge edge);

  void setRedirected(Edge edge, boolean value);

  Edge getRedirect(Edge edge);

  void setRedirect(Edge edge, Edge target);

  void registerEdge(Edge edge);

  DummyNode tracePaths(Edge edge, FaceFunction mapper, boolean[] marks);

  void setPathOf(Edge edge, DummyNode face);

  DummyNode getPathOf(Edge edge);

  void setFaceMapper(FaceFunction mapper);
}
