/*
 * Gson fills full_text by field name, and the getter returns it unchanged, or null when the
 * payload lacks it.
 */
package pl.bramevex.myconf.gson.model.news;

import java.io.Serializable;

/**
 * The "retweeted_status" object of a retweet, whose full_text is the untruncated original text.
 */
public class RetweetedStatus implements Serializable {
    private String full_text;

    public String getFull_text() {
        return this.full_text;
    }
}
