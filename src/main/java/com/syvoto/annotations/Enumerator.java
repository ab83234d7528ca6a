/*
 * The advance/current protocol: advance moves to the next element and tells whether there is one,
 * current reads it, reset starts over and dispose releases what the enumerator holds.
 */
package com.syvoto.annotations;

@Internal
@Deprecated
public interface Enumerator<T> {
  T current();

  boolean advance();

  void reset();

  void dispose();
}
