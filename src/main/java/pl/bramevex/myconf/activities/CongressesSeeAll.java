/*
 * Builds one CongressesFragment from the filters passed in the "filters" extra, and turns its
 * empty or non-empty reports into the action bar subtitle. Up finishes the activity instead of
 * navigating to a parent. The fragment is added only on a first start, so recreation does not
 * stack a second list.
 */
package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import agenda.CongressesFragment;
import congress.CongressItem;

import pl.bramevex.euromit2023.R;

/**
 * One congress list with the filters of the "filters" extra, as a vertical list (from "See all").
 */
public class CongressesSeeAll extends AppCompatActivity implements CongressesFragment.OnCongressesListener {

	private static final String SEE_ALL_LIST = "see_all_congresses";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congresses_see_all);
		setTitle(R.string.congresses_see_all_title);
		// getSupportActionBar returns null when the theme has no action bar, hence this check and
		// the ones below.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (savedInstanceState == null) {
			Parcelable[] extra = getIntent().getParcelableArrayExtra("filters");
			// getParcelableArrayExtra returns a Parcelable[], which cannot be cast to
			// CongressItem[]; Arrays.copyOf with the target class builds a correctly typed array.
			CongressItem[] filters = Arrays.copyOf(extra, extra.length, CongressItem[].class);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.congresses_see_all_container, CongressesFragment.newInstance(SEE_ALL_LIST, filters, 2, 3))
					.commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/**
	 * The list has congresses: the action bar shows the title alone.
	 */
	@Override
	public void showListLoading(String type) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(null);
		}
	}

	/**
	 * The list is empty: the action bar says so under the title.
	 */
	@Override
	public void hideListLoading(String type) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(R.string.congresses_no_items);
		}
	}

	@Override
	public View getView() {
		return findViewById(R.id.congresses_see_all_root);
	}
}
