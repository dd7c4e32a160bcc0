/*
 * Represents one tweet with its author, entities and any retweeted status, and orders tweets by
 * their numeric id so that lists of them can be sorted, searched or scanned for the highest id.
 */
package pl.bramevex.myconf.gson.model.news;

import java.io.Serializable;

public class Tweet implements Serializable, Comparable<Tweet> {
    /**
     * With Gson's default field naming these snake_case names are also the serialized keys, since
     * no field here carries a SerializedName annotation.
     */
    private String created_at;
    private SocialEntity entities;
    private String full_text;
    private long id;
    private String id_str;
    private RetweetedStatus retweeted_status;
    private String text;
    private TwitterUser user;

    @Override
    public int compareTo(Tweet tweet) {
        // Ascending by id: a tweet with id 10 sorts before one with id 42, and equal ids give 0,
        // so Collections.max returns the tweet with the largest id.
        return Long.valueOf(getId()).compareTo(Long.valueOf(tweet.getId()));
    }

    public String getCreated_at() {
        return this.created_at;
    }

    public SocialEntity getEntities() {
        return this.entities;
    }

    public String getFull_text() {
        return this.full_text;
    }

    public long getId() {
        return this.id;
    }

    public String getId_str() {
        return this.id_str;
    }

    public RetweetedStatus getRetweeted_status() {
        return this.retweeted_status;
    }

    public String getText() {
        return this.text;
    }

    public TwitterUser getUser() {
        return this.user;
    }

    public void setCreated_at(String createdAt) {
        this.created_at = createdAt;
    }

    public void setEntities(SocialEntity socialEntity) {
        this.entities = socialEntity;
    }

    public void setFull_text(String fullText) {
        this.full_text = fullText;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setId_str(String idStr) {
        this.id_str = idStr;
    }

    public void setRetweeted_status(RetweetedStatus retweetedStatus) {
        this.retweeted_status = retweetedStatus;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUser(TwitterUser twitterUser) {
        this.user = twitterUser;
    }

    @Override
    public String toString() {
        // Leaves out full_text and retweeted_status; user and entities print through their own
        // toString.
        return "Tweet{created_at='" + this.created_at + '\'' + ", id_str='" + this.id_str + '\'' + ", id=" + this.id + ", user=" + this.user + ", text='" + this.text + '\'' + ", entities=" + this.entities + '}';
    }
}
