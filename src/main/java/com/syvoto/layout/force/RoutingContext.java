/*
 * What a force run consists of: the forces that act on each node, the stages that run before the
 * iterations, in each iteration (before and after the nodes move) and after them, and the grid
 * slot solvers; plus the run's switches and default edge length.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.TypedKey2;

import java.util.ArrayList;
import java.util.List;

class RoutingContext {
    /** Edge key: a preferred length per edge. */
    static final TypedKey2<Double> EDGE_LENGTH_KEY = new TypedKey2<Double>(RoutingContext.class, "EdgeLengthKey");

    private final List<Force> obstacles = new ArrayList<>();
    private final List<LayoutStage> beforeStages = new ArrayList<>();
    private final List<LayoutStage> stages = new ArrayList<>();
    private final List<LayoutStage> postStepStages = new ArrayList<>();
    private final List<LayoutStage> afterStages = new ArrayList<>();
    private final List<SlotSolver> slotSolvers = new ArrayList<>();
    private boolean enabled = true;
    private boolean active = true;
    private double defaultRadius = 50;

    void addObstacle(Force force) {
        obstacles.add(force);
    }

    void removeObstacle(Force force) {
        obstacles.remove(force);
    }

    List<Force> getObstacles() {
        return obstacles;
    }

    void addBeforeStage(LayoutStage stage) {
        beforeStages.add(stage);
    }

    void addStage(LayoutStage stage) {
        stages.add(stage);
    }

    void addPostStepPhase(LayoutStage stage) {
        postStepStages.add(stage);
    }

    void addAfterStage(LayoutStage stage) {
        afterStages.add(stage);
    }

    void addSlotSolver(SlotSolver solver) {
        slotSolvers.add(solver);
    }

    List<LayoutStage> getBeforeStages() {
        return beforeStages;
    }

    List<LayoutStage> getStages() {
        return stages;
    }

    List<LayoutStage> getPostStepStages() {
        return postStepStages;
    }

    List<LayoutStage> getAfterStages() {
        return afterStages;
    }

    List<SlotSolver> getSlotSolvers() {
        return slotSolvers;
    }

    /** Whether the node steps of an iteration are handed out in batches. */
    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether the start positions are scaled to the default edge length before the run. */
    boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /** The preferred edge length of edges that have none of their own. */
    double getDefaultRadius() {
        return defaultRadius;
    }

    void setDefaultRadius(double defaultRadius) {
        this.defaultRadius = defaultRadius;
    }
}
