/*
 * Collects a one-to-five star vote and sends it in the background. Once the dialog is shown, the
 * submit button gets its own click listener. That listener starts a RatingSubmitThread with the
 * newInstance arguments and a main-thread handler. When the handler gets the expected message, it
 * calls the parent fragment's RatingListener, which decides when to clear canRate and close the
 * dialog.
 */
package app.stands;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import pl.bramevex.euromit2023.R;
import ratings.RatingSubmitThread;

/**
 * Lets the user give a session or paper one to five stars. The vote is sent in the background
 * (RatingSubmitThread); when that is done the fragment that opened the dialog on its child fragment
 * manager, a {@link RatingListener}, is told, and it shows the new stats and closes the dialog.
 */
public class RateDialog extends DialogFragment {

    /** Kind of rating this dialog gives. */
    private static final String RATING_TYPE = "stars";

    /**
     * The fragment that shows the rated item.
     */
    public interface RatingListener {

        /**
         * Receives the dialog itself, so the listener can dismiss it or clear canRate.
         */
        void onRatingSubmitted(DialogFragment dialog);
    }

    /** Set false by the listener once the vote was taken, so it is not sent twice. */
    public boolean canRate = true;

    /**
     * The dialog for the item {@code id} of {@code type} (RatingStore.SESSION_TYPE or PAPER_TYPE) of
     * the congress {@code congressId}.
     */
    public static RateDialog newInstance(int id, String type, int congressId) {
        // The keys "id", "type" and "congressId" are read back on submit and must match these.
        RateDialog dialog = new RateDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("type", type);
        args.putInt("congressId", congressId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Bound to the main looper, so the listener runs on the UI thread even though the message is
     * sent from the background. Other message codes are ignored, and so is a parent that is not a
     * RatingListener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1111 && getParentFragment() instanceof RatingListener) {
                ((RatingListener) getParentFragment()).onRatingSubmitted(RateDialog.this);
            }
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RatingBar ratingBar = new RatingBar(requireContext());
        ratingBar.setNumStars(5);
        // Only whole stars can be chosen, so the rating is 0 to 5 and the int cast drops no
        // fraction.
        ratingBar.setStepSize(1f);
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_dialog_title)
                .setView(ratingBar)
                .setPositiveButton(R.string.rate_dialog_submit, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The dialog stays open after the vote until the listener has shown the stats.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The button exists only once the dialog is shown. Replacing its listener here
                // keeps a click from dismissing the dialog, which a listener set on the builder
                // would do.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int vote = (int) ratingBar.getRating();
                        // A vote of zero stars sends nothing, and neither does a vote after
                        // canRate was cleared.
                        if (canRate && vote > 0) {
                            Bundle args = requireArguments();
                            // The application context outlives the dialog, so the thread holds no
                            // activity. RATING_TYPE and the null argument are passed as they are.
                            new RatingSubmitThread(requireContext().getApplicationContext(), args.getInt("congressId"),
                                    args.getInt("id"), args.getString("type"), RATING_TYPE, vote, null, handler).start();
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
