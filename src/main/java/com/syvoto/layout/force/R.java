package com.syvoto.layout.force;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.ConnectivityCheck;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.GraphTests;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.circular.RuntimeFlags;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Places a sequence of peripheral nodes on a circle and arranges the remaining nodes
 * inside the disk by means of a force-directed simulation.
 */
@Deprecated
@com.syvoto.annotations.Internal
public class R extends RuntimeFlags
{
    private static final int MAX_ITERATIONS = 5;

    private boolean sequenced;
    private com.syvoto.geom.NodeStack originalNodes;
    private com.syvoto.geom.NodeStack currentNodes;
    private com.syvoto.geom.NodeStack peripheralNodes;
    private com.syvoto.geom.DataMap marks;
    private com.syvoto.geom.DataMap weights;
    private EdgeLengthConstraint forceModel;
    private double baseRadius;
    private int nodeCount;

    static class StepController implements LayoutStage
    {
        StepController(final R parent)
        {
            owner = parent;
        }

        /**
         * Gets the threshold for enlarging the sequence.
         */
        public double getThreshold()
        {
            return threshold;
        }

        /**
         * Sets the threshold for enlarging the sequence.
         */
        public void setThreshold(double value)
        {
            threshold = value;
        }

        /**
         * Gets the accumulated length of this stage.
         */
        public double getAccumulated()
        {
            return accumulated;
        }

        /**
         * Sets the accumulated length of this stage.
         */
        public void setAccumulated(double value)
        {
            accumulated = value;
        }

        @Override
        public void process(LayoutContext context, LayoutData data)
        {
            NodeComparator graph = data.getGraph();

            // exit early if every node is already part of the sequence
            if (graph.nodeCount() - owner.currentNodes.size() <= 0)
                return;

            double sumWeight = 0.0;
            double scale = 1.0 / data.getMean();

            for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
            {
                Node node = cursor.node();
                // count only nodes that are not placed yet
                if (!owner.marks.asBoolean(node))
                {
                    double w = data.getLayoutNode(node).getEnergy() * scale;
                    sumWeight += owner.weights.asDouble(node) * w;
                }
            }

            // we count only the nodes that are not yet placed
            sumWeight /= (double)(graph.nodeCount() - owner.currentNodes.size());
            double sqrLength = threshold;

            double progress = 1.0 - context.magnitude();
            double close = threshold * sumWeight * progress;
            if (sumWeight != 0.0 && close >= sqrLength)
            {
                double oldLength = accumulated;
                accumulated += close;

                owner.forceModel.setThreshold(accumulated);

                double ratio = accumulated / oldLength;

                // scale the current nodes only
                for (NodeCursor cursor = owner.currentNodes.cursor(); cursor.ok(); cursor.next())
                {
                    LayoutData.NodeState state = data.getState(cursor.node());
                    state.setX(state.getX() * ratio); state.setY(state.getY() * ratio);
                }
            }
        }

        private final R owner;

        private double threshold;
        private double accumulated;
    }

    static class NodeSizer implements LayoutStage
    {
        @Override
        public void process(LayoutContext context, LayoutData data)
        {
            GraphData graph = data.getGraph();

            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
            {
                Node node = nc.node();
                data.getState(node).setRadius(Math.max(graph.getWidth(node), graph.getHeight(node)));
            }
        }
    }

    static class WeightMarker implements LayoutStage
    {
        WeightMarker(final R parent)
        {
            owner = parent;
        }

        @Override
        public void process(LayoutContext context, LayoutData data)
        {
            for (NodeCursor nc = owner.currentNodes.cursor(); nc.ok(); nc.next())
            {
                data.getState(nc.node()).setWeight(1.0);
            }
        }

        private final R owner;
    }

    static class WeightedForceModel extends EdgeLengthConstraint
    {
        WeightedForceModel(final R parent)
        {
            owner = parent;
        }

        @Override
        public Vector2 computeDisplacement(ForceNode node, LayoutContext context, ForceResult result)
        {
            super.computeDisplacement(node, context, result);

            owner.weights.set(node.getNode(), result.length());

            return result;
        }

        private final R owner;
    }

    static class NodePairConstraint
    {
        NodePairConstraint(final R parent, Node node1, Node node2)
        {
            owner = parent;
            first = node1;
            second = node2;
        }

        boolean isTooClose(double distance)
        {
            GraphData graph = owner.getLayoutGraph();

            if (distance > 0.0)
                return graph.getBounds(first).distanceTo(graph.getBounds(second)) < distance;
            else
                return com.syvoto.geom.Bounds2.intersects(graph.getBounds(first), graph.getBounds(second));
        }

        Node first;
        Node second;
        private final R owner;
    }

    static class NodeBounds implements com.syvoto.geom.RectItem
    {
        NodeBounds(Node node, com.syvoto.geom.Bounds2 bounds)
        {
            this.node = node;
            this.bounds = bounds;
        }

        public Node getNode()
        {
            return node;
        }

        @Override
        public com.syvoto.geom.Bounds2 getBounds()
        {
            return bounds;
        }

        private Node node;
        private com.syvoto.geom.Bounds2 bounds;
    }

    static class ConstraintCollector implements com.syvoto.geom.BoxIntersection.PairHandler
    {
        public ConstraintCollector(final R parent)
        {
            owner = parent;
            constraints = new com.syvoto.geom.CoordinateList();
        }

        public com.syvoto.geom.CoordinateList getConstraints()
        {
            return constraints;
        }

        private final R owner;
        private com.syvoto.geom.CoordinateList constraints;

        @Override
        public void handle(Object leftItem, Object rightItem)
        {
            NodeBounds left = (NodeBounds) leftItem;
            NodeBounds right = (NodeBounds) rightItem;
            constraints.add(new NodePairConstraint(owner, left.getNode(), right.getNode()));
        }
    }

    private static final com.syvoto.geom.GraphKey<com.syvoto.geom.NodeStack> PERIPHERAL_SEQUENCE_KEY = new com.syvoto.geom.GraphKey<>(R.class, "PeripheralSequenceDpKey");

    public boolean isSequenced()
    {
        return sequenced;
    }

    public void setSequenced(boolean value)
    {
        sequenced = value;
    }

    public com.syvoto.geom.NodeStack getCurrentNodes()
    {
        return currentNodes;
    }

    public void setPeripheralNodes(com.syvoto.geom.NodeStack nodes)
    {
        peripheralNodes = nodes;
    }

    public void setTimeLimit(DefaultForceLayouter simulation, long value)
    {
        ((DampingSchedule) simulation.getDamping()).setMaxTime(value);
    }

    public R()
    {
        currentNodes = new com.syvoto.geom.NodeStack();
        sequenced = false;
    }


    @Override
    @Deprecated
    @com.syvoto.annotations.Internal
    public double placeOnCircle(NodeCursor nodes, double distance)
    {
        baseRadius = Math.max(getTotalNodeExtent() / (2 * Math.PI), distance);

        if (peripheralNodes == null)
            peripheralNodes = new com.syvoto.geom.NodeStack();

        NodeComparator graph = getLayoutGraph();
        int peripheralCount = peripheralNodes.size();
        int sequenceSize = (int)(4.0 * (Math.sqrt(graph.nodeCount()) - 1.0) + 1.0);
        sequenceSize = Math.max(peripheralCount, sequenceSize);
        double radius;

        nodeCount = graph.nodeCount();
        nodes.toFirst(); originalNodes = new com.syvoto.geom.NodeStack(nodes);

        // few nodes are placed on the circle directly
        if (graph.nodeCount() <= 8 || graph.nodeCount() <= sequenceSize - 1)
        {
            setStartAngle(Math.PI / graph.nodeCount());
            currentNodes = originalNodes;
            return super.placeOnCircle(originalNodes.cursor(), distance);
        }

        // marks the nodes already inserted
        marks = graph.createNodeMap();

        DefaultForceLayouter simulation = new DefaultForceLayouter(false);

        ForceDirectedLayouter parameters = new ForceDirectedLayouter();
        simulation.setModel(parameters);

        // the time limit is based on the graph size and reduced by the peripheral nodes
        long limit = (long)(1000.0 * Math.pow(graph.nodeCount() - currentNodes.size(), 0.75));
        limit = Math.max(limit, 500L);

        DampingSchedule schedule = (DampingSchedule) simulation.getDamping();
        schedule.setMaxTime(limit);
        schedule.setMaxRatio(0.05);
        schedule.setMinRatio(0.03);
        simulation.setDamping(schedule);

        simulation.addBeforeStage(new NodeSizer());
        simulation.addBeforeStage(new WeightMarker(this));

        if (sequenced)
        {
            radius = runInitialPass(simulation, parameters);

            if (Constants.FLAG != 0)
                radius = runPeripheralPass(simulation, distance, sequenceSize, parameters);
        }
        else
        {
            radius = runPeripheralPass(simulation, distance, sequenceSize, parameters);
        }

        radius = runRefinementPass(simulation, radius, parameters, getMinimumNodeDistance());

        publishResult();

        graph.disposeNodeMap(marks);
        return radius;
    }

    private double runInitialPass(DefaultForceLayouter simulation, ForceDirectedLayouter parameters)
    {
        GraphData graph = getLayoutGraph();

        if (!isIncrementalSetting())
        {
            // generate initialization results first
            currentNodes = new com.syvoto.geom.NodeStack();

            EdgeList removed = new EdgeList();

            if (!GraphTests.isConnected(graph))
            {
                removed = ConnectivityCheck.makeConnected(graph);
            }

            com.syvoto.A.C.A.OrganicLayout initializer = new com.syvoto.A.C.A.OrganicLayout();

            initializer.setMinimumNodeDistance(getMinimumNodeDistance());
            initializer.visitGraph(graph);

            if (removed.size() > 0)
            {
                for (com.syvoto.geom.EdgeCursor cursor = removed.cursor(); cursor.ok(); cursor.next())
                {
                    graph.removeEdge(cursor.edge());
                }
            }

            if (!isRadiusAutomatic())
            {
                double radius = maxRadius();
                double ratio = getFixedRadius() / radius;
                scalePositions(ratio);
            }
        }


        CircularLayouter triangulator = new CircularLayouter();
        triangulator.setListener(marks);
        triangulator.setAutoRadius(isRadiusAutomatic());

        // move everything to the origin
        Rectangle bounds = com.syvoto.layout.core.BoundsCalculator.calculateBounds(graph, graph.nodes());
        Point centre = new Point(bounds.getCenterX(), bounds.getCenterY());

        double dx = centre.getX();
        double dy = centre.getY();

        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            graph.moveNode(cursor.node(), -dx, -dy);
        }

        if (!isIncrementalSetting())
        {
            triangulator.setOffset(getMaximumRadius());
            triangulator.setCancelled(false);
        }
        else
        {
            double width = bounds.getHeight() / 2.0;
            double height = bounds.getWidth() / 2.0;
            triangulator.setOffset(Math.sqrt(width * width + height * height));
            triangulator.setCancelled(false);
        }

        if (!isRadiusAutomatic())
        {
            triangulator.setFixedRadius(getFixedRadius());
        }

        triangulator.visitGraph(graph);

        currentNodes = triangulator.getNodeOrder();

        return triangulator.getRadius();
    }

    private void assignSlots(int nodeCount, int size)
    {
        GraphData graph = getGraph();

        // penalty per node
        com.syvoto.geom.DataMap normalized = graph.createNodeMap();
        int total = graph.nodeCount();

        // mark the given peripheral nodes
        if (peripheralNodes != null)
        {
            Iterator iterator = peripheralNodes.iterator();
            while (iterator.hasNext())
            {
                Node node = (Node) iterator.next();
                marks.set(node, true);
            }
        }

        // nodes in their original order
        Node[] sequence = originalNodes.toNodeArray();

        com.syvoto.geom.DataMap lookup = graph.createNodeMap();
        int index = 0;
        for (NodeCursor cursor = originalNodes.cursor(); cursor.ok(); cursor.next(), ++index)
        {
            lookup.set(cursor.node(), index);
        }

        boolean tree = GraphTests.isAcyclic(graph);

        for (int i = 0; i < sequence.length; ++i)
        {
            // marked nodes come first
            Node node = sequence[i];
            if (marks.asBoolean(node))
            {
                normalized.set(node, -1);
                continue;
            }
            // leaves of a tree get no penalty
            if (tree && node.degree() == 1)
            {
                normalized.set(node, 0);
                continue;
            }

            // sum of the cyclic index distances to the neighbours
            int strength = 0;
            for (com.syvoto.geom.EdgeCursor cursor = node.edges(); cursor.ok(); cursor.next())
            {
                int other = lookup.asInt(cursor.edge().opposite(node));
                int distance;
                if (i > other)
                {
                    distance = Math.min(i - other, other + total - i) - 1;
                }
                else
                {
                    distance = Math.min(other - i, total + i - other) - 1;
                }
                strength += distance;
            }

            normalized.set(node, strength);
        }

        // sort nodes by penalty
        com.syvoto.geom.IntMath.sort(sequence, com.syvoto.geom.IntMath.comparingIntKey(normalized));

        // mark the first nodes of the sorted sequence and every node without penalty
        for (int i = 0, count = 0; i < size; i++)
        {
            Node node = sequence[i];

            if (count < nodeCount || normalized.asInt(node) <= 0)
            {
                marks.set(node, true);
                ++count;
            }
        }

        com.syvoto.geom.NodeStack peripherals = new com.syvoto.geom.NodeStack();

        for (NodeCursor cursor = originalNodes.cursor(); cursor.ok(); cursor.next())
        {
            Node node = cursor.node();
            if (marks.asBoolean(node))
            {
                peripherals.add(node);
            }
        }
        currentNodes = peripherals;

        // reinsert remaining nodes as needed
        if (currentNodes.size() <= size)
        {
            reinsertNodes();
        }

        graph.disposeNodeMap(normalized);
        graph.disposeNodeMap(lookup);
    }

    private GraphData getGraph()
    {
        return getLayoutGraph();
    }

    private void reinsertNodes()
    {
        if (currentNodes.size() >= nodeCount)
            return;

        com.syvoto.geom.NodeStack remaining = new com.syvoto.geom.NodeStack();
        for (NodeCursor cursor = getLayoutGraph().nodes(); cursor.ok(); cursor.next())
        {
            Node node = cursor.node();
            if (!marks.asBoolean(node))
            {
                remaining.add(node);
            }
        }

        // insert unmarked nodes whose two marked neighbours are adjacent in the sequence
        boolean inserted;
        do
        {
            inserted = false;
            for (NodeCursor cursor = remaining.cursor(); cursor.ok(); cursor.next())
            {
                Node node = cursor.node();
                com.syvoto.geom.NodeStack neighbors = new com.syvoto.geom.NodeStack();
                for (NodeCursor nc = node.neighbors(); nc.ok(); nc.next())
                {
                    Node neighbor = nc.node();
                    if (marks.asBoolean(neighbor))
                    {
                        neighbors.add(neighbor);
                    }
                }

                if (neighbors.size() == 2)
                {
                    Node first = neighbors.firstNode();
                    Node last = neighbors.lastNode();
                    com.syvoto.geom.Bounds firstCell = currentNodes.cellOf(first);
                    com.syvoto.geom.Bounds lastCell = currentNodes.cellOf(last);
                    if (currentNodes.next(firstCell) == lastCell)
                    {
                        currentNodes.insertAfter(node, firstCell);
                        marks.set(node, true);
                        remaining.remove(node);
                        inserted = true;
                    }
                    else if (currentNodes.next(lastCell) == firstCell)
                    {
                        currentNodes.insertAfter(node, lastCell);
                        marks.set(node, true);
                        remaining.remove(node);
                        inserted = true;
                    }
                }

                if (currentNodes.size() >= nodeCount)
                    return;
            }
        }
        while (inserted);
    }

    private void prepareSeedPositions()
    {
        GraphData graph = getLayoutGraph();
        Point centre = computeCentroid(graph.nodes());

        // based on the current center of mass, find outlying nodes
        double accumulate = 0.0;
        double square = 0.0;
        double count = graph.nodeCount();
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            double value = centre.distanceTo(graph.getCenter(cursor.node()));
            accumulate += value;
            square += value * value;
        }

        double mean = accumulate / count;
        double variance = (count * square - accumulate * accumulate) / (count * (count - 1.0));
        if (variance < 0.0)
            variance = 0.0;

        double sd = Math.sqrt(variance);
        com.syvoto.geom.NodeStack outliers = new com.syvoto.geom.NodeStack();
        // give up for small values
        if (sd > 0.1)
        {
            for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
            {
                Node node = cursor.node();
                double value = centre.distanceTo(graph.getCenter(node));

                // mark as outlier whenever two standard deviations away
                if (value < mean - 2.0 * sd || value > mean + 2.0 * sd)
                {
                    outliers.add(node);
                }
            }
        }

        // set the outliers aside while partitioning
        ElementBuffer outlierHider = new ElementBuffer(graph);
        outlierHider.add(outliers);

        // bi-partition the graph
        CircularLayouter bisector = new CircularLayouter();
        bisector.setCancelled(true);
        bisector.setCenter(centre);
        bisector.setListener(marks);
        bisector.setAutoRadius(false);
        bisector.setFixedRadius(mean);
        bisector.setOffset(mean);
        bisector.setCancelled(true);
        bisector.visitGraph(graph);

        com.syvoto.geom.NodeStack result = bisector.getNodeOrder();
        outlierHider.flush();

        Point centre2 = computeCentroid(result.cursor());
        double offset = 0.0;
        count = result.size();
        for (NodeCursor cursor = result.cursor(); cursor.ok(); cursor.next())
        {
            offset += centre2.distanceTo(graph.getCenter(cursor.node()));
        }
        offset /= count;

        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            Node node = cursor.node();
            double value = centre2.distanceTo(graph.getCenter(node));

            // take all the nodes on the side of the resulting set
            if (value >= offset - getMaximumRadius())
            {
                marks.set(node, true);
            }
        }

        // add the nodes defined via data providers
        if (peripheralNodes != null)
        {
            Iterator iterator = peripheralNodes.iterator();
            while (iterator.hasNext())
            {
                Node node = (Node) iterator.next();
                marks.set(node, true);
            }
        }

        currentNodes = new com.syvoto.geom.NodeStack();

        com.syvoto.geom.CursorProvider selector = getSequencer();
        if (selector instanceof RuntimeFlags.AngularSequencer)
        {
            // feed the computed centre as reference point
            ((RuntimeFlags.AngularSequencer) selector).setCenter(new Point(centre2.getX(), centre2.getY()));
        }

        // selects the nodes according to the criteria given
        originalNodes = new com.syvoto.geom.NodeStack(selector.createCursor(graph));

        for (NodeCursor cursor = originalNodes.cursor(); cursor.ok(); cursor.next())
        {
            Node node1 = cursor.node();
            if (marks.asBoolean(node1))
            {
                currentNodes.addLast(node1);
            }
        }
    }

    private Point computeBoundsCentre()
    {
        GraphData graph = getLayoutGraph();
        Rectangle graphBounds = com.syvoto.layout.core.BoundsCalculator.calculateBounds(graph, graph.nodes());
        return new Point(graphBounds.getCenterX(), graphBounds.getCenterY());
    }

    private Point computeCentroid(NodeCursor nodes)
    {
        GraphData graph = getLayoutGraph();
        double sx = 0.0;
        double sy = 0.0;

        for (nodes.toFirst(); nodes.ok(); nodes.next())
        {
            Node node = nodes.node();
            sx += graph.getCenterX(node);
            sy += graph.getCenterY(node);
        }

        sx /= (double) nodes.size();
        sy /= (double) nodes.size();

        // now have an average point
        return new Point(sx, sy);
    }


    private double runPeripheralPass(DefaultForceLayouter simulation, double distance, int sequenceSize, ForceDirectedLayouter parameters)
    {
        GraphData graph = getLayoutGraph();
        weights = graph.createNodeMap();

        com.syvoto.geom.CursorProvider selector = getSequencer();
        double radius;

        // special treatment for peripheral nodes
        if (isIncrementalSetting() && selector instanceof RuntimeFlags.AngularSequencer)
        {
            // evaluate the boundary of the layout
            prepareSeedPositions();

            Node node = currentNodes.firstNode();
            double dx = ((RuntimeFlags.AngularSequencer) selector).getCenter().getX();
            double dy = ((RuntimeFlags.AngularSequencer) selector).getCenter().getY();
            double angle = Math.atan2(graph.getCenterY(node) - dy, graph.getCenterX(node) - dx);
            setStartAngle(angle);
            radius = super.placeOnCircle(currentNodes.cursor(), distance);

            if (Constants.FLAG != 0)
            {
                assignSlots(sequenceSize, graph.nodeCount());
                setStartAngle(Math.PI / currentNodes.size());
                radius = super.placeOnCircle(currentNodes.cursor(), distance);
            }
        }
        else
        {
            assignSlots(sequenceSize, graph.nodeCount());
            setStartAngle(Math.PI / currentNodes.size());
            radius = super.placeOnCircle(currentNodes.cursor(), distance);
        }

        clearPositions();

        forceModel = new WeightedForceModel(this);
        forceModel.setThreshold(radius);
        forceModel.setStrength(0.2 * radius);

        EdgeObstacle springs = new EdgeObstacle(forceModel, EdgeObstacle.DEFAULT_MODE, 0.0, 1.0);
        springs.setThreshold(1.0);
        springs.setSide(EdgeObstacle.SIDE_BOTH);
        simulation.addForce(springs);

        StepController sequencer = new StepController(this);
        simulation.addStage(sequencer);

        sequencer.setAccumulated(radius);
        sequencer.setThreshold(0.2 * radius);

        simulation.getModel().setEdgeLength(getMinimumNodeDistance());
        simulation.setNodeDistance(getMinimumNodeDistance());
        parameters.setNodeExponent(2);

        simulation.visitGraph(graph);
        simulation.removeStage(sequencer);
        simulation.removeForce(springs);

        graph.disposeNodeMap(weights);

        double radius2 = maxRadius();
        collectPeripheralNodes(radius2, Math.max(getMaximumRadius() / 2.0, getMinimumNodeDistance()));
        reinsertNodes();
        Node first = currentNodes.firstNode();
        setStartAngle(Math.atan2(graph.getCenterY(first), graph.getCenterX(first)));
        return super.placeOnCircle(currentNodes.cursor(), radius2);
    }

    private double runRefinementPass(DefaultForceLayouter simulation, double radius, ForceDirectedLayouter parameters, double baseLength)
    {
        if (isRadiusAutomatic() && isIncrementalSetting())
        {
            double r = getTotalNodeExtent() / (2 * Math.PI);
            radius = Math.max(radius, r);
        }

        GraphData graph = getLayoutGraph();

        if (isRadiusAutomatic() && radius > baseRadius)
        {
            double factor = baseRadius / radius;
            scalePositions(factor);
            radius = baseRadius;
        }

        parameters.setEdgeExponent(3);
        simulation.setNodeDistance(baseLength);
        simulation.getModel().setEdgeLength(baseLength);

        EdgeObstacle radialsSim = new EdgeObstacle(new OverlapRepulsion(), EdgeObstacle.ROUNDED_SHAPE, 0.0, Math.max(baseLength, getMaximumRadius()));
        OverlapRepulsion radials = (OverlapRepulsion) radialsSim.getModel();
        radials.setDistance(baseLength);
        radialsSim.setThreshold(0.25);
        radialsSim.setSide(EdgeObstacle.SIDE_FREE);
        simulation.addForce(radialsSim);

        forceModel = new EdgeLengthConstraint();

        double spacing = Math.max(baseLength / 2.0, getMaximumRadius() / 2.0);
        forceModel.setThreshold(radius - spacing);
        forceModel.setStrength(spacing);

        EdgeObstacle springs = new EdgeObstacle(forceModel, EdgeObstacle.DEFAULT_MODE, 0.0, 1.0);
        simulation.addForce(springs);
        springs.setThreshold(1.0);

        long limit;

        if (isRadiusAutomatic() && !sequenced)
        {
            limit = ((DampingSchedule) simulation.getDamping()).getMaxTime();

            if (Constants.FLAG != 0)
            {
                limit = (long)(1000.0 * Math.pow(graph.nodeCount() - currentNodes.size(), 0.75));
            }
        }
        else
        {
            // the limit depends on the number of nodes outside the sequence
            limit = (long)(1000.0 * Math.pow(graph.nodeCount() - currentNodes.size(), 0.75));
        }

        setTimeLimit(simulation, Math.max(200L, limit));

        simulation.visitGraph(graph);

        if (isRadiusAutomatic())
        {
            com.syvoto.A.C.A.OverlapRemovalStage placer = new com.syvoto.A.C.A.OverlapRemovalStage(baseLength);
            placer.visitGraph(graph);
        }

        double radius2 = radius;
        radius = maxRadius();
        collectPeripheralNodes(radius, getMaximumRadius() / 2.0);
        Node first = currentNodes.firstNode();

        double angle = Math.atan2(graph.getCenterY(first), graph.getCenterX(first));

        if (isRadiusAutomatic())
        {
            setStartAngle(angle);
            radius = super.placeOnCircle(currentNodes.cursor(), radius);
            if (Constants.FLAG != 0)
            {
                setStartAngle(angle);
                super.placeOnFixedCircle(currentNodes.cursor(), 0.0);
            }
        }
        else
        {
            setStartAngle(angle);
            super.placeOnFixedCircle(currentNodes.cursor(), 0.0);
        }

        double intensity = 0.0;
        for (NodeCursor nc = currentNodes.cursor(); nc.ok(); nc.next())
        {
            com.syvoto.geom.PortConstraint bounds = graph.getBounds(nc.node());
            intensity = Math.max(intensity, bounds.getHeight());
            intensity = Math.max(intensity, bounds.getWidth());
        }

        double ratio = (radius - intensity) / radius2;
        if (ratio > 1.0)
            scaleMovable(ratio);

        if (isRadiusAutomatic())
        {
            // enlarge the layout step by step while nodes are still too close
            com.syvoto.geom.CoordinateList constraints = collectConstraints(graph.nodes(), baseLength);
            removeSettled(constraints, baseLength);
            double placed = radius;
            double xPass = Math.max(intensity / MAX_ITERATIONS, 5.0);
            int iteration = 0;

            // apply gradual adjustment of the radius if needed
            while (!constraints.isEmpty() && iteration++ < MAX_ITERATIONS)
            {
                radius2 = placed + xPass;
                scalePositions(radius2 / placed);
                removeSettled(constraints, baseLength);
                placed = radius2;
            }
            radius = placed;
        }

        return radius;
    }

    private void scalePositions(double ratio)
    {
        GraphData graph = getLayoutGraph();
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            Node node = cursor.node();
            double x1 = graph.getCenterX(node) * ratio;
            double y1 = graph.getCenterY(node) * ratio;
            graph.setCenterXY(node, x1, y1);
        }
    }

    private static com.syvoto.geom.Bounds2 expandBounds(com.syvoto.geom.Bounds2 node, double r)
    {
        return new com.syvoto.geom.Bounds2(
                node.getX() - r, node.getY() - r,
                node.getWidth() + 2.0 * r, node.getHeight() + 2.0 * r);
    }

    private void removeSettled(com.syvoto.geom.CoordinateList constraints, double distance)
    {
        for (com.syvoto.geom.CoordinateIterator cursor = constraints.cursor(); cursor.ok(); cursor.next())
        {
            NodePairConstraint constraint = (NodePairConstraint) cursor.current();

            if (!constraint.isTooClose(distance))
            {
                constraints.removeAt(cursor);
            }
        }
    }

    private com.syvoto.geom.CoordinateList collectConstraints(NodeCursor nodes, double distance)
    {
        com.syvoto.geom.CoordinateList bounds = new com.syvoto.geom.CoordinateList();
        double margin = distance * 0.5;
        while (nodes.ok())
        {
            Node node = nodes.node();
            bounds.add(new NodeBounds(node, expandBounds(getLayoutGraph().getBounds(node), margin)));
            nodes.next();
        }

        // one constraint per pair of intersecting enlarged bounds
        ConstraintCollector collector = new ConstraintCollector(this);
        com.syvoto.geom.BoxIntersection.findIntersections(bounds, collector);
        return collector.getConstraints();
    }

    private void scaleMovable(double ratio)
    {
        GraphData graph = getLayoutGraph();

        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            Node node = cursor.node();
            // scale only the nodes not yet placed
            if (!marks.asBoolean(node))
            {
                double x1 = graph.getCenterX(node) * ratio;
                double y1 = graph.getCenterY(node) * ratio;
                graph.setCenterXY(node, x1, y1);
            }
        }
    }

    private double maxRadius()
    {
        double max = 0.0;

        GraphData graph = getLayoutGraph();
        // take the largest radius as a reference
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            Node node = cursor.node();
            double x = graph.getCenterX(node);
            double y = graph.getCenterY(node);
            max = Math.max(max, Math.sqrt(x * x + y * y));
        }
        return max;
    }

    private void collectPeripheralNodes(double max, double distance)
    {
        com.syvoto.geom.NodeStack nodes = new com.syvoto.geom.NodeStack();
        GraphData graph = getLayoutGraph();
        // mark the nodes near the outer radius
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            Node node = cursor.node();
            double x = graph.getCenterX(node);
            double y = graph.getCenterY(node);
            double radius = Math.sqrt(x * x + y * y);

            if (radius >= max - distance)
            {
                marks.set(node, true);
            }

            if (marks.asBoolean(node))
                nodes.add(node);
        }

        com.syvoto.geom.IntMath.sort(nodes, new AngleComparator(graph));
        currentNodes = nodes;
    }


    private static final class AngleComparator implements Comparator<Object>
    {
        private final GraphData graph;

        public AngleComparator(GraphData graphData)
        {
            this.graph = graphData;
        }

        @Override
        public final int compare(Object leftNode, Object rightNode)
        {
            Node left = (Node)leftNode;
            Node right = (Node)rightNode;

            double at1 = Math.atan2(graph.getCenterY(left), graph.getCenterX(left));
            double at2 = Math.atan2(graph.getCenterY(right), graph.getCenterX(right));

            if (at1 < at2)
                return -1;

            if (at1 > at2)
                return 1;

            return 0;
        }
    }

    @Override
    @Deprecated
    @com.syvoto.annotations.Internal
    public void placeOnFixedCircle(NodeCursor nodes, double distance)
    {
        GraphData graph = getLayoutGraph();

        marks = graph.createNodeMap();
        nodes.toFirst(); originalNodes = new com.syvoto.geom.NodeStack(nodes);

        DefaultForceLayouter triangulator = new DefaultForceLayouter(false);
        ForceDirectedLayouter parameters = new ForceDirectedLayouter();
        triangulator.setModel(parameters);
        triangulator.addBeforeStage(new NodeSizer());
        triangulator.addBeforeStage(new WeightMarker(this));
        nodeCount = graph.nodeCount();

        if (!sequenced)
        {
            assignSlots(8, nodeCount);

            // few nodes are placed on the circle directly
            if (graph.nodeCount() <= 8 || graph.nodeCount() <= currentNodes.size())
            {
                setStartAngle(Math.PI / graph.nodeCount());
                super.placeOnFixedCircle(originalNodes.cursor(), 0.0);
                currentNodes = originalNodes;
                graph.disposeNodeMap(marks);
                return;
            }

            // place the sequence on the circle, then refine
            setStartAngle(Math.PI / currentNodes.size());
            super.placeOnFixedCircle(currentNodes.cursor(), 0.0);

            // reset all positions
            clearPositions();

            double spacing = getFixedRadius() / Math.sqrt(graph.nodeCount());

            runRefinementPass(triangulator, getFixedRadius(), parameters, spacing);

            if (Constants.FLAG != 0)
            {
                runInitialPass(triangulator, parameters);
                spacing = getFixedRadius() / Math.sqrt(graph.nodeCount());
                runRefinementPass(triangulator, getFixedRadius(), parameters, spacing);
            }
        }
        else
        {
            runInitialPass(triangulator, parameters);
            double spacing = getFixedRadius() / Math.sqrt(graph.nodeCount());
            runRefinementPass(triangulator, getFixedRadius(), parameters, spacing);
        }

        graph.disposeNodeMap(marks);

        publishResult();
    }

    private void publishResult()
    {
        GraphData graph = getLayoutGraph();
        com.syvoto.geom.EdgeMap2 map = graph.getDataProvider(PERIPHERAL_SEQUENCE_KEY);

        if (map != null && map instanceof com.syvoto.geom.WritableMap)
        {
            com.syvoto.geom.WritableMap dataMap = (com.syvoto.geom.WritableMap) map;
            dataMap.set(graph, currentNodes);
        }
    }

    void clearPositions()
    {
        GraphData graph = getLayoutGraph();
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next())
        {
            Node node = cursor.node();
            if (!marks.asBoolean(node))
            {
                graph.setCenterXY(node, 0.0, 0.0);
            }
        }
    }
}
