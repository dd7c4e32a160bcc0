/*
 * Replaces a congress's SQLite database in the background. The task settles the target version,
 * then downloads the compressed file with progress reporting and unzips it to a temp file. It
 * validates that file and moves it onto the database path under the congress write lock, then
 * validates again and records the version. After that it either refreshes the congress metadata or
 * runs ConferenceInstaller. Most failures call cancel(true), so onCancelled reports onNoUpdate;
 * the other paths reach onPostExecute with a success flag. Progress runs from 0 to 80 during the
 * download, then 80, 85, 90 and 100; the install phase sends -1, -3 and -2 as markers.
 */
package app.congress2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.AppLog;
import data.congress.Congress;
import data.congress.DownloadTask;
import app.network.NetworkUtils;
import app.prefs.PreferencesStore;

public class DbUpdateTask extends AsyncTask<Void, Integer, DbUpdateTask.UpdateResult> implements NetworkUtils.ProgressListener {
    private Context context;
    private String version = null;
    private Date date;
    private OnFinishListener finishListener = null;
    private OnProgressListener progressListener = null;
    private boolean refreshMetadata = false;
    private CongressDbUpdater updater;

    public DbUpdateTask(Context context, CongressDbUpdater updater, String version, OnProgressListener progressListener, OnFinishListener finishListener, Date date, boolean refreshMetadata) {
        this.context = context;
        this.updater = updater;
        // The target version. Null means it is looked up first.
        if (version != null) {
            version = version.trim();
        }
        this.version = version;
        this.progressListener = progressListener;
        this.finishListener = finishListener;
        this.date = date;
        this.refreshMetadata = refreshMetadata;
    }

    /**
     * Creates the database folder if it is missing, then renames the temp file onto the database
     * path. The result of the rename decides success.
     */
    private boolean moveDatabase(Context ctx, String dbName, String tempPath) {
        String dbFileName = ctx.getDatabasePath(dbName).getAbsolutePath();
        // Cuts the path at its last separator, so ".../databases/abc" yields ".../databases".
        String dbPath = dbFileName.substring(0, dbFileName.lastIndexOf(File.separator));
        File dbFolder = new File(dbPath);
        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }
        return new File(tempPath).renameTo(new File(ctx.getDatabasePath(dbName).getAbsolutePath()));
    }

    @Override
    protected UpdateResult doInBackground(Void... params) {
        publishProgress(0);
        // The version is looked up only when none was given. If it equals the local version, the
        // task cancels itself, so listeners hear onNoUpdate.
        if (this.version == null) {
            try {
                String localVersion = this.updater.getLocalVersion(this.context);
                this.version = this.updater.getCurrentVersion(this.updater.options, this.context).trim();
                if (localVersion.equals(this.version)) {
                    cancel(true);
                    return new UpdateResult(null, true);
                }
            } catch (VersionException e) {
                e.printStackTrace();
                cancel(true);
                return new UpdateResult(null, false);
            }
        }
        // For example, code "abc" and version "12" request /sqlites/abc/12.compress.
        String path = "/sqlites/" + this.updater.congress.getCode() + "/" + this.version + ".compress";
        // Download progress arrives through onProgress. A null stream means the download failed.
        ByteArrayOutputStream baos = NetworkUtils.downloadToStream(path, this.updater.options, this);
        if (baos == null) {
            cancel(true);
            return new UpdateResult(null, false);
        }
        publishProgress(80);
        try {
            String tempFilePath = this.updater.unzipToTempFile(this.context, baos, this.updater.congress.getCode(), this.version);
            if (tempFilePath == null) {
                return new UpdateResult(null, false);
            }
            try {
                // The temp file is checked before the live database is touched. An invalid file is
                // deleted and the old database stays in place.
                if (!DatabaseValidator.create(this.context, tempFilePath).validate()) {
                    new File(tempFilePath).delete();
                    cancel(true);
                    return new UpdateResult(null, false);
                }
            } catch (NullPointerException | SecurityException | UpdateException e) {
                cancel(true);
                return new UpdateResult(e, false);
            }
            publishProgress(85);
            // Holding the write lock keeps ConferenceInstaller's readers for the same code out
            // while the file is swapped. It is released in the finally block on every path.
            ReentrantReadWriteLock.WriteLock writeLock = LockRegistry.getLock(this.updater.congress.getCode()).writeLock();
            try {
                writeLock.lock();
                if (moveDatabase(this.context, this.updater.congress.getCode(), tempFilePath)) {
                    boolean valid;
                    try {
                        // The moved file is validated again. The version is saved only when this
                        // check passes, so otherwise preferences keep the previous version.
                        valid = DatabaseValidator.create(this.context, this.context.getDatabasePath(this.updater.congress.getCode()).getAbsolutePath()).validate();
                    } catch (UpdateException e) {
                        new File(tempFilePath).delete();
                        cancel(true);
                        return new UpdateResult(e, false);
                    }
                    if (valid) {
                        PreferencesStore.saveVersion(this.context, this.version, this.updater.congress.getCode());
                    } else {
                        cancel(true);
                        return new UpdateResult(null, false);
                    }
                } else {
                    new File(tempFilePath).delete();
                    cancel(true);
                    return new UpdateResult(null, false);
                }
            } finally {
                writeLock.unlock();
            }
            publishProgress(90);
            // With refreshMetadata, a refresh failure returns its exception without cancelling, so
            // onPostExecute receives it. Otherwise the installer runs between progress -1 and
            // either -3 on success or -2 on failure.
            if (this.refreshMetadata) {
                try {
                    new CongressRefresher(this.context).clearAndRefresh(this.updater.congress);
                } catch (Exception e) {
                    return new UpdateResult(e, false);
                }
            } else {
                publishProgress(-1);
                if (new ConferenceInstaller(this.updater.congress.getCode(), this.context).install()) {
                    publishProgress(-3);
                } else {
                    publishProgress(-2);
                }
            }
            publishProgress(100);
            return new UpdateResult(null, true);
        } catch (ExtractException e) {
            e.printStackTrace();
            cancel(true);
            return new UpdateResult(null, false);
        }
    }

    @Override
    protected void onCancelled(UpdateResult result) {
        Log.e("UpdateCongressAT", "onCancelled");
        if (this.finishListener != null) {
            this.finishListener.onNoUpdate(this.updater.congress);
        } else {
            AppLog.debug("UpdateCongressAT", "onCancelled: onFinishListener is null");
        }
    }

    @Override
    protected void onPostExecute(UpdateResult result) {
        if (this.refreshMetadata) {
            DownloadTask.onDownloadFinished(this.context, result.error, this.updater.congress, false);
        }
        if (this.finishListener != null) {
            this.finishListener.onFinished(result.success, this.date, this.updater.congress);
        } else {
            AppLog.debug("UpdateCongressAT", "onPostExecute: onFinishListener is null");
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (this.progressListener != null) {
            // Only the first published value is forwarded.
            this.progressListener.onProgress(values[0], this.updater.congress);
        }
    }

    // the download covers the first 80 percent of the overall progress
    @Override
    public void onProgress(int progress) {
        // The cast truncates, so a download progress of 55 is published as 44.
        publishProgress((int) (progress * 0.8));
    }

    /**
     * onFinished follows a run that was not cancelled, whether it succeeded or not. onNoUpdate
     * covers both "nothing newer" and cancelled failures.
     */
    public interface OnFinishListener {
        void onFinished(boolean success, Date date, Congress congress);

        void onNoUpdate(Congress congress);
    }

    public interface OnProgressListener {
        void onProgress(int progress, Congress congress);
    }

    /**
     * error is set only on the failure paths that caught an exception; other failures carry null.
     */
    class UpdateResult {
        public Exception error;
        public boolean success;

        public UpdateResult(Exception e, boolean success) {
            this.error = e;
            this.success = success;
        }
    }
}
