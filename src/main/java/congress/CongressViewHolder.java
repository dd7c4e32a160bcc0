/*
 * Holds the views of one congress row in a RecyclerView: date, name and place labels, logo, a more
 * button, and a status switcher with its icon and progress bar. It looks them up once when the
 * holder is created, so binding a row later does not repeat the findViewById searches. It has no
 * state of its own beyond these references.
 */
package congress;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import pl.bramevex.euromit2023.R;

public class CongressViewHolder extends RecyclerView.ViewHolder {
    private TextView dateLabel;
    private ImageButton moreButton;
    private TextView nameLabel;
    private TextView placeLabel;
    private ViewSwitcher statusSwitcher;
    private ImageView statusIcon;
    private ImageView logoImage;
    private ProgressBar statusProgressBar;

    /**
     * Each id must exist in the row layout with the matching view type. A missing id leaves its
     * getter returning null, and a mismatched type throws ClassCastException here.
     */
    public CongressViewHolder(final View itemView) {
        super(itemView);
        dateLabel = (TextView)itemView.findViewById(R.id.congress_date_label);
        logoImage = (ImageView)itemView.findViewById(R.id.congress_logo_image);
        nameLabel = (TextView)itemView.findViewById(R.id.congress_name_label);
        placeLabel = (TextView)itemView.findViewById(R.id.congress_place_label);
        statusSwitcher = (ViewSwitcher)itemView.findViewById(R.id.congress_status_switcher);
        statusIcon = (ImageView)itemView.findViewById(R.id.status_icon);
        statusProgressBar = (ProgressBar)itemView.findViewById(R.id.congress_status_progressBar);
        moreButton = (ImageButton)itemView.findViewById(R.id.congress_more_button);
    }

    public TextView getDateLabel() {
        return dateLabel;
    }

    public ImageView getLogoImage() {
        return logoImage;
    }

    public ImageButton getMoreButton() {
        return moreButton;
    }

    public TextView getNameLabel() {
        return nameLabel;
    }

    public TextView getPlaceLabel() {
        return placeLabel;
    }

    public ImageView getStatusIcon() {
        return statusIcon;
    }

    public ProgressBar getStatusProgressBar() {
        return statusProgressBar;
    }

    public ViewSwitcher getStatusSwitcher() {
        return statusSwitcher;
    }
}
