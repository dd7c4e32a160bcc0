/*
 * Loader that reads one congress's active surveys from local storage on a background thread and
 * delivers them sorted by Survey's natural order.
 */
package app.survey;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

public class SurveyLoader extends AsyncTaskLoader<List<Survey>> {

    private int congressId;

    public SurveyLoader(final Context context, int congressId){
        super(context);
        this.congressId = congressId;
    }

    @Override
    public void deliverResult(final List<Survey> data) {
        Collections.sort(data);
        super.deliverResult(data);
    }

    @Override
    public List<Survey> loadInBackground(){
        return CongressCheckHelper.getInstance().getActiveSurveys(this.getContext(), this.congressId);
    }

    @Override
    protected void onStartLoading() {
        // Loads again on every start and caches no result, so each start re-reads storage.
        forceLoad();
    }
}
