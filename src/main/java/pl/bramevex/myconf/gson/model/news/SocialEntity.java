/*
 * Gson fills media by field name; the list is null, not empty, when the payload has no media key.
 */
package pl.bramevex.myconf.gson.model.news;

import java.io.Serializable;
import java.util.List;

/**
 * The "entities" object of a tweet; only its attached media are read.
 */
public class SocialEntity implements Serializable {
    private List<SocialMedia> media;

    public List<SocialMedia> getMedia() {
        return this.media;
    }
}
