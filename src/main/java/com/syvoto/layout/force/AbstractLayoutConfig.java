/*
 * Holds the nodes, ForceApplier and DistanceFunction for LayoutConfig implementations, leaves
 * execute to subclasses and makes reset do nothing.
 */
package com.syvoto.layout.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class AbstractLayoutConfig implements LayoutConfig
{
    protected List<Object> nodes = new ArrayList<>();
    protected ForceApplier mapper;
    protected DistanceFunction strategy;

    /**
     * Read-only view of the internal list that reflects later setNodes calls.
     */
    public List<Object> getNodes()
    {
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach this config; the old
     * entries are cleared before addAll, so a null list leaves it empty when addAll throws.
     */
    @Override
    public void setNodes(final List<Object> nodes)
    {
        this.nodes.clear();
        this.nodes.addAll(nodes);
    }

    public ForceApplier getMapper()
    {
        return mapper;
    }

    @Override
    public void setMapper(ForceApplier mapper)
    {
        this.mapper = mapper;
    }

    public DistanceFunction getStrategy()
    {
        return strategy;
    }

    @Override
    public void setStrategy(DistanceFunction strategy)
    {
        this.strategy = strategy;
    }

    @Override
    public void reset()
    {
        //noop
    }

    @Override
    public abstract void execute(LayoutContext context);

    public AbstractLayoutConfig()
    {
    }
}
