/*
 * Wraps the statuses array of a timeline response as a list of tweets.
 */
package pl.bramevex.myconf.gson.model.news;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserTimeline implements Serializable {
    private static final long serialVersionUID = -5232136634009414613L;

    @SerializedName("statuses")
    private List<Tweet> statuses;

    @Override
    public String toString() {
        // Tweet texts are appended after the prefix with no separator; a null list gives only the
        // prefix, and a null text appends the word null.
        StringBuilder sb = new StringBuilder("UserTimeline object:");
        List<Tweet> list = this.statuses;
        if (list != null) {
            for (Tweet tweet : list) {
                sb.append(tweet.getText());
            }
        }

        return sb.toString();
    }

    public List<Tweet> getStatuses() {
        return this.statuses;
    }

    public void setStatuses(List<Tweet> list) {
        this.statuses = list;
    }
}
