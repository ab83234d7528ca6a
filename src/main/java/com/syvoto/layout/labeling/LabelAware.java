/*
 * The view of an embedding (LabelLayoutGraph) as pairs of reverse edges with their faces,
 * label marks, proxies and redirects.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;

interface LabelAware {
  Edge getReverse(Edge edge);

  void associate(Edge a, Edge b);

  DummyNode getDummy(Edge edge);

  void registerDummy(DummyNode face);

  void addEdge(Edge edge);

  void registerEdge(Edge edge);

  void markEdge(Edge edge);

  boolean isLabeled(Edge edge);

  boolean isProxied(Edge edge);

  Edge proxyOf(Edge edge);

  boolean isRedirected(Edge edge);

  void setRedirected(Edge edge, boolean value);

  Edge getRedirect(Edge edge);

  void setInfo(Object info);

  Object infoOf(Edge edge);

  void setPivotEdge(Edge edge);

  Edge getBodyEdge(Edge edge);

  void attach(Object root);
}
