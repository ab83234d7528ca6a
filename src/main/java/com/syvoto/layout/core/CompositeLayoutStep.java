/*
 * Runs an ordered list of layout steps one after another on the same GraphData, so each step sees
 * the changes made by the ones before it. addStep and addAllSteps append to the end, and the list
 * can be read, replaced or cleared.
 */
package com.syvoto.layout.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CompositeLayoutStep implements LayoutHost {
    /**
     * getSteps returns this list itself, and setSteps stores the caller's list itself. Outside
     * changes to either therefore alter what visitGraph runs.
     */
    List<LayoutHost> steps = new ArrayList<>();

    public CompositeLayoutStep() {
    }

    @Override
    public void visitGraph(GraphData gd) {
        boolean stopRequested = GraphData.stopRequested;
        if(this.steps.size() > 0) {
            Iterator iterator = this.steps.iterator();

            while(iterator.hasNext()) {
                LayoutHost step = (LayoutHost)iterator.next();
                step.visitGraph(gd);
                if(stopRequested) {
                    break;
                }
            }
        }

    }

    public void addStep(LayoutHost step) {
        // Adding at index size() appends the step after all existing ones.
        this.steps.add(this.steps.size(), step);
    }

    public void addAllSteps(Collection<LayoutHost> steps) {
        boolean stopRequested = GraphData.stopRequested;
        Iterator iterator = steps.iterator();

        while(iterator.hasNext()) {
            LayoutHost tmpSteps = (LayoutHost)iterator.next();
            this.steps.add(this.steps.size(), tmpSteps);
            if(stopRequested) {
                break;
            }
        }

    }

    public List<LayoutHost> getSteps() {
        return this.steps;
    }

    public void setSteps(List<LayoutHost> steps) {
        this.steps = steps;
    }

    public void clearSteps() {
        // After setSteps, this also empties the list the caller passed in.
        this.steps.clear();
    }
}
