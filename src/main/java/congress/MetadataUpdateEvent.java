/*
 * An immutable event holding the list and sender id given at construction. The list is the
 * sender's own reference, so receivers see any later change made to it.
 */
package congress;

import java.util.ArrayList;

import agenda.CongressesFragment;

/**
 * Carries a freshly loaded page of congresses from one list fragment to the others, which copy
 * the dates of the congresses they also show; the sender id lets the sender skip its own event.
 */
public class MetadataUpdateEvent {

    private final ArrayList<CongressesFragment.CongressItem> items;
    /**
     * A plain int chosen by the sender; nothing here checks it.
     */
    private final int senderId;

    public MetadataUpdateEvent(ArrayList<CongressesFragment.CongressItem> items, int senderId) {
        this.items = items;
        this.senderId = senderId;
    }

    public ArrayList<CongressesFragment.CongressItem> getItems() {
        return items;
    }

    public int getSenderId() {
        return senderId;
    }
}
