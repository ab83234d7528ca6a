/*
 * Represents the four label directions as codes 0 to 3, clockwise from up; the private constructor
 * is called only for the four constants, so no other codes exist and identity comparison works.
 * Turning is arithmetic on the code modulo 4: turnRight adds 1, turnLeft adds 3 and opposite adds
 * 2. For example, left (3) turned right gives up (0), and right (1) turned left gives up (0). Odd
 * codes are horizontal and even codes vertical. toString renders each direction as an arrow-like
 * character.
 */
package com.syvoto.layout.core;

/**
 * Defines the directions for labels.
 */
public final class LabelSide {

    public static final LabelSide up = new LabelSide(0);
    public static final LabelSide right = new LabelSide(1);
    public static final LabelSide down = new LabelSide(2);
    public static final LabelSide left = new LabelSide(3);
    private final int value;

    private LabelSide(int realValue) {
        this.value = realValue;
    }

    /**
     * Code plus one modulo 4: up to right, right to down, down to left, left to up.
     */
    public final LabelSide turnRight() {
        try {
            switch (value) {
                case 0:
                    return right;
                case 1:
                    return down;
                case 2:
                    return left;
                case 3:
                    return up;
                default:
                    throw new IllegalArgumentException("Invalid direction: " + value);
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Code plus three modulo 4, the inverse of turnRight.
     */
    public final LabelSide turnLeft() {
        try {
            switch (value) {
                case 0:
                    return left;
                case 1:
                    return up;
                case 2:
                    return right;
                case 3:
                    return down;
                default:
                    throw new IllegalArgumentException("Invalid direction: " + value);
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Code plus two modulo 4, so applying it twice returns the starting side.
     */
    public final LabelSide opposite() {
        try {
            switch (value) {
                case 0:
                    return down;
                case 1:
                    return left;
                case 2:
                    return up;
                case 3:
                    return right;
                default:
                    throw new IllegalArgumentException("Invalid direction: " + value);
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Right (1) and left (3) are the odd codes.
     */
    public final boolean isHorizontal() {
        try {
            return value == 1 || value == 3;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Up (0) and down (2) are the even codes.
     */
    public final boolean isVertical() {
        try {
            return value == 0 || value == 2;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Gets a unique integer code for the associated value
     *
     * @return The code
     */
    public final int getCode() {
        return value;
    }

    @Override
    public String toString() {
        try {
            switch (value) {
                case 0:
                    return "^";
                case 1:
                    return ">";
                case 2:
                    return "v";
                case 3:
                    return "<";
                default:
                    throw new IllegalArgumentException("Invalid direction: " + value);
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }
}
