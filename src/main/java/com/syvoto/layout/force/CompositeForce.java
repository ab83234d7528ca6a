/*
 * Each term writes into one scratch Point3 that is reset before every term, and each term's
 * returned vector is added into the caller's result, so result keeps whatever it held before.
 */
package com.syvoto.layout.force;

import java.util.List;

/**
 * A force that is applied to a node by computing and summing up the
 * forces exerted by any number of sub forces.
 * <br />
 * The force is computed by requesting a collection of "terms", i.e.
 * sub forces that shall apply to the node. Then, each term is applied
 * sequentially, and its forces summed up.
 */
abstract class CompositeForce implements Force {

  @Override
  public Vector2 computeDisplacement(ForceNode n, LayoutContext ctx, ForceResult result) {
    List<Object> terms = collectTerms(n, ctx);
    // A null or empty term list leaves result untouched, so the node gets no extra force.
    if (terms == null || terms.isEmpty()) {
      // nothing to see here
      return result;
    }
    // the result is simply an accumulation of the given terms.
    // temporary storage so we can sum up the individual contributions easily
    ForceResult temp = new Point3();
    for (int i = 0; i < terms.size(); i++) {
      Force term = (Force) terms.get(i);
      temp.reset();
      result.add(term.computeDisplacement(n, ctx, temp));
    }
    return result;
  }

  protected abstract List<Object> collectTerms(ForceNode n, LayoutContext ctx);
}
