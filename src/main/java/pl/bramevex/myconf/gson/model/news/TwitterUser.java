/*
 * Gson fills the display name and the profile image address by field name; each is null when the
 * JSON lacks it.
 */
package pl.bramevex.myconf.gson.model.news;

import java.io.Serializable;

/**
 * Author of a tweet, as the "user" object of the Twitter payload.
 */
public class TwitterUser implements Serializable {
    private String name;
    private String profile_image_url;

    public String getName() {
        return this.name;
    }

    public String getProfile_image_url() {
        return this.profile_image_url;
    }
}
