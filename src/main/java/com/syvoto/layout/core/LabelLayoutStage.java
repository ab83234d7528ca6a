/*
 * Gathers group nodes into an ElementBuffer before a successor layout runs, hides the group and id
 * providers from that successor, then restores them and hands the buffer's graph to the
 * GroupingDelegate. collectLabels must run before saveProviders because it reads the very
 * providers that saveProviders removes. restoreProviders runs before finishCollection so the graph
 * has them back when options.apply receives it. The buffer and saved-provider fields are the state
 * shared between the two halves, so applyLayout and undoLayout must be called as a pair, as layout
 * does around the successor.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;

import java.util.HashSet;

/**
 * Chained {@link LayoutStage} that collects the group nodes whose labels are laid out.
 * The attribute {@link PortAssignment#group} has to be set prior to the invocation of this stage,
 * otherwise nothing is collected. Furthermore the attributes {@link PortAssignment#nodeId} and
 * {@link PortAssignment#parentNodeId} are used.
 */
public class LabelLayoutStage extends LayoutStage {
    private ElementBuffer labelCollector;
    /** The graph whose group nodes labelCollector holds. */
    private NodeComparator collectedGraph;
    private EdgeMap2 groupKey;
    private EdgeMap2 nodeIdKey, parentIdKey;
    /**
     * Its enabled flag chooses between collecting every group node and only parent ones; the
     * constructor switches it on, so all group nodes are collected by default.
     */
    private GroupingDelegate options = new GroupingDelegate(null);

    /**
     * Creates an instance which is not connected to a successor.
     */
    public LabelLayoutStage() {
        this(null);
    }

    /**
     * Creates an instance which is connected to a successor that will be called from this instance.
     *
     * @param next successor to be called after this instance's work is done. May be null.
     */
    public LabelLayoutStage(LayoutHost next) {
        super(null);
        options.setEnabled(true);
        setNext(next);
    }

    /**
     * Checks if all group nodes are collected.
     *
     * @return true if all group nodes are collected, false if only group nodes that are parents of other nodes are.
     */
    public boolean isEnabled() {
        return options.isEnabled();
    }

    /**
     * Sets if all group nodes are collected.
     *
     * @param enabled true to collect all group nodes, false to collect only those that are parents of other nodes.
     */
    public void setEnabled(boolean enabled) {
        options.setEnabled(enabled);
    }

    /**
     * Collects the labels and removes the grouping providers from the graph.
     *
     * @param gdp graph data
     */
    public void applyLayout(GraphData gdp) {
        collectLabels(gdp);
        saveProviders(gdp);
    }

    /**
     * Restores the grouping providers and hands the collected labels on.
     *
     * @param gdp graph data
     */
    public void undoLayout(GraphData gdp) {
        restoreProviders(gdp);
        finishCollection();
    }

    void collectLabels(NodeComparator ns) {
        boolean stopRequested = GraphData.stopRequested;

        EdgeMap2 pgf = ns.getDataProvider(PortAssignment.group);
        // Without a group provider nothing is collected and labelCollector keeps its current
        // value.
        if (pgf == null)// optional
            return;

        final boolean layoutAll = isEnabled();
        // When only parents count, every node's parentNodeId value goes into this set, and a group
        // node is kept only if its own nodeId is in it. Example: group A with id g1, node B with
        // parent g1, group C with id g2 and no children gives A collected and C skipped. HashSet
        // accepts null, so a null parent id matches a group with a null node id.
        final HashSet<Object> publicIds = new HashSet<Object>();

        EdgeMap2 parentIds, nodeIds = null;
        collect:
        {
            if (!layoutAll) {
                parentIds = ns.getDataProvider(PortAssignment.parentNodeId);
                for (NodeCursor nc = ns.nodes(); nc.ok(); ) {
                    publicIds.add(parentIds.getObject(nc.current()));
                    nc.next();
                    if (stopRequested) return;
                }
            }
            // A new buffer is created on every call, replacing any earlier one not yet consumed by
            // finishCollection.
            labelCollector = new ElementBuffer(ns);
            collectedGraph = ns;
            nodeIds = ns.getDataProvider(PortAssignment.nodeId);
        }

        for (NodeCursor nc = ns.nodes(); nc.ok(); ) {
            Node c = nc.node();

            if (pgf.asBoolean(c)) {
                if (layoutAll || publicIds.contains(nodeIds.getObject(c)))
                    labelCollector.add(c);
            }
            nc.next();
            if (stopRequested) break;
        }
    }

    void finishCollection() {
        if (labelCollector != null) {
            // The buffer is flushed before its data is passed to the delegate; clearing the field
            // afterwards makes a second call do nothing.
            labelCollector.flush();
            options.apply(((GraphData) collectedGraph));
            labelCollector = null;
        }
    }

    /**
     * Gets the properties used to choose the label candidates.
     *
     * @return the properties
     */
    public LabelPlacer getSettings() {
        return options.getGrouping();
    }

    /**
     * Sets the properties used to select the label candidates.
     *
     * @param value the properties
     */
    public void setSettings(LabelPlacer value) {
        options.setGrouping(value);
    }

    // method to save, restore DataProviders
    void saveProviders(NodeComparator ns) {
        // References are kept before removal so restoreProviders puts back exactly the providers
        // that were present, and absent ones stay absent.
        groupKey = ns.getDataProvider(PortAssignment.group);
        nodeIdKey = ns.getDataProvider(PortAssignment.nodeId);
        parentIdKey = ns.getDataProvider(PortAssignment.parentNodeId);
        if (groupKey != null) ns.removeDataProvider(PortAssignment.group);
        if (nodeIdKey != null) ns.removeDataProvider(PortAssignment.nodeId);
        if (parentIdKey != null) ns.removeDataProvider(PortAssignment.parentNodeId);
    }

    void restoreProviders(NodeComparator ns) {
        if (groupKey != null) ns.addDataProvider(PortAssignment.group, groupKey);
        if (nodeIdKey != null) ns.addDataProvider(PortAssignment.nodeId, nodeIdKey);
        if (parentIdKey != null) ns.addDataProvider(PortAssignment.parentNodeId, parentIdKey);
        // Clearing the fields stops a later restore from reinstating providers saved in an earlier
        // run.
        groupKey = null;
        nodeIdKey = parentIdKey = null;
    }


    /**
     * Collects the labels, runs the successor and hands the collected labels on.
     *
     * @param gdp graph data
     */
    @Override
    public void visitGraph(GraphData gdp) {
        // Without a successor nothing happens at all: no collection and no call to the delegate.
        if (null == getNext()) return;

        collectLabels(gdp);
        saveProviders(gdp);

        getNext().visitGraph(gdp);

        restoreProviders(gdp);
        finishCollection();
    }
}
