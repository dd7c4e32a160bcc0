/*
 * Binds a list of floor plans to a RecyclerView strip, with one title per plan, marked selected
 * when the plan reports isSelected. A tap reports the entry's current adapter position to the
 * IndicatorListener, which decides what to show. The adapter keeps the caller's list reference
 * rather than a copy, so changes to that list appear only after the caller notifies the adapter.
 */
package indicators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.bramevex.euromit2023.R;
import venue.VenueFloorPlan;

/**
 * The indicator strip of the floor-plan browser: one entry per plan, the plan on screen
 * highlighted; a tap on an entry is reported to the listener.
 */
public class IndicatorAdapter extends RecyclerView.Adapter<IndicatorViewHolder> {
	private final ArrayList<VenueFloorPlan> plans;
	private final LayoutInflater inflater;
	private final IndicatorListener listener;

	public IndicatorAdapter(ArrayList<VenueFloorPlan> plans, Context context, IndicatorListener listener) {
		this.plans = plans;
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	@Override
	public IndicatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new IndicatorViewHolder(inflater.inflate(R.layout.floorplans_indicator_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final IndicatorViewHolder holder, int position) {
		VenueFloorPlan plan = plans.get(position);
		holder.titleView.setText(plan.getTitle());
		// The selected flag is read from the plan on every bind, so rebinding after the plans
		// change moves the highlight.
		holder.titleView.setSelected(plan.isSelected());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time instead of being captured in
				// onBindViewHolder, because items may have moved since binding. NO_POSITION,
				// meaning the holder is being removed or the data changed before layout, drops the
				// tap.
				int index = holder.getAdapterPosition();
				if (index != RecyclerView.NO_POSITION)
					listener.onIndicatorSelected(index);
			}
		});
	}

	@Override
	public int getItemCount() {
		return plans.size();
	}
}
