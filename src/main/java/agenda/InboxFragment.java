/*
 * Shows the push messages received for the current congress as a list, with a spinner while
 * loading and an empty-state text when there are none. The first time the host activity is
 * created, and only if the fragment is not already initialized, a background task runs. It holds
 * the congress database's read lock while it reads the organiser's drawer entry and the message
 * list into fields. It then switches the view between the list and the empty text. The adapter
 * reads those same two fields when it builds rows, and onViewCreated restores the right visibility
 * when the view is rebuilt after loading.
 */
package agenda;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.CongressFragment;
import app.common.TimeUtils;
import app.congress.NavigationDrawerLoader;
import app.congress2.LockRegistry;
import database.AppDatabase;
import navigation.NavigationDrawerItem;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.gson.model.push.BasePushMessage;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;
import repository.SessionRepository;

public class InboxFragment extends CongressFragment {

	/**
	 * Written by the load task on its worker thread and again on the UI thread in onPostExecute;
	 * the adapter reads it directly, so null means nothing loaded yet.
	 */
	private List<DetailedPushMessage> messages;
	private InboxAdapter adapter;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView emptyView;
	/**
	 * Supplies the sender name and avatar shown on every row; it stays null until the load task
	 * has run.
	 */
	private NavigationDrawerItem organiser;
	
	/**
	 * Becomes true in onActivityCreated as soon as the task is started, not when it finishes, and
	 * from then on blocks any further load.
	 */
	private boolean loaded= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new InboxAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.inbox_list, container,
				false);

		listView = (ListView) view.findViewById(R.id.pnotlist);
		listView.setAdapter(adapter);

		progressBar = (ProgressBar) view.findViewById(R.id.pnot_particular_progress_large);
		emptyView = (TextView) view.findViewById(R.id.pnotempty);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only reached on a rebuilt view: the task is not re-run, so the visibility it set is
		// applied again from the cached messages.
		if(loaded && (messages != null) && (messages.size()>0)){
			emptyView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			return;
		}
		if(loaded && ((messages == null) || (messages.size()==0))){
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			return;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if((loaded == false)&&(getInitialized() == false)){
			new LoadMessagesTask().execute();			
		}
		loaded = true;
	}

	private class LoadMessagesTask extends
			AsyncTask<Void, Void, List<DetailedPushMessage>> {

		@Override
		protected void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<DetailedPushMessage> doInBackground(Void... params) {
			
			FragmentActivity activity = getActivity();
			// A detached fragment yields null, which onPostExecute treats like an empty inbox.
			if (activity==null) return null;

			int congressId = congress.getCongressId();
			int organiserId = congress.getCongress().getLocalId();

			// The read lock is keyed by the congress database name and is held from opening the
			// database until closing it, so no holder of that key's write lock can change it
			// during both reads.
			ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congress.getCongress().getDatabaseName()).readLock();
			lock.lock();
		
			AppDatabase db = AppDatabase.getInstance(activity, congress.getCongress().getDatabaseName());
			SQLiteDatabase dbConnection = db.openDatabase();
			organiser = NavigationDrawerLoader.load(activity, organiserId, dbConnection);
			messages = SessionRepository.instance.getPushMessages(activity, congressId);
			db.closeDatabase();
			lock.unlock();

			return messages;
		}

		@Override
		protected void onPostExecute(List<DetailedPushMessage> result) {
			messages = result;
			if ( (messages == null) || (messages.size() == 0)) {
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				// Called before the list is shown so that getCount picks up the new size.
				adapter.notifyDataSetChanged();
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Caches the row's child views in the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	static class MessageViewHolder {
		ImageView avatar;
		TextView text;
		TextView timestamp;
		TextView title;
		TextView screenName;
	}
	
	private class InboxAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public InboxAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (messages != null)
				return messages.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position boxed as an Integer, not the message; getView indexes the
			// messages list directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {

			final MessageViewHolder holder;
			// A null view means no row is being recycled, so one is inflated and its holder is
			// created and attached; otherwise the holder comes back from the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.inbox_message, container, false);

				holder = new MessageViewHolder();
				holder.text = (TextView) view.findViewById(R.id.inbox_text);
				holder.avatar = (ImageView)view.findViewById(R.id.inbox_avatar);
				holder.timestamp = (TextView) view.findViewById(R.id.inbox_timestamp);
				holder.title = (TextView) view.findViewById(R.id.inbox_title);
				holder.screenName = (TextView) view.findViewById(R.id.inbox_screenname);

				view.setTag(holder);
			} else {
				holder = (MessageViewHolder) view.getTag();
			}

			BasePushMessage msg = messages.get(position);
			if (msg != null) {
				if (msg.getTimestamp() != null) {
					// The timestamp is used as epoch milliseconds for a Date and shown as a
					// relative time.
					TimeUtils.RelativeTime rt = new TimeUtils.RelativeTime(new Date(msg.getTimestamp()));
					holder.timestamp.setText(rt.toString());
				}
				// A null or empty title falls back to the generic organiser-message string.
				holder.title.setText( (msg.getTitle() != null && msg.getTitle().length() > 0) ? msg.getTitle() : container.getContext().getString(R.string.inbox_message_from_organiser) );
				if (msg.getMessage() != null && !msg.getMessage().isEmpty()) {
					holder.text.setText(msg.getMessage());
					holder.text.setVisibility(View.VISIBLE);
					
				} else {
					// The text is cleared as well as hidden so that a recycled row does not keep
					// the previous message.
					holder.text.setText("");
					holder.text.setVisibility(View.GONE);
				}
			}

			// Every row shows the same organiser name and avatar, and the bundled logo is used
			// when the organiser has no icon.
			if(organiser!=null){
				
				if(organiser.getName() != null && organiser.getName().length()>0){ 
					holder.screenName.setText(organiser.getName());			
				}
				if(organiser.getIcon() != null){
					holder.avatar.setImageDrawable(organiser.getIcon());
				}else{
					Resources res = container.getContext().getResources();
					holder.avatar.setImageDrawable(res.getDrawable(R.drawable.c4me_logo_2_200_200));
				}
			}


			return view;
		}

	}

}
