/*
 * Shows an animated logo and a progress bar while congress data loads on a background thread, then
 * decides which screen follows. If the saved congress has no valid keyword, onCreate first opens
 * GetKeywordActivity and waits for its result in onActivityResult. SplashLoadTask runs loadData
 * and returns the current congress selection, and onPostExecute routes from it. loadData reports
 * progress through updateProgress, which posts the value to the main thread, where the logo may be
 * swapped.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import agenda.CongressListFragment;

import app.common.AppInfo;
import app.common.KeyHandlingActivity;
import data.congress.Congress;
import app.congress2.MetadataUpdateTask;
import com.google.gson.Gson;
import keyword.KeywordChecker;
import app.network.NetworkUtils;
import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;
import state.AppState;
import stats.StatsSendTask;
import stats.StatsUploadTask;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;

import java.util.Calendar;
import java.util.Date;

public class SplashScreenView extends KeyHandlingActivity {

	private ProgressBar progressBar;
	/**
	 * Created with the activity on the main thread, so runnables posted from the load task run on
	 * the UI thread.
	 */
	private Handler handler = new Handler();
	private ImageView logoView;
	private Animation logoAnimation;
	private Animation shrinkAnimation;
	private Animation growAnimation;
	private NotificationManager notificationManager;
	/**
	 * Written by the background load and read by the posted runnable, so the bar shows the latest
	 * value when the runnable runs.
	 */
	private int progress;
	private long startTime;
	private long endTime;
	private Date startDate;
	private Date endDate;
	/**
	 * Minimum time the splash stays up, measured from startTime set in onCreate.
	 */
	private long minDisplayMillis = 2000l;

	/**
	 * Both branches load the congresses, delete congress images and then pad the elapsed time up
	 * to minDisplayMillis; only the branch with no selected congress checks for a newer app
	 * version. This runs inside doInBackground, so the sleep does not block the UI.
	 */
	private void loadData() {

		Context context = getApplicationContext();

		updateProgress(20);

		if (!AppState.getInstance().isCongressSelected(context)){
			PreferencesStore.loadCongresses(context);
			updateProgress(40);
			PreferencesStore.deleteCongressImages(context);
			updateProgress(80);

			endDate = new Date();
			endTime = endDate.getTime();

			// Example: if loading finished 500 ms after onCreate, the thread sleeps 1500 ms. If
			// the keyword prompt already took longer than 2000 ms, there is no sleep.
			if (endTime - startTime < minDisplayMillis) {
				try {
					Thread.sleep(minDisplayMillis - (endTime - startTime));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// A notification is posted only when both version names are known and the market
			// version is newer than the installed one.
			if (NetworkUtils.shouldCheckForUpdates(context)) {
				String masterVersion = AppInfo.getMarketVersion(context.getResources().getStringArray(R.array.master_servers));
				String oldVersion = AppInfo.getVersionName(context);
				if (oldVersion != null && masterVersion != null &&
						AppInfo.isNewerVersion(context, oldVersion, masterVersion)) {

					String title = getString(R.string.new_app_notify_title);
					String text = getString(R.string.new_app_notify_message);
					String tickerText = getString(R.string.new_app_notify_flow_message);
					AppInfo.showUpdateNotification(text,title,tickerText, R.drawable.c4me_512, 2, context,notificationManager);

				}
			}
		} else {
			PreferencesStore.loadCongresses(context);
			updateProgress(40);
			PreferencesStore.deleteCongressImages(context);
			updateProgress(80);

			endDate = new Date();
			endTime = endDate.getTime();

			if (endTime - startTime < minDisplayMillis) {
				try {
					Thread.sleep(minDisplayMillis - (endTime - startTime));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Makes sure a chat user uuid exists in the "chat_settings" preferences before any screen
		// needs it.
		PreferencesStore.getOrCreateUserUuid(context.getSharedPreferences("chat_settings", MODE_PRIVATE));

		updateProgress(100);

	}

	private class SplashLoadTask extends AsyncTask<Void, Void, CongressSelection> {

		@Override
		protected CongressSelection doInBackground(Void... arg0) {
			loadData();
			return PreferencesStore.getCurrentCongress(getApplicationContext());
		}

		@Override
		protected void onPostExecute(CongressSelection congressSelection) {
			// A null selection leads to no navigation and no finish, so the splash stays open.
			if (congressSelection != null) {
				if (congressSelection.isDedicated()) {
					MetadataUpdateTask mdut = new MetadataUpdateTask(getApplicationContext(), congressSelection);
					mdut.execute();

					CongressListFragment.subscribeAndOpen(congressSelection, getApplicationContext());

					// The download stat is sent once per congress: the flag is saved right after
					// the send task starts, so later launches skip this block.
					if (!congressSelection.isDownloadStatSent()) {

						DownloadStatsEntry downloadStatsEntry =
								new DownloadStatsEntry.StatsBuilder(getApplicationContext(), congressSelection)
										.action("download")
										.congress(congressSelection.getCongressId())
										.server("unknown")
										.build();

						StatsSendTask statsSendTask = new StatsSendTask(getApplicationContext(), downloadStatsEntry.getCongress());
						statsSendTask.execute(new Gson().toJson(downloadStatsEntry));

						congressSelection.setDownloadStatSent(true);
						PreferencesStore.saveCurrentCongress(getApplicationContext(), congressSelection);
					}

					finish();
				} else {

					Calendar weekAgo = Calendar.getInstance();
					// Subtracting 168 hours gives the moment seven days ago.
					weekAgo.add(Calendar.HOUR_OF_DAY, -168);

					// Example: a congress that ended three days ago is opened directly; one that
					// ended ten days ago, or an id of -1, leads to the congress manager instead.
					if (congressSelection.getCongressId() != -1 &&
							congressSelection.getCongress().getEndDate().after(weekAgo.getTime())) {

						CongressListFragment.subscribeAndOpen(congressSelection, getApplicationContext());
					} else {
						Intent intent = new Intent(getApplicationContext(), CongressManager.class);
						startActivity(intent);
					}

					finish();
				}
			}
		}
	}

	/**
	 * Starts the data load together with the upload of stored stats.
	 */
	private void startBackgroundTasks() {

		SplashLoadTask task = new SplashLoadTask();
		task.execute();

		StatsUploadTask uploadTask = new StatsUploadTask(getApplicationContext());
		uploadTask.execute();
	}

	/**
	 * Called from the background thread; postAtFrontOfQueue puts the UI update ahead of other
	 * pending messages. At 40 percent, when the current congress is not dedicated, the logo
	 * shrinks, switches image when the shrink ends, and grows back.
	 */
	private void updateProgress(final int progress) {
		this.progress = progress;

		handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(SplashScreenView.this.progress);

				CongressSelection mCongressSelection = PreferencesStore.getCurrentCongress(getApplicationContext());

				if (mCongressSelection!=null) {
					if (!mCongressSelection.isDedicated()) {
						if (SplashScreenView.this.progress == 40) {

							logoView.startAnimation(shrinkAnimation);

							shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									logoView.setVisibility(View.GONE);

									logoView.setImageResource(R.drawable.pcss_new_white_logo);

									logoView.startAnimation(growAnimation);
									logoView.setVisibility(View.VISIBLE);

								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
						}
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4298: request code of the keyword prompt started in onCreate
		if (requestCode == 4298) {
			if (resultCode == RESULT_OK) {
				startBackgroundTasks();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dims whatever is behind the splash window to 0.7.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount=0.7f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setContentView(R.layout.splash_screen);

		this.logoView = (ImageView) findViewById(R.id.SplashMainImage);
		this.logoAnimation = AnimationUtils.loadAnimation(this, R.anim.logo_anim);
		this.shrinkAnimation = AnimationUtils.loadAnimation(this, R.anim.shrink_to_middle);
		this.growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_middle);

		logoView.startAnimation(logoAnimation);
		progressBar = (ProgressBar) findViewById(R.id.splash_screen_progress_bar);

		this.startDate = new Date();
		this.startTime= startDate.getTime();
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Congress congress = AppState.getInstance().getSavedCongress(getApplicationContext());

		// With no saved congress, or with a valid keyword, loading starts right away.
		if (congress != null) {
			if (!KeywordChecker.getInstance().isKeywordValid(getApplicationContext(),
					congress.getId())) {

				Intent intent = new Intent(getApplicationContext(), GetKeywordActivity.class);
				intent.putExtra("congressId", congress.getId());

				startActivityForResult(intent, 4298);
			} else {
				startBackgroundTasks();
			}
		} else {
			startBackgroundTasks();
		}
	}
}
