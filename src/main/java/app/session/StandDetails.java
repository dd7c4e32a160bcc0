package app.session;

import android.graphics.Point;

import java.util.ArrayList;

import app.touch.Circle;
import app.touch.HitArea;
import app.touch.Rectangle;
import app.contact.ContactInfo;
import details.ExtraInfo;

/**
 * This object holds the details of the stand to be displayed.
 * It contains the logo image location.
 * The name of the stand and the abstract.
 * The informations arraylist, a name, a description and a link are filled.
 * The persons arraylist, a name, a familyname are filled.
 * The contact object, containing several strings, are filled.
 * Mapimage location and coordinates are filled.
 * A standnumber is filled. contact, area, informations and persons objects may be null if there is no available data connected to stand.
 */

public class StandDetails {
	private String logo;
	private String name;
	private String abstractText;
	private ArrayList<ExtraInfo> informations;
	private ArrayList<Person> persons;
	private ContactInfo contact;
	private String mapImage;
	private HitArea area;
	private String coordinates;
	private String standNo;
	
	public StandDetails(String logo, String name, String abstractText, ArrayList<ExtraInfo> informations, 
			ArrayList<Person> persons, ContactInfo contact, String mapImage, String coordinates, String standNo) {
		this.logo = logo;
		this.name = name;
		this.abstractText = abstractText;
		this.informations = informations;
		this.persons = persons;
		this.contact = contact;
		this.mapImage = mapImage;
		this.coordinates = coordinates;
		this.standNo = standNo;
		// Must run after coordinates is assigned; area stays null when coordinates is null.
		parseArea(this.coordinates);
	}
	
	/**
	 * Takes an input coordinate string (eg. 1;4,354,23).
	 * This is split up at ; characters, the first part describes the shape type (1 = circle, 2 = rectangle).
	 * Every other part is split at , characters, and those parts into integers
	 * (x, y, radius for a circle; x1, y1, x2, y2 for a rectangle).
	 * This way this method creates either a circle or rectangle list.
	 * If the string does not start with 1 or 2, area is not set; if it cannot be parsed, area will be null.
	 * @param coords
	 */
	private void parseArea(String coords) {
		try{
			if (coords == null) return;
			String[] parts = coords.split(";");
			HitArea r = new HitArea();
			// Any type prefix other than 1 or 2 leaves area null without an exception.
			if (parts[0].equals("1")) {
				r.setType(HitArea.ShapeType.CIRCLE);
				ArrayList<Circle> circles = new ArrayList<Circle>();
				for (int i=1; i<parts.length;i++) {
					String[] nums = parts[i].split(",");
					// Each circle part needs at least three comma-separated integers, for example
					// "4,354,23" gives centre (4,354) and radius 23.
					Circle c = new Circle(new Point(Integer.parseInt(nums[0]),Integer.parseInt(nums[1])), Integer.parseInt(nums[2]));
					circles.add(c);
				}
				r.setCircles(circles);
				this.area = r;
			} else if (parts[0].equals("2")) {
				r.setType(HitArea.ShapeType.RECTANGLE);
				ArrayList<Rectangle> rectangles = new ArrayList<Rectangle>();
				for (int i=1; i<parts.length;i++) {
					String[] nums = parts[i].split(",");
					// Each rectangle part needs four integers, for example "1,2,30,40" gives
					// corners (1,2) and (30,40).
					Rectangle rect = new Rectangle(new Point(Integer.parseInt(nums[0]),Integer.parseInt(nums[1])), new Point(Integer.parseInt(nums[2]),Integer.parseInt(nums[3])));
					rectangles.add(rect);
				}
				r.setRectangles(rectangles);
				this.area = r;
			}
		}catch(Exception e){
			// A malformed number or a short part discards every shape, including any already
			// parsed.
			this.area = null;
		}
	}

	public ContactInfo getContact() {
		return contact;
	}

	public HitArea getArea() {
		return area;
	}

	public String getAbstractText() {
		return abstractText;
	}

	public ArrayList<ExtraInfo> getInformations() {
		return informations;
	}

	public String getMapImage() {
		return mapImage;
	}

	public String getLogo() {
		return logo;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Person> getPersons() {
		return persons;
	}

	public String getStandNo() {
		return standNo;
	}

}
