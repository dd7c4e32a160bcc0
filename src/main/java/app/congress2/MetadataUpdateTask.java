/*
 * Fetches one congress's metadata JSON from the server by congress id and passes it to
 * CongressLoader.parseCongresses. The context is held weakly, and a cleared reference makes the
 * task cancel itself before any request. Network and parse errors are only logged, and no result
 * is passed back.
 */
package app.congress2;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.ParseException;

import org.json.JSONException;

import app.common.AppLog;
import data.congress.CongressLoader;
import app.network.ApiException;
import app.prefs.CongressSelection;

public class MetadataUpdateTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<Context> contextRef;
    private CongressSelection congress;

    public MetadataUpdateTask(Context context, CongressSelection congress) {
        this.contextRef = new WeakReference<>(context);
        this.congress = congress;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cancelling here makes the isCancelled check below skip all work.
        if (this.contextRef.get() == null) {
            cancel(true);
        }
        if (!isCancelled()) {
            String metadataJsonString = null;
            try {
                String path = "/availableCon2/resources/entities.tcongresses/ids/" + this.congress.getCongress().getId();
                metadataJsonString = CongressLoader.verifyServerResponse(path, this.contextRef.get());
            } catch (ApiException e) {
                AppLog.debug("MetadataUpdateAT", e.getMessage());
            }
            if (metadataJsonString != null) {
                // Checked again because the context may have been cleared during the network
                // request.
                if (this.contextRef.get() != null) {
                    try {
                        CongressLoader.parseCongresses(metadataJsonString, this.contextRef.get(), true);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    } catch (ParseException e3) {
                        e3.printStackTrace();
                    }
                }
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
