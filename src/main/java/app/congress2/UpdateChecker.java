/*
 * Compares the locally stored database version with the current version reported by
 * CongressDbUpdater on a background thread. It then hands the result to a callback on the main
 * thread.
 */
package app.congress2;

import android.content.Context;
import android.os.AsyncTask;

import app.common.AppLog;

public class UpdateChecker extends AsyncTask<Void, Void, UpdateChecker.UpdateResult> {
    private Context context;

    private CongressDbUpdater versionSource;

    private UpdateCallback callback;

    public UpdateChecker(Context context, CongressDbUpdater versionSource, UpdateCallback callback) {
        this.context = context;
        this.versionSource = versionSource;
        this.callback = callback;
    }

    @Override
    protected UpdateResult doInBackground(Void... voids) {
        // This default, meaning no update and no version, is what the callback receives when a
        // VersionException is thrown.
        UpdateResult updateResult = new UpdateResult(false, null);
        try {
            String actualVersion = versionSource.getLocalVersion(context);
            String latestVersion = versionSource.getCurrentVersion(versionSource.options, context).trim();
            // Only the fetched version is trimmed. For example, local "1.2" and fetched " 1.3\n"
            // compare as "1.2" against "1.3", which reports an update. A null local version always
            // reports an update.
            updateResult.setUpdateAvailable(actualVersion == null || !actualVersion.equals(latestVersion));
            updateResult.setLatestVersion(latestVersion);
        } catch (VersionException e) {
            AppLog.debug("CheckUpdateAT", e.getMessage());
        }
        return updateResult;
    }

    @Override
    protected void onPostExecute(UpdateResult updateResult) {
        UpdateCallback callback = this.callback != null ? this.callback : null;
        // With no callback the result is computed and then dropped.
        if (callback != null) {
            callback.onUpdateChecked(updateResult);
        }
    }

    /**
     * Mutable holder for the outcome; the fields are package-visible, so code in app.congress2 can
     * also set them directly.
     */
    public static class UpdateResult {
        boolean updateAvailable;

        String latestVersion;

        public UpdateResult(boolean updateAvailable, String latestVersion) {
            this.updateAvailable = updateAvailable;
            this.latestVersion = latestVersion;
        }

        public String getLatestVersion() {
            return latestVersion;
        }

        public boolean isUpdateAvailable() {
            return updateAvailable;
        }

        public void setLatestVersion(String latestVersion) {
            this.latestVersion = latestVersion;
        }

        public void setUpdateAvailable(boolean updateAvailable) {
            this.updateAvailable = updateAvailable;
        }
    }

    public interface UpdateCallback {
        void onUpdateChecked(final UpdateResult updateResult);
    }
}
