/*
 * Runs a rating submission off the calling thread, then tells the given handler it has finished by
 * sending message code 1111.
 */
package ratings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class RatingSubmitThread extends Thread {
    private Context context;
    private int congressId;
    private int id;
    private String type;
    private String ratingType;
    private int vote;
    private String secret;
    private Handler handler;

    public RatingSubmitThread(Context context, int congressID, int id, String type, String ratingType, int vote, String secret, Handler handler) {
        this.context = context;
        this.congressId = congressID;
        this.id = id;
        this.type = type;
        this.ratingType = ratingType;
        this.vote = vote;
        this.secret = secret;
        this.handler = handler;
    }

    @Override
    public void run() {
        super.run();
        // The boolean result is dropped, so the handler gets the same message whether the vote was
        // stored or not.
        RatingStore.submitRating(context, congressId, id, type, ratingType, vote, secret);
        Message msg = handler.obtainMessage(1111);
        msg.sendToTarget();
    }
}
