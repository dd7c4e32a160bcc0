/*
 * Asks a yes/no question and routes the answer to the fragment that opened the dialog. newInstance
 * records that fragment as the target. Each button looks the target up at click time and calls
 * addToCalendar or dismissDialog when it implements CalendarTarget. The dialog closes either way.
 */
package app.stands;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import pl.bramevex.euromit2023.R;

/**
 * Asks whether an item just added to My agenda should also go into the device calendar. The answer
 * goes to the fragment that opened the dialog, its {@link CalendarTarget}.
 */
public class NoticeDialog extends DialogFragment {

    /**
     * The fragment that adds its item to the calendar or only closes the dialog.
     */
    public interface CalendarTarget {

        void addToCalendar();

        /**
         * Called for the negative button; the alert dialog then closes itself as well.
         */
        void dismissDialog();
    }

    /**
     * The question for {@code fragment}, which must be a {@link CalendarTarget} in the same fragment
     * manager as the dialog.
     */
    public static NoticeDialog newInstance(Fragment fragment) {
        NoticeDialog dialog = new NoticeDialog();
        // The fragment manager keeps the target, so it is found again after the dialog is
        // recreated. Request code 0 is never read here.
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.notice_dialog_add_to_calendar)
                .setPositiveButton(R.string.notice_dialog_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A missing target or one that is not a CalendarTarget gets no call,
                        // because instanceof is false for null.
                        if (getTargetFragment() instanceof CalendarTarget) {
                            ((CalendarTarget) getTargetFragment()).addToCalendar();
                        }
                    }
                })
                .setNegativeButton(R.string.notice_dialog_dont_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getTargetFragment() instanceof CalendarTarget) {
                            ((CalendarTarget) getTargetFragment()).dismissDialog();
                        }
                    }
                })
                .create();
    }
}
