/*
 * Lets release run from try-with-resources, since close only delegates to release.
 */
package com.syvoto.annotations;

/**
 * Basically an autocloseable.
 */
public interface Releasable extends AutoCloseable {
  void release();

  /**
   * Closing releases this object.
   */
  @Override
  default void close () {
    release();
  }
}
