/*
 * Shows the details of one scheduled meeting: who it is with, when it starts and ends, and where
 * it takes place. The caller builds the fragment with newInstance, which packs eight strings into
 * the arguments Bundle, and onCreate copies them back into fields. onCreateView inflates the
 * layout, looks up five TextViews and then calls populateViews, which fills them with small HTML
 * snippets rendered by Html.fromHtml. The views must be looked up before populateViews runs,
 * because it writes to them directly.
 */
package agenda;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.common.AppLog;
import pl.bramevex.euromit2023.R;

public class MeetingDescriptionFragment extends Fragment{

	private String eventSet;
	private String startTime;
	private String endTime;
	private String tableName;
	private String locationName;
	private String meetingType;
	private String personName;
	private String personOrg;
	
	
	private DateFormat dateTimeFormat;
	
	private TextView titleView;
	private TextView locationView;
	private TextView titleLabelView;
	private TextView startDateView;
	private TextView endDateView;
	
	
	/**
	 * Converts day in yyyy-MM-dd format to EEE, MMM d
	 */
	private String formatDay(String date) {
		Date dateObj = null;
		String newDate = "";
		SimpleDateFormat sdf = null;

		sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// SimpleDateFormat.parse reads only as far as the pattern needs, so the day string
			// must start with yyyy-MM-dd; the caller cuts it at the T before passing it in.
			dateObj = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		sdf = new SimpleDateFormat("EEE, MMM d");
		newDate = sdf.format(dateObj);

		return newDate;
	}

	
	/**
	 * Each key written here must match the key onCreate reads back. The arguments Bundle is kept
	 * by the framework when the fragment is re-created, so the fields are rebuilt from it rather
	 * than passed through a constructor.
	 */
	public static MeetingDescriptionFragment newInstance(String event_set, String start_str, String end_str, String table_name,
			String location, String type, String personName, String personOrg){
		
		MeetingDescriptionFragment f = new MeetingDescriptionFragment();
		Bundle args = new Bundle();
		args.putString("seT", event_set);
		args.putString("beg", start_str);
		args.putString("end", end_str);
		args.putString("table", table_name);
		args.putString("locat", location);
		args.putString("type", type);
		args.putString("pName", personName);
		args.putString("pOrg", personOrg);
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Bundle args = this.getArguments();
		// Without arguments every field stays null, and populateViews then skips the time rows and
		// each optional location part.
		if(args !=  null && !args.isEmpty()){
			
			this.eventSet = args.getString("seT");
			this.startTime = args.getString("beg");
			this.endTime = args.getString("end");
			this.tableName = args.getString("table");
			this.locationName = args.getString("locat");
			this.meetingType = args.getString("type");
			this.personName = args.getString("pName");
			this.personOrg = args.getString("pOrg");
			
		}
		
	}
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.warn("B2matchMeetingDescriptionFragment", "onCreateView");
		View v = inflater.inflate(R.layout.b2match_meeting_description, container, false);

		titleView =  (TextView) v.findViewById(R.id.event_description_title);
		titleLabelView =  (TextView) v.findViewById(R.id.event_description_title_label);
		locationView =  (TextView) v.findViewById(R.id.event_description_location);
		startDateView =  (TextView) v.findViewById(R.id.event_description_start_date);
		endDateView =  (TextView) v.findViewById(R.id.event_description_end_date);

		populateViews();
	
		return v;
		
	}
	
	private void populateViews(){
		// Uppercases whatever label text the layout supplies, at runtime.
		titleLabelView.setText(titleLabelView.getText().toString().toUpperCase());
		titleLabelView.setVisibility(View.VISIBLE);
		String bold = "";
		bold = "<b>" + getString(R.string.meeting_with_) + this.personName + "</b><br />" + this.personOrg;
		titleView.setText(Html.fromHtml(bold));
		titleView.setVisibility(View.VISIBLE);

		// Both times must be non-blank; if either is missing, the start and end views keep the
		// visibility set in the layout.
		if (isNotBlank(this.startTime) && isNotBlank(this.endTime)) {
			// set date and hour
			String startDay = startTime.substring(0, startTime.lastIndexOf('T'));
			// Times are cut as a stamp with a T separator and a one-character suffix. For a value
			// ending in T09:30:00Z, the day is everything before the last T, dropping the final
			// character leaves 09:30:00, and cutting at the last colon leaves 09:30.
			String startHourTmp = startTime.substring(startTime.lastIndexOf('T') + 1, startTime.length() - 1);
			startHourTmp = startHourTmp.substring(0, startHourTmp.lastIndexOf(":"));

			bold = formatDay(startDay) + ", <b>" + startHourTmp + "</b> -";
			startDateView.setText(Html.fromHtml(bold));
			
			startDateView.setVisibility(View.VISIBLE);

			// The end time is cut the same way, but only its hour is shown, because the start line
			// already carries the day and ends with a dash.
			String endHourTmp = endTime.substring(endTime.lastIndexOf('T') + 1, endTime.length() - 1);
			endHourTmp = endHourTmp.substring(0, endHourTmp.lastIndexOf(":"));

			bold = "<b>" + endHourTmp + "</b>";
			endDateView.setText(Html.fromHtml(bold));
			endDateView.setVisibility(View.VISIBLE);
		}

           
		// Rebuilt from empty. Each present part adds its own leading line break, so the text
		// starts with a break whenever any part exists, and the view is made visible even when
		// nothing was added.
		bold = "";
		if (this.locationName != null && this.locationName.length() > 0)
			bold += "<br />" + getString(R.string.my_agenda_location_string) + " <b>" + this.locationName + "</b>";
		if (this.tableName != null && this.tableName.length() > 0)
			bold += "<br />" + "table <b>" + this.tableName + "</b>";
        
		if (this.meetingType != null && this.meetingType.length() > 0)
			bold += "<br /><b>" + this.meetingType + "</b>";
		locationView.setText(Html.fromHtml(bold));
		locationView.setVisibility(View.VISIBLE);
		
		
	}
	
	private static boolean isNotBlank(final String s) {
		// Because of trim, whitespace-only strings count as blank, as do null and empty ones.
		return (s == null || s.trim().equals("")) ? false : true;
	}
	
	
}
