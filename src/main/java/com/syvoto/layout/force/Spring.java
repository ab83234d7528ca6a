/*
 * Models a spring between two Vertex objects. Its rest length comes from the current centre
 * distance, stretched when the vertices intersect, and its stiffness is the inverse square of that
 * length. Call updateStiffness before computeEnergy, which uses the stored length and stiffness
 * and caches the quadratic energy.
 */
package com.syvoto.layout.force;

/* package */class Spring {
	private static final double maxStretch = 1.5;
	private Vertex from;
	private Vertex to;
	private double length;
	private double stiffness;
	private double energy;

	Spring(Vertex from, Vertex to) {
		this.from = from;
		this.to = to;
	}

	void setFrom(Vertex from) {
		this.from = from;
	}

	void setTo(Vertex to) {
		this.to = to;
	}

	public double getLength() {
		return length;
	}

	public double getEnergy() {
		return energy;
	}

	public double getStiffness() {
		return stiffness;
	}

	/**
	 * Returns the "from" end of this edge.
	 * 
	 * @return the first node of this tuple
	 */
	public Vertex getFrom() {
		return from;
	}

	/**
	 * Returns the "to" end of this edge.
	 * 
	 * @return the second node of this tuple
	 */
	public Vertex getTo() {
		return to;
	}

	public void updateStiffness() {

		int flag = Constants.FLAG;
		double spacing = getDistance();
		// Two fixed vertices keep their current distance as rest length without any stretch.
		if (from.isFixed() && to.isFixed()) {
			length = spacing;
			if (flag == 0) {
				stiffness = 1.0 / (length * length);
				return;
			}
		}
		if (Vertex.intersects(from, to)) {
			// Intersecting vertices get a rest length of up to 1.5 times their distance plus 1.
			// Distance 40, widths 30 and 30 with dx 20, and heights 20 and 20 with dy 30 give
			// factors 1.5 and 0.67, so the factor is 1 and the length 41.
			length = spacing * Math.min(stretchFactor(from, to), maxStretch) + 1.0;
			if (flag != 0) {
				length = spacing;
			}
		} else
			length = spacing;
		stiffness = 1.0 / (length * length);
	}

	private static double stretchFactor(final Vertex fromVertex,
			final Vertex toVertex) {
		double dx = fromVertex.getCenterX() - toVertex.getCenterX();
		// An axis where the centres coincide gets the maximum stretch, avoiding a zero divisor.
		double xFactor = dx == 0 ? maxStretch : (fromVertex.getWidth() + toVertex
				.getWidth()) / (2 * Math.abs(dx));
		double dy = fromVertex.getCenterY() - toVertex.getCenterY();
		double yFactor = dy == 0 ? maxStretch : (fromVertex.getHeight() + toVertex
				.getHeight()) / (2 * Math.abs(dy));
		double stretchFactor = Math.min(xFactor, yFactor);
		return Math.max(1.0, stretchFactor);
	}

	/**
	 * Computes the actual distance of the from and to points.
	 */
	public double getDistance() {
		double a = from.getCenterX() - to.getCenterX();
		double b = from.getCenterY() - to.getCenterY();
		return Math.sqrt(a * a + b * b);
	}

	public double computeEnergy() {
		// Energy is stiffness times the squared difference between the actual distance and the
		// rest length, and is stored for getEnergy.
		final double dl = getDistance() - length;
		energy = stiffness * dl * dl;
		return energy;
	}

	public Vertex getOther(final Vertex v) {
		// Any vertex other than from yields from.
		return (from == v) ? to : from;
	}
}
