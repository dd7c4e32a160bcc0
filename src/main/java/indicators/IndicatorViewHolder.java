/*
 * Holds the title TextView of one strip entry. It is looked up once in the constructor so that
 * each bind does not search the view tree.
 */
package indicators;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.bramevex.euromit2023.R;

/**
 * One entry of the floor-plan indicator strip: the plan's title.
 */
public class IndicatorViewHolder extends RecyclerView.ViewHolder {
	final TextView titleView;

	public IndicatorViewHolder(View itemView) {
		super(itemView);
		titleView = (TextView) itemView.findViewById(R.id.indicator_title);
	}
}
