/*
 * A read-only indexed sequence: its size and the element at an index.
 */
package com.syvoto.annotations;

@Internal
@Deprecated
public interface Sequence<T> extends Source<T> {
  T get(int index);

  int size();
}
