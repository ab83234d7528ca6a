/*
 * Keeps NodeLayerEntry items in a binary min-heap ordered by their layer field, stored 1-based in
 * an array. Each item's position field always mirrors its current slot, so remove and updateKey
 * can start from an item directly instead of searching for it. siftUp and siftDown update the
 * array order and those positions together.
 */
package com.syvoto.layout.labeling;

class IndexedHeap {
    private NodeLayerEntry[] nodes;
    private int count;

    public IndexedHeap(int initialCapacity) {
        // Two extra slots: siftUp uses slot 0 as its stop marker, and siftDown writes slot
        // count+1. Because the array never grows, at most initialCapacity items fit.
        this.nodes = new NodeLayerEntry[initialCapacity + 2];
        this.count = 0;
    }

    /**
     * The new item starts in the first free slot after the last one and rises from there. The key
     * overwrites any earlier layer value.
     */
    public void insert(int key, NodeLayerEntry item) {
        ++this.count;
        item.layer = key;
        item.position = this.count;
        this.siftUp(this.count, item);
    }

    public void clear() {
        boolean aborted = LabelLayoutGraph.aborted;
        int i = 1;

        do {
            if (i <= this.count) {
                this.nodes[i] = null;
                ++i;
                if (aborted) {
                    break;
                }

                if (!aborted) {
                    continue;
                }
            }

            this.count = 0;
            break;
        } while(!aborted);

    }

    public void siftUp(int startPosition, NodeLayerEntry item) {
        boolean aborted = LabelLayoutGraph.aborted;
        int itemKey = item.layer;
        // slot 0 holds the item itself so the walk stops at the root
        this.nodes[0] = item;
        int cursor = startPosition;
        // The parent of slot k is k/2. For example, from slot 5 the walk compares with slots 2,
        // then 1, then 0, where the item meets itself, and its equal layer ends the loop.
        int parentKey = startPosition / 2;

        NodeLayerEntry parent;
        for(parent = this.nodes[parentKey]; parent.layer > itemKey; ) {
            this.nodes[cursor] = parent;
            parent.position = cursor;
            cursor = parentKey;
            parentKey = parentKey >> 1;
            parent = this.nodes[parentKey];
            if (aborted) {
                return;
            }

            if (aborted) {
                break;
            }
        }

        this.nodes[cursor] = item;
        item.position = cursor;
    }

    public void siftDown(int startPosition, NodeLayerEntry item) {
        boolean aborted = LabelLayoutGraph.aborted;
        int cursor = startPosition;
        int child = startPosition << 1;
        this.nodes[this.count + 1] = this.nodes[this.count];

        while(true) {
            if (child <= this.count) {
                NodeLayerEntry leftChild = this.nodes[child];
                NodeLayerEntry smallerChild = leftChild;
                if (aborted) {
                    return;
                }

                // Picks the smaller of the two children; the right child at child+1 exists only
                // while child is below count.
                if (child < this.count && this.nodes[child + 1].layer < leftChild.layer) {
                    smallerChild = this.nodes[++child];
                }

                if (item.layer > smallerChild.layer) {
                    this.nodes[cursor] = smallerChild;
                    smallerChild.position = cursor;
                    cursor = child;
                    child <<= 1;
                    if (!aborted) {
                        continue;
                    }
                }
            }

            this.nodes[cursor] = item;
            item.position = cursor;
            return;
        }
    }

    public void remove(NodeLayerEntry item) {
        // The last item fills the vacated slot, then moves down if its key exceeds the removed
        // item's key and up otherwise. Removing the last item itself needs no reordering.
        NodeLayerEntry replacement = this.nodes[this.count];
        this.nodes[this.count] = null;
        --this.count;
        if (item != replacement) {
            if (replacement.layer > item.layer) {
                this.siftDown(item.position, replacement);
                if (!LabelLayoutGraph.aborted) {
                    return;
                }
            }

            this.siftUp(item.position, replacement);
        }

    }

    /**
     * Only moves the item toward the root, so heap order holds only when the new key is not larger
     * than the old one.
     */
    public void updateKey(NodeLayerEntry item, int newKey) {
        item.layer = newKey;
        this.siftUp(item.position, item);
    }

    public NodeLayerEntry peek() {
        return this.nodes[1];
    }

    public boolean isEmpty() {
        return this.count == 0;
    }

    public int size() {
        return this.count;
    }
}
