/*
 * A read-only view of a collection: it reflects the collection's contents and refuses changes.
 */
package com.syvoto.annotations;

import java.util.Collection;

@Internal
public interface CollectionView<T> extends Collection<T> {
}
