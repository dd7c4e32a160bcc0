/*
 * Holds one presentation inside a session: its id, local and optional UTC times, title, speakers,
 * position in the session and a rating value. All fields are set once by a constructor and exposed
 * only through getters.
 */
package app.agenda;

import java.util.ArrayList;

import app.session.Person;

/**
 * One event (presentation) in the list of a session: its times, title, speakers, place in the
 * session order and its rating value (above 1.0 the event is shown as a compact block row).
 */
public class SessionEvent {

    private int id;
    private String startTime;
    private String endTime;
    private String title;
    private ArrayList<Person> speakers;
    private int sortIndex;
    private float ratio;
    private String startTimeUtc;
    private String endTimeUtc;

    /**
     * Event without UTC times.
     */
    public SessionEvent(int id, String startTime, String endTime, String title, ArrayList<Person> speakers,
                        int sortIndex, float ratio) {
        // Leaves both UTC times null; callers of getStartTimeUtc and getEndTimeUtc must handle
        // that.
        this(id, startTime, endTime, title, speakers, sortIndex, ratio, null, null);
    }

    /**
     * Event with its UTC start and end times.
     */
    public SessionEvent(int id, String startTime, String endTime, String title, ArrayList<Person> speakers,
                        int sortIndex, float ratio, String startTimeUtc, String endTimeUtc) {
        // Stores every value as given, including the speakers list reference.
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.speakers = speakers;
        this.sortIndex = sortIndex;
        this.ratio = ratio;
        this.startTimeUtc = startTimeUtc;
        this.endTimeUtc = endTimeUtc;
    }

    public int getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTimeUtc() {
        return startTimeUtc;
    }

    public String getEndTimeUtc() {
        return endTimeUtc;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The event's rating column.
     */
    public float getRatio() {
        // Returns the float passed at construction unchanged, with no scaling or range check.
        return ratio;
    }
}
