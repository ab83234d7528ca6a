/*
 * Static helpers for planar geometry on doubles: orientation and in-circle sign tests, line and
 * segment intersection, closest points, angle conversion, and bounding rectangles. The Point-based
 * methods unpack coordinates and delegate to the raw-coordinate versions, so orientation feeds the
 * three turn predicates and segmentsIntersect is built from pointSide. In the bounds methods, a
 * rectangle with negative width or height stands for the empty rectangle.
 */
package com.syvoto.geom;

public final class GeometryUtil {
	private GeometryUtil() {
	}

	public static final int orientation(final Point a, final Point b, final Point c) {
		return crossSign(a.x, a.y, b.x, b.y, c.x, c.y);
	}
	
	/**
	 * Returns 1 when the cross product (b−a)×(c−a) is positive, −1 when it is negative and 0 when
	 * it is exactly zero; signVal holds the negated product, hence the flipped mapping. Example:
	 * a=(0,0), b=(1,0), c=(0,1) gives signVal = 0·0 − 1·1 = −1, so the result is 1 and isLeftTurn
	 * is true. No tolerance is applied.
	 */
	public static final int crossSign(final double ax, final double ay,
		final double bx, final double by,
		final double cx, final double cy) {
		final double signVal = (cx - ax) * (by - ay) - (cy - ay) * (bx - ax);
		return signVal < 0 ? 1 : signVal > 0 ? -1 : 0;
	}
	
	public static final boolean isLeftTurn(final Point a, final Point b, final Point c) {
		return orientation(a, b, c) > 0;
	}
	
	public static final boolean isRightTurn(final Point a, final Point b, final Point c) {
		return orientation(a, b, c) < 0;
	}
	
	public static final boolean isCollinear(final Point a, final Point b, final Point c) {
		return orientation(a, b, c) == 0;
	}
	
	// sign of the in-circle determinant of p against the circle through a, b and c
	public static final int inCircle(final Point a, final Point b, final Point c, final Point p) {
		// Shifts everything so a is the origin, then expands the determinant over rows (x, y,
		// x²+y²) along p's row, with cx, cy and cz built from b and c. Example: a=(0,0), b=(1,0),
		// c=(0,1) gives cx=1, cy=1, cz=−1; p=(1,1) yields 1+1−2=0 (on the circle), and p=(0.5,0.5)
		// yields 0.5 and returns 1.
		final double px = a.x;
		final double py = a.y;
		final double ax = b.x - px;
		final double ay = b.y - py;
		final double aa = ax * ax + ay * ay;
		final double bx = c.x - px;
		final double by = c.y - py;
		final double bb = bx * bx + by * by;
		final double cx = by * aa - ay * bb;
		final double cy = ax * bb - bx * aa;
		final double cz = ay * bx - ax * by;
		final double dx = p.x - px;
		final double dy = p.y - py;
		final double det = dx * dx + dy * dy;
		final double sign = cx * dx + cy * dy + cz * det;
		if (sign != 0d) {
			return sign > 0d ? 1 : -1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the convex hull of the points, as ConvexHull.convexHull builds it from source.
	 */
	public static final CoordinateList convexHull(final CoordinateList source) {
		return ConvexHull.convexHull(source);
	}
	
	public static final double degreesToRadians(final double degrees) {
		return degrees / 180 * Math.PI;
	}
	
	public static final double radiansToDegrees(final double radians) {
		return radians * 180 / Math.PI;
	}

	public static final Point intersectRays(final Point ra, final Vector2D va,
		final Point rb, final Vector2D vb) {
		final double ax = ra.getX();
		final double ay = ra.getY();
		final double bx = rb.getX();
		final double by = rb.getY();
		return lineIntersection(ax, ay, ax + va.getX(), ay + va.getY(),
			bx, by, bx + vb.getX(), by + vb.getY());
	}

	public static final Point intersectionPoint(final Point l1p1, final Point l1p2,
		final Point l2p1, final Point l2p2) {
		return lineIntersection(l1p1.getX(), l1p1.getY(), l1p2.getX(), l1p2.getY(),
			l2p1.getX(), l2p1.getY(), l2p2.getX(), l2p2.getY());
	}

	/**
	 * Writes each line as a·x + b·y = c and solves by Cramer's rule; det is zero for parallel or
	 * coincident lines, which return null rather than divide. Example: (0,0)-(2,2) and (0,2)-(2,0)
	 * give c1=0, c2=−4 and det=−8, so x=−8/−8=1 and y=−8/−8=1. intersectRays feeds this the origin
	 * and origin plus direction, so its point may lie behind either origin.
	 */
	public static final Point lineIntersection(final double l1p1x, final double l1p1y,
		final double l1p2x, final double l1p2y,
		final double l2p1x, final double l2p1y,
		final double l2p2x, final double l2p2y) {
		final double a1 = l1p2y - l1p1y;
		final double b1 = l1p1x - l1p2x;
		final double a2 = l2p2y - l2p1y;
		final double b2 = l2p1x - l2p2x;
		final double det = a1 * b2 - a2 * b1;
		if (det == 0) {
			return null;
		}
		final double c1 = a1 * l1p1x + b1 * l1p1y;
		final double c2 = a2 * l2p1x + b2 * l2p1y;
		return new Point((b2 * c1 - b1 * c2) / det, (a1 * c2 - a2 * c1) / det);
	}

	/**
	 * True unless some segment has both endpoints of the other strictly on one side; a zero side
	 * makes the product zero, so touching and overlapping count. Example: collinear (0,0)-(1,0)
	 * and (2,0)-(3,0) both score 1 against the first, product 1, so false.
	 */
	public static final boolean segmentsIntersect(final double s1p1x, final double s1p1y,
		final double s1p2x, final double s1p2y,
		final double s2p1x, final double s2p1y,
		final double s2p2x, final double s2p2y) {
		return pointSide(s1p1x, s1p1y, s1p2x, s1p2y, s2p1x, s2p1y)
			* pointSide(s1p1x, s1p1y, s1p2x, s1p2y, s2p2x, s2p2y) <= 0 &&
			pointSide(s2p1x, s2p1y, s2p2x, s2p2y, s1p1x, s1p1y)
				* pointSide(s2p1x, s2p1y, s2p2x, s2p2y, s1p2x, s1p2y) <= 0;
	}
	
	/**
	 * Side comes from the cross product; for a collinear point the dot products decide: −1 before
	 * src, 0 from src to tgt inclusive, 1 beyond tgt.
	 */
	static final int pointSide(final double srcx, final double srcy,
		final double tgtx, final double tgty,
		final double pointx, final double pointy) {
		final double dx = tgtx - srcx;
		final double dy = tgty - srcy;
		final double px = pointx - srcx;
		final double py = pointy - srcy;
		double signVal = px * dy - py * dx;
		if (signVal == 0) {
			signVal = px * dx + py * dy;
			if (signVal > 0) {
				signVal = (px - dx) * dx + (py - dy) * dy;
				if (signVal < 0) {
					signVal = 0;
				}
			}
		}
		return signVal < 0 ? -1 : signVal > 0 ? 1 : 0;
	}
	
	/**
	 * Clamps the projection parameter r = (l−a)·(b−a)/|b−a|² to [0, 1]; a zero-length segment
	 * keeps r=0 and returns a. Example: l=(2,1) on (0,0)-(4,0) gives r=0.5 and (2,0); l=(6,0)
	 * gives r=1.5, clamped to 1, so (4,0).
	 */
	public static final Point closestPointOnSegment(final double lx, final double ly,
		final double ax, final double ay, final double bx, final double by) {
		final double dx = bx - ax;
		final double dy = by - ay;
		final double l2 = dx * dx + dy * dy;
		double r = 0;
		if (l2 != 0) {
			r = ((lx - ax) * dx + (ly - ay) * dy) / l2;
			r = Math.max(0, r);
			r = Math.min(1, r);
		}
		return new Point(ax * (1 - r) + bx * r, ay * (1 - r) + by * r);
	}
	
	public static final double distanceToSegment(final double lx, final double ly,
		final double ax, final double ay, final double bx, final double by) {
		return closestPointOnSegment(lx, ly, ax, ay, bx, by).distanceTo(lx, ly);
	}

	// rectangles with a negative width or height count as empty
	public static final Rectangle unionBounds(final Rectangle a, final Rectangle b,
		final Rectangle dst) {
		// Writes into dst or a new Rectangle. When dst is b, the first branch is skipped so b is
		// not overwritten by a before it is read; b is then replaced by a if b is empty, else a is
		// added. Otherwise result takes a, falls back to b when a is empty, and adds b only when b
		// is non-empty; the negated tests also treat a NaN size of b as empty.
		final boolean stopRequested = CoordinateList.stopRequested;
		Rectangle result = dst == null ? new Rectangle() : dst;
		if (result != b) {
			result.set(a);
			if (result.getWidth() < 0 || result.getHeight() < 0) {
				result.set(b);
				if (!stopRequested) {
					return result;
				}
			}
			if (!(b.getWidth() >= 0) || !(b.getHeight() >= 0)) {
				return result;
			}
			result.add(b);
			if (!stopRequested) {
				return result;
			}
		}
		if (result.getWidth() < 0 || result.getHeight() < 0) {
			result.set(a);
			if (!stopRequested) {
				return result;
			}
		}
		if (a.getWidth() >= 0 && a.getHeight() >= 0) {
			result.add(a);
		}
		return result;
	}
	/**
	 * Spans from the larger left and top edges to the smaller right and bottom edges. Any empty
	 * input gives (0,0,−1,−1). Example: (0,0,4,4) and (2,1,4,4) give (2,1,2,3); disjoint (0,0,1,1)
	 * and (3,0,1,1) give width −2, which is itself empty.
	 */
	public static final Rectangle intersectionBounds(final Rectangle a, final Rectangle b, final Rectangle dst) {
		Rectangle result = dst == null ? new Rectangle(0, 0, -1, -1) : dst;
		final double x1 = a.getX();
		final double x2 = b.getX();
		final double y1 = a.getY();
		final double y2 = b.getY();
		final double w1 = a.getWidth();
		final double w2 = b.getWidth();
		final double h1 = a.getHeight();
		final double h2 = b.getHeight();
		if (w1 < 0 || h1 < 0 || w2 < 0 || h2 < 0) {
			result.setFrame(0, 0, -1, -1);
			if (!CoordinateList.stopRequested) {
				return result;
			}
		}
		final double resX = Math.max(x1, x2);
		final double resY = Math.max(y1, y2);
		result.setFrame(resX, resY, Math.min(x1 + w1, x2 + w2) - resX, Math.min(y1 + h1, y2 + h2) - resY);
		return result;
	}

	static final Rectangle transformedBounds(final double sx, final double sy, final double sw, final double sh,
		final Transform t, final Rectangle dst) {
		final boolean stopRequested = CoordinateList.stopRequested;
		final double[] box = new double[]{
			sx, sy, sx + sw, sy,
			sx, sy + sh, 0, 0
		};
		// Fills the fourth corner (sx+sw, sy+sh) from the x of the second and the y of the third,
		// so t maps all four corners in place.
		box[6] = box[2];
		box[7] = box[5];
		t.transform(box, 0, box, 0, box.length / 2);
		Rectangle result = dst;
		if (result == null) {
			result = new Rectangle(box[0], box[1], 0, 0);
			if (stopRequested) {
				result.setFrame(box[0], box[1], 0, 0);
			}
		} else {
			result.setFrame(box[0], box[1], 0, 0);
		}
		for (int i = 2, n = box.length - 1; i < n; i += 2) {
			result.add(box[i], box[i + 1]);
			if (stopRequested) {
				return result;
			}
			if (stopRequested) {
				break;
			}
		}
		// Snaps outward with a margin of 2: x=1.3, width 2.2 becomes x=−1, width 7.
		result.setFrame(Math.floor(result.getX()) - 2, Math.floor(result.getY()) - 2, Math.ceil(result.getWidth()) + 4,
			Math.ceil(result.getHeight()) + 4);
		return result;
	}
}
