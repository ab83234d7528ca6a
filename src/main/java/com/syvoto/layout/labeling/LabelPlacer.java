/*
 * A stage that gives the shape in a LabelLayoutContext its coordinates, with the given spacing.
 */
package com.syvoto.layout.labeling;

interface LabelPlacer {
  void begin(int spacing);

  void prepare(LabelLayoutContext context);

  void place();
}
