/*
 * Routes the faces of an embedding orthogonally, placing the segments it makes with the two
 * locators (one per axis).
 */
package com.syvoto.layout.labeling;

interface EdgeRouter {
  void route(LabelLayoutGraph graph, Locator horizontal, Locator vertical);
}
