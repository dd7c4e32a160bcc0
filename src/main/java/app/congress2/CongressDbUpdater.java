/*
 * Drives database updates for one congress. checkVersion asks UpdateChecker for the latest
 * version, and update starts a DbUpdateTask only when that check reports an available update. The
 * task calls back into getLocalVersion, getCurrentVersion and unzipToTempFile. The local version
 * is read from preferences keyed by the congress code, and the remote one from the server path
 * /sqlites/<code>/version.
 */
package app.congress2;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import app.common.AppLog;
import app.common.ZipUtils;
import data.congress.Congress;
import app.network.NetworkUtils;
import app.prefs.PreferencesStore;

public class CongressDbUpdater {
    final Congress congress;
    /**
     * Request parameters passed to every network call, including the ones DbUpdateTask makes.
     */
    final String[] options;

    public CongressDbUpdater(Congress c, String[] options) {
        this.congress = c;
        this.options = options;
    }

    /**
     * Never returns null: being offline or getting a null response both raise VersionException, so
     * callers can trim the result directly.
     */
    String getCurrentVersion(String[] params, Context ctx) throws VersionException {
        String path = "/sqlites/" + this.congress.getCode() + "/version";
        boolean connected = NetworkUtils.isConnected(ctx);
        String version = null;
        if (connected) {
            version = NetworkUtils.getStringWithFallback(path, params, null);
        }
        if (version == null) {
            throw new VersionException(path + " returned null");
        }
        AppLog.info(getClass().getCanonicalName(), "getCurrentCongressVersion");
        return version;
    }

    public void checkVersion(Context ctx, UpdateChecker.UpdateCallback callback) {
        new UpdateChecker(ctx, this, callback).execute();
    }

    /**
     * Decompresses the downloaded bytes in memory and writes them to tmp_<code>_<version> in the
     * app-private tmpsqlites directory, returning that path. For example, code "abc" and version
     * "12" give .../tmpsqlites/tmp_abc_12. A decompression failure or a write failure becomes an
     * ExtractException carrying the congress code and version.
     */
    String unzipToTempFile(Context ctx, ByteArrayOutputStream baos, String congressCode, String version) throws ExtractException {
        ByteArrayOutputStream decompressedStream;
        try {
            decompressedStream = decompress(baos);
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new ExtractException("Could not unzipp sqlite file. Congress: " + congressCode + " version: " + version);
        }
        String tempfilename = tempFileName(congressCode, version);
        String tmpDirectory = ctx.getDir("tmpsqlites", Context.MODE_PRIVATE).getAbsolutePath();
        String path = tmpDirectory + File.separator + tempfilename;
        File file = new File(path);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            decompressedStream.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            throw new ExtractException("Could not save temporary unzipped sqlite file. Congress: " + congressCode + " version: " + version + " file to write: " + path);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * A null version makes the task look up the server version itself before downloading.
     */
    public void startUpdate(Context ctx, String version, DbUpdateTask.OnProgressListener onProgress, DbUpdateTask.OnFinishListener onFinish, Date today, boolean refreshMetadata) {
        new DbUpdateTask(ctx, this, version, onProgress, onFinish, today, refreshMetadata).execute();
    }

    private String tempFileName(String congressId, String version) {
        return "tmp_" + congressId + "_" + version;
    }

    private ByteArrayOutputStream decompress(ByteArrayOutputStream baos) throws IOException {
        return ZipUtils.unzip(baos.toByteArray());
    }

    public String getLocalVersion(Context ctx) {
        return PreferencesStore.getVersion(ctx, this.congress.getCode());
    }

    /**
     * Reports onNoUpdate without starting any task when the check result is null, lacks a latest
     * version, or says no update is available.
     */
    public void update(final Context ctx, final DbUpdateTask.OnProgressListener onProgress, final DbUpdateTask.OnFinishListener onFinish, final Date today, final boolean refreshMetadata) {
        checkVersion(ctx, new UpdateChecker.UpdateCallback() {
            @Override
            public void onUpdateChecked(UpdateChecker.UpdateResult result) {
                if (result == null || result.getLatestVersion() == null || !result.isUpdateAvailable()) {
                    onFinish.onNoUpdate(CongressDbUpdater.this.congress);
                    return;
                }
                CongressDbUpdater.this.startUpdate(ctx, result.getLatestVersion(), onProgress, onFinish, today, refreshMetadata);
            }
        });
    }
}
