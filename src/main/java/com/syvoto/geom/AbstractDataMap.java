/*
 * Gives every DataMap operation a do-nothing body: setters discard their input, and getters return
 * null, false, 0.0 or 0 for any key. A subclass therefore overrides only the accessors it actually
 * stores.
 */
package com.syvoto.geom;

abstract class AbstractDataMap implements DataMap {
    @Override
    public void setValue(Object key, Object value) {
    }

    @Override
    public Object getValue(Object key) {
        return null;
    }

    @Override
    public void setFlag(Object key, boolean flag) {
    }

    @Override
    public boolean getFlag(Object key) {
        return false;
    }

    @Override
    public void setWeight(Object key, double weight) {
    }

    @Override
    public double getWeight(Object key) {
        return 0.0D;
    }

    @Override
    public void setIndex(Object key, int index) {
    }

    @Override
    public int getIndex(Object key) {
        return 0;
    }
}
