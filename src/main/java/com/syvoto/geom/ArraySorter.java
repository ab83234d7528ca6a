/*
 * Sorts lists, whole arrays and array slices with a top-down merge sort that switches to insertion
 * sort for short ranges. Ordering comes from the caller's Comparator or, when that is null, from
 * the elements' own Comparable ordering. Every public entry point goes through sortRange, which
 * allocates one scratch buffer the size of the range and passes it down the recursive mergeSort.
 * sortList sorts the array from toArray and then writes the ordered elements back into the list.
 */
package com.syvoto.geom;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

class ArraySorter {
    /**
     * Used whenever the comparator is null. It casts the first argument to Comparable, so the
     * elements must implement it or a ClassCastException follows.
     */
    private static final Comparator NATURAL_ORDER = new ArraySorter.NaturalOrderComparator();
    private static final int INSERTION_THRESHOLD = 8;

    private ArraySorter() {
    }

    public static final void sortList(List list, Comparator orderRelation) {
        boolean stopRequested = CoordinateList.stopRequested;
        Object[] array = list.toArray();
        sortRange(array, 0, array.length, orderRelation);
        // Writing back through set keeps the list's own implementation and size. The iterator
        // visits positions in order, so array[i] lands at list index i.
        ListIterator iter = list.listIterator();
        int i = 0;

        for(int n = array.length; i < n; ++i) {
            iter.next();
            iter.set(array[i]);
            if(stopRequested) {
                break;
            }
        }

    }

    public static final void sortArray(Object[] array, Comparator orderRelation) {
        sortRange(array, 0, array.length, orderRelation);
    }

    public static final void sortSlice(Object[] array, int start, int end, Comparator orderRelation) {
        sortRange(array, start, end, orderRelation);
    }

    private static void sortRange(Object[] array, int start, int end, Comparator orderRelation) {
        // The buffer only spans the range, so bufOffset is -start and buffer slot bufOffset + k
        // serves array index k. For example, slice [4, 10) gets a 6-slot buffer with offset -4, so
        // array index 4 uses slot 0. endIndex is passed inclusive, as end - 1.
        Object[] buffer = new Object[end - start];
        mergeSort(array, buffer, start, end - 1, -start, orderRelation == null?NATURAL_ORDER:orderRelation);
    }

    private static void mergeSort(Object[] array, Object[] buffer, int startIndex, int endIndex, int bufOffset, Comparator orderRelation) {
        boolean stopRequested = CoordinateList.stopRequested;
        int i1;
        int i2;
        int buf;
        int intermediateBuf;
        // small ranges are sorted by insertion
        if(endIndex - startIndex < 8) {
            i1 = startIndex + 1;
            i2 = endIndex + 1;

            while(i1 < i2) {
                Object el = array[i1];
                if(stopRequested) {
                    return;
                }

                int c;
                // Each element shifts its larger predecessors one place right and drops into the
                // gap. Because equal elements are never passed, their order is kept.
                for(c = i1; c > startIndex && orderRelation.compare(array[c - 1], el) > 0; --c) {
                    array[c] = array[c - 1];
                    if(stopRequested) {
                        break;
                    }
                }

                array[c] = el;
                ++i1;
                if(stopRequested) {
                    break;
                }
            }

            if(!stopRequested) {
                return;
            }
        }

        // The range is split at the midpoint and each half is sorted recursively. If the lower
        // half's last element is not greater than the upper half's first, the halves are already
        // in order and the merge is skipped, so presorted input costs only one comparison per
        // split.
        i1 = (startIndex + endIndex) / 2;
        mergeSort(array, buffer, startIndex, i1, bufOffset, orderRelation);
        mergeSort(array, buffer, i1 + 1, endIndex, bufOffset, orderRelation);
        if(orderRelation.compare(array[i1], array[i1 + 1]) <= 0) {
            return;
        }

        // The lower half goes into the buffer in ascending order, starting at slot bufOffset +
        // startIndex.
        System.arraycopy(array, startIndex, buffer, bufOffset + startIndex, i1 - startIndex + 1);
        i2 = i1;

        // the upper half is copied into the buffer in reverse order
        while(true) {
            if(i2 >= endIndex) {
                intermediateBuf = bufOffset + startIndex;
                break;
            }

            // The target slot counts down from the top as i2 rises. For range 0..9 with i1 = 4,
            // array[5] goes to slot 9 and array[9] to slot 5, so the smallest upper element sits
            // highest.
            buffer[bufOffset + endIndex + (i1 - i2)] = array[i2 + 1];
            ++i2;
            if(stopRequested) {
                intermediateBuf = i2;
                break;
            }
        }

        // The merge reads the lower half upward from intermediateBuf and the upper half downward
        // from i2, each starting at its smallest element.
        i2 = bufOffset + endIndex;
        buf = bufOffset + i1;
        i1 = startIndex;
        int end = endIndex + 1;

        do {
            if(i1 >= end) {
                return;
            }

            // On ties the lower-half element is taken (compare <= 0), which keeps equal elements
            // in their original order, so the sort is stable.
            array[i1] = intermediateBuf <= buf && orderRelation.compare(buffer[intermediateBuf], buffer[i2]) <= 0?buffer[intermediateBuf++]:buffer[i2--];
            ++i1;
        } while(!stopRequested);
    }

    private static final class NaturalOrderComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            Comparable c1 = (Comparable)o1;
            return c1.compareTo(o2);
        }
    }
}
