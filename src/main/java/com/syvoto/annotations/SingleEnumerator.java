/*
 * Yields exactly one value through both an advance/current protocol and a java.util.Iterator.
 * advance returns true once and then false until reset. hasNext and next share the started and
 * hasCurrent flags, so hasNext looks ahead by calling advance once and next consumes that
 * look-ahead.
 */
package com.syvoto.annotations;

import java.util.Iterator;
import java.util.NoSuchElementException;

@Internal
@Deprecated
public final class SingleEnumerator<T> implements com.syvoto.annotations.Enumerator<T>, Iterator<T> {
  private final T value;
  private boolean taken;
  private boolean started, hasCurrent;

  public SingleEnumerator(T value) {
    this.value = value;
  }

  @Override
  public final T current() {
    // Returns the value whether or not advance has been called.
    return value;
  }

  @Override
  public final void dispose() {
    // nothing to dispose
  }

  @Override
  public final boolean advance() {
    if (taken) {
      return false;
    }
    taken = true;
    return true;
  }

  @Override
  public final void reset() {
    taken = false;
  }

  @Override
  public T next() {
    if (!started) {
      started = true;
      hasCurrent = advance();
    }
    if (!hasCurrent) {
      throw new NoSuchElementException();
    }
    started = false;
    return current();
  }

  @Override
  public boolean hasNext() {
    if (!started) {
      started = true;
      hasCurrent = advance();
    }
    return hasCurrent;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
