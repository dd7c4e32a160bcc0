/*
 * Holds one session's title, texts, place image location and coordinates, local times, place name
 * and optional UTC times. Values are set once in the constructor, except the abstract and
 * description, which can be replaced later.
 */
package app.agenda;

/**
 * Details of one session: its name, texts, the map image and region of its place, its local times,
 * its place name and, when the database has them, its UTC times.
 */
public class SessionDetails {

    private String title;
    private String abstractText;
    private String description;
    private String imageLocation;
    private String coordinates;
    private String startTime;
    private String endTime;
    private String location;
    private String startTimeUtc;
    private String endTimeUtc;

    /**
     * Session without UTC times.
     */
    public SessionDetails(String title, String abstractText, String description, String imageLocation,
                          String coordinates, String startTime, String endTime, String location) {
        // Delegates to the full constructor with both UTC times null, so callers must handle a
        // null UTC time.
        this(title, abstractText, description, imageLocation, coordinates, startTime, endTime, location, null, null);
    }

    /**
     * Session with its UTC start and end times.
     */
    public SessionDetails(String title, String abstractText, String description, String imageLocation,
                          String coordinates, String startTime, String endTime, String location,
                          String startTimeUtc, String endTimeUtc) {
        // All values are stored as given, with no null checks or parsing.
        this.title = title;
        this.abstractText = abstractText;
        this.description = description;
        this.imageLocation = imageLocation;
        this.coordinates = coordinates;
        this.startTime = startTime;
        this.endTime = endTime;
        this.location = location;
        this.startTimeUtc = startTimeUtc;
        this.endTimeUtc = endTimeUtc;
    }

    public String getTitle() {
        return title;
    }

    public String getAbstract() {
        return abstractText;
    }

    /**
     * One of the two fields that can change after construction, letting the abstract text be
     * replaced once the object exists.
     */
    public void setAbstract(String abstractText) {
        this.abstractText = abstractText;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Replaces the description text; the other details keep their constructed values.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Null when the object was built with the shorter constructor.
     */
    public String getStartTimeUtc() {
        return startTimeUtc;
    }

    public String getEndTimeUtc() {
        return endTimeUtc;
    }

    /**
     * The name of the session's place.
     */
    public String getLocation() {
        return location;
    }
}
