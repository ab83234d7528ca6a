/*
 * Provides a NodeVisitor whose visits do nothing, so subclasses override only the visits they
 * need. The getters return null before init and after dispose.
 */
package com.syvoto.layout.portgroups;

import java.util.List;

/**
 * Base implementation whose visit methods do nothing; it keeps the layout context
 * and sink passed to init until dispose is called.
 */
public abstract class RouterBase implements NodeVisitor {
    private LayoutContext layoutGraph;
    private LayoutSink context;

    protected LayoutSink getContext() {
        return context;
    }

    protected LayoutContext getLayoutGraph() {
        return layoutGraph;
    }

    @Override
    public void visitNode(Node p) {

    }

    @Override
    public void visitNodeList(Node p, List<Object> lst) {

    }

    @Override
    public void visit(Node p) {

    }

    @Override
    public void init(LayoutContext layoutContext, LayoutSink sink) {
        layoutGraph = layoutContext;
        context = sink;
    }

    @Override
    public void dispose() {
        layoutGraph = null;
        context = null;
    }
}
