/*
 * An immutable value for one congress's state change. The three ints are stored exactly as given,
 * with no check of the status range.
 */
package data.congress;

/**
 * Tells the congress lists that one congress changed state: 1 not stored, 2 downloading (with
 * progress in percent), 3 stored and ready, 4 being removed.
 */
public class CongressChangedEvent {

    private final int congressId;
    private final int status;
    /**
     * A percentage when the status is 2; with other statuses it holds whatever the sender passed.
     */
    private final int progress;

    public CongressChangedEvent(int congressId, int status, int progress) {
        this.congressId = congressId;
        this.status = status;
        this.progress = progress;
    }

    public int getCongressId() {
        return congressId;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
