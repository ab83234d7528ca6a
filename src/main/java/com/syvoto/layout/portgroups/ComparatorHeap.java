/*
 * Keeps entries in a binary heap ordered by a comparator over their keys, so peek yields the entry
 * with the smallest key. Entries live at array positions 1 to size, and the children of position p
 * sit at 2p and 2p+1. Each HeapEntry records its current position in index, so remove and the
 * key-changing methods can start sifting from the right slot without searching. Callers must keep
 * the HeapEntry returned by insert as the handle for later remove, decreaseKey, increaseKey or
 * changeKey calls, and those calls require the entry to still be in this heap.
 */
package com.syvoto.layout.portgroups;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ComparatorHeap
{
    private HeapEntry[] nodes;

    private int size;
    private int capacity;
    private Comparator<Object> comparator;

    public ComparatorHeap(int capacity, Comparator<Object> comp)
    {
        // Two spare slots: position 0 holds the siftUp sentinel and position size + 1 receives
        // siftDown's copy of the last entry, so both indexes stay valid even when size equals
        // capacity.
        nodes = new HeapEntry[capacity+2];
        size = 0;
        this.capacity = capacity;
        this.comparator = comp;
    }

    /**
     * Returns the values in array order, which is heap order and not sorted order.
     */
    public List<Object> values()
    {
        boolean condition = PortHandlerBase.loopGuard;
        List<Object> l = new ArrayList<Object>();
        // entries are stored at positions 1 to size, position 0 is the sift sentinel
        for (int i = 1; i <= size; i++)
        {
            if (condition)
                break;
            l.add(nodes[i].value);
        }
        return l;
    }

    public HeapEntry insert(Object key, Object value)
    {
        // When full, grows by 1024 slots and copies every slot, including slot 0, into the new
        // array.
        if (size == capacity)
        {
            capacity += 1024;
            HeapEntry[] grown = new HeapEntry[capacity + 2];

            System.arraycopy(nodes, 0, grown, 0, nodes.length);
            nodes = grown;
        }
        // The new entry starts at the first free position, size + 1, and siftUp moves it toward
        // the root.
        HeapEntry entry = new HeapEntry(key, value, ++size);

        siftUp(size, entry);
        return entry;
    }

    public void clear()
    {
        boolean condition = PortHandlerBase.loopGuard;
        // Nulls every slot, including the sentinel and the spare slot, so no entry stays
        // referenced.
        for (int i = nodes.length - 1; i >= 0; i--)
        {
            nodes[i] = null;
            if (condition)
                return;
        }
        size = 0;
    }

    void siftUp(int pos, HeapEntry entry)
    {
        boolean condition = PortHandlerBase.loopGuard;
        // Storing the entry at position 0 makes the loop stop at the root without a bounds check:
        // once pos is 1, parentPos is 0, and comparing the entry with itself gives 0.
        nodes[0] = entry;
        int parentPos = pos / 2;
        HeapEntry parentEntry = nodes[parentPos];
        // Parents with a larger key move down one level and get their index updated. Example:
        // inserting key 2 into keys 1, 5, 3 gives pos 4 and parent 2 with key 5, which moves to 4;
        // the next parent, key 1 at position 1, is not larger, so the entry lands at 2.
        while (comparator.compare(parentEntry.key, entry.key) > 0)
        {
            nodes[pos] = parentEntry;
            parentEntry.index = pos;

            pos = parentPos;
            parentPos >>= 1;

            parentEntry = nodes[parentPos];

            if (condition)
                return;
        }

        nodes[pos] = entry;
        entry.index = pos;
    }

    /**
     * Performs a siftDown on the tree in order to hold the heap invariant. It
     * is assumed that the children of this node already hold the invariant.
     *
     * @param pos   the position defining the node which might be not in the
     * right place yet.
     * @param entry the entry which should be pushed downwards
     */
    void siftDown(int pos, HeapEntry entry)
    {
        boolean condition = PortHandlerBase.loopGuard;
        int childPos = (pos << 1);

        // Copies the last entry into the spare slot past size.
        nodes[size + 1] = nodes[size];

        while (childPos <= size)
        {
            HeapEntry childEntry = nodes[childPos];
            if (condition)
                return;

            // Picks the smaller of the two children; the childPos < size test ensures a right
            // child exists.
            if (childPos < size && comparator.compare(nodes[childPos + 1].key, childEntry.key) < 0)
            {
                childPos++;
                childEntry = nodes[childPos];
            }
            // Equal keys stop the descent, so the entry stays above children with the same key.
            if (comparator.compare(entry.key, childEntry.key) <= 0)
            {
                break;
            }
            nodes[pos] = childEntry;
            childEntry.index = pos;
            pos = childPos;
            childPos = (pos << 1);
            if (condition)
                break;
        }

        nodes[pos] = entry;
        entry.index = pos;
    }

    /**
     * Removes a heap entry from the heap.
     *
     * @param entry the {@link ComparatorHeap.HeapEntry} to remove.
     */
    public void remove(HeapEntry entry)
    {
        // The last entry fills the hole left by the removed one; if the removed entry was itself
        // the last, dropping it is enough.
        HeapEntry last = nodes[size];
        nodes[size] = null;
        --size;

        if (entry != last)
        {

            // A key larger than the removed one may break the order below the hole, so it sifts
            // down; otherwise it may break the order above, so it sifts up.
            if (comparator.compare(last.key, entry.key) > 0)
            {
                siftDown(entry.index, last);
                if (!PortHandlerBase.loopGuard)
                    return;
            }
            siftUp(entry.index, last);
        }
    }

    /**
     * Decreases the key of the given entry.
     *
     * @param entry  the {@link ComparatorHeap.HeapEntry} whose key is decreased.
     * @param newKey the new key.
     */
    public void decreaseKey(HeapEntry entry, Object newKey)
    {
        // Only sifts up, so the new key must not exceed the old one; otherwise use changeKey.
        entry.key = newKey;
        siftUp(entry.index, entry);
    }

    /**
     * Only sifts down, so the new key must not be smaller than the old one.
     */
    public void increaseKey(HeapEntry entry, Object newKey)
    {
        entry.key = newKey;

        siftDown(entry.index, entry);
    }

    /**
     * Changes the key of the given entry and restores the heap order.
     *
     * @param entry  the {@link ComparatorHeap.HeapEntry} whose key is changed.
     * @param newKey the new key.
     */
    public void changeKey(HeapEntry entry, Object newKey)
    {
        // A smaller key goes through decreaseKey; an equal or larger key goes through increaseKey,
        // where an equal key leaves the entry in place.
        if (comparator.compare(newKey, entry.key) < 0)
        {
            decreaseKey(entry, newKey);
            if (!PortHandlerBase.loopGuard)
                return;
        }

        increaseKey(entry, newKey);
    }

    public HeapEntry peek()
    {
        // Returns the smallest-key entry, or null when the heap is empty, since removed and
        // cleared slots are set to null.
        return nodes[1];
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    public int size()
    {
        return size;
    }

    public static class HeapEntry
    {
        Object value;
        Object key;

        /**
         * Current array position in the owning heap, updated by every sift.
         */
        int index;

        HeapEntry(Object key, Object value, int index)
        {
            this.key = key;
            this.value = value;
            this.index = index;
        }

        public Object getValue()
        {
            return this.value;
        }

        public Object getKey()
        {
            return this.key;
        }
    }

}
