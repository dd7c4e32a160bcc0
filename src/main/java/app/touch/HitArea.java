/*
 * Parses a stand's coordinate string into circles or rectangles and tests whether a tapped image
 * point falls in any of them. parse picks the shape list from the leading type code and fills only
 * that list. contains then checks only the list that matches the type and returns true on the
 * first hit.
 */
package app.touch;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * The area of a stand on a map image: a list of circles or a list of rectangles, as written in
 * region.coordinates ("1;x,y,r[;x,y,r...]" for circles, "2;x1,y1,x2,y2[;...]" for rectangles).
 */
public class HitArea {
	public enum ShapeType {
		CIRCLE, RECTANGLE
	}

	/**
	 * Decides which of the two lists contains reads; after parse, the other list stays null.
	 */
	private ShapeType type;
	private ArrayList<Circle> circles;
	private ArrayList<Rectangle> rectangles;

	/**
	 * Reads a coordinates string; null when it is null, of another shape type or malformed.
	 */
	public static HitArea parse(String coords) {
		try {
			if (coords == null)
				return null;
			String[] parts = coords.split(";");
			HitArea area = new HitArea();
			// "1;10,10,5;40,40,8" gives two circles. "1" alone gives a circle area with an empty
			// list, which contains no point.
			if (parts[0].equals("1")) {
				ArrayList<Circle> circles = new ArrayList<Circle>();
				for (int i = 1; i < parts.length; i++) {
					// Numbers beyond the needed ones are ignored. Too few numbers throw, and the
					// whole area becomes null.
					String[] nums = parts[i].split(",");
					circles.add(new Circle(new Point(Integer.parseInt(nums[0].trim()), Integer.parseInt(nums[1].trim())),
							Integer.parseInt(nums[2].trim())));
				}
				area.setType(ShapeType.CIRCLE);
				area.setCircles(circles);
				return area;
			} else if (parts[0].equals("2")) {
				ArrayList<Rectangle> rectangles = new ArrayList<Rectangle>();
				for (int i = 1; i < parts.length; i++) {
					String[] nums = parts[i].split(",");
					// Corners may come in either order, so "2;50,60,10,20" works as well as
					// "2;10,20,50,60".
					rectangles.add(new Rectangle(new Point(Integer.parseInt(nums[0].trim()), Integer.parseInt(nums[1].trim())),
							new Point(Integer.parseInt(nums[2].trim()), Integer.parseInt(nums[3].trim()))));
				}
				area.setType(ShapeType.RECTANGLE);
				area.setRectangles(rectangles);
				return area;
			}
		} catch (RuntimeException e) {
			// a malformed part gives no area, as StandDetails does
		}
		// Reached for a type code other than "1" or "2", and after any parse failure.
		return null;
	}

	public ShapeType getType() {
		return type;
	}

	public void setType(ShapeType type) {
		this.type = type;
	}

	public ArrayList<Circle> getCircles() {
		return circles;
	}

	public void setCircles(ArrayList<Circle> circles) {
		this.circles = circles;
	}

	public ArrayList<Rectangle> getRectangles() {
		return rectangles;
	}

	public void setRectangles(ArrayList<Rectangle> rectangles) {
		this.rectangles = rectangles;
	}

	/** Whether the point (image pixels) lies in one of the shapes of the area. */
	public boolean contains(Point point) {
		// An area with no type, or whose list for its type was never set, contains no point.
		if (type == ShapeType.CIRCLE && circles != null) {
			for (Circle circle : circles)
				if (circle.contains(point))
					return true;
		} else if (type == ShapeType.RECTANGLE && rectangles != null) {
			for (Rectangle rectangle : rectangles)
				if (rectangle.contains(point))
					return true;
		}
		return false;
	}
}
