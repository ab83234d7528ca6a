/*
 * A stage that builds a new embedding from the attached one (route), hands it out (getResult) and,
 * once that has a layout, carries the layout back (computeLayout).
 */
package com.syvoto.layout.labeling;

interface LabelOptimizer {
  void setSpacing(int spacing);

  void attach(LabelLayoutGraph graph);

  void route();

  LabelLayoutGraph getResult();

  void computeLayout();
}
