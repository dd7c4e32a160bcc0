/*
 * Carries one video stream as read by StreamingProvider: its link, the parsed LinkName and
 * LinkUrl, and the id, title, times, description, speakers and optional place of the session or
 * event it belongs to. Fields are set only through the constructors, since no setters exist.
 */
package app.streaming;

import java.util.List;

import app.links.LinkName;
import app.links.LinkUrl;

import app.session.Person;

public class StreamInfo {
    private String streamLink;
    private LinkName behaviour;
    private LinkUrl streamType;
    private int id;
    private String title;
    private String startTime;
    private String endTime;
    private String description;
    private List<Person> speakers;
    private String place;

    /**
     * In StreamingProvider, event streams and search results use this form, so place stays null.
     */
    public StreamInfo(String streamLink, LinkName behaviour, LinkUrl streamType,int id,String title, String startTime,String endTime, String description, List<Person> speakers) {
        this.streamLink = streamLink;
        this.behaviour = behaviour;
        this.streamType = streamType;
        this.id = id;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.description = description;
        this.speakers = speakers;
    }

    /**
     * Used for session streams, which also carry the place name from the left-joined place table;
     * place is null when the session has none.
     */
    public StreamInfo(String streamLink, LinkName behaviour, LinkUrl streamType,int id,String title, String startTime,String endTime, String description, List<Person> speakers, String place) {
        this.streamLink = streamLink;
        this.behaviour = behaviour;
        this.streamType = streamType;
        this.id = id;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.description = description;
        this.speakers = speakers;
        this.place = place;
    }

    /**
     * Link-only form: id stays 0, and title, times, description, speakers and place stay null.
     */
    public StreamInfo(String streamLink, LinkName behaviour, LinkUrl streamType){
        this.streamLink = streamLink;
        this.behaviour = behaviour;
        this.streamType = streamType;
    }

    public String getEndTime() {
        return endTime;
    }
    public String getPlace() {
        return place;
    }

    public String getStartTime() {
        return startTime;
    }

    public LinkName getBehaviour() {
        return behaviour;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Person> getSpeakers() {
        return speakers;
    }

    public LinkUrl getStreamType() {
        return streamType;
    }

    public String getStreamLink() {
        return streamLink;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Prints only the link fields, not the session or event data.
     */
    @Override
    public String toString() {
        return "StreamInfo{" +
                "streamLink='" + streamLink + '\'' +
                ", behaviour='" + behaviour + '\'' +
                ", streamType=" + streamType +
                '}';
    }
}
