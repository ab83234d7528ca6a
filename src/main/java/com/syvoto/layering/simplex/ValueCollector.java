package com.syvoto.layering.simplex;

/**
 * Collects the values of map entries.
 */
interface ValueCollector {

    /**
     * Resets the internal value of this collector.
     */
    void reset();

    /**
     * Adds the value of a map entry to this collector.
     * 
     * @param value
     *            the value of a map entry.
     */
    void addEntry(Object value);

    /**
     * Removes the value of a map entry from this collector.
     * 
     * @param key
     *            the key of a map entry.
     * @param value
     *            the value of a map entry.
     */
    void removeEntry(Object key, Object value);

    /**
     * Removes a key from this collector.
     * 
     * @param key
     *            the key of a map entry.
     */
    void removeKey(Object key);

    /**
     * Puts the value of a map entry to this collector.
     * 
     * @param key
     *            the key of a map entry.
     * @param value
     *            the value of a map entry.
     */
    void putEntry(Object key, Object value);

    /**
     * Gets the current internal value of this collector.
     * 
     * @return the current internal value of this collector.
     */
    Object getValue();
}
