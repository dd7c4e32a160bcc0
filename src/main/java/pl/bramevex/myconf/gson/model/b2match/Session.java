/*
 * Gson maps the session's title and its meetings array directly; meetings stays null when the JSON
 * omits it.
 */
package pl.bramevex.myconf.gson.model.b2match;

/**
 * A B2Match session (Gson POJO): its title and the participant's meetings in it.
 */
public class Session {
    private String title;
    private Meeting[] meetings;

    public String getTitle() {
        return title;
    }

    public Meeting[] getMeetings() {
        return meetings;
    }
}
