package com.syvoto.geom;

import com.syvoto.annotations.Internal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Static factory for plain collections and for data maps keyed by nodes or edges. The array-backed
 * maps use the element's index. The map-backed ones delegate to a java Map.
 */
public final class LabelMapFactory {
	/**
	 * Only static members; no instance is ever created.
	 */
	private LabelMapFactory() {
	}
	
	/**
	 * Returns an empty HashMap.
	 * The map is empty and accepts objects as keys and values.
	 */
	public static final <K, V> Map<K, V> newHashMap() {
		// A null entry collection is treated as "no entries", so this yields a fresh, empty
		// HashMap.
		return LabelMapFactory.<K, V>newMapFromEntries(null);
	}

	/**
	 * Returns a HashMap that contains the entries within the given <code>someEntries</code>.
	 */
	public static final <K, V> Map<K, V> newMapFromEntries(Collection<Map.Entry<K, V>> someEntries) {
		// Every call returns a new HashMap, so callers never share state through it.
		final HashMap<K, V> result = new HashMap<K, V>();
		if (someEntries != null) {
			// Entries are copied in iteration order. With duplicate keys the last entry wins:
			// [a=1, a=2] gives {a=2}. A null element in the collection fails with a
			// NullPointerException on getKey().
			for (Map.Entry<K, V> entry : someEntries) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}
	
	/**
	 * Returns an empty {@link HashSet}.
	 */
	public static final <T> Collection<T> newHashSet() {
		return LabelMapFactory.<T>newHashSetFrom(null);
	}
	
	/**
	 * Returns a {@link HashSet} containing the elements of the given <code>someElements</code>.
	 */
	public static final <T> Collection<T> newHashSetFrom(Iterable<T> someElements) {
		// A Collection goes straight to the HashSet copy constructor. That lets it size the table
		// from the collection's size instead of growing while adding.
		if (someElements instanceof Collection<?>) {
			return new HashSet<T>((Collection<? extends T>)someElements);
		}
		final HashSet<T> result = new HashSet<T>();
		// A null Iterable gives an empty set. Duplicate elements collapse, so [x, x, y] yields a
		// set of size 2.
		if (someElements != null) {
			someElements.forEach(result::add);
		}
		return result;
	}

	
	/**
	 * Returns an efficient DataMap from node to double backed
	 * by a double array.
	 * 
	 * @param nodeValues Array of double values, one for every node of the graph
	 * @return A DataMap based on a double array
	 */
	public static final DataMap nodeMapOf(final double[] nodeValues) {
		// The array is stored by reference, not copied. Writes through the map change the caller's
		// array and the other way round. Only the double getters and setters work; the others
		// throw UnsupportedOperationException.
		return new NodeArrayMap(nodeValues, null, null, null);
	}
	
	/**
	 * Returns an efficient DataMap from node to integer backed
	 * by an integer array.
	 * 
	 * @param nodeValues Array of integer values, one for every node of the graph
	 * @return A DataMap based on an integer array
	 */
	public static final DataMap nodeMapOf(final int[] nodeValues) {
		return new NodeArrayMap(null, nodeValues, null, null);
	}
	
	/**
	 * Returns an efficient DataMap from node to boolean backed
	 * by a boolean array.
	 * 
	 * @param nodeValues Array of boolean values, one for every node of the graph
	 * @return A DataMap based on a boolean array
	 */
	public static final DataMap nodeMapOf(final boolean[] nodeValues) {
		return new NodeArrayMap(null, null, nodeValues, null);
	}
	
	/**
	 * Returns an efficient DataMap from node to object backed
	 * by an object array.
	 * 
	 * @param nodeValues Array of objects, one for every node of the graph
	 * @return A DataMap based on an object array
	 */
	public static final DataMap nodeMapOf(final Object[] nodeValues) {
		return new NodeArrayMap(null, null, null, nodeValues);
	}
	
	/**
	 * Returns efficient DataMap from node to double, integer, boolean, object
	 * back by the given arrays. The arrays are allowed to be null.
	 * 
	 * @param d Array of double values, one for every node of the graph, or null
	 * @param i Array of integer values, one for every node of the graph, or null
	 * @param b Array of boolean values, one for every node of the graph, or null
	 * @param o Array of objects, one for every node of the graph, or null
	 * @return A DataMap backed by the given arrays.
	 */
	public static final DataMap nodeMapOf(final double[] d, final int[] i, final boolean[] b, final Object[] o) {
		// Any subset of the arrays may be null. Access to a type whose array is null throws
		// UnsupportedOperationException. All given arrays are used in place and must be long
		// enough for every index that will be looked up.
		return new NodeArrayMap(d, i, b, o);
	}
	
	/**
	 * Returns an efficient DataMap from edge to double backed
	 * by a double array.
	 * 
	 * @param edgeValues Array of double values, one for every edge of the graph
	 * @return A DataMap based on a double array
	 */
	public static final EdgeMap edgeMapOf(final double[] edgeValues) {
		return new EdgeArrayMap(edgeValues, null, null, null);
	}
	
	/**
	 * Returns an efficient DataMap from edge to integer backed
	 * by an integer array.
	 * 
	 * @param edgeValues Array of integer values, one for every edge of the graph
	 * @return A DataMap based on an integer array
	 */
	public static final EdgeMap edgeMapOf(final int[] edgeValues) {
		return new EdgeArrayMap(null, edgeValues, null, null);
	}
	
	/**
	 * Returns an efficient DataMap from edge to boolean backed
	 * by a boolean array.
	 * 
	 * @param edgeValues Array of boolean values, one for every edge of the graph
	 * @return A DataMap based on a boolean array
	 */
	public static final EdgeMap edgeMapOf(final boolean[] edgeValues) {
		return new EdgeArrayMap(null, null, edgeValues, null);
	}
	
	/**
	 * Returns an efficient DataMap from edge to object backed
	 * by an object array.
	 * 
	 * @param edgeValues Array of objects, one for every edge of the graph
	 * @return A DataMap based on an object array
	 */
	public static final EdgeMap edgeMapOf(final Object[] edgeValues) {
		return new EdgeArrayMap(null, null, null, edgeValues);
	}
	
	/**
	 * Returns efficient DataMap from edge to double, integer, boolean, object
	 * back by the given arrays. The arrays are allowed to be null.
	 * 
	 * @param d Array of double values, one for every edge of the graph, or null
	 * @param i Array of integer values, one for every edge of the graph, or null
	 * @param b Array of boolean values, one for every edge of the graph, or null
	 * @param o Array of objects, one for every edge of the graph, or null
	 * @return A DataMap backed by the given arrays.
	 */
	public static final EdgeMap edgeMapOf(final double[] d, final int[] i, final boolean[] b, final Object[] o) {
		// Same rules as the node variant, but keys must be edges. The arrays are kept by
		// reference.
		return new EdgeArrayMap(d, i, b, o);
	}
	
	/**
	 * Returns an empty {@link DataMap} from node to value, backed by a new {@link HashMap}.
	 */
	public static final DataMap newNodeMap() {
		// Each call wraps its own new HashMap, so two maps from this method never see each other's
		// values.
		return new MapBackedMap(new HashMap<Object, Object>());
	}

    /**
     * Returns a wrapping of the given <code>map</code>
     * to be used as a DataMap from node to value.
     * The record of node-&gt;value associations are thus stored in <code>map</code> by
     * the {@link Map#put(Object, Object)} and {@link Map#get(Object)} operations.
     */
    public static final DataMap nodeMapWrapping(Map<Object, Object> map) {
        // The given map is wrapped, not copied. Changes made directly to it are visible through
        // the returned DataMap, and set calls write into it.
        return new MapBackedMap(map);
    }

    /**
	 * Returns an empty {@link EdgeMap} from edge to value. 
     *
	 * @see #edgeMapWrapping(Map)
	 */
	public static final EdgeMap newEdgeMap() {
		return new MapBackedMap(new HashMap<Object, Object>());
	}

	/**
	 * Returns a wrapping of the given <code>map</code> as an {@link EdgeMap}.
	 * The record of edge-&gt;value associations are thus stored by
	 * {@link Map#put(Object, Object)} and {@link Map#get(Object)} operations.
	 * 
     * @see #newEdgeMap()
	 * @see #nodeMapWrapping(Map)
	 */
	public static final EdgeMap edgeMapWrapping(Map<Object, Object> map) {
	    return new MapBackedMap(map);
	}
	
	/**
	 * Returns an edge/node Data map corresponding to a new Map.
	 * 
	 * @see #genericMapOf(Map)
     * @see #newNodeMap() 
     * @see #newEdgeMap()
     */
	public static final GenericMap newGenericMap() {
		// The result reads and writes a fresh HashMap. It can serve as node map, edge map and
		// generic map at the same time.
		return genericMapOf(new HashMap<Object, Object>());
	}

	/**
	 * Return an edge/node Data map wrapping the given {@link Map}.
     *
     * @see #newGenericMap()
     * @see #nodeMapWrapping(Map)
     * @see #edgeMapWrapping(Map)
     */
	public static final GenericMap genericMapOf(Map<Object, Object> map) {
		// No copy is made; the wrapper and the caller share the same Map instance.
		return new MapBackedMap(map);
	}
	
    /**
     * A map which stores <em>int</em> values and has an associated versioning scheme
     * which permits resetting the default value of all contained keys in O(1) time.
     * <p>
     * Values passed to {@link #set(Object, Object)} must be {@link Number Numbers};
     * setting boolean or double values raises an {@link UnsupportedOperationException}.
     * </p>
     */
    @Internal
    @Deprecated
    public final static class StampedIntMap implements DataMap, EdgeMap   {

         /**
          * Read side of the storage. Every value it holds for a key used here must be a
          * StampedIntEntry, otherwise the casts in get and set throw ClassCastException.
          */
         private final EdgeMap2 map;
         /**
          * Only brand-new entries are stored through the writer. Later updates mutate the entry
          * object in place, so the writer sees each key at most once.
          */
         private final WritableMap writer;
         /**
          * The default is kept both boxed and as a primitive. get can then return an Integer and
          * getInt can return an int, and neither has to convert on every call.
          */
         private Integer defaultValue;
         /**
          * An entry counts as current only when its stamp equals this version. Raising the version
          * makes every stored entry read as the default without touching any of them.
          */
         private int version;
         private int defaultInt;
         
         final static class StampedIntEntry { 
             public int value;
             public int stamp;
         }

         /**
          * Creates a new <i>StampedIntMap</i> with given <i>map</i> 
          * as the internal mapping and <i>defaultValue</i> as the initial defaultValue. 
          * 
          * @param map the map storing the entries
          * @param defaultValue the object initial default value
          */
         public StampedIntMap(final GenericMap map, final int defaultValue) {
              // The same GenericMap serves as reader and writer.
              this(map, map, defaultValue);
         }
         
         /**
          * Creates a new <i>StampedIntMap</i> which reads its entries from <i>map</i>,
          * stores new entries through <i>writer</i> and uses
          * <i>defaultValue</i> as the initial defaultValue. 
          * 
          * @param map the map the entries are read from
          * @param writer the map new entries are stored in
          * @param defaultValue the object initial default value
          */
         public StampedIntMap(final EdgeMap2 map, final WritableMap writer, final int defaultValue) {
              this.map = map;
              this.writer = writer;
              // Called from the constructor so that both default fields are set. The version also
              // starts at 1 instead of 0.
              setDefaultValue(defaultValue);
         }
         
         public final void setDefaultValue(int aDefault) {
        	 this.defaultInt = aDefault;
             this.defaultValue = aDefault;
             // Bumping the version is what resets all keys in O(1). Entries written before this
             // call now read as the new default until they are set again.
             version++;
         }

        @Override
        public Object get(Object key) {
            StampedIntEntry entry = (StampedIntEntry) map.getObject(key);
            if( entry == null ) {
                return defaultValue;
            }
            // A stale entry still sits in the map but is ignored. Its old value is only replaced
            // on the next set.
            return entry.stamp != version ? defaultValue : Integer.valueOf(entry.value);
        }

        /**
         * Any Number is accepted and truncated by intValue(), so 2.9 is stored as 2. A null or
         * non-Number value throws.
         */
        @Override
        public void set(Object key, Object val) {
            set(key, ((Number) val).intValue() );
        }

        @Override
        public boolean getBoolean(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public double getDouble(Object key) {
            // The int value is widened, so the result is always a whole number.
            return getInt(key);
        }

        @Override
        public int getInt(Object key) {
            StampedIntEntry entry = (StampedIntEntry) map.getObject(key);
            // Same staleness rule as get, without boxing.
            return entry == null || entry.stamp != version ? defaultInt : entry.value;
        }
        
        
        @Override
        public void set(Object key, boolean val) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(Object key, double val) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(Object key, int val) {
            // The lookup must come before the write. An existing entry is reused so that the
            // writer is not called again for the same key.
            StampedIntEntry entry = (StampedIntEntry) map.getObject(key);
            if( entry == null ) {
                entry = new StampedIntEntry();
                entry.value = val;
                // Stamping with the current version makes the value visible until the next
                // setDefaultValue.
                entry.stamp = version;
                writer.set(key, entry);
            } else {
                entry.value = val;
                entry.stamp = version;
            }
        }
    }
    
    /**
     * Counterpart of {@link StampedIntMap} which stores <em>double</em> values.
     */
    @Internal
    @Deprecated
    public final static class StampedDoubleMap implements DataMap, EdgeMap {
        private final EdgeMap2 map;
        private final WritableMap writer;
        /**
         * Boxed and primitive copies of the default serve get and getDouble respectively, as in
         * StampedIntMap.
         */
        private Double defaultValue;
        /**
         * Same versioning rule as StampedIntMap: only entries stamped with this version are
         * current.
         */
        private int version;
        private double defaultDouble;

        final static class StampedDoubleEntry {
            public double value;
            public int stamp;
        }

        public StampedDoubleMap(GenericMap map, double defaultValue) {
            // The same GenericMap serves as reader and writer.
            this(map, map, defaultValue);
        }

        public StampedDoubleMap(EdgeMap2 map, WritableMap writer, double defaultValue) {
            this.map = map;
            this.writer = writer;
            setDefaultValue(defaultValue);
        }

        /**
         * Set the default value to <i>defaultValue</i>.
         * 
         * @param defaultValue
         *            the new default value
         */
        public final void setDefaultValue(double defaultValue) {
        	this.defaultDouble = defaultValue;
            this.defaultValue = defaultValue;
            // Invalidates every stored entry at once; they read as the new default until set
            // again.
            this.version++;
        }

        @Override
        public Object get(Object key) {
            StampedDoubleEntry entry = (StampedDoubleEntry) map.getObject(key);
            // A missing entry and a stale entry both read as the boxed default.
            return entry == null ? defaultValue : (entry.stamp != version ? defaultValue : Double.valueOf(entry.value));
        }

        @Override
        public void set(Object key, Object val) {
            // Any Number is accepted and converted with doubleValue(). A null or non-Number value
            // throws.
            this.set(key, ((Number) val).doubleValue());
        }

        @Override
        public boolean getBoolean(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public double getDouble(Object key) {
            StampedDoubleEntry entry = (StampedDoubleEntry) map.getObject(key);
            return entry == null || entry.stamp != version ? defaultDouble : entry.value;
        }

        @Override
        public int getInt(Object key) {
            // Math.rint rounds half to even before the cast: 2.5 gives 2, 3.5 gives 4, 2.6 gives
            // 3. NaN becomes 0, and values outside the int range clamp to Integer.MIN_VALUE or
            // MAX_VALUE.
            return (int) Math.rint(getDouble(key));
        }

        @Override
        public void set(Object key, boolean val) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(Object key, double val) {
            // A new entry goes through the writer once. After that, updates mutate the stored
            // entry directly.
            StampedDoubleEntry entry = (StampedDoubleEntry) map.getObject(key);
            if (entry == null) {
                entry = new StampedDoubleEntry();
                entry.value = val;
                entry.stamp = version;
                writer.set(key, entry);
            } else {
                entry.value = val;
                entry.stamp = version;
            }
        }

        /**
         * Every int converts to double exactly, so set followed by getInt returns the same int.
         */
        @Override
        public void set(Object key, int val) {
            set(key, (double)val);
        }
    }

    /**
     * A map which stores java {@link Object Objects} 
     * and has an associated versioning scheme which permits 
     * resetting the default value of all contained keys in O(1) time.
     * <p> 
     * The methods <code>getInt</code>, <code>getDouble</code> and <code>getBoolean</code> 
     * always throw an {@link UnsupportedOperationException}; primitive values
     * passed to the <code>set</code> methods are stored boxed.
     * </p>
     */
    private final static class StampedObjectMap implements DataMap, EdgeMap {
         /**
          * Entries are read from this map and must be StampedObjectEntry instances for the keys
          * used here.
          */
         private final EdgeMap2 map;
         private final WritableMap writer;
         /**
          * May be null, so a null result from get does not mean the key is missing.
          */
         private Object defaultValue;
         private int version;
         
         final static class StampedObjectEntry { 
             public Object value;
             public int stamp;
         }

         /**
          * Creates a new <i>StampedObjectMap</i> with given <i>map</i> 
          * as the internal mapping and <i>defaultValue</i> as the initial defaultValue,
          * allowing for setting <code>null</code> as the default value. 
          * 
          * @param map the map storing the entries
          * @param defaultValue the object initial defaultValue
          */
         public StampedObjectMap(final GenericMap map, final Object defaultValue) {
              this(map, map, defaultValue);
         }
         
         /**
          * Creates a new <i>StampedObjectMap</i> which reads its entries from <i>map</i>,
          * stores new entries through <i>writer</i> and uses <i>defaultValue</i>
          * as the initial defaultValue, allowing for setting <code>null</code> as the default value. 
          * 
          * @param map the map the entries are read from
          * @param writer the map new entries are stored in
          * @param defaultValue the object initial defaultValue
          */
         public StampedObjectMap(final EdgeMap2 map, final WritableMap writer, final Object defaultValue) {
              this.map = map;
              this.writer = writer;
              setDefaultValue(defaultValue);
         }
         
         /**
          * Set the default value to <i>defaultVal</i>, allowing 
          * for setting <code>null</code> as the default value.
          * @param defaultVal  the new default value.
          */
         public final void setDefaultValue(Object defaultVal) {
             this.defaultValue = defaultVal;
             // Entries from before this call are treated as stale. get releases their value lazily
             // on first read.
             this.version++;
         }

        @Override
        public Object get(Object key) {
            StampedObjectEntry entry = (StampedObjectEntry) map.getObject(key);
            if( entry == null ) {
                return defaultValue;
            } else {
                // Only an entry stamped with the current version holds a live value.
                if( entry.stamp == version ) {
                    return entry.value;
                } else {
                    // entry stems from an older version: release its value
                    entry.value = null;
                    return defaultValue;
                }
            }
        }

        @Override
        public void set(Object key, Object val) {
            // The existing entry is reused, so the writer only receives a key the first time it is
            // set.
            StampedObjectEntry entry = (StampedObjectEntry) map.getObject(key);
            if( entry == null ) {
                entry = new StampedObjectEntry();
                entry.value = val;
                entry.stamp = version;
                writer.set(key, entry);
            } else {
                entry.value = val;
                entry.stamp = version;
            }
        }

        @Override
        public boolean getBoolean(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public double getDouble(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getInt(Object key) {
            throw new UnsupportedOperationException();
        }

        /**
         * Primitives are boxed and stored as objects. Reading them back is only possible through
         * get, because the primitive getters always throw.
         */
        @Override
        public void set(Object key, boolean val) {
            set(key, Boolean.valueOf(val));
        }

        @Override
        public void set(Object key, double val) {
            set(key, Double.valueOf(val));
        }

        @Override
        public void set(Object key, int val) {
            set(key, Integer.valueOf(val));
        }
    }

    /**
     * Writable data map storing its values in a plain java {@link Map}.
     */
    static class MapBackedMap extends MapWrapper implements GenericMap, DataMap, EdgeMap {

        /**
         * Keeps the given map by reference. Values written here are visible to every other holder
         * of that map.
         */
        MapBackedMap(Map<Object, Object> map) {
            super(map);
        }

        @Override
        public void set(Object key, Object value) {
            // The value is stored as given, including null. A null value is indistinguishable from
            // a missing key on get.
            map.put(key, value);
        }

        @Override
        public void set(final Object key, final int value) {
            // Autoboxed to Integer. getDouble still reads it through Number, but getBoolean
            // returns false for it.
            map.put(key, value);
        }

        @Override
        public void set(final Object key, final double value) {
            map.put(key, value);
        }

        @Override
        public void set(final Object key, final boolean value) {
            // Stored as a Boolean, so getBoolean returns it while getInt and getDouble read it as
            // 0.
            map.put(key, value);
        }
    }

    /**
     * Read-only view of a plain java {@link Map}; missing or non-numeric
     * values are read as 0 or <code>false</code> by the primitive getters.
     */
    abstract static class MapWrapper implements GenericMap {
        /**
         * Shared with MapBackedMap, which writes into the same map.
         */
        Map<Object, Object> map;

        MapWrapper(Map<Object, Object> map) {
            this.map = map;
        }

        @Override
        public Object get(final Object key) {
            return map.get(key);
        }

        @Override
        public int getInt(final Object key) {
            final Object object = map.get(key);
            // Missing keys, null values and non-numeric values all read as 0. Doubles are
            // truncated by intValue(), so 2.9 reads as 2.
            return object instanceof Number ? ((Number) object).intValue() : 0;
        }

        @Override
        public double getDouble(final Object key) {
            final Object object = map.get(key);
            // Any Number is widened or converted, so an Integer 3 reads as 3.0. Anything else
            // reads as 0.
            return object instanceof Number ? ((Number) object).doubleValue() : 0;
        }

        @Override
        public boolean getBoolean(final Object key) {
            // True only for a stored Boolean.TRUE. A missing key, null or any other object reads
            // as false.
            return Boolean.TRUE.equals(map.get(key));
        }
    }

    /**
     * Edge map backed by arrays indexed by the index of the edge.
     */
    private final static class EdgeArrayMap implements EdgeMap {
        /**
         * Any of these arrays may be null. The array for a value type is used only by the getter
         * and setter of that type.
         */
        double[] doubles;
        int[] ints;
        boolean[] booleans;
        Object[] objects;

        /**
         * The arrays are kept by reference, not copied.
         */
        EdgeArrayMap(final double[] d, final int[] i, final boolean[] b, final Object[] o) {
            this.doubles = d;
            this.ints = i;
            this.booleans = b;
            this.objects = o;
        }

        @Override
        public final Object get(final Object key) {
            // No explicit checks are made. A wrong key type, a null key or a null array surfaces
            // as an exception and is mapped in the catch blocks. An index beyond the array length
            // is not caught and propagates as ArrayIndexOutOfBoundsException.
            try {
                return objects[((Edge) key).index()];
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Argument must be of type Edge.");
            } catch (NullPointerException npe) {
                // Casting null succeeds, so a null key only fails at index(). That is why it is
                // detected here and not by the ClassCastException handler.
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                } else if (key instanceof Edge && ((Edge) key).getGraph() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                // The key was a valid edge, so the NullPointerException came from the objects
                // array being null. This map was built without Object storage.
                throw new UnsupportedOperationException("Cannot get Object from this type of Map!");
            }
        }

        /**
         * Same exception mapping as get, applied to the doubles array.
         */
        @Override
        public final double getDouble(final Object key) {
            try {
                return doubles[((Edge) key).index()];
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Argument must be of type Edge.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                } else if (key instanceof Edge && ((Edge) key).getGraph() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                throw new UnsupportedOperationException("Cannot get double from this type of Map!");
            }
        }

        @Override
        public final int getInt(final Object key) {
            try {
                return ints[((Edge) key).index()];
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Argument must be of type Edge.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                } else if (key instanceof Edge && ((Edge) key).getGraph() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                throw new UnsupportedOperationException("Cannot get int from this type of Map!");
            }
        }

        @Override
        public final boolean getBoolean(final Object key) {
            try {
                return booleans[((Edge) key).index()];
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Argument must be of type Edge.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                } else if (key instanceof Edge && ((Edge) key).getGraph() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                throw new UnsupportedOperationException("Cannot get boolean from this type of Map!");
            }
        }
        
        /**
         * Write counterpart of get. The key checks and the mapping of a null array to
         * UnsupportedOperationException are the same.
         */
        @Override
        public final void set(final Object key, final Object value) {
            try {
                objects[((Edge) key).index()] = value;
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Key must be of type Edge.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                } else if (key instanceof Edge && ((Edge) key).getGraph() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set Object in this type of Map!");
            }
        }

        @Override
        public final void set(final Object key, final double value) {
            try {
                doubles[((Edge) key).index()] = value;
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Key must be of type Edge.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                } else if (key instanceof Edge && ((Edge) key).getGraph() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set double in this type of Map!");
            }
        }

        @Override
        public final void set(final Object key, final int value) {
            try {
                ints[((Edge) key).index()] = value;
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Key must be of type Edge.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                } else if (key instanceof Edge && ((Edge) key).getGraph() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set int in this type of Map!");
            }
        }

        @Override
        public final void set(final Object key, final boolean value) {
            try {
                booleans[((Edge) key).index()] = value;
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Key must be of type Edge.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                } else if (key instanceof Edge && ((Edge) key).getGraph() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set boolean in this type of Map!");
            }
        }
    }
    
    /**
     * Node map backed by arrays indexed by the index of the node.
     */
    final static class NodeArrayMap implements DataMap {
        double[] doubles;
        int[] ints;
        boolean[] booleans;
        Object[] objects;

        /**
         * The arrays are stored by reference. Their length must cover the index of every node used
         * as a key.
         */
        NodeArrayMap(final double[] d, final int[] i, final boolean[] b, final Object[] o) {
            this.doubles = d;
            this.ints = i;
            this.booleans = b;
            this.objects = o;
        }

        @Override
        public final Object get(final Object key) {
            // The key type and null checks are delegated to the runtime exceptions caught below,
            // as in EdgeArrayMap.
            try {
                return objects[((Node) key).index()];
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Argument must be of type Node.");
            } catch (NullPointerException npe) {
                // A null key passes the cast and only fails at index(), so it is reported here.
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                } else if (key instanceof Node && ((Node) key).getGraph() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                // Reached when the key is a valid node but the objects array is null.
                throw new UnsupportedOperationException("Cannot get Object from this type of Map!");
            }
        }

        @Override
        public final double getDouble(final Object key) {
            try {
                return doubles[((Node) key).index()];
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Argument must be of type Node.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                } else if (key instanceof Node && ((Node) key).getGraph() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                throw new UnsupportedOperationException("Cannot get double from this type of Map!");
            }
        }

        @Override
        public final int getInt(final Object key) {
            try {
                return ints[((Node) key).index()];
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Argument must be of type Node.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                } else if (key instanceof Node && ((Node) key).getGraph() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                throw new UnsupportedOperationException("Cannot get int from this type of Map!");
            }
        }

        @Override
        public final boolean getBoolean(final Object key) {
            try {
                return booleans[((Node) key).index()];
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Argument must be of type Node.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                } else if (key instanceof Node && ((Node) key).getGraph() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                throw new UnsupportedOperationException("Cannot get boolean from this type of Map!");
            }
        }

        /**
         * Write counterpart of get. It uses the same exception mapping, and the write goes
         * directly into the caller's array.
         */
        @Override
        public final void set(final Object key, final Object value) {
            try {
                objects[((Node) key).index()] = value;
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Key must be of type Node.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                } else if (key instanceof Node && ((Node) key).getGraph() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set Object in this type of Map!");
            }
        }

        @Override
        public final void set(final Object key, final double value) {
            try {
                doubles[((Node) key).index()] = value;
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Key must be of type Node.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                } else if (key instanceof Node && ((Node) key).getGraph() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set double in this type of Map!");
            }
        }

        @Override
        public final void set(final Object key, final int value) {
            try {
                ints[((Node) key).index()] = value;
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Key must be of type Node.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                } else if (key instanceof Node && ((Node) key).getGraph() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set int in this type of Map!");
            }
        }

        @Override
        public final void set(final Object key, final boolean value) {
            try {
                booleans[((Node) key).index()] = value;
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Key must be of type Node.");
            } catch (NullPointerException npe) {
                if (key == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                } else if (key instanceof Node && ((Node) key).getGraph() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set boolean in this type of Map!");
            }
        }
    }
}
