/*
 * A circle in image pixels with an inclusive containment test, used for hit testing stands.
 */
package app.touch;

import android.graphics.Point;

/**
 * A circular part of a stand's area on a map image, in image pixels.
 */
public class Circle {
	private Point center;
	private int radius;

	public Circle(Point center, int radius) {
		this.center = center;
		this.radius = radius;
	}

	public Point getCenter() {
		return center;
	}

	/** Whether the point lies inside the circle or on its edge. */
	public boolean contains(Point point) {
		long dx = point.x - center.x;
		long dy = point.y - center.y;
		// The squares are taken in long so the products do not overflow int. With center (10,10),
		// radius 5 and point (13,14), the sum is 9 + 16 = 25, so the point is on the edge and
		// counts as inside.
		return dx * dx + dy * dy <= (long) radius * radius;
	}
}
