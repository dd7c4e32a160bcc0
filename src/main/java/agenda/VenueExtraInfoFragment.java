/*
 * Lists the extra venue entries of one information type, each with a name, an HTML description and
 * optional link and map icons. newInstance stores the type id and description in the arguments,
 * onCreate reads them back and creates the adapter, and onCreateView starts loadRunnable on a new
 * thread. That thread fills the shared items field while holding the read lock for the current
 * congress database, then posts message 1 to uiHandler, which attaches the adapter and swaps the
 * progress bar for the list. The adapter reads items directly, so it reports zero rows until a
 * load has finished.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import app.common.ActionBarCongressFragment;
import app.common.AnimationHelper;
import app.congress2.LockRegistry;
import pl.bramevex.euromit2023.R;
import database.AppDatabase;
import venue.VenueExtraInfo;
import venue.VenueRepository;

public class VenueExtraInfoFragment extends ActionBarCongressFragment {
	
	
	private final int sectionId = 1;
	private ListView listView;
	private ProgressBar progressBar;
	private int infoTypeId;
	private String infoTypeDescription;
	private ExtraInfoAdapter adapter;
	private ArrayList<VenueExtraInfo> items;
	
	
	
	/**
	 * Either argument may be null; a missing type id leaves infoTypeId at 0 when onCreate reads the
	 * arguments.
	 */
	static VenueExtraInfoFragment newInstance(Integer typeId, String description){
		
		VenueExtraInfoFragment f = new VenueExtraInfoFragment();
		Bundle args = new Bundle();
		if(typeId != null)
			args.putInt("infotype_id", typeId);
		if(description != null)
			args.putString("infotype_description", description);
		
		f.setArguments(args);
		
		return f;
	}
	
	
	public VenueExtraInfoFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is already attached when onCreate runs, so the adapter's inflater comes
		// from the activity context.
		this.adapter = new ExtraInfoAdapter(this.getActivity());
		Bundle args = this.getArguments();
		if(args != null && !args.isEmpty()){
			if(args.containsKey("infotype_description"))
				infoTypeDescription = args.getString("infotype_description");
			if(args.containsKey("infotype_id"))
				infoTypeId = args.getInt("infotype_id");
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.venue_other_particular_view, container, false);
	    listView = (ListView) view.findViewById(R.id.venueotherparticularlist);
		progressBar = (ProgressBar) view.findViewById(R.id.venue_other_particular_progress_large);
		AnimationHelper.startAnimation(listView, 1, 100);
		AnimationHelper.startAnimation(progressBar, 2, 50);
		// A load starts each time the view is created, so returning to this fragment reloads the
		// list.
		new Thread(loadRunnable).start();
	    return view;
	}
	
	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			Context ctx = VenueExtraInfoFragment.this.getActivity();
			// If the fragment is already detached, the thread ends without loading and without
			// posting a message, so the handler does not run for this attempt.
			if(ctx == null)
				return;
			
			// Only the application context is used for the database work, so the thread holds no
			// reference to the activity while it reads.
			final Context act = ctx.getApplicationContext();
			
			final ReadLock rl = LockRegistry.getLock( congress.getDetails().getDatabaseName()).readLock();
			// The read lock is taken before the database is opened and released only after
			// db.release. As a ReentrantReadWriteLock read lock, it keeps out any holder of the
			// write lock for the same database name for that whole span.
			rl.lock();
	  	    
			AppDatabase db = AppDatabase.open(act, congress.getDetails().getDatabaseName());
				
		
				final SQLiteDatabase database = db.getDatabase();
				
				
				final int cid = congress.getDetails().getLocalId();
			
		  	
				// items is replaced here on the background thread and read by the adapter on the
				// UI thread; the message below signals that the new list is ready.
				items = VenueRepository.getExtraInfo(act, infoTypeId, cid, database);
		    
		    db.release();	
			rl.unlock();
			
			
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);
		}
	};
	
	
	/**
	 * A Handler built without arguments delivers messages on the looper of the thread that
	 * constructs the fragment. It touches views, so that thread has to be the main thread.
	 */
	private Handler uiHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			// Only what code 1 is handled; any other code is ignored.
			switch(msg.what) {
			case 1:
				// Update UI
				listView.setAdapter(adapter);
				// Attaching the adapter and then notifying it draws the rows from the list just
				// loaded.
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
			}
	
		}
	};
	
	
	
	
	
	private class ExtraInfoAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public ExtraInfoAdapter(Context c) {
			context = c;
			inflater = LayoutInflater.from(c);
		}
	
	
		
		
		@Override
		public int getCount() {
			if(items != null)
				return items.size();

			return 0;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;

			// Rows passed back for reuse keep their cached child views in the tag, so findViewById
			// runs only once per inflated row.
			if (view == null) {
				view = inflater.inflate(R.layout.venue_extra_info_other_list_elem, viewGroup, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.venu_extra_info_name);
				holder.descriptionView = (TextView) view.findViewById(R.id.venu_extra_info_description);
				holder.linkView = (ImageView) view.findViewById(R.id.venu_extra_info_link);
				holder.mapView = (ImageView) view.findViewById(R.id.venu_extra_info_map);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final VenueExtraInfo ext_inf = items.get(i);

			String name = ext_inf.getName();
			String description = ext_inf.getDescription();
            
			if (name != null)
				holder.nameView.setText(name.trim());

			if (description != null){
				String formattedDesc = description.trim();
				holder.descriptionView.setText(Html.fromHtml(formattedDesc));
			}
			

			// Both branches set the link icon's visibility because a reused row may still show the
			// previous entry's icon. The URL is stored in the view's tag, so the listener reads it
			// from the clicked view.
			if (ext_inf.getLink() != null && ext_inf.getLink().length() > 0) {
				holder.linkView.setTag(ext_inf.getLink());
				holder.linkView.setVisibility(View.VISIBLE);
				holder.linkView.setFocusable(true);
				
				holder.linkView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							String readUrl = v.getTag().toString();
							String url = readUrl;
							if(!(readUrl.startsWith("http://") || readUrl.startsWith("https://")))
								url = "http://" + readUrl;
							
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				});
				
			} else {
				holder.linkView.setVisibility(View.GONE);
			}

			// An empty map URL still shows the icon; tapping it then returns without doing
			// anything, while a null tag shows a short toast.
			if (ext_inf.getMapUrl() != null) {
				holder.mapView.setTag(ext_inf.getMapUrl());
				holder.mapView.setFocusable(false);
				holder.mapView.setVisibility(View.VISIBLE);
				holder.mapView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						if (view.getTag() == null)
							Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT).show();
						else {
							try {
								String getUrl = view.getTag().toString();
								if (getUrl.equals(""))return;
                                
								
								String mapurl = getUrl;
								if(!(getUrl.startsWith("http://") || getUrl.startsWith("https://")))
									mapurl = "http://" + getUrl;
								
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mapurl));
								startActivity(i);
							} catch (Exception ex) {
								
							}
						}
					}
				});
			} else {
				holder.mapView.setVisibility(View.GONE);
			}

			return view;
		}

		
	}
	

	/**
	 * Holds the four child views of one row. It is stored in the row's tag so getView looks them
	 * up only once per inflated view.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView descriptionView;
		ImageView linkView;
		ImageView mapView;
	}


	
	
}
