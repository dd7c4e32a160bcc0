/*
 * Shows one congress's details in an alert dialog built from strings passed in at creation.
 * newInstance packs the five values into the fragment arguments, so they survive the dialog being
 * recreated. onCreateDialog reads them back into the text views and loads the logo from its
 * address, falling back to a placeholder image.
 */
package app.stands;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import pl.bramevex.euromit2023.R;

/**
 * Shows what the congress list knows of one congress: logo, name, dates, place and description.
 */
public class CongressInfoDialog extends DialogFragment {

    /**
     * These argument keys are shared by newInstance and onCreateDialog. Changing one side alone
     * makes getString return null, and that field shows blank.
     */
    private static final String LOGO_URL = "logo_url";
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    private static final String DATE_TEXT = "date_text";
    private static final String PLACE = "place";

    public static CongressInfoDialog newInstance(String logoUrl, String description, String name, String dateText,
                                                 String place) {
        CongressInfoDialog dialog = new CongressInfoDialog();
        Bundle args = new Bundle();
        args.putString(LOGO_URL, logoUrl);
        args.putString(DESCRIPTION, description);
        args.putString(NAME, name);
        args.putString(DATE_TEXT, dateText);
        args.putString(PLACE, place);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Inflated without a parent because the alert dialog supplies the container through
        // setView.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.congress_info_dialog, null);
        ((TextView) view.findViewById(R.id.congress_info_name)).setText(args.getString(NAME));
        ((TextView) view.findViewById(R.id.congress_info_date)).setText(args.getString(DATE_TEXT));
        ((TextView) view.findViewById(R.id.congress_info_place)).setText(args.getString(PLACE));
        ((TextView) view.findViewById(R.id.congress_info_description)).setText(args.getString(DESCRIPTION));
        ImageView logo = (ImageView) view.findViewById(R.id.congress_info_logo);
        String logoUrl = args.getString(LOGO_URL);
        // A null address, an empty one, or the literal text "null" shows the placeholder instead
        // of starting a load.
        if (logoUrl != null && !logoUrl.isEmpty() && !"null".equals(logoUrl)) {
            ImageLoader.getInstance().displayImage(logoUrl, logo);
        } else {
            logo.setImageResource(R.drawable.grey_c4me_placeholder);
        }
        // The close button has no listener because the alert dialog dismisses itself on any button
        // press.
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.dialog_close, null)
                .create();
    }
}
