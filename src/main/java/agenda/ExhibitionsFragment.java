/*
 * Shows the congress's exhibitions as a list with name, HTML description and images, plus a button
 * that opens the venue floor plans when the venue map has any image ids. loadRunnable runs on a
 * background thread under the database read lock: it reads the venue info, checks its map, and
 * loads the exhibitions into the exhibitions field. It then posts message 1 to handler, which
 * wires the button and binds the adapter on the main thread. A load starts from onActivityCreated,
 * or from onResume when the static needsReload flag is set, each only while getInitialized() is
 * false.
 */
package agenda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.common.AnimationHelper;
import app.common.CongressFragment;
import app.common.ImageStore;
import app.congress2.LockRegistry;
import database.AppDatabase;
import exhibition.ExhibitionImage;
import exhibition.ExhibitionInfo;
import exhibition.ExhibitionQueries;
import navigation.FragmentHost;
import venue.VenueInfo;
import venue.VenueRepository;
import pl.bramevex.euromit2023.R;

/**
 * Fragment implementing Exhibitions tab: displays list
 * and entry to venue map
 */
public class ExhibitionsFragment extends CongressFragment
{
	/**
	 * Venue info read by loadRunnable; null when the congress has none, which keeps the map button
	 * hidden.
	 */
	private VenueInfo venueMap;
	private FloorplansFragment2 venueMapFragment;
	private ProgressBar progressBar;
	private ListView list; //exhibitions list
	private Button venueMapButton;
	private ArrayList<ExhibitionInfo> exhibitions; //exhibitions from db
	private ExhibitionAdapter adapter;
	/**
	 * Static, so it is shared by every instance; onResume clears it after starting a reload.
	 */
	public static boolean needsReload = false;
	private final int requestCode = 1;
	/**
	 * Set by loadRunnable when the venue map parses to at least one id; handler shows the button
	 * only when it is true.
	 */
	private boolean hasVenueMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		

		adapter = new ExhibitionAdapter(ExhibitionsFragment.this.getActivity());
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View inflated = inflater.inflate(R.layout.exhibitions_view, container, 
				false);
		list = (ListView) inflated.findViewById(R.id.exhibitionslist);
		progressBar = (ProgressBar) inflated.findViewById(R.id.exhibitions_progress_large);
		venueMapButton = (Button) inflated.findViewById(R.id.exhibition_venue_map_button);
		
		AnimationHelper.startAnimation(list, 1, 100);
		AnimationHelper.startAnimation(progressBar, 2, 50);
		
		return inflated;
	}
	
	private View.OnClickListener venueMapClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			FragmentManager fm;
			// v.findViewById searches only the clicked view and its children, so the child
			// fragment manager is chosen unless that frame lies inside the view.
			if((FrameLayout) v.findViewById(R.id.exhibition_info_fragment) == null){
				fm = getChildFragmentManager();
			}else{
				fm = getParentFragmentManager();
			}
			FragmentActivity activity = getActivity();
			// A FragmentHost activity shows the floor plans over the whole drawer_layout.
			// Otherwise the fragment goes into exhibition_venue_map_frame, and one already tagged
			// "retainedeif" is reused instead of adding another.
			if(activity instanceof FragmentHost){
				((FragmentHost) activity).replaceFragment(R.id.drawer_layout, FloorplansFragment2.newInstance(true), 0, "Child");
			}else{
			venueMapFragment = (FloorplansFragment2) fm.findFragmentByTag("retainedeif");
			
			if(venueMapFragment == null)
			{
				venueMapFragment = FloorplansFragment2.newInstance(true);
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.addToBackStack("Child");
				transaction.replace(R.id.exhibition_venue_map_frame, venueMapFragment, "retainedeif");
				transaction.commit();
				// Runs the transaction at once, so a quick second click finds the tagged fragment
				// and adds nothing.
				fm.executePendingTransactions();
			}
			}
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		if(needsReload && (!ExhibitionsFragment.this.getInitialized()))
		{
			new Thread(loadRunnable).start();
			needsReload = false;
		}
	}
	
	private Runnable loadRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			FragmentActivity activity = getActivity();
			
			if(activity == null)
				return; //destroyed activity meanwhile
			
			ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(
					ExhibitionsFragment.this.congress.getCongress()
							.getDatabaseName()).readLock();
			lock.lock();
			AppDatabase base = AppDatabase.open(activity,
					ExhibitionsFragment.this.congress.getCongress().getDatabaseName());
			SQLiteDatabase localDb = base.getDatabase();
			int congressId = ExhibitionsFragment.this.congress
					.getCongress().getLocalId();
			venueMap = VenueRepository.getVenueInfo(activity, congressId, localDb);
			
			if(venueMap!=null)
			{
				// The map is loaded once to test for null and loaded again for parsing.
				if(VenueRepository.loadVenueMap(activity, venueMap.getId(), localDb)!=null)
				{
					ArrayList<?> imageIds =
					VenueRepository.parseMapIds(VenueRepository.loadVenueMap(activity, venueMap.getId(), localDb));
					if(imageIds != null && imageIds.size() >0) 
						hasVenueMap = true;
				}
			}
			
			// Assigned on the worker thread; the adapter reads it only after handler receives the
			// message.
			exhibitions = ExhibitionQueries.loadExhibitions(activity, congressId, localDb);
			base.close();
			lock.unlock();
				
			Message message = handler.obtainMessage();
			message.what = 1;
			// The message carries no data; handler reads venueMap, hasVenueMap and exhibitions
			// from the fragment's fields.
			handler.sendMessage(message);
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		if(!ExhibitionsFragment.this.getInitialized())
				new Thread(loadRunnable).start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			if (message.what == 1)
			{
				if(venueMap!=null && hasVenueMap)
				{
					venueMapButton.setOnClickListener(venueMapClickListener);
					venueMapButton.setVisibility(View.VISIBLE);
				}
				// Binding the adapter after the load makes the list read the new exhibitions; the
				// list and progress bar then swap visibility.
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				
			}
		}
	};
	
	private class ExhibitionAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		
		float density, imageHeightDp;
		int imageHeightPx;
		
		public ExhibitionAdapter(Context context)
		{
			
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			density = this.context.getResources().getDisplayMetrics().density;
			imageHeightDp = 200;
			// Image height is 200 dp converted with the display density; for example, density 2.0
			// gives 400 px.
			imageHeightPx = Math.round(200 * density);
			
		}
		
		@Override
		public int getCount()
		{
		
			// Zero before the first load finishes, so an early bind shows an empty list.
			if(exhibitions == null)
				return 0;
			else 
				return exhibitions.size();
		}

		@Override
		public Object getItem(int position)
		{
			
			return exhibitions.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			// Recycled rows drop the images of their earlier bind before this exhibition's are added.
			if (convertView == null)
				convertView = inflater.inflate(
						R.layout.exhibition_descr_list_elem, parent, false);
			TextView exhibitionName = (TextView)convertView.findViewById(R.id.exhibition_name);
			TextView exhibitionDescription = (TextView)convertView.findViewById(R.id.exhibition_descr);
			LinearLayout exhibitionImages = (LinearLayout)convertView.findViewById(R.id.exhibition_linearlayout);
			
			final ExhibitionInfo exhibition = exhibitions.get(position);

			// The name is shown uppercased, using the default locale.
			if(exhibition.getName() != null)
				exhibitionName.setText(exhibition.getName().toUpperCase());
			if(exhibition.getDescription() != null)
		exhibitionDescription.setText(Html.fromHtml(exhibition.getDescription()));
			exhibitionImages.removeAllViews();
			if(exhibition.getImages() != null) {
		
				for(int i = 0; i < exhibition.getImages().size(); i++)
				{
					// Each image is loaded once to check it and again to display it; images whose
					// drawable comes back null are skipped.
					if(ImageStore.loadDrawable(((ExhibitionImage) exhibition.getImages().get(i)).getImageLocation(),
							ExhibitionsFragment.this.getActivity()) != null)
					{
						ImageView imgview = new ImageView(ExhibitionsFragment.this.getActivity());
						// Each image keeps its width as content, with the fixed pixel height
						// computed in the constructor, scaled to fit and centred.
						FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, imageHeightPx, 
								Gravity.CENTER);
						imgview.setLayoutParams(params2);
						imgview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imgview.setImageDrawable(ImageStore.loadDrawable(((ExhibitionImage) exhibition.getImages().get(i)).getImageLocation(),
								ExhibitionsFragment.this.getActivity()));
						exhibitionImages.addView(imgview);
						
					}
				}
			}
			
			return convertView;
		}
	
	}
}
