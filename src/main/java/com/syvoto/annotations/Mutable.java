/*
 * A holder of one value that can be read and replaced.
 */
package com.syvoto.annotations;

@Internal
@Deprecated
public interface Mutable<T> {
  T getValue();

  void setValue(T value);
}
