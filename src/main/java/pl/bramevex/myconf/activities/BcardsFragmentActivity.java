/*
 * Drawer screen whose content is a BcardsListFragment placed in R.id.bcards_fragment under the tag
 * "retained". On recreation the fragment manager already holds that fragment, so the lookup by tag
 * reuses it instead of adding a second one. executePendingTransactions attaches a newly added
 * fragment before onCreate returns.
 */
package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;

import agenda.BcardsListFragment;

import app.common.MainActivity;

import pl.bramevex.euromit2023.R;

/**
 * Business cards screen (drawer entry 13): hosts the retained {@link BcardsListFragment}, which
 * lists the cards scanned for the current congress and scans new ones.
 */
public class BcardsFragmentActivity extends MainActivity
{

	private BcardsListFragment retainedFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bcards_fragment_view);
		super.setupDrawer(getString(R.string.main_app_tabs_view_button_bcards), R.drawable.ic_business_cards);

		FragmentManager fragmentManager = getSupportFragmentManager();
		retainedFragment = (BcardsListFragment) fragmentManager.findFragmentByTag("retained");
		if (retainedFragment == null)
		{
			retainedFragment = new BcardsListFragment();
			fragmentManager.beginTransaction().replace(R.id.bcards_fragment, retainedFragment, "retained").commit();
			fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * Back closes an open drawer first; otherwise it returns to the agenda of the current congress.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (drawerLayout != null && drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu))
			{
				drawerLayout.closeDrawer(drawerMenu);
				return true;
			}
			// The agenda is started with the current congress id and no animation, and this
			// activity finishes so it is not left behind the agenda. The key is still passed on to
			// super afterwards.
			Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
			intent.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
