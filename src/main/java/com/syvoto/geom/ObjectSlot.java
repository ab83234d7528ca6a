/*
 * Stores one typed value per owner in a per-owner Object array: each ObjectSlot owns a fixed index
 * into the slots array of a LayoutOptions owner and only ever reads or writes that one cell.
 * Setters box the value into the cell. When the array is too short, they ask the ArrayResizer to
 * grow it, passing the current length and the handler's policy, then call themselves again to
 * retry. Getters return a default of null, false, 0 or 0.0 for a cell past the end of the array or
 * holding null. The int setter reuses boxed Integer objects from two static caches filled once at
 * class load.
 */
package com.syvoto.geom;

final class ObjectSlot implements EdgeMap {
    /**
     * Position of this slot's cell in every owner's slots array; the same index is used for all
     * owners.
     */
    int index;
    String name;
    /**
     * Set only by freeze and never cleared in this class.
     */
    boolean frozen = false;
    /**
     * Grows an owner's slots array when index falls outside it; its policy field is passed back
     * into every resize call.
     */
    ArrayResizer handler;
    /**
     * INT_CACHE[i] holds the Integer for i, covering 0 to 126, so setInt can reuse these boxes
     * instead of allocating new ones.
     */
    static final Integer[] INT_CACHE;
    /**
     * NEGATIVE_INT_CACHE[i] holds the Integer for -i; index 0 repeats zero, so the entries that
     * add new values cover -126 to -1.
     */
    static final Integer[] NEGATIVE_INT_CACHE;

    static {
        // Both caches have 127 entries, and the loops below fill them from the last index down to
        // 0.
        INT_CACHE = new Integer[127];
        NEGATIVE_INT_CACHE = new Integer[127];

        try {
            // fill caches of Integer objects
            for (int i = INT_CACHE.length - 1; i >= 0; --i) {
                INT_CACHE[i] = Integer.valueOf(i);
            }
        } catch (IndexOutOfBoundsException ex) {
            throw ex;
        }
        try {
            for (int i = NEGATIVE_INT_CACHE.length - 1; i >= 0; --i) {
                NEGATIVE_INT_CACHE[i] = Integer.valueOf(-i);
            }
        } catch (IndexOutOfBoundsException ex) {
            throw ex;
        }
    }

    ObjectSlot(int index, String name, ArrayResizer handler) {
        this.index = index;
        this.name = name;
        this.handler = handler;
    }

    /**
     * The owner must be a LayoutOptions. When index is inside slots, the value is stored and the
     * method returns unless CoordinateList.stopRequested is set. Otherwise, or when an
     * IndexOutOfBoundsException escapes the store, the handler grows the array and the call
     * repeats until slots is long enough for the write to land.
     */
    @Override
    public final void set(Object owner, Object value) {
        try {
            try {
                if (((LayoutOptions) owner).slots.length > this.index) {
                    ((LayoutOptions) owner).slots[this.index] = value;
                    if (!CoordinateList.stopRequested) {
                        return;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                throw ex;
            }
            // Resize receives the current length so the handler can derive the new size from it
            // and its policy; the recursive call then checks the bound again.
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            this.set(owner, value);
        } catch (IndexOutOfBoundsException ex) {
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            this.set(owner, value);
        }
    }

    /**
     * A cell beyond the end of the array reads as null without growing the array. Only an
     * IndexOutOfBoundsException from the access triggers a resize, and null is still returned
     * afterwards rather than retrying.
     */
    @Override
    public final Object get(Object owner) {
        try {
            if (((LayoutOptions) owner).slots.length <= this.index) {
                return null;
            } else {
                return ((LayoutOptions) owner).slots[this.index];
            }
        } catch (IndexOutOfBoundsException ex) {
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            return null;
        }
    }

    /**
     * Follows the same store, or grow and retry, path as setValue; the boolean is autoboxed to
     * Boolean, which getBoolean later unboxes.
     */
    @Override
    public final void setBoolean(Object owner, boolean value) {
        try {
            try {
                if (((LayoutOptions) owner).slots.length > this.index) {
                    ((LayoutOptions) owner).slots[this.index] = value;
                    if (!CoordinateList.stopRequested) {
                        return;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                throw ex;
            }
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            this.setBoolean(owner, value);
        } catch (IndexOutOfBoundsException ex) {
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            this.setBoolean(owner, value);
        }
    }

    @Override
    public final boolean getBoolean(Object owner) {
        try {
            if (((LayoutOptions) owner).slots.length <= this.index) {
                return false;
            } else {
                Object stored;
                // A null cell reads as false; any other content must be a Boolean, or the cast
                // throws ClassCastException.
                return (stored = ((LayoutOptions) owner).slots[this.index]) == null ? false : (Boolean) stored;
            }
        } catch (IndexOutOfBoundsException ex) {
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            return this.getBoolean(owner);
        }
    }

    /**
     * Stores the int boxed, taking small values from the caches: setInt(owner, 5) stores
     * INT_CACHE[5], setInt(owner, -5) stores NEGATIVE_INT_CACHE[5], and setInt(owner, 200) falls
     * through to Integer.valueOf(200). The stop flag is read once on entry, and each retry after a
     * resize reads it again.
     */
    @Override
    public final void setInt(Object owner, int value) {
        boolean stop = CoordinateList.stopRequested;

        try {
            try {
                if (((LayoutOptions) owner).slots.length > this.index) {
                    if (value >= 0) {
                        // small non-negative values share cached Integer instances
                        if (value < INT_CACHE.length) {
                            ((LayoutOptions) owner).slots[this.index] = INT_CACHE[value];
                            if (!stop) {
                                return;
                            }
                        }

                        ((LayoutOptions) owner).slots[this.index] = Integer.valueOf(value);
                        if (!stop) {
                            return;
                        }
                    }

                    // small negative values share cached Integer instances
                    if (value > -NEGATIVE_INT_CACHE.length) {
                        ((LayoutOptions) owner).slots[this.index] = NEGATIVE_INT_CACHE[-value];
                        if (!stop) {
                            return;
                        }
                    }

                    ((LayoutOptions) owner).slots[this.index] = Integer.valueOf(value);
                    if (!stop) {
                        return;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                throw ex;
            }

            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            this.setInt(owner, value);
        } catch (IndexOutOfBoundsException ex) {
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            this.setInt(owner, value);
        }
    }

    @Override
    public final int getInt(Object owner) {
        try {
            if (((LayoutOptions) owner).slots.length <= this.index) {
                return 0;
            } else {
                Object stored;
                // Accepts any Number, so a cell written by setDouble(owner, 2.7) reads back here
                // as 2 because intValue truncates.
                return (stored = ((LayoutOptions) owner).slots[this.index]) == null ? 0 : ((Number) stored).intValue();
            }
        } catch (IndexOutOfBoundsException ex) {
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            return this.getInt(owner);
        }
    }

    @Override
    public final void setDouble(Object owner, double value) {
        try {
            try {
                if (((LayoutOptions) owner).slots.length > this.index) {
                    ((LayoutOptions) owner).slots[this.index] = value;
                    if (!CoordinateList.stopRequested) {
                        return;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                throw ex;
            }
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            this.setDouble(owner, value);
        } catch (IndexOutOfBoundsException ex) {
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            this.setDouble(owner, value);
        }
    }

    @Override
    public final double getDouble(Object owner) {
        try {
            if (((LayoutOptions) owner).slots.length <= this.index) {
                return 0.0D;
            } else {
                Object stored;
                // Any Number is widened, so a cell written by setInt(owner, 3) reads back as 3.0.
                return (stored = ((LayoutOptions) owner).slots[this.index]) == null ? 0.0D : ((Number) stored).doubleValue();
            }
        } catch (IndexOutOfBoundsException ex) {
            this.handler.resize((LayoutOptions) owner, ((LayoutOptions) owner).slots.length, this.handler.policy);
            return this.getDouble(owner);
        }
    }

    @Override
    public String toString() {
        // Prints the class followed by name and index; for example, a slot named w at index 4 ends
        // in " : w : 4".
        return this.getClass() + " : " + this.name + " : " + this.index;
    }

    public final boolean isFrozen() {
        return this.frozen;
    }

    public final void freeze() {
        this.frozen = true;
    }
}
