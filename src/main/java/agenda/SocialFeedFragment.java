/*
 * Shows the congress Twitter feed as a list, joining channel tweets and hashtag tweets, removing
 * duplicates and ordering them in the reverse of the Tweet natural order. LoadCachedTweetsTask
 * reads only stored tweets, while RefreshTweetsTask asks the provider to fetch them; both hold the
 * congress database read lock, fill the shared `tweets` list read by TweetAdapter, and pass the
 * loaded metadata to the host activity for its side drawer. Exactly one of progress bar, list and
 * empty view is visible at a time. The instance is retained, so tweets, metadata and the load
 * flags survive a rebuilt activity.
 */
package agenda;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.AnimationHelper;
import app.common.AppLog;
import app.common.CongressFragment;
import app.common.TimeUtils;
import app.twitter.TwitterProvider;
import app.congress2.LockRegistry;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.network.NetworkUtils;
import database.AppDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.gson.model.news.RetweetedStatus;
import pl.bramevex.myconf.gson.model.news.SocialMedia;
import pl.bramevex.myconf.gson.model.news.Tweet;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;
import pl.bramevex.myconf.gson.model.news.TwitterUser;

public class SocialFeedFragment extends CongressFragment {

	private TextView emptyView;
	private ProgressBar progressBar;
	private List<Tweet> tweets;
	private ListView listView;
	private TweetAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;
	private SimpleDateFormat dateFormat;
	/**
	 * Matches the Twitter created_at form, for example "Wed Oct 10 20:19:24 +0000 2018"; English
	 * month and day names are used whatever the device locale.
	 */
	private final String dateFormatPattern = "EEE MMM dd HH:mm:ss ZZZZZ yyyy";
	private List<TwitterMetadata> metadata;
	/**
	 * True from RefreshTweetsTask.onPreExecute until its onPostExecute, and keeps the empty view
	 * from replacing the progress bar while a refresh runs.
	 */
	private boolean refreshing = false;
	/**
	 * Ensures onActivityCreated starts the automatic first refresh at most once per retained
	 * instance.
	 */
	private boolean initialLoadStarted = false;
	public static boolean refreshNeeded;

	/**
	 * Only "&amp;" is handled. Other entities pass through unchanged.
	 */
	private final String[] htmlEntities = {"&amp;"};

	/**
	 * Each of the three show methods makes one view visible and hides the other two.
	 */
	private void showEmpty() {
		progressBar.setVisibility(ProgressBar.GONE);
		listView.setVisibility(ListView.GONE);
		emptyView.setVisibility(TextView.VISIBLE);
	}

	/**
	 * Returns null for null input and the text unchanged when no listed entity occurs. replaceAll
	 * takes a regex, but "&amp;" has no special characters, so it is replaced literally: "Q &amp;
	 * A" becomes "Q & A".
	 */
	private String unescapeHtml(String text) {
		String result = null;
		if (text != null) {
			for (String entity : htmlEntities) {
				if (text.contains(entity)) {
					if (entity.equals("&amp;")) {
						result = text.replaceAll(entity, "&");
					}
				}
			}
		}

		if (result == null) {
			return text;
		} else {
			return result;
		}
	}

	private void showList() {
		progressBar.setVisibility(ProgressBar.GONE);
		listView.setVisibility(ListView.VISIBLE);
		emptyView.setVisibility(TextView.GONE);
	}

	private void showProgress() {
		progressBar.setVisibility(ProgressBar.VISIBLE);
		listView.setVisibility(ListView.GONE);
		emptyView.setVisibility(TextView.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Retaining the instance keeps the list and flags when the activity is recreated, so the
		// feed does not reload on rotation.
		setRetainInstance(true);
		this.dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.ENGLISH);
		dateFormat.setLenient(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.social_menu, menu);
		MenuItem item = menu.findItem(R.id.social_menuitem_filter);
		// Toggles the right drawer, closing the left one first so both are never open together;
		// returns true whenever the host activity exists.
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				NewsSherlockFragmentActivity newsActivity = (NewsSherlockFragmentActivity) getActivity();
				if (newsActivity != null) {
					DrawerLayout drawerLayout = newsActivity.getDrawerLayout();
					RelativeLayout rightMenu = newsActivity.getRightDrawerMenu();
					RelativeLayout leftMenu = newsActivity.getLeftDrawerMenu();
					if (rightMenu != null && drawerLayout != null) {
						if (!drawerLayout.isDrawerOpen(rightMenu)) {
							drawerLayout.closeDrawer(leftMenu);
							drawerLayout.openDrawer(rightMenu);
						} else {
							drawerLayout.closeDrawer(rightMenu);
						}
					}
					return true;
				}
				return false;
			}
		});
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.news_view, container,false);
		this.listView = (ListView) layout.findViewById(R.id.newsexpandablelist);
		this.progressBar = (ProgressBar) layout.findViewById(R.id.news_progress_large);
		this.emptyView = (TextView) layout.findViewById(R.id.social_empty_view);
		this.swipeRefresh = layout.findViewById(R.id.ptr_layout);
		AnimationHelper.startAnimation(listView,2,100);
		return layout;
	}

	private View.OnClickListener emptyClickListener = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			// A tap on the empty view retries only when getInitialized() is false and no refresh
			// runs. The spinner is set first so RefreshTweetsTask sees it as refreshing and passes
			// true to the provider.
			if (!getInitialized() && !swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(true);
				refreshTweets();
			}
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		emptyView.setOnClickListener(emptyClickListener);
		if (swipeRefresh != null) {
			// A swipe sets the spinner itself, so a refresh started here also runs with
			// swipeWasRefreshing true.
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {
					refreshTweets();

				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view is new, so a new adapter is attached; it reads the retained tweets list
		// directly.
		this.adapter = new TweetAdapter(getActivity());

		listView.setAdapter(adapter);

		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof NewsSherlockFragmentActivity) {
			// Metadata kept from an earlier load is passed again to the new activity for its
			// drawer.
			if (metadata != null) {
				((NewsSherlockFragmentActivity) activity).setTwitterMetadata(metadata);
			}
		}


		// Progress is shown first and then replaced: the list when tweets exist, the empty view
		// when none exist and no refresh runs. Example: after a rotation during a first refresh,
		// tweets is null and refreshing true, so progress stays.
		showProgress();
		if (this.tweets != null && tweets.size() > 0) {
			showList();
		}
		if (((this.tweets == null || tweets.size() == 0)) && !refreshing) {
			showEmpty();
		}
		if (!getInitialized()) {
			if (!initialLoadStarted) {
				refreshTweets();
				initialLoadStarted = true;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Builds the list only from tweets already stored in the congress database, without asking the
	 * provider to fetch.
	 */
	private class LoadCachedTweetsTask extends AsyncTask<Void, Void, List<Tweet>> {
		Context context;
		@Override
		protected List<Tweet> doInBackground(Void... params) {
			List<Tweet> tweets = new ArrayList<Tweet>();
			TwitterProvider provider = TwitterProvider.getInstance();

			final ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congress.getCongressData().getDbName()).readLock();
			lock.lock();
			AppDatabase db = AppDatabase.getInstance(context, congress.getCongressData().getDbName());
			SQLiteDatabase database = db.getDatabase();
			// Tweets and metadata are keyed by the local congress id, not by the server id.
			int congressId = congress.getCongressData().getLocalId();
			List<Tweet> channelTweets = provider.getCachedChannelTweets(context, congressId, database);
			List<Tweet> hashTagTweet = provider.getCachedTagTweets(context, congressId,  database);
			if (channelTweets != null) {
				tweets.addAll(channelTweets);
			}
			if (hashTagTweet != null) {
				tweets.addAll(hashTagTweet);
			}
			// Tweets found in both the channel and the hashtag list appear once; sort then reverse
			// gives the reverse of the Tweet natural order.
			tweets = TwitterProvider.dedupeTweets(tweets);
			Collections.sort(tweets);
			Collections.reverse(tweets);
			// Written on the background thread; AsyncTask makes the value visible to onPostExecute
			// on the main thread.
			metadata = provider.getAllMetadata(context, congressId,  database );
			db.close();
			lock.unlock();
			return tweets;
		}

		@Override
		protected void onPostExecute(List<Tweet> result) {
			swipeRefresh.setRefreshing(false);
			if (result != null) {
				tweets = result;
				showList();
				adapter.notifyDataSetChanged();
			}
			// An empty cached result first shows the list and then switches to the empty view.
			if (tweets == null || tweets.size() == 0) {
				showEmpty();
			}

			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof NewsSherlockFragmentActivity) {
				if (metadata != null) {
					((NewsSherlockFragmentActivity) activity).setTwitterMetadata(metadata);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The application context is taken here on the main thread, so doInBackground never
			// calls getActivity.
			context = getActivity().getApplicationContext();
			showProgress();
		}
	}

	/**
	 * Asks the provider for channel and hashtag tweets, passing on whether the user started the
	 * refresh with a swipe, then merges and orders them like the cached load.
	 */
	private class RefreshTweetsTask extends AsyncTask<Void, Void, List<Tweet>> {
		Context context;
		boolean swipeWasRefreshing = false;

		@Override
		protected List<Tweet> doInBackground(Void... params) {
			List<Tweet> tweets = new ArrayList<Tweet>();
			TwitterProvider provider = TwitterProvider.getInstance();
			final ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congress.getCongressData().getDbName()).readLock();
			lock.lock();
			AppDatabase db = AppDatabase.getInstance(context, congress.getCongressData().getDbName());
			SQLiteDatabase database = db.getDatabase();
			int congressId = congress.getCongressData().getLocalId();
			List<Tweet> channelTweets = provider.getChannelTweets(context,congressId ,database, swipeWasRefreshing);
			List<Tweet> hashTagTweet = provider.getTagTweets(context, congressId, database, swipeWasRefreshing);
			// Null and empty lists are skipped so only real results are added.
			if (channelTweets != null && channelTweets.size() > 0) {
				tweets.addAll(channelTweets);
			}
			if (hashTagTweet != null && hashTagTweet.size() > 0) {
				tweets.addAll(hashTagTweet);
			}
			tweets = TwitterProvider.dedupeTweets(tweets);
			Collections.sort(tweets);
			Collections.reverse(tweets);
			metadata = provider.getAllMetadata(context, congressId, database);
			db.close();
			lock.unlock();
			return tweets;
		}

		@Override
		protected void onPostExecute(List<Tweet> result) {
			swipeRefresh.setRefreshing(false);
			refreshing = false;
			// An empty or null result shows the empty view but leaves the previous tweets list in
			// place for the adapter.
			if (result != null && result.size() > 0) {
				tweets = result;
				showList();
				adapter.notifyDataSetChanged();
			} else {
				showEmpty();
			}

			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof NewsSherlockFragmentActivity) {
				if (metadata != null) {
					((NewsSherlockFragmentActivity) activity).setTwitterMetadata(metadata);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set before any work starts so onActivityCreated does not show the empty view while
			// this runs.
			refreshing = true;
			context = getActivity().getApplicationContext();
			// The progress bar is used only when the swipe layout is not on screen and cannot show
			// its own spinner.
			if (!swipeRefresh.isShown()) {
				showProgress();
			}
			// Read before the task runs: true when a swipe or the empty-view tap has set the
			// spinner.
			swipeWasRefreshing = swipeRefresh.isRefreshing();
		}
	}

	private View.OnClickListener imageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The view tag is the media URL that getView stored on the photo; the viewer opens
			// only with a network connection, and a missing handler is logged.
			if (v != null) {
				if (v.getTag() != null) {
					if (NetworkUtils.isNetworkAvailable(getActivity())) {
						final Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(v.getTag().toString()), "image/*");
						try {
							startActivity(intent);
						} catch (final ActivityNotFoundException e) {
							AppLog.debug(SocialFeedFragment.class.getSimpleName(), "No activity found for handling this situation");
						}
					}
				}
			}
		}
	};

	/**
	 * Binds the retained tweets list to rows of social_item; getView reuses recycled rows through
	 * the holder kept in each view tag.
	 */
	private class TweetAdapter extends BaseAdapter implements Filterable  {

		private LayoutInflater inflater;

		public TweetAdapter(Context context) {
			super();
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TweetViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.social_item, parent,false);
				holder = new TweetViewHolder();
				holder.screenName = (TextView) convertView.findViewById(R.id.social_screenname);
				holder.timestamp = (TextView) convertView.findViewById(R.id.social_timestamp);
				holder.text = (TextView) convertView.findViewById(R.id.social_text);
				holder.avatar = (ImageView) convertView.findViewById(R.id.social_avatar);
				holder.photo = (ImageView) convertView.findViewById(R.id.social_photo);
				convertView.setTag(holder);
			} else {
				holder = (TweetViewHolder) convertView.getTag();
			}

			Tweet tweet = tweets.get(position);

			TwitterUser user = tweet.getUser();

			if (user != null) {
				holder.screenName.setText(user.getName());

				if (user.getProfile_image_url() != null) {
					holder.avatar.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(user.getProfile_image_url(), holder.avatar);
				}
			}

			String text = tweet.getFull_text();
			final RetweetedStatus retweetStatus = tweet.getRetweeted_status();
			// A retweet with non-empty full text shows that text in place of the outer tweet text.
			if (retweetStatus != null && retweetStatus.getFull_text() != null && !retweetStatus.getFull_text().isEmpty()) {
				text = retweetStatus.getFull_text();
			}
			if (text != null) {
				holder.text.setText(unescapeHtml(text));
			}

			// A missing entities or media list throws NullPointerException and an empty media list
			// IndexOutOfBoundsException; either hides the photo.
			try {

				final List<SocialMedia> mediaItems = tweet.getEntities().getMedia();

				final String mediaUrl = mediaItems.get(0).getMedia_url();

				ImageLoader.getInstance().displayImage(mediaUrl, holder.photo);

				// The URL is kept in the tag for imageClickListener to open.
				holder.photo.setTag(mediaUrl);
				holder.photo.setVisibility(View.VISIBLE);

				holder.photo.setOnClickListener(imageClickListener);

			} catch (final NullPointerException | IndexOutOfBoundsException e) {
				holder.photo.setVisibility(View.GONE);
			}

			try {
				Date date = dateFormat.parse(tweet.getCreated_at());
				// A parsed date is shown as relative time; the raw created_at string is the
				// fallback.
				if (date != null) {
					TimeUtils.RelativeTime time = new TimeUtils.RelativeTime(date);
					holder.timestamp.setText(time.toString());
				} else {
					// Basically, it can't parse the timestamp, so keep it in and make it a string.
					holder.timestamp.setText(tweet.getCreated_at());
				}
			} catch (ParseException e) {
				// If all above fails, just tell the dev the date we got was malformed
				System.out.println(tweet.getCreated_at());
				e.printStackTrace();
			}

			return convertView;
		}
		@Override
		public int getCount() {
			// Zero rows before the first load has filled the list.
			if (tweets != null) {
				return tweets.size();
			} else {
				return 0;
			}
		}

		@Override
		public Filter getFilter() {
			// Declared Filterable but returns no filter.
			return null;
		}
		@Override
		public Object getItem(int position) {
			return tweets.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Positions double as ids, so ids change whenever the list is replaced.
			return position;
		}

		class TweetViewHolder {
			ImageView avatar;
			TextView screenName;
			TextView timestamp;
			TextView text;
			ImageView photo;
		}
	}
	/**
	 * Starts a new cached load on each call.
	 */
	public void loadCachedTweets() {
		new SocialFeedFragment.LoadCachedTweetsTask().execute();
	}

	/**
	 * Starts a new fetch on each call; the initial load, swipes and empty-view taps all come
	 * through here.
	 */
	public void refreshTweets() {
		new SocialFeedFragment.RefreshTweetsTask().execute();
	}
}
