/*
 * Defines port locations as single bits, nine of them from 1 to 256, plus named combinations built
 * by OR-ing those bits. ofFlags maps an int back to a shared constant when it matches exactly, and
 * ofName finds one by its name. The allLocations table serves both getConstants and ofName, and it
 * is declared after the constants so they already exist when it is filled.
 */
package com.syvoto.layout.core;

import com.syvoto.annotations.FlagEnum;

/**
 * Port locations that may be combined as flags.
 */
public final class PortLocation2 extends FlagEnum<PortLocation2> {
    public static final PortLocation2 sourceHead = new PortLocation2(1, "SOURCE_HEAD");
    public static final PortLocation2 head = new PortLocation2(1 << 1, "HEAD");
    public static final PortLocation2 targetHead = new PortLocation2(1 << 2, "TARGET_HEAD");
    public static final PortLocation2 sourceTail = new PortLocation2(1 << 3, "SOURCE_TAIL");
    public static final PortLocation2 tail = new PortLocation2(1 << 4, "TAIL");
    public static final PortLocation2 targetTail = new PortLocation2(1 << 5, "TARGET_TAIL");
    public static final PortLocation2 sourceCenter = new PortLocation2(1 << 6, "SOURCE_CENTER");
    public static final PortLocation2 center = new PortLocation2(1 << 7, "CENTER");
    public static final PortLocation2 targetCenter = new PortLocation2(1 << 8, "TARGET_CENTER");

    /**
     * Combination of {@link #head} and {@link #tail}.
     */
    public static final PortLocation2 twoPos = new PortLocation2(head.getValue() | (tail.getValue()), "TWO_POS");
    /**
     * Shares the value 128 with center, so ofFlags(128) returns center and never this constant.
     */
    public static final PortLocation2 centered = new PortLocation2(center.getValue(), "CENTERED");
    /**
     * The six head and tail bits 1 to 32 combine to 63.
     */
    public static final PortLocation2 sixPos = new PortLocation2(
            sourceHead.getValue() | head.getValue() | targetHead.getValue() |
            sourceTail.getValue() | tail.getValue() | targetTail.getValue(), "SIX_POS");
    /**
     * 64 | 128 | 256 gives 448.
     */
    public static final PortLocation2 threeCenter = new PortLocation2(
            sourceCenter.getValue() | center.getValue() | targetCenter.getValue(), "THREE_CENTER");


    private PortLocation2(int value, String n) {
        super(value, n);
    }

    private static final PortLocation2[] allLocations = new PortLocation2[]{
            sourceHead, head, targetHead,
            sourceTail, tail, targetTail,
            sourceCenter, center, targetCenter,
            twoPos, centered, sixPos, threeCenter
    };

    @Override
    protected final PortLocation2[] getAll() {
        return allLocations;
    }

    @Override
    protected final PortLocation2 lookup(int value) {
        return ofFlags(value);
    }

    public static final PortLocation2 ofFlags(int flags) {
        // Exact matches return the shared constants. Any other value, for example 3 for sourceHead
        // plus head, yields a fresh instance with a null name that is never identical to any
        // constant.
        switch (flags) {
            case 1:
                return sourceHead;
            case 2:
                return head;
            case 4:
                return targetHead;
            case 8:
                return sourceTail;
            case 16:
                return tail;
            case 32:
                return targetTail;
            case 64:
                return sourceCenter;
            case 128:
                return center;
            case 256:
                return targetCenter;
            case 18:
                return twoPos;
            case 63:
                return sixPos;
            case 448:
                return threeCenter;
            default:
                return new PortLocation2(flags, null);
        }
    }


    public static final PortLocation2 ofName(String name) {
        boolean stopRequested = GraphData.stopRequested;

        for (PortLocation2 pl : allLocations) {
            // Compares each constant's toString with name, ignoring case; no match gives null.
            if (pl.toString().compareToIgnoreCase(name) == 0) return pl;
            if (stopRequested) break;
        }
        return null;
    }


	public int  getValue() {
        return intValue();
    }

}
