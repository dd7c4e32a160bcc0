/*
 * An axis-aligned rectangle built from two opposite corners, with an inclusive hit test and an
 * integer center.
 */
package app.touch;

import android.graphics.Point;

/**
 * A rectangular part of a stand's area on a map image, given by two opposite corners in image
 * pixels (in either order).
 */
public class Rectangle {
	private Point first;
	private Point second;

	public Rectangle(Point first, Point second) {
		this.first = first;
		this.second = second;
	}

	public Point getCenter() {
		// Integer halves truncate, so corners (0,0) and (5,3) give the center (2,1).
		return new Point((first.x + second.x) / 2, (first.y + second.y) / 2);
	}

	/** Whether the point lies inside the rectangle or on its edge. */
	public boolean contains(Point point) {
		// Using min and max makes the order of the two corners irrelevant.
		return point.x >= Math.min(first.x, second.x) && point.x <= Math.max(first.x, second.x)
				&& point.y >= Math.min(first.y, second.y) && point.y <= Math.max(first.y, second.y);
	}
}
