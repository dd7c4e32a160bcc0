/*
 * Holds one portal message as a plain serializable bean: identifiers (id, congressId, timestamp),
 * display text (title, body, author), routing values (topic, platforms, action, clickAction) and a
 * list of urls. Each field is read and written through its matching getter and setter with no
 * validation, and toString renders every field on one line.
 */
package pl.bramevex.myconf.gson.model.firebase;

import java.io.Serializable;
import java.util.Arrays;

public class PortalMessage implements Serializable {
    private String action;
    private String author;
    private String body;
    private String clickAction;

    private int congressId;

    private long id;
    /**
     * The array fields are stored by their setters and returned by their getters by reference, so
     * a caller that changes an element of a returned array changes this message as well.
     */
    private String[] platforms;
    private long timestamp;
    private String title;
    private String topic;
    private String[] urls;

    public String getAction() {
        return this.action;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getBody() {
        return this.body;
    }

    public String getClickAction() {
        return this.clickAction;
    }

    public int getCongressId() {
        return this.congressId;
    }

    public long getId() {
        return this.id;
    }

    public String[] getPlatforms() {
        return this.platforms;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTopic() {
        return this.topic;
    }

    public String[] getUrls() {
        return this.urls;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setClickAction(String clickAction) {
        this.clickAction = clickAction;
    }

    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPlatforms(String[] platforms) {
        this.platforms = platforms;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the elements, such as [a, b], rather than the array identity; a
        // null array prints as null, and a null string prints as null inside the quotes.
        return "PortalMessage{id=" + this.id + ", timestamp=" + this.timestamp + ", congressId=" + this.congressId + ", title='" + this.title + '\'' + ", body='" + this.body + '\'' + ", urls=" + Arrays.toString(this.urls) + ", author='" + this.author + '\'' + ", topic='" + this.topic + '\'' + ", platforms=" + Arrays.toString(this.platforms) + ", action='" + this.action + '\'' + ", clickAction='" + this.clickAction + '\'' + '}';
    }
}
