/*
 * Read-only lookup that returns a key's value as an object, an int, a double or a boolean.
 */
package com.syvoto.geom;

/**
 * Provides object, integer, double and boolean values for keys.
 */
public interface EdgeMap2
{
    public abstract Object getObject( Object key );
    public abstract int asInt( Object key );
    public abstract double asDouble( Object key );
    public abstract boolean asBoolean( Object key );
}
