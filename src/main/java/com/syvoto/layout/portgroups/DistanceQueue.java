/*
 * Keeps PathEnd objects in a priority queue ordered by a double distance key, built on
 * ComparatorHeap. Each queued PathEnd holds its own heap entry in heapEntry, so contains, remove,
 * update and getKey work without searching. The field is set on insert and cleared on poll, remove
 * and clear. Keys within EPSILON of each other count as equal, and then the entry inserted or
 * updated most recently comes out first.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.IntMath;

import java.util.Comparator;
import java.util.List;

class DistanceQueue {
    private static final double EPSILON = 1.0E-6;
    /**
     * The initial capacity of the heap.
     */
    private static final int INITIAL_CAPACITY = 4096;
    /**
     * Heap keys are HeapEntry pairs of distance and sequence, and heap values are the PathEnd
     * objects.
     */
    private ComparatorHeap heap = new ComparatorHeap(INITIAL_CAPACITY, new KeyComparator());
    /**
     * Incremented on every insert and update so each key gets a distinct sequence for
     * tie-breaking; clear does not reset it.
     */
    private int counter;

    public DistanceQueue() {
    }

    public void insert(PathEnd item, double key) {
        ComparatorHeap.HeapEntry entry = heap.insert(new HeapEntry(key, counter++), item);
        item.heapEntry = entry;
    }

    public boolean isEmpty() {
        return heap.isEmpty();
    }

    public boolean contains(PathEnd pe) {
        return pe.heapEntry != null;
    }

    public void remove(PathEnd pe) {
        heap.remove(pe.heapEntry);
        pe.heapEntry = null;
    }

    public PathEnd poll() {
        ComparatorHeap.HeapEntry entry = heap.peek();
        heap.remove(entry);

        PathEnd item = (PathEnd) entry.value;
        item.heapEntry = null;
        return item;
    }

    public PathEnd peek() {
        return (PathEnd) heap.peek().value;
    }

    public void update(PathEnd pathEnd, double key) {
        // A fresh sequence makes an updated entry win ties against near-equal keys, just as a new
        // insertion would.
        heap.changeKey(pathEnd.heapEntry, new HeapEntry(key, counter++));
    }

    public void clear() {
        // Visited flags are reset along with heapEntry so the same path ends can be searched again
        // after clearing.
        for (PathEnd pathEnd : (List<PathEnd>)(List) elements()) {
            pathEnd.heapEntry = null;
            pathEnd.setVisited(false);
        }
        heap.clear();
    }

    public double getKey(PathEnd item) {
        return ((HeapEntry) item.heapEntry.key).key;
    }

    public void reset() {
        clear();
    }

    public List<Object> elements() {
        return heap.values();
    }

    private static class HeapEntry {

        double key;

        int sequence;

        HeapEntry(double key, int sequence) {
            this.key = key;
            this.sequence = sequence;
        }
    }

    private static final class KeyComparator
            implements Comparator<Object> {
        public KeyComparator() {
        }

        @Override
        public final int compare(Object o1, Object o2) {
            HeapEntry e1 = (HeapEntry) o1;
            HeapEntry e2 = (HeapEntry) o2;
            // equal keys: the later inserted entry comes first
            if (Math.abs(e1.key - e2.key) < EPSILON) {
                return IntMath.compareInts(e2.sequence, e1.sequence);
            }
            // Keys 2.0 and 2.0000005 differ by less than EPSILON, so the sequence decides; keys
            // 2.0 and 2.1 are passed to compareDoubles.
            return IntMath.compareDoubles(e1.key, e2.key);
        }
    }
}
