/*
 * Dialog-style activity that reuses the update question layout, with its download button
 * relabelled as Add. onCreate looks up the congress among the stored ones. On a background thread,
 * under the congress's read lock, it loads the stand's details from the congress database. The
 * result is posted back to the UI thread to fill in the question or disable Add. Add stays enabled
 * while the lookup runs, and returns standId as it was read from the intent.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.MainActivity;
import app.congress2.LockRegistry;
import app.prefs.PreferencesStore;
import app.session.StandDatabase;
import app.session.StandDetails;
import data.congress.Congress;
import database.AppDatabase;

import pl.bramevex.euromit2023.R;

/**
 * Shows the stand a scanned QR code names (extras "stand_id" and the congress id under
 * CURRENT_CONGRESS_KEY) and asks whether to add it to the planner. "Add" returns RESULT_OK with the
 * "stand_id"; "Cancel" returns RESULT_CANCELED.
 */
public class BarcodeResultView extends Activity {
	private int standId;
	private TextView messageView;

	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			setResult(RESULT_OK, new Intent().putExtra("stand_id", standId));
			finish();
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_question_dialog);
		LayoutParams params = getWindow().getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		// -1 marks a missing extra; it is tested below together with an unknown congress.
		standId = getIntent().getIntExtra("stand_id", -1);
		int congressId = getIntent().getIntExtra(MainActivity.CURRENT_CONGRESS_KEY, -1);

		messageView = (TextView) findViewById(R.id.question_message);
		Button cancelButton = (Button) findViewById(R.id.question_cancel_button);
		final Button addButton = (Button) findViewById(R.id.question_download_button);
		addButton.setText(R.string.barcode_add);
		cancelButton.setOnClickListener(cancelClickListener);
		addButton.setOnClickListener(addClickListener);

		final Congress congress = PreferencesStore.loadCongresses(getApplicationContext()).get(congressId);
		// An unknown congress or a missing stand id leaves Add disabled with the unsupported
		// message, and no database is opened.
		if (congress == null || standId == -1) {
			messageView.setText(R.string.qr_unsupported);
			addButton.setEnabled(false);
			return;
		}
		// The database read runs off the UI thread. The read lock keeps out any holder of the
		// write lock for the same congress name while the stand is read.
		new Thread(new Runnable() {
			public void run() {
				ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congress.getName()).readLock();
				lock.lock();
				StandDetails stand = null;
				try {
					AppDatabase db = AppDatabase.open(getApplicationContext(), congress.getName());
					SQLiteDatabase database = db.getDatabase();
					stand = StandDatabase.loadStandDetails(standId, getApplicationContext(), database);
					db.close();
				} finally {
					lock.unlock();
				}
				// A final copy is needed for the UI runnable, because stand is reassigned inside
				// the try.
				final StandDetails found = stand;
				runOnUiThread(new Runnable() {
					public void run() {
						// A stand id the congress database does not hold cannot be added.
						if (found == null) {
							messageView.setText(R.string.qr_unsupported);
							addButton.setEnabled(false);
						} else {
							messageView.setText(getString(R.string.barcode_add_question, found.getName()));
						}
					}
				});
			}
		}).start();
	}
}
