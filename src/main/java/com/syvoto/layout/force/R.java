package com.syvoto.layout.force;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.EB;
import com.syvoto.A.B.FB;
import com.syvoto.A.B.GB;
import com.syvoto.A.B.JB;
import com.syvoto.A.B.NB;
import com.syvoto.A.B.PB;
import com.syvoto.A.B.XB;
import com.syvoto.A.B.oA;
import com.syvoto.A.B.wA;
import com.syvoto.A.C.xA;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Places a sequence of peripheral nodes on a circle and arranges the remaining nodes
 * inside the disk by means of a force-directed simulation.
 */
@Deprecated
@com.syvoto.A.A.h
public class R extends com.syvoto.A.C.J.A
{
    private static final int MAX_ITERATIONS = 5;

    private boolean sequenced;
    private com.syvoto.A.B.YA originalNodes;
    private com.syvoto.A.B.YA currentNodes;
    private com.syvoto.A.B.YA peripheralNodes;
    private com.syvoto.A.B.JA marks;
    private com.syvoto.A.B.JA weights;
    private GA forceModel;
    private double baseRadius;
    private int nodeCount;

    static class StepController implements p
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
        public void A(k context, lA data)
        {
            EB graph = data.E();

            // exit early if every node is already part of the sequence
            if (graph.E() - owner.currentNodes.size() <= 0)
                return;

            double sumWeight = 0.0;
            double scale = 1.0 / data.F();

            for (JB cursor = graph.V(); cursor.C(); cursor.B())
            {
                $B node = cursor.L();
                // count only nodes that are not placed yet
                if (!owner.marks.B(node))
                {
                    double w = data.A(node).R() * scale;
                    sumWeight += owner.weights.C(node) * w;
                }
            }

            // we count only the nodes that are not yet placed
            sumWeight /= (double)(graph.E() - owner.currentNodes.size());
            double sqrLength = threshold;

            double progress = 1.0 - context.L();
            double close = threshold * sumWeight * progress;
            if (sumWeight != 0.0 && close >= sqrLength)
            {
                double oldLength = accumulated;
                accumulated += close;

                owner.forceModel.E(accumulated);

                double ratio = accumulated / oldLength;

                // scale the current nodes only
                for (JB cursor = owner.currentNodes.Z(); cursor.C(); cursor.B())
                {
                    lA._A state = data.B(cursor.L());
                    state.A(state.D() * ratio, state.J() * ratio, 0.0);
                }
            }
        }

        private final R owner;

        private double threshold;
        private double accumulated;
    }

    static class NodeSizer implements p
    {
        @Override
        public void A(k context, lA data)
        {
            xA graph = data.E();

            for (JB nc = graph.V(); nc.C(); nc.B())
            {
                $B node = nc.L();
                data.B(node).D(Math.max(graph.L(node), graph.O(node)));
            }
        }
    }

    static class WeightMarker implements p
    {
        WeightMarker(final R parent)
        {
            owner = parent;
        }

        @Override
        public void A(k context, lA data)
        {
            for (JB nc = owner.currentNodes.Z(); nc.C(); nc.B())
            {
                data.B(nc.L()).B(1.0);
            }
        }

        private final R owner;
    }

    static class WeightedForceModel extends GA
    {
        WeightedForceModel(final R parent)
        {
            owner = parent;
        }

        @Override
        public mA A(LA la, k context, AA result)
        {
            super.A(la, context, result);

            owner.weights.A(la.E(), result.E());

            return result;
        }

        private final R owner;
    }

    static class NodePairConstraint
    {
        NodePairConstraint(final R parent, $B node1, $B node2)
        {
            owner = parent;
            first = node1;
            second = node2;
        }

        boolean isTooClose(double distance)
        {
            xA graph = owner.ǥ();

            if (distance > 0.0)
                return com.syvoto.layout.force.R(first).B(com.syvoto.layout.force.R(second)) < distance;
            else
                return com.syvoto.A.B.u.A(com.syvoto.layout.force.R(first), com.syvoto.layout.force.R(second));
        }

        $B first;
        $B second;
        private final R owner;
    }

    static class NodeBounds implements com.syvoto.A.B.lA
    {
        NodeBounds($B node, com.syvoto.A.B.u bounds)
        {
            this.node = node;
            this.bounds = bounds;
        }

        public $B getNode()
        {
            return node;
        }

        @Override
        public com.syvoto.A.B.u A()
        {
            return bounds;
        }

        private $B node;
        private com.syvoto.A.B.u bounds;
    }

    static class ConstraintCollector implements com.syvoto.A.B.T._C
    {
        public ConstraintCollector(final R parent)
        {
            owner = parent;
            constraints = new com.syvoto.A.B.eA();
        }

        public com.syvoto.A.B.eA getConstraints()
        {
            return constraints;
        }

        private final R owner;
        private com.syvoto.A.B.eA constraints;

        @Override
        public void A(Object leftItem, Object rightItem)
        {
            NodeBounds left = (NodeBounds) leftItem;
            NodeBounds right = (NodeBounds) rightItem;
            constraints.add(new NodePairConstraint(owner, left.getNode(), right.getNode()));
        }
    }

    private static final com.syvoto.A.B.n<com.syvoto.A.B.YA> PERIPHERAL_SEQUENCE_KEY = new com.syvoto.A.B.n<>(R.class, "PeripheralSequenceDpKey");

    public boolean isSequenced()
    {
        return sequenced;
    }

    public void setSequenced(boolean value)
    {
        sequenced = value;
    }

    public com.syvoto.A.B.YA getCurrentNodes()
    {
        return currentNodes;
    }

    public void setPeripheralNodes(com.syvoto.A.B.YA nodes)
    {
        peripheralNodes = nodes;
    }

    public void setTimeLimit(gA simulation, long value)
    {
        ((ZA) simulation.Ĝ()).A(value);
    }

    public R()
    {
        currentNodes = new com.syvoto.A.B.YA();
        sequenced = false;
    }


    @Override
    @Deprecated
    @com.syvoto.A.A.h
    public double A(JB nodes, double distance)
    {
        baseRadius = Math.max(Ǩ() / (2 * Math.PI), distance);

        if (peripheralNodes == null)
            peripheralNodes = new com.syvoto.A.B.YA();

        EB graph = ǥ();
        int peripheralCount = peripheralNodes.size();
        int sequenceSize = (int)(4.0 * (Math.sqrt(graph.E()) - 1.0) + 1.0);
        sequenceSize = Math.max(peripheralCount, sequenceSize);
        double radius;

        nodeCount = graph.E();
        originalNodes = new com.syvoto.A.B.YA(nodes);

        // few nodes are placed on the circle directly
        if (graph.E() <= 8 || graph.E() <= sequenceSize - 1)
        {
            w(Math.PI / graph.E());
            currentNodes = originalNodes;
            return super.A(originalNodes.Z(), distance);
        }

        // marks the nodes already inserted
        marks = graph.Q();

        gA simulation = new gA(false);

        U parameters = new U();
        simulation.A(parameters);
        simulation.n(true);

        // the time limit is based on the graph size and reduced by the peripheral nodes
        long limit = (long)(1000.0 * Math.pow(graph.E() - currentNodes.size(), 0.75));
        limit = Math.max(limit, 500L);

        ZA schedule = new ZA();
        schedule.A(limit);
        schedule.B(0.05);
        schedule.A(0.03);
        simulation.A(schedule);

        simulation.B(new NodeSizer());
        simulation.B(new WeightMarker(this));

        if (sequenced)
        {
            radius = runInitialPass(simulation, parameters);

            if (t.Ĺ != 0)
                radius = runPeripheralPass(simulation, distance, sequenceSize, parameters);
        }
        else
        {
            radius = runPeripheralPass(simulation, distance, sequenceSize, parameters);
        }

        radius = runRefinementPass(simulation, radius, parameters, Ǥ());

        publishResult();

        graph.A(marks);
        return radius;
    }

    private double runInitialPass(gA simulation, U parameters)
    {
        xA graph = ǥ();

        if (!ǩ())
        {
            // generate initialization results first
            currentNodes = new com.syvoto.A.B.YA();

            GB removed = new GB();

            if (!wA.D(graph))
            {
                removed = com.syvoto.A.B.r.B(graph);
            }

            t initializer = new t();

            initializer.J(0.3);
            initializer.f(true);
            initializer.___2(true);
            initializer.K(0.5);
            initializer.M(Ǥ());
            initializer.N(Ǥ());
            initializer.È();
            initializer.A(graph);

            if (removed.size() > 0)
            {
                for (com.syvoto.A.B.GA cursor = com.syvoto.layout.force.R(); cursor.C(); cursor.B())
                {
                    graph.B(cursor.K());
                }
            }

            if (!ǧ())
            {
                double radius = maxRadius();
                double ratio = ǣ() / radius;
                com.syvoto.A.C.aA scaler = new com.syvoto.A.C.aA();
                scaler.Ď(ratio);
                scaler.I(graph);
            }
        }


        F triangulator = new F();
        triangulator.A(marks);
        triangulator.A(ǧ());

        // move everything to the origin
        PB bounds = com.syvoto.A.C.Y.A(graph, graph.V());
        NB centre = new NB(bounds.M(), bounds.Q());

        double dx = centre.A();
        double dy = centre.B();

        for (JB cursor = graph.V(); cursor.C(); cursor.B())
        {
            graph.D(cursor.L(), -dx, -dy);
        }

        if (!ǩ())
        {
            triangulator.A(Ǧ());
            triangulator.B(false);
        }
        else
        {
            double width = bounds.F() / 2.0;
            double height = bounds.I() / 2.0;
            triangulator.A(Math.sqrt(width * width + height * height));
            triangulator.B(false);
        }

        if (!ǧ())
        {
            triangulator.B(ǣ());
        }

        triangulator.A(graph);

        currentNodes = triangulator.C();

        return triangulator.B();
    }

    private void assignSlots(int nodeCount, int size)
    {
        xA graph = getGraph();

        // penalty per node
        com.syvoto.A.B.JA normalized = graph.Q();
        int total = graph.E();

        // mark the given peripheral nodes
        if (peripheralNodes != null)
        {
            Iterator iterator = peripheralNodes.iterator();
            while (iterator.hasNext())
            {
                $B node = ($B) iterator.next();
                marks.A(node, true);
            }
        }

        // nodes in their original order
        $B[] sequence = originalNodes.Y();

        com.syvoto.A.B.JA lookup = graph.Q();
        int index = 0;
        for (JB cursor = originalNodes.Z(); cursor.C(); cursor.B(), ++index)
        {
            lookup.A(cursor.L(), index);
        }

        boolean tree = XB.E(graph);

        for (int i = 0; i < sequence.length; ++i)
        {
            // marked nodes come first
            $B node = sequence[i];
            if (marks.B(node))
            {
                normalized.A(node, -1);
                continue;
            }
            // leaves of a tree get no penalty
            if (tree && node.a() == 1)
            {
                normalized.A(node, 0);
                continue;
            }

            // sum of the cyclic index distances to the neighbours
            int strength = 0;
            for (com.syvoto.A.B.GA cursor = node.Y(); cursor.C(); cursor.B())
            {
                int other = lookup.A(cursor.K().C(node));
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

            normalized.A(node, strength);
        }

        // sort nodes by penalty
        com.syvoto.A.B.X.A(sequence, com.syvoto.A.B.X.G(normalized));

        // mark the first nodes of the sorted sequence and every node without penalty
        for (int i = 0, count = 0; i < size; i++)
        {
            $B node = sequence[i];

            if (count < nodeCount || normalized.A(node) <= 0)
            {
                marks.A(node, true);
                ++count;
            }
        }

        com.syvoto.A.B.YA peripherals = new com.syvoto.A.B.YA();

        for (JB cursor = originalNodes.Z(); cursor.C(); cursor.B())
        {
            $B node = cursor.L();
            if (marks.B(node))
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

        graph.A(normalized);
        graph.A(lookup);
    }

    private xA getGraph()
    {
        return ǥ();
    }

    private void reinsertNodes()
    {
        if (currentNodes.size() >= nodeCount)
            return;

        com.syvoto.A.B.YA remaining = new com.syvoto.A.B.YA();
        for (JB cursor = ǥ().V(); cursor.C(); cursor.B())
        {
            $B node = cursor.L();
            if (!marks.B(node))
            {
                remaining.add(node);
            }
        }

        // insert unmarked nodes whose two marked neighbours are adjacent in the sequence
        boolean inserted;
        do
        {
            inserted = false;
            for (JB cursor = remaining.Z(); cursor.C(); cursor.B())
            {
                $B node = cursor.L();
                com.syvoto.A.B.YA neighbors = new com.syvoto.A.B.YA();
                for (JB nc = node.___2(); nc.C(); nc.B())
                {
                    $B neighbor = nc.L();
                    if (marks.B(neighbor))
                    {
                        neighbors.add(neighbor);
                    }
                }

                if (neighbors.size() == 2)
                {
                    $B first = neighbors.W();
                    $B last = neighbors.___2();
                    com.syvoto.A.B.s firstCell = currentNodes.E(first);
                    com.syvoto.A.B.s lastCell = currentNodes.E(last);
                    if (currentNodes.E(firstCell) == lastCell)
                    {
                        currentNodes.B(node, firstCell);
                        marks.A(node, true);
                        remaining.remove(node);
                        inserted = true;
                    }
                    else if (currentNodes.E(lastCell) == firstCell)
                    {
                        currentNodes.B(node, lastCell);
                        marks.A(node, true);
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
        xA graph = ǥ();
        NB centre = computeCentroid(graph.V());

        // based on the current center of mass, find outlying nodes
        double accumulate = 0.0;
        double square = 0.0;
        double count = graph.E();
        for (JB cursor = graph.V(); cursor.C(); cursor.B())
        {
            double value = centre.A(graph.M(cursor.L()));
            accumulate += value;
            square += value * value;
        }

        double mean = accumulate / count;
        double variance = (count * square - accumulate * accumulate) / (count * (count - 1.0));
        if (variance < 0.0)
            variance = 0.0;

        double sd = Math.sqrt(variance);
        com.syvoto.A.B.YA outliers = new com.syvoto.A.B.YA();
        // give up for small values
        if (sd > 0.1)
        {
            for (JB cursor = graph.V(); cursor.C(); cursor.B())
            {
                $B node = cursor.L();
                double value = centre.A(graph.M(node));

                // mark as outlier whenever two standard deviations away
                if (value < mean - 2.0 * sd || value > mean + 2.0 * sd)
                {
                    outliers.add(node);
                }
            }
        }

        // set the outliers aside while partitioning
        oA outlierHider = new oA(graph);
        outlierHider.A(outliers);

        // bi-partition the graph
        F bisector = new F();
        bisector.B(true);
        bisector.A(centre);
        bisector.A(marks);
        bisector.A(false);
        bisector.B(mean);
        bisector.A(mean);
        bisector.B(true);
        bisector.A(graph);

        com.syvoto.A.B.YA result = bisector.C();
        outlierHider.J();

        NB centre2 = computeCentroid(result.Z());
        double offset = 0.0;
        count = result.size();
        for (JB cursor = result.Z(); cursor.C(); cursor.B())
        {
            offset += centre2.A(graph.M(cursor.L()));
        }
        offset /= count;

        for (JB cursor = graph.V(); cursor.C(); cursor.B())
        {
            $B node = cursor.L();
            double value = centre2.A(graph.M(node));

            // take all the nodes on the side of the resulting set
            if (value >= offset - Ǧ())
            {
                marks.A(node, true);
            }
        }

        // add the nodes defined via data providers
        if (peripheralNodes != null)
        {
            Iterator iterator = peripheralNodes.iterator();
            while (iterator.hasNext())
            {
                $B node = ($B) iterator.next();
                marks.A(node, true);
            }
        }

        currentNodes = new com.syvoto.A.B.YA();

        com.syvoto.A.B.bA selector = ǫ();
        if (selector instanceof com.syvoto.A.C.J.A._B)
        {
            // feed the computed centre as reference point
            ((com.syvoto.A.C.J.A._B) selector).A(new NB(centre2.A(), centre2.B()));
        }

        // selects the nodes according to the criteria given
        originalNodes = new com.syvoto.A.B.YA(selector.A(graph));

        for (JB cursor = originalNodes.Z(); cursor.C(); cursor.B())
        {
            $B node1 = cursor.L();
            if (marks.B(node1))
            {
                currentNodes.D(node1);
            }
        }
    }

    private NB computeBoundsCentre()
    {
        xA graph = ǥ();
        PB graphBounds = com.syvoto.A.C.Y.A(graph, graph.V());
        return new NB(graphBounds.M(), graphBounds.Q());
    }

    private NB computeCentroid(JB nodes)
    {
        xA graph = ǥ();
        double sx = 0.0;
        double sy = 0.0;

        for (nodes.E(); nodes.C(); nodes.B())
        {
            $B node = nodes.L();
            sx += graph.U(node);
            sy += graph.P(node);
        }

        sx /= (double) nodes.F();
        sy /= (double) nodes.F();

        // now have an average point
        return new NB(sx, sy);
    }


    private double runPeripheralPass(gA simulation, double distance, int sequenceSize, U parameters)
    {
        xA graph = ǥ();
        weights = graph.Q();

        com.syvoto.A.B.bA selector = ǫ();
        double radius;

        // special treatment for peripheral nodes
        if (ǩ() && selector instanceof com.syvoto.A.C.J.A._B)
        {
            // evaluate the boundary of the layout
            prepareSeedPositions();

            $B node = currentNodes.W();
            double dx = ((com.syvoto.A.C.J.A._B) selector).D().A();
            double dy = ((com.syvoto.A.C.J.A._B) selector).D().B();
            double angle = Math.atan2(graph.P(node) - dy, graph.U(node) - dx);
            w(angle);
            radius = super.A(currentNodes.Z(), distance);

            if (t.Ĺ != 0)
            {
                assignSlots(sequenceSize, graph.E());
                w(Math.PI / currentNodes.Z().F());
                radius = super.A(currentNodes.Z(), distance);
            }
        }
        else
        {
            assignSlots(sequenceSize, graph.E());
            w(Math.PI / currentNodes.Z().F());
            radius = super.A(currentNodes.Z(), distance);
        }

        clearPositions();

        forceModel = new WeightedForceModel(this);
        forceModel.E(radius);
        forceModel.F(0.2 * radius);

        IA springs = new IA(forceModel, IA.v, 0.0, 1.0);
        springs.H(1.0);
        springs.A(IA.j);
        simulation.B(springs);

        StepController sequencer = new StepController(this);
        simulation.A(sequencer);

        sequencer.setAccumulated(radius);
        sequencer.setThreshold(0.2 * radius);

        simulation.X(Ǥ());
        simulation.Y(Ǥ());
        parameters.A(2.0);

        simulation.I(graph);
        simulation.D(sequencer);
        simulation.A(springs);

        graph.A(weights);

        double radius2 = maxRadius();
        collectPeripheralNodes(radius2, Math.max(Ǧ() / 2.0, Ǥ()));
        reinsertNodes();
        $B first = currentNodes.W();
        w(Math.atan2(graph.P(first), graph.U(first)));
        return super.A(currentNodes.Z(), radius2);
    }

    private double runRefinementPass(gA simulation, double radius, U parameters, double baseLength)
    {
        if (ǧ() && ǩ())
        {
            double r = Ǩ() / (2 * Math.PI);
            radius = Math.max(radius, r);
        }

        xA graph = ǥ();

        if (ǧ() && radius > baseRadius)
        {
            double factor = baseRadius / radius;
            com.syvoto.A.C.aA scaler = new com.syvoto.A.C.aA();
            scaler.Ď(factor);
            scaler.ŏ(false);
            scaler.I(graph);
            radius = baseRadius;
        }

        parameters.E(3.0);
        simulation.Y(baseLength);
        simulation.X(baseLength);

        IA radialsSim = new IA(new V(), IA.o, 0.0, Math.max(baseLength, Ǧ()));
        V radials = (V) radialsSim.U();
        radials.C(baseLength);
        radialsSim.H(0.25);
        radialsSim.A(IA.g);
        simulation.B(radialsSim);

        forceModel = new GA();

        double spacing = Math.max(baseLength / 2.0, Ǧ() / 2.0);
        forceModel.E(radius - spacing);
        forceModel.F(spacing);

        IA springs = new IA(forceModel, IA.v, 0.0, 1.0);
        simulation.B(springs);
        springs.H(1.0);

        long limit;

        if (ǧ() && !sequenced)
        {
            limit = simulation.Ğ().H();

            if (t.Ĺ != 0)
            {
                limit = (long)(1000.0 * Math.pow(graph.E() - currentNodes.size(), 0.75));
            }
        }
        else
        {
            // the limit depends on the number of nodes outside the sequence
            limit = (long)(1000.0 * Math.pow(graph.E() - currentNodes.size(), 0.75));
        }

        setTimeLimit(simulation, Math.max(200L, limit));

        simulation.I(graph);

        if (ǧ())
        {
            FB random = new FB(42L);
            J placer = new J(random, baseLength);
            placer.A(graph);
        }

        double radius2 = radius;
        radius = maxRadius();
        collectPeripheralNodes(radius, Ǧ() / 2.0);
        $B first = currentNodes.W();

        double angle = Math.atan2(graph.P(first), graph.U(first));

        if (ǧ())
        {
            w(angle);
            radius = super.A(currentNodes.Z(), radius);
            if (t.Ĺ != 0)
            {
                w(angle);
                super.B(currentNodes.Z(), 0.0);
            }
        }
        else
        {
            w(angle);
            super.B(currentNodes.Z(), 0.0);
        }

        double intensity = 0.0;
        for (JB nc = currentNodes.Z(); nc.C(); nc.B())
        {
            com.syvoto.A.B.aA bounds = com.syvoto.layout.force.R(nc.L());
            intensity = Math.max(intensity, bounds.O());
            intensity = Math.max(intensity, bounds.N());
        }

        double ratio = (radius - intensity) / radius2;
        if (ratio > 1.0)
            scaleMovable(ratio);

        if (ǧ())
        {
            // enlarge the layout step by step while nodes are still too close
            com.syvoto.A.B.eA constraints = collectConstraints(graph.V(), baseLength);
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
        }

        return radius;
    }

    private void scalePositions(double ratio)
    {
        xA graph = ǥ();
        for (JB cursor = graph.V(); cursor.C(); cursor.B())
        {
            $B node = cursor.L();
            double x1 = graph.U(node) * ratio;
            double y1 = graph.P(node) * ratio;
            graph.B(node, x1, y1);
        }
    }

    private static com.syvoto.A.B.u expandBounds(com.syvoto.A.B.u node, double r)
    {
        return new com.syvoto.A.B.u(
                node.P() - r, com.syvoto.layout.force.R() - r,
                node.N() + 2.0 * r, node.O() + 2.0 * r);
    }

    private void removeSettled(com.syvoto.A.B.eA constraints, double distance)
    {
        for (com.syvoto.A.B.Q cursor = constraints.P(); cursor.C(); cursor.B())
        {
            NodePairConstraint constraint = (NodePairConstraint) cursor.D();

            if (!constraint.isTooClose(distance))
            {
                constraints.B(cursor);
            }
        }
    }

    private com.syvoto.A.B.eA collectConstraints(JB nodes, double distance)
    {
        com.syvoto.A.B.eA bounds = new com.syvoto.A.B.eA();
        double margin = distance * 0.5;
        while (nodes.C())
        {
            $B node = nodes.L();
            bounds.add(new NodeBounds(node, expandBounds(ǥ().R(node), margin)));
            nodes.B();
        }

        // one constraint per pair of intersecting enlarged bounds
        ConstraintCollector collector = new ConstraintCollector(this);
        com.syvoto.A.B.T.A(bounds, collector);
        return collector.getConstraints();
    }

    private void scaleMovable(double ratio)
    {
        xA graph = ǥ();

        for (JB cursor = graph.V(); cursor.C(); cursor.B())
        {
            $B node = cursor.L();
            // scale only the nodes not yet placed
            if (!marks.B(node))
            {
                double x1 = graph.U(node) * ratio;
                double y1 = graph.P(node) * ratio;
                graph.B(node, x1, y1);
            }
        }
    }

    private double maxRadius()
    {
        double max = 0.0;

        xA graph = ǥ();
        // take the largest radius as a reference
        for (JB cursor = graph.V(); cursor.C(); cursor.B())
        {
            $B node = cursor.L();
            double x = graph.U(node);
            double y = graph.P(node);
            max = Math.max(max, Math.sqrt(x * x + y * y));
        }
        return max;
    }

    private void collectPeripheralNodes(double max, double distance)
    {
        com.syvoto.A.B.YA nodes = new com.syvoto.A.B.YA();
        xA graph = ǥ();
        // mark the nodes near the outer radius
        for (JB cursor = graph.V(); cursor.C(); cursor.B())
        {
            $B node = cursor.L();
            double x = graph.U(node);
            double y = graph.P(node);
            double radius = Math.sqrt(x * x + y * y);

            if (radius >= max - distance)
            {
                marks.A(node, true);
            }

            if (marks.B(node))
                nodes.add(node);
        }

        com.syvoto.A.B.X.A(nodes, new AngleComparator(graph));
        currentNodes = nodes;
    }


    private static final class AngleComparator implements Comparator<Object>
    {
        private final xA graph;

        public AngleComparator(xA graphData)
        {
            this.graph = graphData;
        }

        @Override
        public final int compare(Object leftNode, Object rightNode)
        {
            $B left = ($B)leftNode;
            $B right = ($B)rightNode;

            double at1 = Math.atan2(graph.P(left), graph.U(left));
            double at2 = Math.atan2(graph.P(right), graph.U(right));

            if (at1 < at2)
                return -1;

            if (at1 > at2)
                return 1;

            return 0;
        }
    }

    @Override
    @Deprecated
    @com.syvoto.A.A.h
    public void B(JB nodes, double distance)
    {
        xA graph = ǥ();

        marks = graph.Q();
        originalNodes = new com.syvoto.A.B.YA(nodes);

        gA triangulator = new gA(false);
        U parameters = new U();
        triangulator.A(parameters);
        triangulator.n(true);
        triangulator.B(new NodeSizer());
        triangulator.B(new WeightMarker(this));
        nodeCount = graph.E();

        if (!sequenced)
        {
            assignSlots(8, nodeCount);

            // few nodes are placed on the circle directly
            if (graph.E() <= 8 || graph.E() <= currentNodes.size())
            {
                w(Math.PI / graph.E());
                super.B(originalNodes.Z(), 0.0);
                currentNodes = originalNodes;
                return;
            }

            // place the sequence on the circle, then refine
            w(Math.PI / currentNodes.size());
            super.B(currentNodes.Z(), 0.0);

            // reset all positions
            clearPositions();

            double spacing = ǣ() / Math.sqrt(graph.E());

            runRefinementPass(triangulator, ǣ(), parameters, spacing);

            if (t.Ĺ != 0)
            {
                runInitialPass(triangulator, parameters);
                spacing = ǣ() / Math.sqrt(graph.E());
                runRefinementPass(triangulator, ǣ(), parameters, spacing);
            }
        }
        else
        {
            runInitialPass(triangulator, parameters);
            double spacing = ǣ() / Math.sqrt(graph.E());
            runRefinementPass(triangulator, ǣ(), parameters, spacing);
        }

        graph.A(marks);

        publishResult();
    }

    private void publishResult()
    {
        xA graph = ǥ();
        com.syvoto.A.B.e map = graph.C(PERIPHERAL_SEQUENCE_KEY);

        if (map != null && map instanceof com.syvoto.A.B.x)
        {
            com.syvoto.A.B.x dataMap = (com.syvoto.A.B.x) map;
            dataMap.A(graph, currentNodes);
        }
    }

    void clearPositions()
    {
        xA graph = ǥ();
        for (JB cursor = graph.V(); cursor.C(); cursor.B())
        {
            $B node = cursor.L();
            if (!marks.B(node))
            {
                graph.B(node, 0.0, 0.0);
            }
        }
    }
}
