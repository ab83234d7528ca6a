/*
 * A stage that works on the orthogonal shape (LabelLayoutContext) it is given in init.
 */
package com.syvoto.layout.labeling;

interface LabelRouter {
  void init(LabelLayoutContext context);

  void layout();

  /** A size of the result, for the caller's bookkeeping. */
  int getLength();
}
