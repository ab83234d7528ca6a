/*
 * Binds a node label layout to its owner node in one of two ways: by a box placement, or by a
 * point plus placement constraints. PortSide does all of the work. The shorter constructors only
 * set the fixed flag to false by default.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.Point;

public class LabelLayoutBinding extends PortSide
{
    public LabelLayoutBinding( BoxPlacement position, Object ownerNode, Anchorable layout )
    {
        this( position, ownerNode, layout, false );
    }

    public LabelLayoutBinding( BoxPlacement position, Object ownerNode, Anchorable layout, boolean isFixed )
    {
        super( position, ownerNode, layout, isFixed );
    }

    public LabelLayoutBinding( Point location, PortConstraint placementConstraints, Object ownerNode, Anchorable layout )
    {
        this( location, placementConstraints, ownerNode, layout, false );
    }

    public LabelLayoutBinding( Point location, PortConstraint placementConstraints, Object ownerNode, Anchorable layout, boolean isFixed )
    {
        super( location, placementConstraints, ownerNode, layout, isFixed );
    }
}
