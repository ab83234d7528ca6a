/*
 * Callback that is handed layouts (M) one at a time; SizeApplier passes their extents on to a
 * layouter.
 */
package com.syvoto.layout.routing;

interface A {
  void A(M layout);
}
