/*
 * Runs a list of chained layouters as one stage: on layout it links each item to the following
 * one, gives the last item this chain's own successor, and starts the first.
 */
package com.syvoto.layout.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines two or more {@link ChainedLayouter}s to a single stage.
 * This class connects all contained layouters, such that each one calls its successor, and then
 * calls the first one in the chain to start the layout process.
 */
public class LayoutChain extends LayoutStage {
    private List<Object> items;

    public LayoutChain() {
        super(null);
        items = new ArrayList<Object>();
    }

    /**
     * Create a chain implicitly and set its start and end.
     */
    public LayoutChain(ChainedLayouter first, ChainedLayouter last) {
        this();
        items.add(first);
        items.add(last);
    }

    public void prepend(ChainedLayouter stage) {
        items.add(0, stage);
    }

    /**
     * The live list is returned, so changes to it alter which layouters the next layout call
     * links.
     */
    public List<Object> getItems() {
        return items;
    }

    /**
     * Inserts a new layouter at the end of the sequence.
     *
     * @param stage new layouter to be the end of the sequence.
     */
    public void append(ChainedLayouter stage) {
        items.add(stage);
    }

    /**
     * Connects the layouters and runs the first one.
     *
     * @param gdp graph to layout
     */
    @Override
    public void visitGraph(GraphData gdp) {
        boolean stopRequested = GraphData.stopRequested;
        // Links are rebuilt on every call; with a single item the loop is skipped, and with none
        // itemAt(-1) makes ArrayList.get throw.
        for (int i = 0; i < items.size() - 1; ++i) {
            itemAt(i).setNext(itemAt(i + 1));
            if (stopRequested) return;
            if (stopRequested) break;
        }
        itemAt(items.size() - 1).setNext(getNext());
        itemAt(0).visitGraph(gdp);
    }

    private ChainedLayouter itemAt(int index) {
        return (ChainedLayouter) items.get(index);
    }
}
