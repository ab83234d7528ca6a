/*
 * Runs a wrapped layout stage in a rotated or mirrored coordinate view of the graph and then maps
 * the results back. visitGraph maps node centers, node sizes, bend points, port constraints,
 * labels and several data providers into the layout view, runs the next stage, and then undoes
 * each mapping through the matching unwrap or forward method. The direction of every mapping
 * depends on the stored orientation code and on whether supportsOrientation accepts it under the
 * current flags. The mapper classes read the original providers and transform each value on
 * demand. During a run they share the owning instance's state: the saved port providers and two
 * maps that remember replaced label placements.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.GraphKey;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;

/**
 * A mapper for {@link LayoutStage layouter}s that enables the use of e.g. a top-down layout
 * style with a bottom-up algorithm.
 */
public class PartitionOrientation extends LayoutStage {
    /**
     * Creates an instance that wraps the given layout host and uses {@link PortNodeStore#TOP_TO_BOTTOM}.
     */
    public PartitionOrientation(com.syvoto.layout.core.LayoutHost context) {
        // Delegates to the no-arg constructor first, so the superclass starts without a host, then
        // sets the host as the next stage and fixes the orientation to TOP_TO_BOTTOM.
        this();
        setNext(context);
        setOrientation(PortNodeStore.TOP_TO_BOTTOM);
    }

    /**
     * Leaves the next stage unset and the orientation code at its field default; callers are
     * expected to set both before running a layout.
     */
    public PartitionOrientation() {
        super((com.syvoto.layout.core.LayoutHost) null);
    }

    /**
     * Initializes this PartitionOrientation with the given orientation.
     * @param orientation The orientation to be used.
     */
    public PartitionOrientation(PortNodeStore orientation) {
        // No next stage is set here; setOrientation rejects any orientation other than the four
        // directional ones.
        super((com.syvoto.layout.core.LayoutHost) null);
        setOrientation(orientation);
    }

    /**
     * Holds the orientation as its byte code; every mapping method decodes it again with
     * PortNodeStore.fromCode.
     */
    private byte orientationCode;

    /**
     * Returns the orientation used.
     * @return The orientation used.
     */
    public PortNodeStore getOrientation() {
        // The getter rebuilds the enum from the stored code on each call rather than caching an
        // instance.
        return PortNodeStore.fromCode(orientationCode);
    }

    /**
     * Sets the orientation used.
     * @param orientation The orientation to use.
     */
    public void setOrientation( PortNodeStore orientation ) {
        // Only the four directional values are stored; any other constant throws, and a null
        // argument throws a NullPointerException from the switch itself.
        switch (orientation) {
            case TOP_TO_BOTTOM:
            case BOTTOM_TO_TOP:
            case LEFT_TO_RIGHT:
            case RIGHT_TO_LEFT:
                orientationCode = (byte) orientation.getCode();
                return;
            default:
                throw new IllegalArgumentException("Unknown orientation: " + (byte) orientation.getCode());
        }
    }

    /**
     * Defaults to BOTTOM_TO_TOP only, so out of the box supportsOrientation is true just for that
     * orientation and the other three use the second mapping table in each transform method.
     */
    private int portConstraintFlags = PortConstraintFlag.BOTTOM_TO_TOP.value();

    /**
     * Gets the flags that select the orientations for which {@link #supportsOrientation} holds.
     * @return An instance of {@link PortConstraintFlag} class.
     */
    public PortConstraintFlag getPortConstraint() {
        return PortConstraintFlag.fromValue(portConstraintFlags);
    }

    /**
     * Sets the flags that select the orientations for which {@link #supportsOrientation} holds.
     * {@link PortConstraintFlag#NONE} is always accepted; any other value must contain at least
     * one of the supported flags.
     * @param constraint An instance of {@link PortConstraintFlag} class.
     */
    public void setPortConstraint( PortConstraintFlag constraint) {
        // NONE passes unconditionally and makes supportsOrientation false for every orientation;
        // any other value must share at least one bit with SUPPORTED_FLAGS, and it is stored with
        // all its bits.
        if (constraint.value() != PortConstraintFlag.NONE.value() &&
            (SUPPORTED_FLAGS & constraint.value()) == 0)
            throw new IllegalArgumentException();

        this.portConstraintFlags = constraint.value();
    }

    /**
     * Union of the four directional flag bits, used only to validate values passed to
     * setPortConstraint.
     */
    private static final int SUPPORTED_FLAGS =
            PortConstraintFlag.TOP_TO_BOTTOM.value() |
                    PortConstraintFlag.BOTTOM_TO_TOP.value() |
                    PortConstraintFlag.LEFT_TO_RIGHT.value() |
                    PortConstraintFlag.RIGHT_TO_LEFT.value();

    /**
     * Checks whether the layout is horizontal.
     * @return {@code true} if the layout is horizontal.
     */
    public boolean isHorizontal() {
        // True only for the two horizontal orientations; the node mapping uses this to decide
        // whether to swap a node's width and height.
        return (orientationCode == (byte) PortNodeStore.LEFT_TO_RIGHT.getCode() ||
                orientationCode == (byte) PortNodeStore.RIGHT_TO_LEFT.getCode());
    }

    /**
     * Gates only edge labels in transformLabels; node labels are transformed whatever this is set
     * to.
     */
    private boolean flipEnabled = true;

    /**
     * Gets whether flipping of edge labels is enabled.
     * @return {@code true} if flipping of edge labels is enabled.
     */
    public boolean isFlipEnabled() {
        return flipEnabled;
    }

    /**
     * Sets whether flipping of edge labels is enabled.
     * @param flipEnabled Whether edge labels are transformed as well.
     */
    public void setFlipEnabled( boolean flipEnabled ) {
        this.flipEnabled = flipEnabled;
    }

    @Override
    public void visitGraph(GraphData layoutGraph) {
        // Publishes this instance on the graph under PARTITION_ORIENTATION_DP_KEY for the whole
        // run, so code running inside the next stage can look up the active mapping; it is removed
        // as the very last step.
        layoutGraph.addDataProvider(PARTITION_ORIENTATION_DP_KEY, SelectionHelper.constant(this));

        // The observer is optional; a null result just skips the start and finish notifications.
        LayoutObserver observer = LayoutObserver.forGraph(layoutGraph);
        if (observer != null) {
            observer.stageStarted(this);
        }

        // initialize

        this.savedNodeStates    = com.syvoto.geom.LabelMapFactory.newNodeMap();
        // Both maps must exist before transformPreLayout, because the edge-label pass writes
        // original placements and cached replacements into them and reads them back during
        // transformPostLayout.
        this.savedNodeStateCache = com.syvoto.geom.LabelMapFactory.newNodeMap();

        // Everything the next stage reads has to be in the layout view before notifyNext runs, so
        // the order is: pre-transform, delegate, post-transform.
        transformPreLayout(layoutGraph);

        // Without a next stage the graph is still mapped in and straight back out, which returns
        // coordinates to their previous values because each to-layout mapping is undone by its
        // from-layout counterpart.
        if (getNext() != null) {
            notifyNext(layoutGraph);
        }

        // restore/reset

        transformPostLayout(layoutGraph);

        // Drops the per-run placement maps so that nothing from this graph is kept once the stage
        // ends.
        this.savedNodeStates    = null;
        this.savedNodeStateCache = null;

        if (observer != null) {
            observer.stageFinished(this);
        }

        // Removal comes after stageFinished, so observers still see the key registered while they
        // are notified.
        layoutGraph.removeDataProvider(PARTITION_ORIENTATION_DP_KEY);
    }

    /**
     * Checks whether the given {@link PortNodeStore orientation} is selected by the port
     * constraint flags currently specified.
     * @param orientation The orientation to test.
     * @return {@code true} if the given orientation is supported.
     */
    public boolean supportsOrientation(PortNodeStore orientation) {
        // Each case tests its own flag bit. For example, with the default flags only BOTTOM_TO_TOP
        // returns true, and with NONE every case returns false.
        switch (orientation) {
            case TOP_TO_BOTTOM:
                return (portConstraintFlags & PortConstraintFlag.TOP_TO_BOTTOM.value()) != 0;
            case BOTTOM_TO_TOP:
                return (portConstraintFlags & PortConstraintFlag.BOTTOM_TO_TOP.value()) != 0;
            case LEFT_TO_RIGHT:
                return (portConstraintFlags & PortConstraintFlag.LEFT_TO_RIGHT.value()) != 0;
            case RIGHT_TO_LEFT:
                return (portConstraintFlags & PortConstraintFlag.RIGHT_TO_LEFT.value()) != 0;
        }
        // Reached only for orientations outside the four handled cases.
        return false;
    }

    // port/node/edge mapping

    /**
     * Maps node locations, edge points, labels and the data providers into the layout view.
     */
    protected void transformPreLayout(GraphData graph) {
        // Geometry is mapped first, then the port and label data, then the providers whose values
        // are transformed lazily; transformPostLayout undoes the same groups.
        mapNodeLocationsInverse(graph);
        mapEdgeBendsInverse(graph);

        // Wrapping saves the original port providers in fields, which unwrapPortProviders needs
        // after the layout to put them back.
        wrapPortProviders(graph);
        transformLabelsInverse(graph);

        // These three replace providers on the graph with mapping wrappers that transform each
        // value when the next stage asks for it, instead of copying the data.
        wrapRectangleProvider(graph);
        wrapPointProvider(graph);
        wrapInsetsProvider(graph);
    }

    /**
     * The center is read before the size swap and then written back mapped. For horizontal
     * orientations this keeps the node centred on the mapped point after its width and height have
     * been exchanged.
     */
    private void mapNodeLocationsInverse( GraphData graph ) {
        for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
            //map to layout view
            Point ptLayoutPos = graph.getCenter(nodes.node());
            // Swapping width and height mirrors the box on the x==y diagonal, matching the axis
            // swap that the point mapping applies for horizontal orientations.
            if (isHorizontal()) {
                //mirror on x==y
                BoundingBox b = graph.getLayout(nodes.node());
                b.setSize(b.getHeight(), b.getWidth());
            }
            // In the unsupported LEFT_TO_RIGHT case a center of (10, 20) is written as (-20, 10);
            // mapNodeLocations maps it back to (10, 20).
            graph.setCenter(nodes.node(), mapPointToLayout(ptLayoutPos));
        }
    }

    /**
     * Mirror of transformPreLayout; each step restores the graph or the providers to the caller's
     * view.
     */
    protected void transformPostLayout(GraphData graph) {
        // Swapping width and height a second time returns the original node size, because the swap
        // is its own inverse.
        mapNodeLocations(graph);
        mapEdgeBends(graph);
        unwrapPortProviders(graph);
        transformLabelsForward(graph);

        unwrapRectangleProvider(graph);
        unwrapPointProvider(graph);
        unwrapInsetsProvider(graph);
    }

    /**
     * Same steps as mapNodeLocationsInverse, but with mapPointFromLayout. Applying both in
     * sequence returns the original center and size.
     */
    private void mapNodeLocations(GraphData graph) {
        for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
            //map from layout view
            Point ptLayoutPos = graph.getCenter(nodes.node());
            if (isHorizontal()) {
                //mirror on x==y
                BoundingBox b = graph.getLayout(nodes.node());
                b.setSize(b.getHeight(), b.getWidth());
            }
            graph.setCenter(nodes.node(), mapPointFromLayout(ptLayoutPos));
        }
    }

    /**
     * First passes the mapped first point to addPointObject and the mapped last point to
     * insertPoint, then maps every point at index 0 to size-1 in place through setPoint.
     */
    private void mapEdgeBends(GraphData graph) {
        for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
            // the Object overload is the one used here
            BendList eb = graph.getBends(edges.edge());

            // The end points are mapped before the loop; the loop bound is read after these two
            // calls.
            eb.addPointObject(mapPointFromLayout(eb.getFirst()));
            eb.insertPoint(mapPointFromLayout(eb.getLast()));

            // The loop writes each mapped point back through setPoint using its x and y
            // coordinates.
            for (int i = 0; i < eb.size(); i++) {
                Point p = mapPointFromLayout(eb.getPoint(i));
                eb.setPoint(i, p.getX(), p.getY());
            }
        }
    }

    /**
     * Same sequence as mapEdgeBends, using the to-layout mapping so that the next stage sees bend
     * points in its own view.
     */
    private void mapEdgeBendsInverse(GraphData graph) {
        for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
            // the Object overload is the one used here
            BendList eb = graph.getBends(edges.edge());

            // As in mapEdgeBends, the mapped end points are handed to the bend list before the
            // loop maps each stored point.
            eb.addPointObject(mapPointToLayout(eb.getFirst()));
            eb.insertPoint(mapPointToLayout(eb.getLast()));

            for (int i = 0; i < eb.size(); i++) {
                Point p = mapPointToLayout(eb.getPoint(i));
                eb.setPoint(i, p.getX(), p.getY());
            }
        }
    }

    /**
     * The flag selects the direction: true maps into the layout view and false maps out of it. The
     * label methods pass their to-layout flag straight through.
     */
    protected Point transformPoint(Point pt, boolean inverse) {
        return inverse ? mapPointToLayout(pt) : mapPointFromLayout(pt);
    }

    /**
     * When the orientation is supported, each case is its own inverse (negate x, negate y, swap,
     * swap and negate both), so mapPointFromLayout uses the same table. Otherwise TOP_TO_BOTTOM is
     * the identity, BOTTOM_TO_TOP turns the point 180 degrees, and the horizontal cases are
     * quarter turns that mapPointFromLayout turns back.
     */
    protected Point mapPointToLayout(Point Point) {
        // The orientation is decoded again on each call, so a change to setOrientation or
        // setPortConstraint during a run would change the mapping halfway.
        if (supportsOrientation(PortNodeStore.fromCode(orientationCode))) {
            switch (PortNodeStore.fromCode(orientationCode)) {
                case TOP_TO_BOTTOM:
                    return new Point(-Point.x, Point.y);
                case BOTTOM_TO_TOP:
                    return new Point(Point.getX(), -Point.getY());
                case LEFT_TO_RIGHT:
                    return new Point(Point.getY(), Point.getX());
                case RIGHT_TO_LEFT:
                    return new Point(-Point.getY(), -Point.getX());
                default:
                    return Point;
            }
        }
        // Example for the unsupported RIGHT_TO_LEFT case: (10, 20) becomes (20, -10).
        switch (PortNodeStore.fromCode(orientationCode)) {
            case TOP_TO_BOTTOM:
                return Point;
            case BOTTOM_TO_TOP:
                return new Point(-Point.getX(), -Point.getY());
            case LEFT_TO_RIGHT:
                return new Point(-Point.getY(), Point.getX());
            case RIGHT_TO_LEFT:
                return new Point(Point.getY(), -Point.getX());
            default:
                return Point;
        }
    }

    /**
     * The supported table matches mapPointToLayout exactly. In the second table the horizontal
     * cases are the inverse quarter turns; for example, in LEFT_TO_RIGHT, (-20, 10) maps back to
     * (10, 20).
     */
    protected Point mapPointFromLayout(Point p) {
        if (supportsOrientation(PortNodeStore.fromCode(orientationCode))) {
            switch (PortNodeStore.fromCode(orientationCode)) {
                case TOP_TO_BOTTOM:
                    return new Point(-p.x, p.y);
                case BOTTOM_TO_TOP:
                    return new Point(p.getX(), -p.getY());
                case LEFT_TO_RIGHT:
                    return new Point(p.getY(), p.getX());
                case RIGHT_TO_LEFT:
                    return new Point(-p.getY(), -p.getX());
                default:
                    return p;
            }
        }
        // For RIGHT_TO_LEFT, (20, -10) maps back to (10, 20), undoing the to-layout quarter turn.
        switch (PortNodeStore.fromCode(orientationCode)) {
            case TOP_TO_BOTTOM:
                return p;
            case BOTTOM_TO_TOP:
                return new Point(-p.getX(), -p.getY());
            case LEFT_TO_RIGHT:
                return new Point(p.getY(), -p.getX());
            case RIGHT_TO_LEFT:
                return new Point(-p.getY(), p.getX());
            default:
                return p;
        }
    }

    /**
     * Looks up the wrapper registered by wrapInsetsProvider and registers the provider it holds
     * under the same key again.
     */
    private void unwrapInsetsProvider(GraphData layoutGraph) {
        EdgeMap2 insetsProvider = layoutGraph.getDataProvider(PortAssignment.minimumNodeSize);
        if (insetsProvider != null) {
            // The value under the minimum-node-size key is cast to InsetsMapper directly, so at
            // this point that key must still hold the wrapper added before the layout.
            insetsProvider = ((InsetsMapper) insetsProvider).insetsProvider;
            layoutGraph.removeDataProvider(PortAssignment.minimumNodeSize);
            layoutGraph.addDataProvider(PortAssignment.minimumNodeSize, insetsProvider);
        }
    }

    /**
     * Registers an InsetsMapper under the same key, wrapping the current provider; when no
     * provider is present, nothing is registered and the unwrap step also does nothing.
     */
    private void wrapInsetsProvider(GraphData layoutGraph) {
        EdgeMap2 insetsProvider = layoutGraph.getDataProvider(PortAssignment.minimumNodeSize);
        if (insetsProvider != null) {
            // The wrapper keeps the original provider in its field; that field is the only
            // reference unwrapInsetsProvider uses to restore it.
            insetsProvider = new InsetsMapper(this, insetsProvider);
            layoutGraph.addDataProvider(PortAssignment.minimumNodeSize, insetsProvider);
        }
    }

    /**
     * Registers a RectangleMapper over the provider under the rectangle key, so every rectangle
     * the next stage reads passes through transformRectangle.
     */
    private void wrapRectangleProvider(GraphData graph) {
        EdgeMap2 rectangleMap = graph.getDataProvider(EdgeRouter.RECTANGLE_DP_KEY);
        if (rectangleMap != null)
            graph.addDataProvider(EdgeRouter.RECTANGLE_DP_KEY, new RectangleMapper(this, rectangleMap));
    }

    /**
     * The instanceof check makes this a no-op when no wrapper was installed.
     */
    private void unwrapRectangleProvider(GraphData graph) {
        EdgeMap2 wrapped = graph.getDataProvider(EdgeRouter.RECTANGLE_DP_KEY);
        if (wrapped instanceof RectangleMapper) {
            //remove the wrapper and register the original one instead
            graph.removeDataProvider(EdgeRouter.RECTANGLE_DP_KEY);
            graph.addDataProvider(EdgeRouter.RECTANGLE_DP_KEY, ((RectangleMapper) wrapped).rectangleProvider);
        }
    }

    /**
     * Point providers are wrapped only when GraphCapabilities reports the graph as enabled;
     * unwrapPointProvider checks the same condition so that wrapping and unwrapping stay paired.
     */
    private void wrapPointProvider(GraphData graph) {
        // If a graph is switched between the two calls, a wrapper could be left in place or an
        // unwrap attempted that finds nothing.
        if (GraphCapabilities.isEnabled(graph)) {
            EdgeMap2 pointMap = graph.getDataProvider(PortAssignment.POINT_DP_KEY);
            if (pointMap != null) {
                PointMapper pointMapper = new PointMapper(this, pointMap);
                graph.addDataProvider(PortAssignment.POINT_DP_KEY, pointMapper);
            }
        }
    }

    /**
     * Restores the provider held by the PointMapper, found by type, under POINT_DP_KEY.
     */
    private void unwrapPointProvider(GraphData graph) {
        if (GraphCapabilities.isEnabled(graph)) {
            EdgeMap2 wrapped = graph.getDataProvider(PortAssignment.POINT_DP_KEY);
            if (wrapped instanceof PointMapper) {
                //remove the wrapper and register the original one instead
                wrapped = ((PointMapper) wrapped).pointProvider;
                graph.removeDataProvider(PortAssignment.POINT_DP_KEY);
                graph.addDataProvider(PortAssignment.POINT_DP_KEY, wrapped);
            }
        }
    }

    /**
     * Builds a new EdgeRouter from the four side values of the input in an order that depends on
     * the orientation; only the unsupported TOP_TO_BOTTOM case returns the input object itself.
     */
    public EdgeRouter transformQuad(final EdgeRouter quad) {
        if (supportsOrientation(PortNodeStore.fromCode(orientationCode))) {
            switch (PortNodeStore.fromCode(orientationCode)) {
                case BOTTOM_TO_TOP:
                    return EdgeRouter.create(quad.top, quad.bottom, quad.right, quad.left);
                case LEFT_TO_RIGHT:
                    return EdgeRouter.create(quad.bottom, quad.right, quad.left, quad.top);
                case RIGHT_TO_LEFT:
                    return EdgeRouter.create(quad.left, quad.top, quad.bottom, quad.right);
                default:
                    return EdgeRouter.create(quad.right, quad.left, quad.top, quad.bottom);
            }
        }
        // The second table is used when the flags do not select the orientation; the supported
        // TOP_TO_BOTTOM default reorders the sides, while this one leaves them as they are.
        switch (PortNodeStore.fromCode(orientationCode)) {
            case BOTTOM_TO_TOP:
                return EdgeRouter.create(quad.top, quad.left, quad.right, quad.bottom);
            case LEFT_TO_RIGHT:
                return EdgeRouter.create(quad.bottom, quad.top, quad.left, quad.right);
            case RIGHT_TO_LEFT:
                return EdgeRouter.create(quad.left, quad.right, quad.bottom, quad.top);
            default:
                return quad;
        }
    }

    /**
     * Uses the same reordering tables as transformQuad; RectangleMapper calls this one for values
     * under the rectangle key.
     */
    public EdgeRouter transformRectangle(final EdgeRouter rect) {
        if (supportsOrientation(PortNodeStore.fromCode(orientationCode))) {
            switch (PortNodeStore.fromCode(orientationCode)) {
                case BOTTOM_TO_TOP:
                    return EdgeRouter.create(rect.top, rect.bottom, rect.right, rect.left);
                case LEFT_TO_RIGHT:
                    return EdgeRouter.create(rect.bottom, rect.right, rect.left, rect.top);
                case RIGHT_TO_LEFT:
                    return EdgeRouter.create(rect.left, rect.top, rect.bottom, rect.right);
                default:
                    return EdgeRouter.create(rect.right, rect.left, rect.top, rect.bottom);
            }
        }
        switch (PortNodeStore.fromCode(orientationCode)) {
            case BOTTOM_TO_TOP:
                return EdgeRouter.create(rect.top, rect.left, rect.right, rect.bottom);
            case LEFT_TO_RIGHT:
                return EdgeRouter.create(rect.bottom, rect.top, rect.left, rect.right);
            case RIGHT_TO_LEFT:
                return EdgeRouter.create(rect.left, rect.right, rect.bottom, rect.top);
            default:
                return rect;
        }
    }

    /**
     * For either horizontal orientation width and height are exchanged; for example, 30 by 10
     * becomes 10 by 30. A new PortConstraint is returned in every case, never the input.
     */
    public PortConstraint transformDimension(final PortConstraint dimensions) {
        switch (PortNodeStore.fromCode(orientationCode)) {
            case LEFT_TO_RIGHT:
            case RIGHT_TO_LEFT:
                return new PortConstraint(dimensions.getHeight(), dimensions.getWidth());
        }
        return new PortConstraint(dimensions.getWidth(), dimensions.getHeight());
    }


    // label/node/edge mapping

    EdgeMap2 sourcePortProvider;

    /**
     * Together with sourcePortProvider, holds the providers found before the layout; a non-null
     * value tells unwrapPortProviders that there is something to restore.
     */
    EdgeMap2 targetPortProvider;

    /**
     * The wrappers are kept beside the originals and are cleared together with them in
     * unwrapPortProviders.
     */
    EdgeMap2 sourcePortWrapper;

    EdgeMap2 targetPortWrapper;

    /**
     * Registering the saved original under its key again replaces the wrapper; each side is
     * handled on its own, so a graph with only a target provider restores only that one.
     */
    private void unwrapPortProviders(GraphData graph) {
        if (sourcePortProvider != null) {
            graph.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortProvider);
            sourcePortProvider = null;
            sourcePortWrapper      = null;
        }
        if (targetPortProvider != null) {
            graph.addDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortProvider);
            targetPortProvider = null;
            targetPortWrapper      = null;
        }
    }

    private void transformLabelsForward(GraphData graph) {
        transformLabels(graph, false);
    }

    /**
     * Each lookup is stored even when it is null, which keeps a value from an earlier run from
     * being restored by mistake.
     */
    private void wrapPortProviders(GraphData graph) {
        sourcePortProvider = graph.getDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
        if (sourcePortProvider != null) {
            sourcePortWrapper = new PortLabelMapper(this, sourcePortProvider);
            graph.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortWrapper);
        }
        targetPortProvider = graph.getDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
        if (targetPortProvider != null) {
            targetPortWrapper = new PortLabelMapper(this, targetPortProvider);
            graph.addDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortWrapper);
        }
    }

    private void transformLabelsInverse(GraphData graph) {
        transformLabels(graph, true);
    }

    /**
     * Node labels go through transformLabel, which moves them only; edge labels use the variant
     * that also adjusts placement.
     */
    private void transformLabels(GraphData graph, boolean fromLayout) {
        transformNodeLabels(graph, fromLayout);
        // With flipping disabled, edge labels keep their coordinates and placements in the layout
        // view.
        if (isFlipEnabled())
            transformEdgeLabels(graph, fromLayout);
    }

    /**
     * Returns at once when no edge label provider is registered; edges whose label array is null
     * or empty are skipped.
     */
    private void transformEdgeLabels(GraphData graph, boolean fromLayoutView) {
        EdgeMap2 elp = graph.getDataProvider(EdgeKeys.edgeLabelLayout);
        if (elp == null)
            return;

        for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
            // The provider value for each edge is cast to a LayoutNode array, so anything else
            // stored under this key would fail here.
            LayoutNode[] labels = (LayoutNode[]) elp.getObject(edges.edge());
            if (labels != null && labels.length > 0) {
                for (int i = 0; i < labels.length; i++) {
                    LayoutNode label = labels[i];
                    transformLabelWithModel(label, fromLayoutView);
                }
            }
        }
    }

    /**
     * Node labels are transformed whatever the flip setting is, and only their position and
     * direction change.
     */
    private void transformNodeLabels(GraphData graph, boolean fromLayoutView) {
        final EdgeMap2 nlp = graph.getDataProvider(EdgeKeys.nodeLabelLayout);
        if (nlp == null)
            return;

        for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
            LayoutNode[] labels = (LayoutNode[]) nlp.getObject(nodes.node());
            if (labels != null && labels.length > 0) {
                for (int i = 0; i < labels.length; i++) {
                    LayoutNode label = labels[i];
                    transformLabel(label, fromLayoutView);
                }
            }
        }
    }

    /**
     * Maps the label by its center, not its corner, so that its width and height stay the same.
     * Example, unsupported LEFT_TO_RIGHT to layout: a 40 by 10 label at (0, 0) has center (20, 5),
     * which maps to (-5, 20), so the label moves to (-25, 15).
     */
    private void transformLabel(LayoutNode label, boolean toLayout) {
        // The center is computed in double precision from the current location plus half of each
        // dimension.
        final double x = label.getX() + label.getWidth() / 2.0;
        final double y = label.getY() + label.getHeight() / 2.0;

        Point center = transformPoint(
                new Point(x, y),
                toLayout);

        // The direction vector goes through the same point mapping as the center, so it turns or
        // mirrors with the label.
        Point c = transformPoint(new Point(
                label.getDirection().getX(), label.getDirection().getY()), toLayout);
        label.getDirection().set(c.x, c.y);

        // Width and height are not swapped for labels, even in horizontal orientations; only the
        // position moves.
        label.setLocation(
                center.getX() - label.getWidth() / 2.0,
                center.getY() - label.getHeight() / 2.0);
    }

    /**
     * Repeats transformLabel, and then, for supported orientations only, swaps the label's
     * placement for one whose side matches its above, centered and below flags, undoing the swap
     * after the layout.
     */
    private void transformLabelWithModel(LayoutNode label, boolean toLayout) {
        final double x = label.getX() + label.getWidth() / 2.0;
        final double y = label.getY() + label.getHeight() / 2.0;

        Point center = transformPoint(
                new Point(x, y),
                toLayout);

        Point c = transformPoint(new Point(
                label.getDirection().getX(), label.getDirection().getY()), toLayout);
        label.getDirection().set(c.x, c.y);

        label.setLocation(
                center.getX() - label.getWidth() / 2.0,
                center.getY() - label.getHeight() / 2.0);

        // For unsupported orientations the placement is left as it is in both directions.
        if (supportsOrientation(PortNodeStore.fromCode(orientationCode))) {

            if (toLayout) {
                //rebuild the side value from the placement's flags
                final PortPlacement pp = label.getPlacement();
                // The side value is rebuilt as the bitwise OR of the flags that are set; with all
                // three flags off it stays 0.
                byte outEntryPoint = 0;
                if (pp.isAbove()) outEntryPoint |= (byte) PortSide.ABOVE.getValue();
                if (pp.isCentered()) outEntryPoint |= (byte) PortSide.CENTER.getValue();
                if (pp.isBelow()) outEntryPoint |= (byte) PortSide.BELOW.getValue();

                // When the rebuilt side already matches, nothing is saved, so the after-layout
                // branch finds no entry and leaves the label alone.
                if ((byte) pp.getSide().getValue() == outEntryPoint) {
                    return;
                }
                //remember the original placement
                savedNodeStates.set(label, pp);

                //re-use already created placement objects
                PortPlacement foundNodeState = (PortPlacement) savedNodeStateCache.get(pp);
                // The cache is keyed by the original placement object, so labels sharing one
                // placement also share one derived copy instead of each making a new one.
                if (foundNodeState == null) {
                    foundNodeState = new PortPlacement(pp);
                    foundNodeState.setSide(PortSide.fromValue(outEntryPoint));
                    //cache the created placement object
                    savedNodeStateCache.set(pp, foundNodeState);
                }

                // The derived copy replaces the placement only for the run of the next stage; the
                // original stays in savedNodeStates under the label.
                label.setPlacement(foundNodeState);
            } else {
                // Labels that kept their placement before the layout have no entry here and keep
                // whatever placement they have now.
                final PortPlacement pd = (PortPlacement) savedNodeStates.get(label);
                if (pd != null) {
                    label.setPlacement(pd);
                }
            }
        }
    }

    /**
     * Both maps exist only inside visitGraph; outside a run they are null, so the label placement
     * step works only while a layout is running.
     */
    private DataMap savedNodeStates;
    private DataMap savedNodeStateCache;

    /**
     * Maps the port side of each port constraint read from the original provider; null values and
     * constraints that allow any side are returned unchanged.
     */
    private static class PortLabelMapper extends DataProvider {
        private final PartitionOrientation owner;

        PortLabelMapper( PartitionOrientation owner, EdgeMap2 ppm) {
            this.owner = owner;
            this.labelProvider = ppm;
        }

        EdgeMap2 labelProvider;

        @Override
        public Object getObject(Object dataHolder) {
            // The stored value is cast to PortLocation, so the wrapped provider must only hold
            // that type or null.
            final PortLocation portLocation = (PortLocation) labelProvider.getObject(dataHolder);
            // Only constraints tied to a concrete side need mapping; any-side constraints mean the
            // same in every view.
            if (portLocation != null && !portLocation.isAnySide()) {
                // The isFixed flag is carried into every PortLocation created below, so only the
                // side changes.
                final boolean freeOrigin = portLocation.isFixed();
                final byte orientation = (byte) owner.getOrientation().getCode();
                final PortSide2 labelDir = portLocation.getSide();

                // The supported table mirrors the point mapping; for example, in supported
                // LEFT_TO_RIGHT, SOUTH becomes EAST and WEST becomes NORTH. A side not matched in
                // a case drops into the next case's switch until it reaches the TOP_TO_BOTTOM
                // break.
                if (owner.supportsOrientation(PortNodeStore.fromCode(orientation))) {
                    // a case that does not handle the direction falls through to the next one
                    switch (PortNodeStore.fromCode(orientation)) {
                        case LEFT_TO_RIGHT:
                            switch (labelDir) {
                                case SOUTH:
                                    return PortLocation.create(PortSide2.EAST, freeOrigin);
                                case WEST:
                                    return PortLocation.create(PortSide2.NORTH, freeOrigin);
                                case NORTH:
                                    return PortLocation.create(PortSide2.WEST, freeOrigin);
                                case EAST:
                                    return PortLocation.create(PortSide2.SOUTH, freeOrigin);
                            }
                        case RIGHT_TO_LEFT:
                            switch (labelDir) {
                                case SOUTH:
                                    return PortLocation.create(PortSide2.WEST, freeOrigin);
                                case WEST:
                                    return PortLocation.create(PortSide2.SOUTH, freeOrigin);
                                case NORTH:
                                    return PortLocation.create(PortSide2.EAST, freeOrigin);
                                case EAST:
                                    return PortLocation.create(PortSide2.NORTH, freeOrigin);
                            }
                        case BOTTOM_TO_TOP:
                            switch (labelDir) {
                                case SOUTH:
                                    return PortLocation.create(PortSide2.NORTH, freeOrigin);
                                case WEST:
                                    return portLocation;
                                case NORTH:
                                    return PortLocation.create(PortSide2.SOUTH, freeOrigin);
                                case EAST:
                                    return portLocation;
                            }
                        case TOP_TO_BOTTOM:
                            switch (labelDir) {
                                case SOUTH:
                                    return portLocation;
                                case WEST:
                                    return PortLocation.create(PortSide2.EAST, freeOrigin);
                                case NORTH:
                                    return portLocation;
                                case EAST:
                                    return PortLocation.create(PortSide2.WEST, freeOrigin);
                            }
                            break;
                        default:
                            break;
                    }
                    // Reached after the break in TOP_TO_BOTTOM or the default; the original
                    // constraint is returned.
                    return portLocation;
                }

                // a case that does not handle the direction falls through to the next one
                switch (PortNodeStore.fromCode(orientation)) {
                    // In this table LEFT_TO_RIGHT maps SOUTH to WEST and NORTH to EAST, matching
                    // the to-layout quarter turn that sends (x, y) to (-y, x).
                    case LEFT_TO_RIGHT:
                        switch (labelDir) {
                            case SOUTH:
                                return PortLocation.create(PortSide2.WEST, freeOrigin);
                            case WEST:
                                return PortLocation.create(PortSide2.NORTH, freeOrigin);
                            case NORTH:
                                return PortLocation.create(PortSide2.EAST, freeOrigin);
                            case EAST:
                                return PortLocation.create(PortSide2.SOUTH, freeOrigin);
                        }
                    case RIGHT_TO_LEFT:
                        switch (labelDir) {
                            case SOUTH:
                                return PortLocation.create(PortSide2.EAST, freeOrigin);
                            case WEST:
                                return PortLocation.create(PortSide2.SOUTH, freeOrigin);
                            case NORTH:
                                return PortLocation.create(PortSide2.WEST, freeOrigin);
                            case EAST:
                                return PortLocation.create(PortSide2.NORTH, freeOrigin);
                        }
                    case BOTTOM_TO_TOP:
                        switch (labelDir) {
                            case SOUTH:
                                return PortLocation.create(PortSide2.NORTH, freeOrigin);
                            case WEST:
                                return PortLocation.create(PortSide2.EAST, freeOrigin);
                            case NORTH:
                                return PortLocation.create(PortSide2.SOUTH, freeOrigin);
                            case EAST:
                                return PortLocation.create(PortSide2.WEST, freeOrigin);
                        }
                        break;
                    // TOP_TO_BOTTOM has no case in this table and lands here, which fits the
                    // identity point mapping used for it.
                    default:
                        return portLocation;
                }
            }
            // Reached after the BOTTOM_TO_TOP break and when the value is null or allows any side.
            return portLocation;
        }
    }

    /**
     * Wraps the rectangle provider and returns each EdgeRouter value reordered by the owner's
     * transformRectangle.
     */
    static class RectangleMapper extends DataProvider {
        private final PartitionOrientation owner;

        RectangleMapper( PartitionOrientation owner, EdgeMap2 rectangleProvider) {
            this.owner = owner;
            this.rectangleProvider = rectangleProvider;
        }

        EdgeMap2 rectangleProvider;

        @Override
        public Object getObject(Object dataHolder) {
            // Values that are not EdgeRouter instances, null included, come back as null instead
            // of being passed through.
            Object retval = null;
            // The original provider is queried twice, once for the type check and once for the
            // cast, so the value is assumed to be the same both times.
            if (rectangleProvider.getObject(dataHolder) instanceof EdgeRouter) {
                EdgeRouter rectangle = (EdgeRouter) rectangleProvider.getObject(dataHolder);
                retval = owner.transformRectangle(rectangle);
            }
            return retval;
        }
    }

    /**
     * Wraps the minimum-node-size provider so that the next stage sees width and height in its own
     * view.
     */
    static class InsetsMapper extends DataProvider {
        private final PartitionOrientation owner;

        InsetsMapper( PartitionOrientation owner, EdgeMap2 insetsProvider) {
            this.owner = owner;
            this.insetsProvider = insetsProvider;
        }

        EdgeMap2 insetsProvider;

        @Override
        public Object getObject(Object nodeProp) {
            // Values that are not PortConstraint instances, null included, are returned exactly as
            // the original provider gave them.
            Object retval = insetsProvider.getObject(nodeProp);

            // Example for a horizontal orientation: a minimum size of 30 by 10 is reported as 10
            // by 30.
            if (retval instanceof PortConstraint)
                retval = owner.transformDimension((PortConstraint) retval);

            return retval;
        }
    }


    /**
     * Wraps POINT_DP_KEY so that each value is reordered by transformQuad when it is read.
     */
    static class PointMapper extends DataProvider {
        private final PartitionOrientation owner;

        PointMapper( PartitionOrientation owner, EdgeMap2 pointProvider) {
            this.owner = owner;
            this.pointProvider = pointProvider;
        }

        EdgeMap2 pointProvider;

        @Override
        public Object getObject(Object obj) {
            // The value is cast to EdgeRouter before the null check, so the original provider must
            // hold only EdgeRouter values or null; null is passed through.
            EdgeRouter retval = ((EdgeRouter) pointProvider.getObject(obj));
            if (retval != null)
                retval = owner.transformQuad(retval);
            return retval;
        }
    }

    // keys

    /**
     * Data provider key under which the running {@link PartitionOrientation} instance is
     * registered on the graph while its layout runs.
     */
    @Deprecated
    @com.syvoto.annotations.Internal
    public static final GraphKey<PartitionOrientation> PARTITION_ORIENTATION_DP_KEY = new GraphKey<PartitionOrientation>(PartitionOrientation.class, "PartitionOrientationDpKey");
}
