/*
 * Shows surveys in a RecyclerView, one row per survey with a title, a description and a button
 * that opens the survey's web address in a browser. Inactive surveys get a visible overlay and a
 * disabled button. The adapter holds the list by reference.
 */
package app.survey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.gson.model.surveys.Survey;

import app.common.AppLog;
import app.network.NetworkUtils;

public class SurveyAdapter extends RecyclerView.Adapter<SurveyAdapter.SurveyViewHolder> {

    private Context context;
    private List<Survey> surveys;

    public SurveyAdapter(Context context, List<Survey> surveys){
        super();
        this.context = context;
        this.surveys = surveys;
    }

    @Override
    public int getItemCount() {
        // The list must be non-null; the adapter never substitutes an empty one.
        return this.surveys.size();
    }

    @Override
    public void onBindViewHolder(SurveyViewHolder holder, int position) {
		final Survey currentSurvey = this.surveys.get(position);
        // Rows are recycled, so both branches set the button and the overlay; dropping either half
        // would let a reused row keep the previous survey's state.
        if(currentSurvey.isActive()){
            holder.goButton.setEnabled(true);
            holder.disabledScreen.setVisibility(View.GONE);
        }else{
            holder.disabledScreen.setVisibility(View.VISIBLE);
            holder.goButton.setEnabled(false);
        }

        holder.title.setText(currentSurvey.getTitle());
        holder.description.setText(currentSurvey.getDescription());

        // A new listener is set on every bind, so a click uses the survey now bound to the row,
        // not one from an earlier use of the recycled view.
        holder.goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = currentSurvey.getUrl();
                // Only http and https addresses are opened; for any other address the click does
                // nothing.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    try {
                        if(NetworkUtils.isNetworkAvailable(context))
                        {
                            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // The context may not be an Activity, and starting an activity from a
                            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                            browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(browser);
                        } else
                        {
                            Toast.makeText(context, context.getString(R.string.news_check_internet_conn), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ie) {
                        AppLog.debug("SurveyListAdapter", ie.getMessage() != null ? ie.getMessage() : "Something wrong with calling browser");
                    }
                }
            }
        });
    }


    @Override
    public SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.external_surveys_elem_item, parent, false);

        return new SurveyViewHolder(view);
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the RecyclerView to redraw.
     */
    public void setSurveys(List<Survey> surveys){
        this.surveys = surveys;
    }

    public class SurveyViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView description;
        public TextView disabledScreen;
        public Button goButton;

         public SurveyViewHolder(View view) {
            super(view);

             this.title = (TextView) view.findViewById(R.id.extsurvey_title);
             this.description = (TextView) view.findViewById(R.id.extsurvey_description);
             this.disabledScreen = (TextView) view.findViewById(R.id.extsurvey_disabled_screen);
             this.goButton = (Button) view.findViewById(R.id.extsurvey_button_go);
         }
    }
}
