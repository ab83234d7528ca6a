/*
 * Holds edge routing options, with defaults set in the field initializers and the constructor. The
 * numeric setters reject negative values with IllegalArgumentException, while the line type and
 * the boolean flags are stored without checks. copy builds a fresh instance and transfers every
 * value through the setters.
 */
package com.syvoto.layering.simplex;

/**
 * Holds the settings used for routing edges.
 */
public class EdgeRouterSettings
{
	private double minFirstSegmentLength = 10d;
	private double minLastSegmentLength = 15d;
	private double minLength = 20d;
	private double minSegmentLength = 20d;

	/**
	 * Defaults to a set holding only POLYLINE; setLineType stores any reference, null included.
	 */
	private RoutingStyleSet lineType;

	private double minSlope = 0.3d;

	private double minDistance = 10d;

	private boolean directed = false;

	private boolean alternating = false;

	/**
	 * Stored as the enum's int value and turned back into a constant by EdgeDirectedness.fromValue
	 * on every read.
	 */
	private int recursiveEdgeStyle = EdgeDirectedness.OFF.getValue();

    private boolean bundled = false;

	public EdgeRouterSettings()
	{
		this.lineType = new RoutingStyleSet(RoutingStyle.POLYLINE);
	}

	public double getMinFirstSegmentLength()
	{
		return minFirstSegmentLength;
	}

	public void setMinFirstSegmentLength(double minFirstSegmentLength)
	{
		// Only negative values are rejected: zero is allowed, and NaN passes because the
		// comparison is false. The same check applies to the other numeric setters.
		if(minFirstSegmentLength < 0d)
		{
			throw new IllegalArgumentException("Minimum first segment length must be non-negative: " + minFirstSegmentLength);
		}
		this.minFirstSegmentLength = minFirstSegmentLength;
	}

	public double getMinLastSegmentLength()
	{
		return minLastSegmentLength;
	}

	public void setMinLastSegmentLength(double minLastSegmentLength)
	{
		if(minLastSegmentLength < 0d)
		{
			throw new IllegalArgumentException("Minimum last segment length must be non-negative: " + minLastSegmentLength);
		}
		this.minLastSegmentLength = minLastSegmentLength;
	}

	public double getMinLength()
	{
		return minLength;
	}

	public void setMinLength(double minLength)
	{
		if(minLength < 0d)
		{
			throw new IllegalArgumentException("Minimum length must be non-negative: " + minLength);
		}
		this.minLength = minLength;
	}

	public double getMinDistance()
	{
		return minDistance;
	}

	public void setMinDistance(double minDistance)
	{
		if(minDistance < 0d)
		{
			throw new IllegalArgumentException("Minimum distance must be non-negative: " + minDistance);
		}
		this.minDistance = minDistance;
	}

	public double getMinSlope()
	{
		return minSlope;
	}

	public void setMinSlope(double minSlope)
	{
		// A slope of zero is accepted.
		if(minSlope < 0)
		{
			throw new IllegalArgumentException("Negative minimum slope: " + minSlope);
		}
		this.minSlope = minSlope;
	}

	public boolean isDirected()
	{
		return directed;
	}

	public void setDirected(boolean directed)
	{
		this.directed = directed;
	}

	public boolean isAlternating()
	{
		return alternating;
	}

	public void setAlternating(boolean alternating)
	{
		this.alternating = alternating;
	}

	public RoutingStyleSet getLineType()
	{
		return lineType;
	}

	public void setLineType(RoutingStyleSet lineType)
	{
		this.lineType = lineType;
	}

	public double getMinSegmentLength()
	{
		return minSegmentLength;
	}

	public void setMinSegmentLength(double minSegmentLength)
	{
		if(minSegmentLength < 0d)
		{
			throw new IllegalArgumentException("Minimum length must be non-negative: " + minSegmentLength);
		}
		this.minSegmentLength = minSegmentLength;
	}

	public EdgeRouterSettings copy()
	{
		final EdgeRouterSettings result = new EdgeRouterSettings();
		// The copy refers to the same line type object rather than a new one.
		result.setLineType(getLineType());
		result.setMinDistance(getMinDistance());
		result.setMinLength(getMinLength());
		result.setMinSlope(getMinSlope());
		result.setMinSegmentLength(getMinSegmentLength());
		result.setMinFirstSegmentLength(getMinFirstSegmentLength());
		result.setMinLastSegmentLength(getMinLastSegmentLength());
		result.setDirected(isDirected());
		result.setAlternating(isAlternating());
		// The numeric values were validated when first set, so their checks pass again here.
		result.setRecursiveEdgeStyle(getRecursiveEdgeStyle());
		result.setBundled(isBundled());
		return result;
	}

	/**
	 * @return the recursive edge directedness style
	 */
	public EdgeDirectedness getRecursiveEdgeStyle(){
		return EdgeDirectedness.fromValue(recursiveEdgeStyle);
	}

	/**
	 * Sets the style used for recursive edges
	 * @param recursiveEdgeStyle the style
	 *
	 * @see EdgeDirectedness
	 */
	public void setRecursiveEdgeStyle(EdgeDirectedness recursiveEdgeStyle) {
		// Switching on a null constant throws NullPointerException, and any constant other than
		// the three listed is rejected with IllegalArgumentException.
		switch(recursiveEdgeStyle){
			case OFF:
			case DIRECTED:
			case UNDIRECTED:
				this.recursiveEdgeStyle = recursiveEdgeStyle.getValue();
			break;
			default:
				throw new IllegalArgumentException("Unknown recursive edge style: " + recursiveEdgeStyle.getValue());
		}
	}

	/**
	 * @return true if edges should be bundled
	 */
	public boolean isBundled()
	{
		return bundled;
	}

	/**
	 * Sets whether edges should be bundled
	 * @param bundled true if the edges should be bundled
	 */
	public void setBundled(boolean bundled)
	{
		this.bundled = bundled;
	}
}
