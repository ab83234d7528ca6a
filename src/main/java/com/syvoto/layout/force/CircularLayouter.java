/*
 * Places the graph's nodes on a circle around a center point. visitGraph first picks the radius.
 * It then builds candidate points on a circle of radius plus offset and gives each candidate to
 * the nearest node by angle-penalized distance, and each node keeps only the first point it wins.
 * Unless cancelled, the nodes are then moved to their points, ordered around the circle by
 * AngleComparator, and respaced at equal angles. The chosen radius and the resulting order stay in
 * fields for getRadius and getNodeOrder, and a listener map, when set, has every placed node
 * marked true.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.GeometryUtil;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

import java.util.Comparator;

public class CircularLayouter implements LayoutHost
{
    /**
     * When non-null, gets true stored for each node that wins a target position in visitGraph.
     */
    private DataMap listener;
    private Point center = new Point(0, 0);
    /**
     * When true, visitGraph takes the radius from the node farthest from center; when false, it
     * uses fixedRadius.
     */
    boolean autoRadius = true;

    boolean cancelled = false;
    /**
     * Added to the radius only for the candidate circle and the comparator's reference point; the
     * final respacing uses radius alone.
     */
    double offset = 0;
    private double fixedRadius;
    /**
     * Rebuilt on every visitGraph call and null before the first one.
     */
    private NodeStack nodeOrder;
    /**
     * Radius chosen by the last visitGraph call.
     */
    double radius;

    public Point getCenter()
    {
        return center;
    }

    public void setCenter( Point center )
    {
        this.center = center;
    }

    boolean isAutoRadius()
    {
        return autoRadius;
    }

    void setAutoRadius( boolean autoRadius )
    {
        this.autoRadius = autoRadius;
    }

    public double getOffset()
    {
        return offset;
    }

    public void setOffset( double offset )
    {
        this.offset = offset;
    }

    void setFixedRadius( double radius )
    {
        fixedRadius = radius;
    }

    public NodeStack getNodeOrder()
    {
        return nodeOrder;
    }

    // Generates candidate points on the circle: the point at angle 0 first,
    // then points that repeatedly halve the angular step between them.
    private CoordinateList candidatePositions( GraphData graph, double radius, double centerX, double centerY )
    {
        final int flag = Constants.FLAG;
        CoordinateList positions;

        positions = new CoordinateList();
        positions.add( pointOnCircle( centerX, centerY, radius, 0, 0 ) );

        Node[] nodes;

        nodes = graph.getNodeArray();
        // Each round doubles steps and adds the odd multiples of PI/steps, which are exactly the
        // angles not yet produced, while steps < 2n. For three nodes steps goes 1, 2, 4, giving 0,
        // PI, PI/2, 3PI/2, PI/4, 3PI/4, 5PI/4 and 7PI/4: eight candidates.
        for( int steps = 1; steps < 2 * nodes.length; )
        {
            for( int i = 1; i < 2 * steps; i += 2 )
            {
                positions.add( pointOnCircle( centerX, centerY, radius, i, steps ) );

                // With Constants.FLAG nonzero only the first two candidates are returned.
                if( flag != 0 )
                {
                    return positions;
                }
            }
            steps <<= 1;
        }
        return positions;
    }

    /**
     * Cosine of the angle at (ax, ay) between the directions to (bx, by)
     * and to (cx, cy).
     */
    private double cosineOfAngle( double ax, double ay, double bx, double by, double cx, double cy )
    {
        // vectors a->b and a->c
        double ax1 = bx - ax;
        final double ay1 = by - ay;
        double ax2 = cx - ax;
        final double ay2 = cy - ay;

        // scalar product a1*a2
        final double dot = ax1 * ax2 + ay1 * ay2;

        // magnitudes
        ax1 = Math.sqrt( ax1 * ax1 + ay1 * ay1 );
        ax2 = Math.sqrt( ax2 * ax2 + ay2 * ay2 );

        // If either vector has zero length this is 0/0, i.e. NaN, and penalizedDistance then
        // yields NaN unless the two points coincide.
        return dot / ( ax1 * ax2 );
    }

    /**
     * Find the graph node whose center is closest to the given point, with the
     * distance weighted by the angle between point, node and circle center.
     */
    private Node nearestNode( final Point p, GraphData graph, Node[] nodes, DataMap visited, double centerX, double centerY )
    {
        final int flag = Constants.FLAG;
        Node nearest = null;
        double minDist = Double.MAX_VALUE;
        // A NaN distance never compares less than minDist, so if every distance is NaN the result
        // is null and visitGraph skips the candidate.
        for( int i = 0; i < nodes.length; i++ )
        {
            final Node b = nodes[i];
            // With Constants.FLAG nonzero the first node in the array is returned without any
            // distance check.
            if( flag != 0 )
            {
                return b;
            }
            double x = graph.getCenterX( b );
            double y = graph.getCenterY( b );
            final double cosineD =
                    cosineOfAngle( p.x, p.y, x, y, centerX, centerY );
            final double distance = penalizedDistance( p.x, p.y, x, y, cosineD );
            // The strict comparison keeps the earlier node in the array on ties.
            if( distance < minDist )
            {
                minDist = distance;
                nearest = b;
            }
        }
        return nearest;
    }

    /**
     * Straight distance from p to the center of b, used by halfMaxDistance.
     */
    private double distanceTo( GraphData graph, Node b, Point p )
    {
        return p.distanceTo( graph.getCenterX( b ), graph.getCenterY( b ) );
    }

    /**
     * Points on top of each other always score 0, before the cosine is looked at.
     */
    double penalizedDistance( final double x, final double y, final double x2, final double y2, final double cosineD )
    {
        final double distance = Point.distance( x, y, x2, y2 );
        if( distance == 0 )
        {
            return distance;
        }
        // A right angle gets the fixed PENALTY of 65537 whatever the distance.
        if( cosineD == 0 )
        {
            return PENALTY;
        }
        // Candidates whose angle cosine is neither 1 nor -1 get their distance scaled up.
        if( cosineD != 1 && cosineD != -1 )
        {
            // The factor is 1 + (0.04 / cosineD)^8, with an even exponent so the sign is
            // irrelevant. Cosine 0.5 gives about 1.0000000017, 0.04 gives 2 and 0.02 gives 257, so
            // only near-perpendicular candidates are pushed away.
            final double power = 1 + Math.pow( 4 / ( 100 * cosineD ), 8 );
            return distance * power;
        }
        return distance;
    }

    /**
     * The i1 == 0 shortcut keeps the first call, made with (0, 0), from computing 0/0, which would
     * give NaN coordinates.
     */
    private Point pointOnCircle( double centerX, double centerY, double radius, int i1, int i2 )
    {
        // The point lies at angle PI * i1 / i2
        final double multi = ( i1 == 0 ) ? 0d : ( Math.PI * i1 ) / i2;
        final double unitX = Math.cos( multi );
        final double unitY = Math.sin( multi );

        return new Point( centerX + unitX * radius, centerY + unitY * radius );
    }

    public double getRadius()
    {
        return radius;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    // When set, visitGraph does not move the nodes onto the circle.
    public void setCancelled( boolean cancelled )
    {
        this.cancelled = cancelled;
    }

    /**
     * Assigns targets greedily, then moves and respaces the nodes; nodeOrder and radius are
     * updated even when cancelled.
     */
    @Override
    public void visitGraph( GraphData graph )
    {
        final int flag = Constants.FLAG;
        final double cx = center.getX();
        final double cy = center.getY();
        if( autoRadius )
        {
            radius = maxDistanceFrom( graph, cx, cy );
            // With Constants.FLAG nonzero the computed value is replaced by fixedRadius.
            if( flag != 0 )
            {
                radius = fixedRadius;
            }
        }
        else
        {
            radius = fixedRadius;
        }

        // Candidate positions on the circle
        final CoordinateList candPositions = candidatePositions( graph, radius + offset, cx, cy );
        // Marks nodes that already own a target, so each node takes only the first candidate it is
        // nearest to.
        final DataMap visited = graph.createNodeMap();

        // Hold mapping of node -> target position
        final DataMap targets = graph.createNodeMap();
        try
        {
        final Node[] nodes = graph.getNodeArray();
        int count = 0;
        CoordinateIterator it;
        // Nodes enter in the order they win a candidate and are sorted by angle further down.
        nodeOrder = new NodeStack();

        final LayoutSession session = LayoutSession.forGraph( graph );
        // Candidates come coarse to fine, so the first nodes placed claim 0, PI, PI/2 and 3PI/2,
        // and later ones fill the gaps between.
        for( it = candPositions.cursor(); it.ok(); )
        {
            session.checkCancelled();
            if( flag != 0 || count > nodes.length )
            {
                break;
            }
            final Point p = (Point)it.current();
            // Find the node nearest to the candidate position
            final Node b = nearestNode( p, graph, nodes, visited, cx, cy );
            // Map node to the target position
            if( b != null )
            {
                // A node nearest to several candidates keeps only the first; the later candidates
                // stay empty.
                if( !visited.getBoolean( b ) )
                {
                    targets.set( b, p );
                    nodeOrder.add( b );
                    if( listener != null )
                    {
                        // The listener gets the same marks as visited, so callers can see which
                        // nodes were placed.
                        listener.setBoolean( b, true );
                    }
                    ++count;
                    // Mark mapped node as visited
                    visited.setBoolean( b, true );
                }
            }
            it.next();
        }
        // When cancelled and Constants.FLAG is zero, nodes keep their positions.
        if( ( flag != 0 || !cancelled ) && count > 0 )
        {
            // Move nodes to their assigned positions
            NodeCursor nc = graph.nodes();
            for( ; nc.ok(); nc.next() )
            {
                final Node b = nc.node();
                final Point p = (Point)targets.getObject( b );
                if( flag != 0 )
                {
                    break;
                }
                // Nodes that won no candidate keep their current center.
                if( p != null )
                {
                    graph.setCenter( b, p );
                }
            }
            // sort node order according to their new angles.
            if( flag == 0 )
            {
                // The reference point is the leftmost point of the candidate circle, (cx - (radius
                // + offset), cy), from which AngleComparator sweeps.
                nodeOrder.sort( new AngleComparator( targets, cx - ( radius + offset ), cy ) );
            }

            // Distribute the ordered nodes evenly on the circle
            final Node first = nodeOrder.firstNode();
            final NodeCursor orderCursor = nodeOrder.cursor();
            final double firstAngle = Math.atan2( graph.getY( first ) - cy, graph.getX( first ) - cx );
            // With 4 ordered nodes the step is 360 / 4 = 90 degrees, i.e. PI/2 radians, so the
            // nodes sit at firstAngle, +PI/2, +PI and +3PI/2.
            final double angleDelta = GeometryUtil.degreesToRadians( 360.0 / orderCursor.size() );
            double currentAngle = firstAngle;
            for( orderCursor.toFirst();
                 orderCursor.ok();
                 orderCursor.next(), currentAngle += angleDelta )
            {
                final double newX = cx + radius * Math.cos( currentAngle );
                final double newY = cy + radius * Math.sin( currentAngle );
                // This overwrites the center set above for every ordered node, now at distance
                // radius without offset.
                graph.setCenterXY( orderCursor.node(), newX, newY );
                if( flag != 0 )
                {
                    return;
                }
            }
        }

        }
        finally
        {
        // Both maps came from graph.createDataMap and are handed back when visitGraph ends.
        graph.disposeNodeMap( targets );
        graph.disposeNodeMap( visited );
        }
    }

    /**
     * Half of the largest distance between the centers of any two nodes.
     */
    private double halfMaxDistance( GraphData graph )
    {
        final int flag = Constants.FLAG;
        double maxDistance = 0.0;
        final Node[] nodes = graph.getNodeArray();
        for( int i = 0; i < nodes.length; i++ )
        {
            final Point testPoint = graph.getCenter( nodes[i] );
            // Each pair is compared once because j starts at i + 1. Nodes at (0,0), (6,8) and
            // (3,0) give a largest distance of 10 and a result of 5; zero or one node gives 0.
            for( int j = i + 1; j < nodes.length; j++ )
            {
                final double currentDist = distanceTo( graph, nodes[j], testPoint );
                maxDistance = Math.max( maxDistance, currentDist );
                if( flag != 0 )
                {
                    break;
                }
            }
            if( flag != 0 )
            {
                break;
            }
        }
        return maxDistance / 2d;
    }

    // Largest distance of a node center from the given point
    private double maxDistanceFrom( GraphData graph, double centerX, double centerY )
    {
        final int flag = Constants.FLAG;
        double dist = 0;
        // Returns 0 for an empty graph; centers (3,4) and (-6,8) around (0,0) give max(5, 10) =
        // 10.
        for( final NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
        {
            dist = Math.max( dist, graph.getCenter( nc.node() ).distanceTo( centerX, centerY ) );
            if( flag != 0 )
            {
                break;
            }
        }
        return dist;
    }

    public void setListener( DataMap listener )
    {
        this.listener = listener;
    }

    /**
     * Orders nodes by their target positions around the circle.
     */
    private static class AngleComparator implements Comparator<Object>
    {
        private DataMap nodeInfo;
        private final double centerX;
        private final double centerY;

        public AngleComparator( final DataMap nodeInfo, final double centerX, final double centerY )
        {
            this.nodeInfo = nodeInfo;
            this.centerX = centerX;
            this.centerY = centerY;
        }

        /**
         * Every node in nodeOrder got a target in visitGraph, so this lookup finds a point for
         * each one sorted.
         */
        private Point asPoint( final Object o )
        {
            return (Point)nodeInfo.getObject( o );
        }

        /**
         * Sweeps the circle from the reference point: points with y at or below centerY come first
         * by growing distance, then the rest by shrinking distance. On each half, chord length
         * grows steadily with angle, so distance stands in for angle. For radius 10 around the
         * origin and reference (-10, 0), (0,-10) at 14.1 precedes (10,0) at 20, which precedes
         * (0,10) at 14.1.
         */
        @Override
        public int compare( final Object a, final Object b )
        {
            final Point nb = asPoint( a );
            final Point nb1 = asPoint( b );
            // only the first point lies at or before centerY
            if( ( nb.y <= centerY && nb1.y > centerY ) )
            {
                return -1;
            }
            // only the second point lies at or before centerY
            else if( ( nb.y > centerY && nb1.y <= centerY ) )
            {
                return 1;
            }
            else
            {
                final double distanceA;
                final double distanceB;
                distanceA = Point.distance( nb.x, nb.y, centerX, centerY );
                distanceB = Point.distance( nb1.x, nb1.y, centerX, centerY );
                // Both points beyond centerY: the farther one comes first, walking back toward the
                // reference.
                if( nb.y > centerY && nb1.y > centerY )
                {
                    if( distanceA > distanceB )
                    {
                        return -1;
                    }
                    if( distanceA < distanceB )
                    {
                        return 1;
                    }
                    return 0;
                }
                else
                {
                    if( distanceA > distanceB )
                    {
                        return 1;
                    }
                    if( distanceA < distanceB )
                    {
                        return -1;
                    }
                    return 0;
                }
            }
        }
    }

    /** Distance returned for a candidate whose angle cosine is zero. */
    private static final double PENALTY = 1 + ( 1 << 16 );
}
