/*
 * Keeps the tweet feed state for one congress: its name, an enabled flag, a type, the cached posts
 * and the last seen tweet id, which is recomputed from the posts whenever any exist.
 */
package pl.bramevex.myconf.gson.model.news;

import java.util.Collections;
import java.util.List;

public class TwitterMetadata {
    private int congressId;
    private boolean enabled;
    private long lastId;
    private String name;
    private List<Tweet> posts;

    private TwitterType type;

    public TwitterMetadata(int congressId, String name, boolean enabled, List<Tweet> posts, long lastId, TwitterType twitterType) {
        this.congressId = congressId;
        this.name = name;
        this.enabled = enabled;
        this.posts = posts;
        this.lastId = lastId;
        this.type = twitterType;
    }

    public long getLastId() {
        // For a non-empty list this sorts posts in place and stores the largest id, so ids 5, 12,
        // 9 become 5, 9, 12 and 12 is returned. The list is held by reference, so the caller's
        // list is reordered too. Null or empty posts return the stored lastId unchanged.
        List<Tweet> list = this.posts;
        if (list != null && list.size() > 0) {
            Collections.sort(this.posts);
            this.lastId = Collections.max(this.posts).getId();
        }
        return this.lastId;
    }

    public int getCongressId() {
        return this.congressId;
    }

    public String getName() {
        return this.name;
    }

    public List<Tweet> getPosts() {
        return this.posts;
    }

    public TwitterType getType() {
        return this.type;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosts(List<Tweet> list) {
        this.posts = list;
    }

    public void setType(TwitterType twitterType) {
        this.type = twitterType;
    }
}
