package com.syvoto.annotations;

/**
 * Marker for objects that can be cloned.
 */
@Internal
@Deprecated
public interface Copyable extends Cloneable {

}
