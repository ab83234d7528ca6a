/*
 * Holds a fixed record of one node's layout state: the layout data, the force node, origin,
 * radius, size and angle. Every field is final, set once by the constructor and exposed through
 * getters only. The outer class just groups Snapshot and cannot be instantiated.
 */
package com.syvoto.layout.force;

final class NodeSnapshots {

    static class Snapshot {
        private final EdgeStatistics graph;
        private final ForceNode context;
        private final double originX;
        private final double originY;
        private final double radius;
        private final double width;
        private final double height;
        private final double angle;

        /**
         * The LayoutData argument is stored in a field typed EdgeStatistics, so getGraph returns
         * that same object under the wider type.
         */
        public Snapshot(LayoutData graph, ForceNode context, double originX, double originY, double radius, double width, double height, double angle) {
            this.graph = graph;
            this.context = context;
            this.originX = originX;
            this.originY = originY;
            this.radius = radius;
            this.width = width;
            this.height = height;
            this.angle = angle;
        }

        public EdgeStatistics getGraph() {
            return this.graph;
        }

        public ForceNode getContext() {
            return this.context;
        }

        public double getWidth() {
            return this.width;
        }

        public double getHeight() {
            return this.height;
        }

        public double getAngle() {
            return this.angle;
        }

        public double getOriginX() {
            return this.originX;
        }

        public double getOriginY() {
            return this.originY;
        }

        public double getRadius() {
            return this.radius;
        }
    }

    private NodeSnapshots() {
    }
}
