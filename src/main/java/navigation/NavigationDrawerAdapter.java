/*
 * Feeds the drawer list two view types: a header built from the NavigationDrawerItem, and one row
 * per NavigationDrawerEntry. Every position is shifted by one for the header, so getItem,
 * getItemId and getView all index entries at position - 1. For example, with three entries
 * getCount is 4 and row 3 shows entries.get(2). Entries are shown in the order given; this adapter
 * does not sort them.
 */
package navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.bramevex.euromit2023.R;

/**
 * Rows of the navigation drawer: row 0 is the congress (name and logo), the rows after it are the
 * tabs, so row n shows tab n - 1.
 */
public class NavigationDrawerAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ENTRY = 1;

	private final LayoutInflater inflater;
	private final ArrayList<NavigationDrawerEntry> entries;
	private final NavigationDrawerItem header;
	private final Context context;

	public NavigationDrawerAdapter(LayoutInflater inflater, ArrayList<NavigationDrawerEntry> entries,
			NavigationDrawerItem header, Context context) {
		this.inflater = inflater;
		this.entries = entries;
		this.header = header;
		this.context = context;
	}

	@Override
	public int getCount() {
		return entries.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? header : entries.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The header has id -1; each entry row uses the entry's own id.
		return position == 0 ? -1 : entries.get(position - 1).getId();
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the list recycle header and entry views separately, so a convertView
		// passed to getView matches its row's layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_HEADER : TYPE_ENTRY;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			View view = convertView != null ? convertView
					: inflater.inflate(R.layout.drawer_list_header, parent, false);
			TextView name = (TextView) view.findViewById(R.id.drawer_header_name);
			ImageView logo = (ImageView) view.findViewById(R.id.drawer_header_logo);
			if (header != null) {
				name.setText(header.getName());
				logo.setImageDrawable(header.getIcon());
			} else {
				name.setText(null);
				logo.setImageResource(R.drawable.c4me_logo_2_200_200);
			}
			return view;
		}
		NavigationDrawerEntry entry = entries.get(position - 1);
		View view = convertView != null ? convertView
				: inflater.inflate(R.layout.drawer_list_item, parent, false);
		((TextView) view.findViewById(R.id.drawer_item_title)).setText(entry.getTitle());
		((ImageView) view.findViewById(R.id.drawer_item_icon)).setImageDrawable(
				context.getResources().getDrawable(entry.getIcon()));
		return view;
	}
}
