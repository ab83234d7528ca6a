/*
 * Represents a line segment between two points in homogeneous BigInteger coordinates and answers
 * exact containment and intersection queries through a GeometryKernel. The constructor derives the
 * direction coefficients and the endpoints in x order once. containsPoint builds on the kernel's
 * orientation test and x order, intersects and intersection on sideOf, and intersection falls
 * through to intersectionPoint for proper crossings.
 */
package com.syvoto.layout.labeling;

import java.math.BigInteger;
import java.util.Comparator;

class Segment
{
	private final HomogeneousPoint start;
	private final HomogeneousPoint end;
	private final BigInteger coefA;
	private final BigInteger coefB;

	private final HomogeneousPoint minPoint;
	private final HomogeneousPoint maxPoint;

	private final GeometryKernel ordering;

	public Segment (HomogeneousPoint start, HomogeneousPoint end, GeometryKernel ordering)
	{
		this.start = start;
		this.end = end;
		// coefA and coefB are the x and y differences end minus start, scaled by both weights:
		// start (1,2) and end (4,6), both of weight 1, give 3 and 4.
		coefA = end.getXNumerator( ).multiply( start.getWeight( ) ).subtract(
				start.getXNumerator( ).multiply( end.getWeight( ) ) );
		coefB = end.getYNumerator( ).multiply( start.getWeight( ) ).subtract(
				start.getYNumerator( ).multiply( end.getWeight( ) ) );

		this.ordering = ordering;

		// minPoint and maxPoint hold the endpoints in the kernel's x order for the range test in
		// containsPoint; on a tie end becomes minPoint.
		if (ordering.xComparator( ).compare( start, end ) < 0)
		{
			minPoint = start;
			maxPoint = end;
		}
		else
		{
			minPoint = end;
			maxPoint = start;
		}
	}

	public HomogeneousPoint getStart ()
	{
		return start;
	}

	public HomogeneousPoint getEnd ()
	{
		return end;
	}

	public BigInteger getCoefA ()
	{
		return coefA;
	}

	public BigInteger getCoefB ()
	{
		return coefB;
	}

	public boolean isDegenerate ()
	{
		// Both coefficients zero means start and end describe the same point.
		return coefA.signum( ) == 0 && coefB.signum( ) == 0;
	}

	/**
	 * A point lies on the segment when it is collinear with start and end and falls between
	 * minPoint and maxPoint in x order, both ends included.
	 */
	public boolean containsPoint (HomogeneousPoint point)
	{
		if (isDegenerate( ))
			return start.equals( point );

		HomogeneousPoint s = getStart( );
		HomogeneousPoint t = getEnd( );

		if (ordering.orientation( s, t, point ) != 0)
			return false;

		Comparator xOrder = ordering.xComparator( );
		return xOrder.compare( minPoint, point ) <= 0
				&& xOrder.compare( point, maxPoint ) <= 0;
	}

	public boolean intersects (Segment segment)
	{
		if (isDegenerate( ))
			return segment.containsPoint( start );
		if (segment.isDegenerate( ))
			return containsPoint( segment.getStart( ) );

		// se and te are the sides of the other segment's endpoints relative to this one, ss and ts
		// the reverse; a side of 0 counts as touching, so endpoint contact is reported as
		// intersecting.
		int se = ordering.sideOf( this, segment.getStart( ) );
		int te = ordering.sideOf( this, segment.getEnd( ) );

		int ss = ordering.sideOf( segment, getStart( ) );
		int ts = ordering.sideOf( segment, getEnd( ) );

		// The case of overlapping segments is special
		if (se == 0 && te == 0)
		{
			return segment.containsPoint( getStart( ) )
					|| segment.containsPoint( getEnd( ) )
					|| containsPoint( segment.getStart( ) )
					|| containsPoint( segment.getEnd( ) );
		}

		// Both segments must separate the edge points of the other
		return se != te && ss != ts;
	}

	/**
	 * Returns the degenerate point if it lies on the other segment, for collinear overlap the
	 * first of s, t, p, q found on the other segment, the computed crossing when each segment
	 * separates the other's endpoints, and null otherwise.
	 */
	public HomogeneousPoint intersection (Segment other)
	{
		HomogeneousPoint s = start;
		HomogeneousPoint t = end;
		HomogeneousPoint p = other.getStart( );
		HomogeneousPoint q = other.getEnd( );

		if (isDegenerate( ))
		{
			return other.containsPoint( s ) ? s : null;
		}
		if (other.isDegenerate( ))
		{
			return containsPoint( p ) ? p : null;
		}

		int se = ordering.sideOf( this, other.getStart( ) );
		int te = ordering.sideOf( this, other.getEnd( ) );

		int ss = ordering.sideOf( other, getStart( ) );
		int ts = ordering.sideOf( other, getEnd( ) );

		// The case of overlapping segments is special
		if (se == 0 && te == 0)
		{
			if (other.containsPoint( s ))
				return s;
			else if (other.containsPoint( t ))
				return t;
			else if (containsPoint( p ))
				return p;
			else if (containsPoint( q ))
				return q;
			else
				return null;
		}

		// Both segments must separate the edge points of the other
		if (se != te && ss != ts)
			return intersectionPoint( other );
		else
			return null;
	}

	/**
	 * Solves the two line equations by Cramer's rule without checking the segment extents; null
	 * when det is zero, as for parallel lines. For s=(0,0), t=(2,2), p=(0,2), q=(2,0), all weights
	 * 1: det=8, detA=0, detB=4, giving numerators (8, 8) over 8, the point (1,1).
	 */
	public HomogeneousPoint intersectionPoint (Segment other)
	{
		HomogeneousPoint s = start;
		HomogeneousPoint t = end;
		HomogeneousPoint p = other.getStart( );
		HomogeneousPoint q = other.getEnd( );

		BigInteger det = coefB.multiply( other.getCoefA( ) ).subtract(
				other.getCoefB( ).multiply( coefA ) );

		if (det.signum( ) == 0)
			return null;

		BigInteger detA = t.getXNumerator( ).multiply( s.getYNumerator( ) ).subtract(
				s.getXNumerator( ).multiply( t.getYNumerator( ) ) );
		BigInteger detB = q.getXNumerator( ).multiply( p.getYNumerator( ) ).subtract(
				p.getXNumerator( ).multiply( q.getYNumerator( ) ) );

		BigInteger axDet = detB.multiply( coefA ).subtract(
				detA.multiply( other.getCoefA( ) ) );
		BigInteger ayDet = detB.multiply( coefB ).subtract(
				detA.multiply( other.getCoefB( ) ) );

		return new HomogeneousPoint( axDet, ayDet, det );
	}

	/**
	 * Endpoints are compared in order, so a segment and its reverse are not equal; hashCode
	 * follows the same order.
	 */
	@Override
	public boolean equals (Object object)
	{
		if (object == this)
			return true;
		if (!(object instanceof Segment))
			return false;

		Segment other = (Segment) object;
		return other.getStart( ).equals( start ) && other.getEnd( ).equals( end );
	}

	@Override
	public int hashCode ()
	{
		return 31 * start.hashCode( ) + end.hashCode( );
	}

	@Override
	public String toString ()
	{
		return "[S: " + start + " - T:" + end + ']';
	}

}
