/*
 * Hosts two CongressesFragment lists: a one-filter list of stored congresses, and a four-filter
 * list whose filters carry server paths under CATALOG_PATH. The fragments report back through
 * OnCongressesListener with the tag they were created with. Only the MY_LIST tag toggles the
 * stored section's visibility; calls for the online list change nothing. The fragments are added
 * only on a first start, because the fragment manager restores them on recreation.
 */
package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import agenda.CongressesFragment;
import congress.CongressItem;

import pl.bramevex.euromit2023.R;

/**
 * The congress list screen: the congresses stored on this device, shown only when there are some,
 * and the congresses of the master servers under the filters upcoming, now, past and all.
 */
public class CongressManager extends AppCompatActivity implements CongressesFragment.OnCongressesListener {

	/**
	 * Shared prefix of the server paths; each filter appends its own segment, so "coming/" gives
	 * the upcoming list's path.
	 */
	static final String CATALOG_PATH = "/availableCon2/resources/entities.tcongresses/";
	private static final String MY_LIST = "my_congresses";
	private static final String ALL_LIST = "all_congresses";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congress_manager);
		setTitle(R.string.congress_manager_title);
		if (savedInstanceState == null) {
			// The stored list's only filter has no server path, unlike the online filters.
			CongressItem[] stored = { new CongressItem(getString(R.string.filter_downloaded), true, null) };
			CongressItem[] online = {
					new CongressItem(getString(R.string.filter_coming), false, CATALOG_PATH + "coming/"),
					new CongressItem(getString(R.string.filter_current), false, CATALOG_PATH + "current/"),
					new CongressItem(getString(R.string.filter_past), false, CATALOG_PATH + "past/"),
					new CongressItem(getString(R.string.filter_all), false, CATALOG_PATH + "all/")
			};
			getSupportFragmentManager().beginTransaction()
					.add(R.id.my_congresses_container, CongressesFragment.newInstance(MY_LIST, stored, 1, 1))
					.add(R.id.all_congresses_container, CongressesFragment.newInstance(ALL_LIST, online, 1, 4))
					.commit();
		}
	}

	/**
	 * A list with congresses to show: the stored congresses' section appears.
	 */
	@Override
	public void showListLoading(String type) {
		if (MY_LIST.equals(type)) {
			findViewById(R.id.my_congresses_section).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A list left empty: the stored congresses' section goes away.
	 */
	@Override
	public void hideListLoading(String type) {
		if (MY_LIST.equals(type)) {
			findViewById(R.id.my_congresses_section).setVisibility(View.GONE);
		}
	}

	@Override
	public View getView() {
		return findViewById(R.id.congress_manager_root);
	}
}
