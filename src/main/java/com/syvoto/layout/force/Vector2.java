/*
 * Read-only (x, y, z) vector or point of the force layout, with the displacement to another point.
 */
package com.syvoto.layout.force;

interface Vector2 {
    double getX();

    double getY();

    double getZ();

    double length();

    /** Writes this minus v into result and returns result. */
    ForceResult subtract(Vector2 v, ForceResult result);

    double distanceTo(Vector2 v);

    double squaredDistanceTo(Vector2 v);

    double dot(Vector2 v);

    /**
     * Writes the vector from this point to the given one into result and returns result.
     */
    default ForceResult displacementTo(Vector2 to, ForceResult result) {
        result.set(to.getX() - getX(), to.getY() - getY(), to.getZ() - getZ());
        return result;
    }

    default boolean isZero() {
        return getX() == 0 && getY() == 0 && getZ() == 0;
    }
}
