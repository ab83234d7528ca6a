/*
 * Something whose elements can be iterated, the root of the sequence types.
 */
package com.syvoto.annotations;

@Internal
@Deprecated
public interface Source<T> extends Iterable<T> {
}
