/*
 * Stores one named value per item in the values array of a LayoutOptions object, at a fixed index,
 * with typed getters and setters over it. Every accessor casts the item to LayoutOptions. When the
 * array is shorter than index + 1, setters grow it through the shared ArrayResizer and retry by
 * calling themselves, so a call ends only once the array reaches the index. Getters return a
 * default (null, false or 0) when the array is too short. Primitive values are stored boxed, so
 * any slot can also be read as an Object.
 */
package com.syvoto.geom;

/**
 * Internal class for indexed slot - not thread safe.
 **/
final class IndexedSlot implements DataMap {
  /**
   * Position of this slot in each item's values array; every item uses the same index.
   */
  int index;

  /**
   * Creates a new instance of {@link IndexedSlot} instance.
   */
  IndexedSlot(int index, String name, ArrayResizer rz) {
    this.index = index;
    this.name = name;
    this.resizer = rz;
  }

  String name;

  /**
   * Set only by invalidate and read only by isInvalidated; no accessor here checks it.
   */
  boolean invalidated = false;

  ArrayResizer resizer;

  /**
   * Shared boxed Integers from ObjectSlot, used by setInt so that small values need no new Integer
   * objects.
   */
  static final Integer[] POSITIVE_CACHE = ObjectSlot.INT_CACHE;
  static final Integer[] NEGATIVE_CACHE = ObjectSlot.NEGATIVE_INT_CACHE;

  /**
   * Sets the specified value of the slot on the specified item.
   */
  public final void set(Object item, Object value) {

    try {

      LayoutOptions data = (LayoutOptions) item;
      try {
        // Writes in place when the array already covers index. Otherwise it grows the array from
        // its current length by resizer.growth and writes again through the recursive call.
        if (data.values.length > index) {

          data.values[index] = value;
        } else {

          resizer.resize(data, data.values.length, resizer.growth);
          set(item, value);
        }
      } catch (IndexOutOfBoundsException e) {
        data = (LayoutOptions) item;
        resizer.resize(data, data.values.length, resizer.growth);

        set(item, value);
      } // end catch

    } catch (IndexOutOfBoundsException e) {
      // An IndexOutOfBoundsException from the write also leads to a resize and a retry.
      LayoutOptions data = (LayoutOptions) item;
      resizer.resize(data, data.values.length, resizer.growth);

      set(item, value);
    } // end catch

  }

  /**
   * Gets the specified value of the slot on the specified item.
   * <p/>
   * <returns>The objectValue.</returns>
   * <p/>
   * <exception cref="NullPointerException">Thrown if the data is null.</exception>
   */
  public final Object get(Object data) {
    try {
      // A too-short array means the slot was never set for this item, so null is returned without
      // growing the array.
      if (((LayoutOptions) data).values.length > index) {
        return ((LayoutOptions) data).values[index];
      }
      return null;
    } catch (IndexOutOfBoundsException e) { //rare case

      LayoutOptions item = (LayoutOptions) data;
      // In this path the array is grown, but the read still reports null.
      resizer.resize(item, item.values.length, resizer.growth);
      return null;
    } // end catch
  }

  /**
   * Sets the specified value of the slot on the specified item.
   */
  public final void setBoolean(Object data, boolean value) {
    try {

      // grow array if necessary
      if (((LayoutOptions) data).values.length > index) 
        {
          try {
            ((LayoutOptions) data).values[index] = value;
          } catch (IndexOutOfBoundsException e) {
            throw e;
          } // end catch

        } else {

          // Growth path as in setObject: resize by resizer.growth, then recurse.
          LayoutOptions dm = (LayoutOptions) data;
          resizer.resize(dm, dm.values.length, resizer.growth);
          setBoolean(data, value);
        }
    } catch (IndexOutOfBoundsException e) {
      LayoutOptions item = (LayoutOptions) data;
      resizer.resize(item, item.values.length, resizer.growth);
      setBoolean(data, value);
    } // end catch
  }

  /**
   * Gets the specified boolean value of the slot on the specified item.
   * <p/>
   * <returns>The booleanValue.</returns>
   * <p/>
   * <exception cref="NullPointerException">Thrown if the data is null.</exception>
   */
  public final boolean getBoolean(Object data) {
    try {
      if (((LayoutOptions) data).values.length > index) {
        Object result = ((LayoutOptions) data).values[index];
        // A missing value reads as false. A stored value that is not a Boolean fails the cast with
        // ClassCastException.
        return result != null && (Boolean) result;
      }
      return false;
    } catch (IndexOutOfBoundsException e) { //rare case
      LayoutOptions item = (LayoutOptions) data;
      resizer.resize(item, item.values.length, resizer.growth);
      // Unlike getObject, this path reads again after growing the array.
      return getBoolean(data);
    } // end catch
  }

  /**
   * Sets the specified value of the slot on the specified item.
   */
  public final void setInt(Object data, int value) {

    try {
      // grow array if necessary
      if (((LayoutOptions) data).values.length > index) {
        try {

          // try cache, if value is in supported range
          if (value >= 0) {

            // Example: when the cache has at least 6 entries, setInt(x, 5) stores
            // POSITIVE_CACHE[5]. Larger values are autoboxed.
            if (value < POSITIVE_CACHE.length) {

              ((LayoutOptions) data).values[index] = POSITIVE_CACHE[value];
            } else {

              ((LayoutOptions) data).values[index] = value;
            }
          } else {
            // Negative values index the negative cache by their magnitude, so -3 stores
            // NEGATIVE_CACHE[3] when the cache has more than 3 entries.
            if (value > -NEGATIVE_CACHE.length) {

              ((LayoutOptions) data).values[index] = NEGATIVE_CACHE[-value];
            } else {

              ((LayoutOptions) data).values[index] = value;
            }
          }
        } catch (IndexOutOfBoundsException e) {
          throw e;
        } // end catch

      } else {

        LayoutOptions dm = (LayoutOptions) data;
        resizer.resize(dm, dm.values.length, resizer.growth);
        setInt(data, value);
      }
    } catch (IndexOutOfBoundsException e) {
      LayoutOptions data1 = (LayoutOptions) data;
      resizer.resize(data1, data1.values.length, resizer.growth);
      setInt(data, value);
    } // end catch
  }

  /**
   * Gets the specified int value of the slot on the specified item.
   * <p/>
   * <returns>The intValue.</returns>
   * <p/>
   * <exception cref="NullPointerException">Thrown if the data is null.</exception>
   */
  public final int getInt(Object data) {
    try {
      if (((LayoutOptions) data).values.length > index) {
        Object result = ((LayoutOptions) data).values[index];
        // Any stored Number is narrowed with intValue, so a double written by setDouble reads here
        // truncated, for example 2.7 as 2. null reads as 0.
        return result == null ? 0 : ((Number) result).intValue();
      }
      return 0;
    } catch (IndexOutOfBoundsException e) { //rare case
      LayoutOptions item = (LayoutOptions) data;
      resizer.resize(item, item.values.length, resizer.growth);
      return getInt(data);
    } // end catch
  }

  /**
   * Sets the specified value of the slot on the specified item.
   */
  public final void setDouble(Object data, double value) {
    try {
      // The double is autoboxed to a Double when it is stored.
      if (((LayoutOptions) data).values.length > index) 
        {
          try {
            ((LayoutOptions) data).values[index] = value;
          } catch (IndexOutOfBoundsException e) {
            throw e;
          } // end catch

        } else {
          LayoutOptions dm = (LayoutOptions) data;
          resizer.resize(dm, dm.values.length, resizer.growth);
          setDouble(data, value);
        }
    } catch (IndexOutOfBoundsException e) {
      LayoutOptions item = (LayoutOptions) data;
      resizer.resize(item, item.values.length, resizer.growth);
      setDouble(data, value);
    } // end catch
  }

  /**
   * Gets the specified double value of the slot on the specified item.
   * <p/>
   * <returns>The doubleValue.</returns>
   * <p/>
   * <exception cref="NullPointerException">Thrown if the data is null.</exception>
   */
  public final double getDouble(Object data) {
    try {
      if (((LayoutOptions) data).values.length > index) {
        Object result = ((LayoutOptions) data).values[index];
        // null reads as 0; an Integer written by setInt converts to double exactly.
        return result == null ? 0 : ((Number) result).doubleValue();
      }
      return 0.0D;
    } catch (IndexOutOfBoundsException e) { //rare case
      LayoutOptions item = (LayoutOptions) data;
      resizer.resize(item, item.values.length, resizer.growth);
      return getDouble(data);
    } // end catch
  }

  public String toString() {
    return getClass() + " : " + name + " : " + index;
  }

  public final boolean isInvalidated() {
    return invalidated;
  }

  public final void invalidate() {
    this.invalidated = true;
  }
}
