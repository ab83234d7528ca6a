/*
 * Force that pulls a node toward an anchor point once it is farther away than threshold minus
 * strength.
 */
package com.syvoto.layout.force;

class EdgeLengthConstraint implements Force
{
    /**
     * At the default of 0 computeDisplacement never writes to result.
     */
    private double strength = 0;
    private double threshold = 0;
    private Vector2 anchor = new Point3();

    public EdgeLengthConstraint()
    {
    }

    public EdgeLengthConstraint( Vector2 anchor, double strength, double threshold )
    {
        this.strength = strength;
        this.threshold = threshold;
        this.anchor = anchor;
    }

    public double getStrength()
    {
        return strength;
    }

    public void setStrength( double strength )
    {
        this.strength = strength;
    }

    public double getThreshold()
    {
        return threshold;
    }

    public void setThreshold( double threshold )
    {
        this.threshold = threshold;
    }

    public Vector2 getAnchor()
    {
        return anchor;
    }

    public void setAnchor( Vector2 anchor )
    {
        this.anchor = anchor;
    }

    /**
     * Nothing is written while strength or range is not positive or the node lies within range.
     * Beyond it, result gets a step toward the anchor of length (distance - range) / strength.
     * Anchor (10, 0), a node at (0, 0), threshold 6 and strength 2 give range 4 and a step of (3,
     * 0).
     */
    @Override
    public Vector2 computeDisplacement( final ForceNode node, final LayoutContext context, final ForceResult result )
    {
        final Vector2 vec = node.getPosition();
        final double ax = anchor.getX() - vec.getX();
        final double ay = anchor.getY() - vec.getY();
        final double distance = Math.sqrt( ax * ax + ay * ay );
        final double range = threshold - strength;
        if( strength <= 0 || range <= 0 || distance < range )
        {
            return result;
        }

        final double normDistance = ( distance - range ) / strength;

        final double deltaX = ax / distance * normDistance;
        final double deltaY = ay / distance * normDistance;

        result.setX( deltaX );
        result.setY( deltaY );
        result.setZ( 0 );
        return result;
    }
}
