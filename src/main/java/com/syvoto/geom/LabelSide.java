/*
 * Typed key of a value type and a name. Equality requires the same runtime class, so it never
 * equals a TypedKey or CachedTypedKey with the same type and name.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;

/**
 * A typed key consisting of a type and a name.
 */
@Deprecated
@Internal
public final class LabelSide<TValue> extends TypedKey3<TValue> {
    /**
     * Creates a new LabelSide object.
     * <p/>
     * <param name="type">The value type.</param></p>
     * <param name="name">The property name.</param>
     */
    public LabelSide(Class type, String name) {
        super(type, name);
    }
}
