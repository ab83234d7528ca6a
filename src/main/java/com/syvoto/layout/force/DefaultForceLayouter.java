/*
 * Runs a force-directed layout on a layout graph: the force model registers its forces and
 * stages with a run, the node steps are repeated until the damping policy is satisfied, and the
 * computed positions are written back as node centers. After each iteration the damping value
 * slows the nodes down (speed (1 - damping)^2), so the moves die out as the damping nears 1. By
 * default the schedule stops after 1000 iterations or 30 seconds.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.EdgeCursor;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

import java.util.ArrayList;
import java.util.List;

public class DefaultForceLayouter implements LayoutHost {
    private Layouter model;
    private final DampingSchedule schedule = new DampingSchedule();
    private DampingPolicy damping = schedule;
    private LayoutConfig step = new BlockShuffleLayouter();
    private long seed = 42L;
    private double nodeDistance = 10;
    private final List<Force> forces = new ArrayList<>();
    private final List<LayoutStage> beforeStages = new ArrayList<>();
    private final List<LayoutStage> stages = new ArrayList<>();

    DefaultForceLayouter() {
        this(new ForceDirectedLayouter());
    }

    DefaultForceLayouter(Layouter model) {
        this.model = model;
        schedule.setMaxIterations(1000);
    }

    /**
     * With organic set, the force model is OrganicLayouter's (without groups); otherwise
     * ForceDirectedLayouter's.
     */
    public DefaultForceLayouter(boolean organic) {
        this(organic ? new OrganicLayouter(false) : new ForceDirectedLayouter());
    }

    /**
     * Sets the iteration limit of the damping schedule (0: none).
     */
    public void setMaxIterations(int maxIterations) {
        schedule.setMaxIterations(maxIterations);
    }

    /**
     * Sets the time limit of the damping schedule in milliseconds (0: none).
     */
    public void setMaxTime(long maxTime) {
        schedule.setMaxTime(maxTime);
    }

    Layouter getModel() {
        return model;
    }

    void setModel(Layouter model) {
        this.model = model;
    }

    DampingPolicy getDamping() {
        return damping;
    }

    void setDamping(DampingPolicy damping) {
        this.damping = damping;
    }

    LayoutConfig getStep() {
        return step;
    }

    void setStep(LayoutConfig step) {
        this.step = step;
    }

    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    public double getNodeDistance() {
        return nodeDistance;
    }

    public void setNodeDistance(double nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    /**
     * Forces and stages added here take part in every run besides the model's.
     */
    void addForce(Force force) {
        forces.add(force);
    }

    void removeForce(Force force) {
        forces.remove(force);
    }

    void addBeforeStage(LayoutStage stage) {
        beforeStages.add(stage);
    }

    void addStage(LayoutStage stage) {
        stages.add(stage);
    }

    void removeStage(LayoutStage stage) {
        stages.remove(stage);
    }

    @Override
    public void visitGraph(GraphData graph) {
        if (graph.nodeCount() == 0) {
            return;
        }
        RoutingContext routing = new RoutingContext();
        model.doLayout(routing);
        forces.forEach(routing::addObstacle);
        beforeStages.forEach(routing::addBeforeStage);
        stages.forEach(routing::addStage);
        for (SlotSolver solver : routing.getSlotSolvers()) {
            solver.initSlots(graph);
        }
        LayoutData data = new LayoutData(graph, routing.getDefaultRadius());
        for (LayoutData.NodeState state : data.getNodes()) {
            state.setFactor(0);
        }
        LayoutContext context = new LayoutContext(routing, data, seed, routing.getDefaultRadius(), nodeDistance);
        if (routing.isActive()) {
            scaleStart(data, context);
        }
        run(routing.getBeforeStages(), context, data);

        List<Object> forces = new ArrayList<>(routing.getObstacles());
        step.reset();
        step.setNodes(forces);
        step.setMapper(new ProportionalMover(routing.getDefaultRadius()));
        step.setStrategy(new ProfileCostFunction());
        while (!damping.isSatisfied(context)) {
            run(routing.getStages(), context, data);
            step.execute(context);
            run(routing.getPostStepStages(), context, data);
            context.flush();
            context.setMagnitude(damping.evaluate(context));
            double speed = (1 - context.magnitude()) * (1 - context.magnitude());
            for (LayoutData.NodeState state : data.getNodes()) {
                if (state.getSpeed() > 0) {
                    state.setSpeed(Math.max(speed, Double.MIN_VALUE));
                }
            }
        }
        run(routing.getAfterStages(), context, data);

        new AbstractLayoutStage.PositionApplier(data, graph).apply();
        for (SlotSolver solver : routing.getSlotSolvers()) {
            solver.applySlots(graph);
        }
    }

    private static void run(List<LayoutStage> stages, LayoutContext context, LayoutData data) {
        for (LayoutStage stage : new ArrayList<>(stages)) {
            stage.process(context, data);
        }
    }

    /**
     * Spreads coinciding start positions with the run's random source and scales the positions
     * about their center so that the mean edge is as long as the preferred one.
     */
    private static void scaleStart(LayoutData data, LayoutContext context) {
        double spread = context.getEdgeSpacing();
        for (LayoutData.NodeState s : data.getNodes()) {
            s.setX(s.getX() + context.random().nextDouble(-1, 1) * spread * 0.01);
            s.setY(s.getY() + context.random().nextDouble(-1, 1) * spread * 0.01);
        }
        double sum = 0;
        int n = 0;
        for (EdgeCursor ec = data.getGraph().edges(); ec.ok(); ec.next()) {
            LayoutData.NodeState s = data.getState(ec.edge().source());
            LayoutData.NodeState t = data.getState(ec.edge().target());
            if (s != t) {
                double dx = s.getX() - t.getX();
                double dy = s.getY() - t.getY();
                sum += Math.sqrt(dx * dx + dy * dy);
                n++;
            }
        }
        if (n == 0 || sum == 0) {
            return;
        }
        double factor = spread / (sum / n);
        Vector2 c = data.getCenter();
        for (LayoutData.NodeState s : data.getNodes()) {
            s.setX(c.getX() + (s.getX() - c.getX()) * factor);
            s.setY(c.getY() + (s.getY() - c.getY()) * factor);
        }
    }
}
