/*
 * Wraps the sessions array that Gson fills from one value of the session_groups map.
 */
package pl.bramevex.myconf.gson.model.b2match;

/**
 * A group of B2Match sessions (Gson POJO).
 */
public class SessionGroup {
    private Session[] sessions;

    public Session[] getSessions() {
        return sessions;
    }
}
