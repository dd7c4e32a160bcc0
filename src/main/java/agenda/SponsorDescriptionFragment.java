/*
 * Shows the details of one sponsor whose id and name come from the fragment arguments.
 * onCreateView finds the views, starts their animations and runs loadRunnable on a new thread.
 * That thread reads the sponsor's info and list item from the congress database and posts a
 * message to handler. The fields sponsorInfo and sponsorItem are shared: the thread writes them,
 * and handler reads them only after that message arrives. A zero id posts a different message, and
 * the handler then asks the host activity to show a placeholder in the detail pane instead.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.ActionBarCongressFragment;
import app.common.AnimationHelper;
import app.common.ImageStore;
import app.congress2.LockRegistry;
import database.AppDatabase;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import navigation.FragmentHost;
import app.contact.ContactInfo;
import details.ExtraInfo;
import sponsors.SponsorInfo;
import sponsors.SponsorItem;
import sponsors.SponsorRepository;

public class SponsorDescriptionFragment extends ActionBarCongressFragment{
	private ImageView logo;
	private TextView longName;
	private WebViewFormatted description; 
	private Button webpageButton;
	private String sponsorName;
	private TextView additionalInfo;
	private TextView contactInfo;
	private TextView logoLabel;
	private ScrollView mainView;
	private ProgressBar progressBar;
	
	private SponsorInfo sponsorInfo;
	private SponsorItem sponsorItem;
	
	private int sponsorId;
	
	/**
	 * Values of Message.what that loadRunnable sends to handler: 1 means the sponsor data fields
	 * are filled, 2 means there is no sponsor to load.
	 */
	final private int MSG_DATA_LOADED = 1;
	final private int MSG_NO_SPONSOR = 2;
	
	/**
	 * Null arguments are left out of the bundle, so onCreate reads a missing id as 0 and a missing name
	 * leaves the field null.
	 */
	static SponsorDescriptionFragment newInstance(Integer sponsorId, String sponsorName)
	{
		SponsorDescriptionFragment frag = new SponsorDescriptionFragment();
		Bundle args = new Bundle();
		if(sponsorId != null)
			args.putInt("sponsors_id", sponsorId);
		if(sponsorName != null)
			args.putString("sponsor_name", sponsorName);
		frag.setArguments(args);
		
		return frag;
		
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		
		Bundle args = getArguments();
		// With no arguments, or an empty bundle, sponsorId keeps its default of 0, so loadRunnable
		// takes the no-sponsor path.
		if(args != null && !args.isEmpty())
		{
			if(args.containsKey("sponsors_id"))
				sponsorId = args.getInt("sponsors_id");
			else
				sponsorId = 0;
			if(args.containsKey("sponsor_name"))
				sponsorName = args.getString("sponsor_name");
		}
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.sponsor_description_view_new, container, false);
		 
		logo = (ImageView) v.findViewById(R.id.sponsor_description_logo);
		logoLabel = (TextView) v.findViewById(R.id.sponsor_description_logo_label);
		longName = (TextView) v.findViewById(R.id.sponsor_description_longname);
		description = (WebViewFormatted) v.findViewById(R.id.sponsor_description);
		webpageButton = (Button) v.findViewById(R.id.sponsor_webpage_btn);
		additionalInfo = (TextView) v.findViewById(R.id.sponsor_description_additional_info);
		contactInfo = (TextView) v.findViewById(R.id.sponsor_contact_info);
		
		mainView = (ScrollView) v.findViewById(R.id.sponsor_description_mainview);
		progressBar = (ProgressBar) v.findViewById(R.id.sponsor_description_progress_large);
		
		AnimationHelper.startAnimation(mainView, 1, 100);
		AnimationHelper.startAnimation(progressBar, 2, 50);
		
		// Started only after every view field is assigned, because handler writes to those views
		// once loading ends.
		new Thread(loadRunnable).start();
		
		return v;
	}

	/**
	 * Whitespace-only text counts as blank: "  " trims to "" and returns true.
	 */
	private static boolean isBlank(String s)
	{
		if(s == null || s.trim().equals(""))
			return true;
	
		return false;
	}
	@Override
	public void onResume()
	{
		super.onResume();	
		
	}
	
	private Runnable loadRunnable = new Runnable()
	{

		@Override
		public void run() {
			
			Context context = getActivity();
			// If the fragment is detached, no message is sent, so the progress bar is never
			// replaced.
			if(context == null)
				return;
			
			Context appContext = context.getApplicationContext();
			if(sponsorId != 0)
			{
				// A read lock keyed by the congress database name is held across both queries and
				// db.release(), so other holders of the matching write lock cannot run in between.
				ReentrantReadWriteLock.ReadLock readL = LockRegistry.getLock(congress.getCongress().getDatabaseName()).readLock();
				readL.lock();
					
				AppDatabase db = AppDatabase.getInstance(appContext,congress.getCongress().getDatabaseName());
				SQLiteDatabase database = db.getDatabase();
				
				sponsorInfo = SponsorRepository.getSponsorInfo(sponsorId, appContext, database);
				sponsorItem = SponsorRepository.getSponsorItem(sponsorId, appContext, database);
				db.release();
					
				readL.unlock();
				
				Message m = handler.obtainMessage();
				m.what = MSG_DATA_LOADED;
				handler.sendMessage(m);
			}
			else
			{
				Message m = handler.obtainMessage();
				m.what = MSG_NO_SPONSOR;
				handler.sendMessage(m);
			}
		}
		
	};
	
	/**
	 * Created with no looper argument, so it binds to the thread that constructs the fragment;
	 * handleMessage runs there and not on the loader thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message m)
		{
			switch(m.what)
			{
				case MSG_DATA_LOADED:
					if(sponsorInfo != null)
					{
						// The stored long name wins, then the name passed in the arguments; if
						// both are empty, longName keeps the visibility it has in the layout.
						if(sponsorInfo.getLongName() != null && sponsorInfo.getLongName().length()>0)
						{
							longName.setText(sponsorInfo.getLongName());
							longName.setVisibility(View.VISIBLE);
						}
						else if(sponsorName != null && sponsorName.length()>0)
						{
							longName.setText(sponsorName);
							longName.setVisibility(View.VISIBLE);
						}
						if(!isBlank(sponsorInfo.getDescription()))
						{
							description.loadFormattedText(sponsorInfo.getDescription());
							description.setVisibility(View.VISIBLE);
						}
						if(!isBlank(sponsorInfo.getWebpage()))
						{
							// The URL travels as the button's tag, and webpageClickListener reads
							// it back from the clicked view.
							webpageButton.setTag(sponsorInfo.getWebpage());
							webpageButton.setOnClickListener(webpageClickListener);
							webpageButton.setVisibility(View.VISIBLE);
						}
						if(sponsorInfo.getExtraInfo() != null)
						{
							String text = "<b>Additional info:</b><br />";
							for(ExtraInfo ei : sponsorInfo.getExtraInfo())
							{
								String s;
								s = ei.getTitle();
								if(s != null && s.length()>0)
									text += s + "<br />";
								s = ei.getContent();
								if(s != null && s.length()>0)
									text += s + "<br />";
								s = ei.getNote();
								if(s != null && s.length()>0)
									text += s + "<br />";
							}
							// Each part ends in a 6-character "<br />", so this drops the last
							// break: one entry with only title "T" gives "<b>Additional
							// info:</b><br />T". With an empty list, the header's own break is
							// removed.
							text = text.substring(0, text.length()- 6 ); //remove last "<br />"
							additionalInfo.setText(Html.fromHtml(text));
							additionalInfo.setVisibility(View.VISIBLE);
						}
						ContactInfo cInfo = sponsorInfo.getContact();
						if(cInfo != null)
						{
							// First and last name share a line, joined by a space, and the break
							// comes only after the last name; with only a first name, the address
							// follows on the same line.
							String text  = "<b>Contact:</b><br />";
							String s;
							s = cInfo.getFirstName();
							if(s != null && s.trim().length()>0)
								text = text + cInfo.getFirstName() + " ";
							s = cInfo.getLastName();
							if(s != null && s.trim().length()>0)
								text = text + cInfo.getLastName() + "<br />";
							s = cInfo.getAddress();
							if(s != null && s.trim().length()>0)
								text = text + cInfo.getAddress() + "<br />";
							s = cInfo.getPhone();
							if(s != null && s.trim().length()>0)
								text = text + cInfo.getPhone() + "<br />";
							s = cInfo.getEmail();
							if(s != null && s.trim().length()>0)
								text = text + cInfo.getEmail() + "<br />";
							contactInfo.setText(Html.fromHtml(text));
							contactInfo.setVisibility(View.VISIBLE);
						}
						if(sponsorItem != null && sponsorItem.getLabel() != null)
						{
							logoLabel.setText(sponsorItem.getLabel());
							logoLabel.setVisibility(View.VISIBLE);
						}
						Drawable d = ImageStore.loadDrawable(sponsorInfo.getLogo(), getActivity());
						if(d != null)
						{
							// The label is made visible whenever a logo loads, even if no label
							// text was set above.
							logoLabel.setVisibility(View.VISIBLE);
							logo.setImageDrawable(d);
							logo.setVisibility(View.VISIBLE);
						}
							
					}
					// Runs even when sponsorInfo is null, so the progress bar always gives way to
					// the content view after a load.
					progressBar.setVisibility(View.GONE);
					mainView.setVisibility(View.VISIBLE);
					break;
				case MSG_NO_SPONSOR:
					androidx.fragment.app.FragmentActivity activity = getActivity();
					// If the host is not a FragmentHost, nothing is replaced and the progress bar
					// stays visible.
					if(activity instanceof FragmentHost)
					{
						((FragmentHost) activity).replaceFragment(R.id.sponsors_detail_fragment, 
								DefaultDetailsFragment.newInstance("Select sponsor from the left panel", R.drawable.one_finger_tap_gestureworks), 0, null);
					}
					break;
			}
		}
		
		
	};
	
	private View.OnClickListener webpageClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			// Any exception, such as no app able to open the URL, is printed and swallowed, so a
			// bad tag does not crash the screen.
			try{
				String url = v.getTag().toString();
				if(!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(i);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		
	};

}
