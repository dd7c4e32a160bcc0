/*
 * Lists a congress's hotel entries and opens their links in a browser. loadRunnable reads the
 * entries of type "hotel" from the database under the congress read lock on a worker thread. It
 * then posts MSG_LOADED or MSG_EMPTY to messageHandler, which shows either the list or the empty
 * text. Tapping a row's link or map icon posts MSG_TAP with the URL, and the handler opens it with
 * an ACTION_VIEW intent.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.AnimationHelper;
import app.common.AppLog;
import app.common.CongressFragment;
import database.AppDatabase;
import app.congress2.LockRegistry;
import venue.VenueExtraInfo;
import venue.VenueRepository;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;

public class VenueHotelsFragment extends CongressFragment{

	private ListView hotelList;
	private ProgressBar loadingBar;
	private HotelAdapter hotelAdapter;
	private ArrayList<VenueExtraInfo> hotels;
	/**
	 * Message codes shared by loadRunnable, the row click listeners and messageHandler.
	 */
	private final int MSG_LOADED=1, MSG_TAP=2, MSG_EMPTY = 3;
	private final String MAP_URL_KEY="mapurl", HOTEL_TYPE = "hotel";
	private TextView emptyText;

	/**
	 * Static, so it is shared by every instance. onResume starts a reload when it is set and
	 * getInitialized() is false, then clears it.
	 */
	public static boolean pendingLoad = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before any data exists; getCount reports 0 while hotels is null.
		hotelAdapter = new HotelAdapter(getActivity());
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view=inflater.inflate(R.layout.venue_hotels_view, container, false);
		hotelList = (ListView)view.findViewById(R.id.venuehotelslist);
		loadingBar = (ProgressBar)view.findViewById(R.id.venue_hotels_progress_large);
		emptyText = (TextView)view.findViewById(R.id.venuehotelsemptytext);
		AnimationHelper.startAnimation(hotelList, 1, 100);
		AnimationHelper.startAnimation(loadingBar, 2, 50);
		AppLog.debug(VenueHotelsFragment.class.getName(), ": onCreateView");
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		//reload when resuming activity
		if (pendingLoad && !getInitialized()){
			Thread thread = new Thread(loadRunnable);
			thread.start();
			pendingLoad = false;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The first load runs only when getInitialized() reports false.
		if (!getInitialized()){
			Thread thread = new Thread(loadRunnable);
			thread.start();
		}
	}


	private Runnable loadRunnable = new Runnable() {

		@Override
		public void run() {

			final FragmentActivity activity = getActivity();
			// A detached fragment posts no message, so the progress bar is left as it is.
			if (activity == null)
				return;
			ReentrantReadWriteLock.ReadLock readLock = LockRegistry.getLock(congress.getCongress().getCode()).readLock();
			readLock.lock();
			AppDatabase dbHelper = AppDatabase.getInstance(activity, congress.getCongress().getCode());
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			int confId = congress.getCongress().getLocalId();
			hotels = VenueRepository.getVenueExtraInfos(activity, HOTEL_TYPE, confId, db);
			dbHelper.close();
			readLock.unlock();

			Message msg = messageHandler.obtainMessage();
			// A null or empty result both lead to the empty-text state.
			if (hotels!=null && hotels.size()>0){
				msg.what = MSG_LOADED;
			} else {
				msg.what = MSG_EMPTY;
			}
			messageHandler.sendMessage(msg);

		}
	};

	private Handler messageHandler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {

			int what = msg.what;
			switch(what){
			case MSG_LOADED:

				// The adapter is attached only once data is loaded; the notify refreshes rows if
				// it was attached already.
				hotelList.setAdapter(hotelAdapter);
				hotelAdapter.notifyDataSetChanged();
				emptyText.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
				hotelList.setVisibility(View.VISIBLE);
				break;
			case MSG_TAP:
				try {
					String mapUrl = msg.getData().getString(MAP_URL_KEY);
					if (!mapUrl.startsWith("http://") && !mapUrl.startsWith("https://"))
						mapUrl = "http://" + mapUrl;
					Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
					startActivity(browser);
				} catch (Exception e) {
					AppLog.debug(VenueHotelsFragment.class.getSimpleName(), e.getMessage());
				}
				break;
			case MSG_EMPTY:
				loadingBar.setVisibility(View.GONE);
				hotelList.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
			}
		}

	};

	private class HotelAdapter extends BaseAdapter{

		private LayoutInflater inflater;

		public HotelAdapter(Context c){

			this.inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// Returns 0 until loadRunnable assigns hotels.
			if (hotels!=null)
				return hotels.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {

			// Returns the position rather than the entry; getView reads hotels directly.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView==null){
				convertView=this.inflater.inflate(R.layout.venue_extra_info_list_elem, parent, false);
			}

			final TextView name = (TextView)convertView.findViewById(R.id.venu_extra_info_name);
			TextView description = (RobotoLightTextView)convertView.findViewById(R.id.venu_extra_info_description);
			ImageView link = (ImageView)convertView.findViewById(R.id.venu_extra_info_link);
			ImageView map = (ImageView)convertView.findViewById(R.id.venu_extra_info_map);

			VenueExtraInfo hotel = hotels.get(position);

			name.setText(hotel.getName());

			String desc = hotel.getDescription();
			// Blank descriptions are hidden and cleared, so a recycled row never shows the
			// previous hotel's text. Non-empty ones are rendered as HTML.
			if (desc!=null && desc.length() > 0){
				description.setText(Html.fromHtml(desc));
				description.setVisibility(View.VISIBLE);
			} else{
				description.setVisibility(View.GONE);
				description.setText("");
			}
			
			// The link icon is shown only for a non-empty link, and the URL travels as the view
			// tag to the click listener.
			if (hotel.getLink()!=null && hotel.getLink().length() > 0){
				link.setVisibility(View.VISIBLE);
				link.setTag(hotel.getLink());
				link.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View clicked) {
						
						String tag = clicked.getTag().toString();
						if (!tag.equals("")){
							Message mapMessage = messageHandler.obtainMessage();
							mapMessage.what = MSG_TAP;
							Bundle b = new Bundle();
							b.putString(MAP_URL_KEY, tag);
							mapMessage.setData(b);
							messageHandler.sendMessage(mapMessage);
						}
					}
				});
			} else {
				
				link.setVisibility(View.GONE);
			}

			// The map icon is shown for any non-null map URL. An empty tag is ignored on click,
			// and a null tag shows the no_map toast instead.
			if (hotel.getMapUrl()!=null){

				map.setTag(hotel.getMapUrl());
				map.setFocusable(true);
				map.setVisibility(View.VISIBLE);
				map.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clicked) {

						if (clicked.getTag()==null){
							Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT).show();
						} else {

							String tag = clicked.getTag().toString();
							if (!tag.equals("")){
								Message mapMessage = messageHandler.obtainMessage();
								mapMessage.what = MSG_TAP;
								Bundle b = new Bundle();
								b.putString(MAP_URL_KEY, tag);
								mapMessage.setData(b);
								messageHandler.sendMessage(mapMessage);
							}
						}
					}
				});
			} else {
				map.setVisibility(View.GONE);
			}

			return convertView;
		}


	}
}
