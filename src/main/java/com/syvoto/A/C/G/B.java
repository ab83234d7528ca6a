/*
 * A link of a path chain: it wraps the chain built before it (null for the first link), so the
 * last link added is the outermost. G is the link that carries a node.
 */
package com.syvoto.A.C.G;

class B {
  private final B inner;

  B(final B inner) {
    this.inner = inner;
  }

  public B getInner() {
    return inner;
  }
}
