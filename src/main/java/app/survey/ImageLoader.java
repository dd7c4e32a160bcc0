/*
 * Downloads the survey list for one congress on a background thread and reports the outcome to a
 * DrawerHost on the main thread. doInBackground fetches JSON from the survey-list path through
 * NetworkUtils using the hosts array, then decodes it with Gson into a list of Survey.
 * onPostExecute sends a non-empty list to onExternalSurveysLoaded and a null or empty result to
 * onNoExternalSurveys.
 */
package app.survey;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.common.AppLog;
import app.network.NetworkUtils;

public class ImageLoader extends AsyncTask<Void, Void, List<Survey>> {

    private int congressId;
    private DrawerHost listener;
    /**
     * Host list handed to the fallback fetch; it has a single entry.
     */
    private static final String[] hosts = new String[]{"https://surveys.example"};


    private ImageLoader(int congressId, DrawerHost listener){
        this.congressId = congressId;
        this.listener = listener;
    }

    @Override
    protected List<Survey> doInBackground(Void... params) {
        String sampleJson = NetworkUtils.getStringWithFallback("/survey-list/surveys?congressId=" + congressId,
				hosts, null);

        List<Survey> newList = null;

        try {
            Gson gson = new Gson();
            // If parsing throws JsonSyntaxException or a NullPointerException, newList stays null.
            newList = gson.fromJson(sampleJson, new TypeToken<List<Survey>>() {}.getType());
        } catch (JsonSyntaxException e) {
            AppLog.verbose("SurveyExtDownloadAT", e.getMessage() != null ? e.getMessage() : "Something wrong with parsing json");
        } catch (NullPointerException ne){
            AppLog.verbose("SurveyExtDownloadAT", ne.getMessage() != null ? ne.getMessage() : "Somewhere above null appeared");
        }

        return newList;
    }

    @Override
    protected void onPostExecute(List<Survey> surveys) {
        // A failed download or parse and an empty JSON array all end here as onNoExternalSurveys,
        // so the host cannot tell them apart.
        if(surveys == null || surveys.isEmpty()){
            if(listener != null){
                listener.onNoExternalSurveys();
            }
        }else{
            if(listener != null){
                listener.onExternalSurveysLoaded(surveys);
            }
        }
    }

    public static ImageLoader create(int congressId, DrawerHost listener){
        return new ImageLoader(congressId, listener);
    }
}
