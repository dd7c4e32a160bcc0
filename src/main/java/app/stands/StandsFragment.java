/*
 * Shows a list of stands and opens the chosen one's details. onCreateDialog splits each
 * "standId,standNo;name" entry into a label. A tap parses the id from the same entry and hands it
 * to openStand. openStand looks up the stand's exhibition on a worker thread under the congress's
 * read lock, then shows StandDescriptionDialog from the main thread.
 */
package app.stands;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.BaseCongressFragment;
import app.congress2.LockRegistry;
import database.AppDatabase;
import exhibition.ExhibitionQueries;
import pl.bramevex.euromit2023.R;

/**
 * Lists the stands found at a tapped point of a floor plan. The entries come as
 * "standId,standNo;name"; picking one opens its {@link StandDescriptionDialog}.
 */
public class StandsFragment extends BaseCongressFragment {
	/**
	 * Kept as a field so the click listener can read the entry at the tapped index; the labels are
	 * built in the same order.
	 */
	private ArrayList<String> stands;

	public static StandsFragment newInstance(ArrayList<String> stands) {
		StandsFragment fragment = new StandsFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("stands", stands);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		stands = getArguments().getStringArrayList("stands");
		String[] labels = new String[stands.size()];
		for (int i = 0; i < stands.size(); i++) {
			String entry = stands.get(i);
			// Each entry needs a comma before its first semicolon, or substring throws.
			String code = entry.substring(entry.indexOf(',') + 1, entry.indexOf(';'));
			String name = entry.substring(entry.indexOf(';') + 1);
			// "12,B4;Main hall" becomes "B4: Main hall", while an empty or "null" number leaves
			// just "Main hall".
			labels[i] = code.length() > 0 && !code.equals("null") ? code + ": " + name : name;
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.floorplans_stands_title)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String entry = stands.get(which);
						openStand(Integer.parseInt(entry.substring(0, entry.indexOf(','))));
					}
				})
				.create();
	}

	/** Finds the stand's exhibition in the background, then shows the stand's details. */
	private void openStand(final int standId) {
		// The context, fragment manager and congress name are read on the main thread, before the
		// thread starts and while the fragment is still attached.
		final Context context = getActivity().getApplicationContext();
		final FragmentManager fm = getParentFragmentManager();
		final String name = appState.getCongress().getName();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(name).readLock();
				lock.lock();
				final int exhibitionId;
				try {
					AppDatabase db = AppDatabase.getInstance(context, name);
					// A stand in no exhibition gives 0, and that 0 is passed on as the exhibition
					// id.
					exhibitionId = ExhibitionQueries.getStandExhibition(standId, db.getDatabase());
					// Closed inside the try, so the connection is gone before the read lock is
					// released.
					db.close();
				} finally {
					lock.unlock();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Calling show() after the state is saved would throw, so the details are
						// skipped once the user has left the screen.
						if (!fm.isStateSaved())
							StandDescriptionDialog.newInstance(standId, exhibitionId).show(fm, "StandDescription");
					}
				});
			}
		}).start();
	}
}
