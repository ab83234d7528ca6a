/*
 * The two extents of a layout handed to an A callback: A() and B().
 */
package com.syvoto.layout.routing;

interface M {
  double A();

  double B();
}
