/*
 * Visitor over the partition cells: init gets the layout context and the sink to register
 * obstacles with, the visit methods are called per cell, dispose ends the run.
 */
package com.syvoto.layout.portgroups;

import java.util.List;

/**
 * Visits the cells of the routing partition.
 */
public interface NodeVisitor {

    void init(LayoutContext context, LayoutSink sink);

    void visitNode(Node node);

    void visitNodeList(Node node, List<Object> list);

    void visit(Node node);

    void dispose();
}
