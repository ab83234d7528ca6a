/*
 * Contract for a layout step that is given nodes, a ForceApplier and a DistanceFunction, then
 * executed on a LayoutContext.
 */
package com.syvoto.layout.force;

import java.util.List;

interface LayoutConfig
{
    public void execute( final LayoutContext context );

    public void setMapper( final ForceApplier mapper );

    public void setNodes( final List<Object> nodes );

    public void setStrategy( final DistanceFunction strategy );

    public void reset( );
}
