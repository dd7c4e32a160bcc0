/*
 * Gson fills session_groups by field name from the agenda JSON, and the getter hands back that
 * same map without copying it.
 */
package pl.bramevex.myconf.gson.model.b2match;

import java.util.Map;

/**
 * The B2Match agenda of one participant (Gson POJO): session groups by key, each holding sessions
 * with their meetings.
 */
public class B2MatchResponse {
    private Map<String, SessionGroup> session_groups;

    public Map<String, SessionGroup> getSession_groups() {
        return session_groups;
    }
}
