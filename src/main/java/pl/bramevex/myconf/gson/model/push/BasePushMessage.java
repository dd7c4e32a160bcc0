/*
 * Holds the fields of an inbox message, all set once in the constructor, and defines its sort
 * order. A missing timestamp counts as 0, so such a message sorts after every message with a
 * positive timestamp.
 */
package pl.bramevex.myconf.gson.model.push;

/**
 * A push message as stored for the inbox (Gson model). Messages order newest first by timestamp;
 * two messages with the same timestamp and id are the same message.
 */
public class BasePushMessage implements Comparable<BasePushMessage> {
    private String id;
    private Long timestamp;
    private String message;
    private String title;
    private String messageType;

    public BasePushMessage(String id, Long timestamp, String message, String title, String messageType) {
        this.id = id;
        this.timestamp = timestamp;
        this.message = message;
        this.title = title;
        this.messageType = messageType;
    }

    public String getId() {
        return this.id;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public String getMessage() {
        return this.message;
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessageType() {
        return this.messageType;
    }

    @Override
    public int compareTo(BasePushMessage other) {
        // Null timestamps become 0 here so that unboxing cannot throw.
        long mine = this.timestamp != null ? this.timestamp : 0L;
        long theirs = other.timestamp != null ? other.timestamp : 0L;
        // The reversed arguments put newer messages first: mine 500 and theirs 300 give
        // Long.compare(300, 500) = -1, so this message comes first.
        int cmp = Long.compare(theirs, mine);
        if (cmp != 0) {
            return cmp;
        }
        // Ties fall back to id in ascending order; String.valueOf turns a null id into "null", so
        // this line cannot throw.
        return String.valueOf(this.id).compareTo(String.valueOf(other.id));
    }
}
