/*
 * Holds the one field Gson reads from a media item; it is null when the JSON lacks media_url.
 */
package pl.bramevex.myconf.gson.model.news;

import java.io.Serializable;

/**
 * One media item attached to a tweet; media_url is the address of its photo.
 */
public class SocialMedia implements Serializable {
    private String media_url;

    public String getMedia_url() {
        return this.media_url;
    }
}
