/*
 * Shows the social feed screen. onCreate installs a retained SocialFeedFragment under the tag
 * "retained" and sets up a right-hand drawer whose list, built by TwitterFilterAdapter, holds one
 * checkbox per tag or channel. The list stays empty until setTwitterMetadata supplies data.
 * Toggling a checkbox enables or disables that source in TwitterProvider for the current congress,
 * then asks the fragment to reload. Back first closes an open drawer and otherwise returns to the
 * agenda screen, and replaceFragment lets hosted fragments swap content through FragmentHost.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import agenda.SocialFeedFragment;

import app.common.MainActivity;

import navigation.FragmentHost;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;
import pl.bramevex.myconf.gson.model.news.TwitterType;

import app.twitter.TwitterProvider;


public class NewsSherlockFragmentActivity extends MainActivity implements FragmentHost
{

	// ==========================================================================
	// Class fields
	// ==========================================================================

	private SocialFeedFragment retainedFragment;

	public int position = 0;
	private ListView rightDrawerList;
	private RelativeLayout rightDrawerMenu;
	private TwitterFilterAdapter adapter;
	/**
	 * Null until setTwitterMetadata runs; the adapter reads this field directly, so replacing it
	 * and notifying is how the drawer list changes.
	 */
	private List<TwitterMetadata> twitterMetadata;


	/**
	 * Must run after onCreate, because the adapter is created there. A null list is ignored, so
	 * the drawer keeps showing the previous entries.
	 */
	public void setTwitterMetadata(List<TwitterMetadata> twitterMetadata)
	{
		if (twitterMetadata == null)
			return;

		this.twitterMetadata = twitterMetadata;
		adapter.notifyDataSetChanged();
	}

	private View.OnClickListener checkBoxClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int congressId = getCongress().getCongress().getLocalId();

			CheckBox cb = (CheckBox) v;

			String elementText = cb.getText().toString();
			boolean checked = cb.isChecked();

			// Drops the one-character prefix; getView always writes one, so the label is never
			// empty. For "@euro" the name is "euro" and the type CHANNEL; for "#conf" it is "conf"
			// and TAG.
			String hashHash = elementText.substring(1);

			String tt = elementText.substring(0, 1);
			// Any prefix other than "@" is treated as a tag.
			TwitterType type = TwitterType.TAG;
			if (tt.equals("@"))
				type = TwitterType.CHANNEL;

			// Disabling reloads through loadCachedTweets, while enabling calls refreshTweets
			// instead; both skip the reload when no fragment exists.
			if (!checked)
			{
				TwitterProvider.getInstance().disable(getApplicationContext(), congressId, hashHash, type);
				if (retainedFragment != null)
					retainedFragment.loadCachedTweets();
			}
			else
			{
				TwitterProvider.getInstance().enable(getApplicationContext(), congressId, hashHash, type);
				if (retainedFragment != null)
				{
					retainedFragment.refreshTweets();
				}
			}

		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.news_fragment_activity);
		super.setupDrawer(this.getString(R.string.main_app_tabs_view_button_news), R.drawable.news_toolbar_icon_merge);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a configuration change the retained fragment is found by this tag, so no second
		// copy is added and its state survives.
		retainedFragment = (SocialFeedFragment) fragmentManager.findFragmentByTag("retained");
		// create the fragment the first time
		if (retainedFragment == null)
		{
			// add the fragment

			retainedFragment = new SocialFeedFragment();
			retainedFragment.setRetainInstance(true);

			// executePendingTransactions runs the commit at once, so the fragment is attached
			// before the drawer is set up below.
			fragmentManager.beginTransaction().replace(android.R.id.tabcontent, retainedFragment, "retained").commit();
			fragmentManager.executePendingTransactions();
		}

		rightDrawerMenu = (RelativeLayout) findViewById(R.id.drawer_menu_right);
		rightDrawerList = (ListView) findViewById(R.id.right_drawer);

		adapter = new TwitterFilterAdapter(getApplicationContext());
		rightDrawerList.setAdapter(adapter);

		// notificationManager and notificationsEnabled are inherited; onPause and onResume toggle
		// the flag while this screen is visible.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationsEnabled = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		if (!getCongress().isDedicated())
			inflater.inflate(R.menu.main_app_menu, menu);
		else
			inflater.inflate(R.menu.custom_app_menu, menu);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back works in three steps: an open left drawer is closed, else an open right drawer is
		// closed, and only when both are closed does the activity open the agenda and finish. The
		// null checks cover layouts without a drawer.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			DrawerLayout drawer = getDrawerLayout();
			RelativeLayout leftMenu = getLeftDrawerMenu();
			RelativeLayout rightMenu = getRightDrawerMenu();

			if (drawer != null && leftMenu != null && drawer.isDrawerOpen(leftMenu))
			{
				drawer.closeDrawer(leftMenu);
				return true;
			}
			else if (drawer != null && rightMenu != null && drawer.isDrawerOpen(rightMenu))
			{
				drawer.closeDrawer(rightMenu);
				return true;
			}
			else
			{

				// Passing the congress id opens the agenda on the same congress; the no-animation
				// flag makes the switch look in place.
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				intent.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				this.startActivity(intent);
				finish();

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Leaving for the congress list sets isInForeground, cancels this app's shown
		// notifications and finishes this screen.
		case R.id.menuCongresses:

			Intent congressManagerIntent = new Intent(getApplicationContext(), CongressManager.class);
			startActivity(congressManagerIntent);
			isInForeground = true;
			notificationManager.cancelAll();
			finish();
			break;
		case R.id.menuSettings:
			Intent preferances = new Intent(getApplicationContext(), Preferences.class);
			preferances.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(preferances);
			break;
		case R.id.menuAbout:
			Intent about = new Intent(getApplicationContext(), AboutView.class);
			startActivity(about);
			break;
		case R.id.menuCheckUpdate:
			Toast updateTostInfo = Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates) , Toast.LENGTH_SHORT);
			updateTostInfo.show();
			checkForUpdates();
			break;
		case R.id.menuRateApp:
			// The catch covers devices with no activity able to open the store link, so the tap
			// does nothing instead of crashing.
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
			break;
		case R.id.menuCongressInfo:
			Intent congressDescriptionListView = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			congressDescriptionListView.putExtra(CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			startActivity(congressDescriptionListView);

			break;
		case R.id.menuLicences:
		{

			showLicences();

			break;

		}
		// Home closes the right drawer; every case, listed or not, ends at the superclass call,
		// which supplies the result.
		case android.R.id.home:
			if (drawerLayout != null && rightDrawerMenu != null)
			{
				drawerLayout.closeDrawer(rightDrawerMenu);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when the activity is paused. */
	protected void onPause()
	{
		super.onPause();
		notificationsEnabled = false;
	}

	/** Called when the activity is resumed. */
	protected void onResume()
	{
		super.onResume();
		notificationsEnabled = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("pos", getSupportActionBar().getSelectedNavigationIndex());
		super.onSaveInstanceState(outState);
	}

	/**
	 * A null transition keeps the default animation; a non-null tag puts the transaction on the
	 * back stack under that name so Back can undo it. executePendingTransactions applies it before
	 * returning.
	 */
	@Override
	public void replaceFragment(int viewId, Fragment fragment, Integer transition, String fragmentTag)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(viewId, fragment);
		if (transition != null)
			fragmentTransaction.setTransition(transition);

		if (fragmentTag != null)
			fragmentTransaction.addToBackStack(fragmentTag);

		fragmentTransaction.commit();
		fragmentManager.executePendingTransactions();
	}

	public RelativeLayout getLeftDrawerMenu()
	{
		return drawerMenu;
	}

	public DrawerLayout getDrawerLayout()
	{
		return drawerLayout;
	}

	public RelativeLayout getRightDrawerMenu()
	{
		return rightDrawerMenu;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Each TwitterMetadata becomes one checkbox row labelled "@" plus the name for channels and
	 * "#" plus the name otherwise, checked when the entry is enabled.
	 */
	private class TwitterFilterAdapter extends BaseAdapter
	{

		private LayoutInflater inflater;

		public TwitterFilterAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ViewHolder holder;

			// A row is inflated only when no recycled view is given; the holder kept in the tag
			// avoids repeating findViewById on reuse.
			if (convertView == null)
			{
				view = inflater.inflate(R.layout.social_filter_item, parent, false);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) view.findViewById(R.id.social_filter_checkbox);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			TwitterMetadata tme = twitterMetadata.get(position);
			StringBuilder sb = new StringBuilder();

			if (tme.getType() == TwitterType.CHANNEL)
				sb.append("@");
			else
				sb.append("#");

			sb.append(tme.getName());

			holder.checkBox.setText(sb.toString());
			// setChecked does not fire an OnClickListener, so restoring state never calls
			// checkBoxClickListener; attaching the listener on each bind covers freshly inflated
			// rows.
			holder.checkBox.setChecked(tme.isEnabled());

			holder.checkBox.setOnClickListener(checkBoxClickListener);

			return view;
		}

		@Override
		public int getCount()
		{
			// A null list counts as empty, so the drawer shows no rows before setTwitterMetadata.
			if (twitterMetadata != null)
				return twitterMetadata.size();
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			return twitterMetadata.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		class ViewHolder
		{
			CheckBox checkBox;
		}
	}
}
