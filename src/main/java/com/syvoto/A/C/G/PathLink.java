/*
 * A link of a path chain: it wraps the chain built before it (null for the first link), so the
 * last link added is the outermost. NodeLink is the link that carries a node.
 */
package com.syvoto.A.C.G;

class PathLink {
  private final PathLink inner;

  PathLink(final PathLink inner) {
    this.inner = inner;
  }

  public PathLink getInner() {
    return inner;
  }
}
