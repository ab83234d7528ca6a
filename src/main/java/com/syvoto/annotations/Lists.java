/*
 * Returns the first or last element of a Sequence, reading it with get(0) or get(size() - 1).
 */
package com.syvoto.annotations;

@Internal
@Deprecated
public final class Lists {
  private Lists() {
  }
  
  static public final <T> T last(Sequence<T> sequence) {
    return sequence.get(sequence.size() - 1);
  }

  static public final <T> T first(Sequence<T> sequence) {
    return sequence.get(0);
  }
}
