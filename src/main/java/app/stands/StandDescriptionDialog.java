/*
 * Shows one exhibition stand's details in a dialog-styled fragment. newInstance packs the stand
 * and exhibition ids into the arguments, and onCreate reads them back. onCreateView then inflates
 * the layout and starts a background thread running loadRunnable. That runnable reads the stand
 * and its voting state from the congress database under a shared read lock, then posts message 1
 * to uiHandler. The handler fills in and reveals the text, contact and logo views, then swaps the
 * progress bar for the scroll view. standInfo, voteStatus and voteAvailable are written by the
 * loader thread before the message is sent.
 */
package app.stands;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.common.BaseCongressFragment;
import app.common.ImageStore;
import app.congress2.LockRegistry;
import database.AppDatabase;
import app.contact.ContactInfo;
import details.ExtraInfo;
import app.prefs.PreferencesStore;
import app.session.Person;
import app.session.StandDatabase;
import app.session.StandDetails;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.euromit2023.R;

public class StandDescriptionDialog extends BaseCongressFragment {

    /**
     * Stays 0 when the arguments carry no stand id.
     */
    private int standId;
    /**
     * Stays null when no valid ids were passed, which makes the loader skip the whole vote check.
     */
    private Integer exhibitionId = null;

    private ScrollView scrollView;
    private ProgressBar progressBar;
    private ImageView logoView;
    private RelativeLayout nameContainer;
    private Button voteButton;
    private TextView nameView, descriptionView, additionalInfoView, personsLabelView, contactLabelView, personsValueView, contactValueView;
    private StandDetails standInfo;

    /**
     * Relation of the stored vote to this stand: VOTED_THIS when it equals standId, VOTED_OTHER
     * when it names another stand, NON_VOTED when none is stored.
     */
    public enum VoteStatus {VOTED_THIS, VOTED_OTHER, NON_VOTED}

    private VoteStatus voteStatus = VoteStatus.NON_VOTED;
    /**
     * Starts true; the loader sets it to false when hasVoteAllowed returns true for the
     * exhibition.
     */
    private boolean voteAvailable = true;
    ArrayList<Point> pointList = null;
    /**
     * Passed as the style argument of setStyle in onCreate, together with the custom dialog theme.
     */
    private final int dialogStyle = 1;

    public StandDescriptionDialog() {
        super();
    }

    /**
     * Both ids are stored only when both are positive. For example, newInstance(5, 0) yields an
     * empty bundle, so onCreate leaves standId at 0 and exhibitionId null.
     */
    public static StandDescriptionDialog newInstance(int standId, int exhibitionId) {
        StandDescriptionDialog fragment = new StandDescriptionDialog();

        Bundle args = new Bundle();
        if (standId > 0 && exhibitionId > 0) {
            args.putInt("stand_id", standId);
            args.putInt("exhibition_id", exhibitionId);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = dialogStyle;
        setStyle(style, R.style.Theme_CustomDialog);

        Bundle arguments = getArguments();
        // An empty bundle comes from newInstance receiving a non-positive id; the fields then keep
        // their defaults.
        if (arguments != null && !arguments.isEmpty()) {

            if (arguments.containsKey("stand_id")) {
                standId = arguments.getInt("stand_id");
            }

            if (arguments.containsKey("exhibition_id")) {
                exhibitionId = arguments.getInt("exhibition_id");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_stand_dialog_description_view, container, false);

        logoView = view.findViewById(R.id.new_stand_descripiton_logo);
        nameContainer = view.findViewById(R.id.new_stand_description_name_cont);
        voteButton = view.findViewById(R.id.new_stand_description_vote);
        // Hidden as soon as the layout is inflated, before any data arrives.
        voteButton.setVisibility(View.GONE);
        nameView = view.findViewById(R.id.new_stand_description_name);
        descriptionView = view.findViewById(R.id.new_stand_description_description);
        additionalInfoView = view.findViewById(R.id.new_stand_description_additional_info);
        personsValueView = view.findViewById(R.id.new_stand_persons_value);
        personsLabelView = view.findViewById(R.id.new_stand_persons_label);
        contactLabelView = view.findViewById(R.id.new_contact_persons_label);
        contactValueView = view.findViewById(R.id.new_contact_persons_value);
        scrollView = view.findViewById(R.id.stand_description_scrollview);

        progressBar = view.findViewById(R.id.stand_description_progress_large);

        // A new loader thread starts on every view creation. Its results reach the views only
        // through uiHandler, never directly from this thread.
        new Thread(loadRunnable).start();

        return view;

    }

    // Loads the stand details off the UI thread, then notifies uiHandler.
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The read lock is keyed by database name, so loaders can read in parallel while
            // anything holding the write lock for the same name blocks this one. The finally block
            // releases the database and the lock even when loading throws. In that case the
            // exception leaves run before the message is sent, so the progress bar is never
            // replaced.
            ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(appState.getCongress().getDatabaseName()).readLock();
            lock.lock();
            AppDatabase appDatabase = null;
            try {
            appDatabase = AppDatabase.getInstance(getActivity(), appState.getCongress().getDatabaseName());
            SQLiteDatabase database = appDatabase.getDatabase();
            final FragmentActivity context = getActivity();
            standInfo = StandDatabase.loadStandDetails(standId, context, database);
            // The vote state is computed only when an exhibition id exists and voting is allowed
            // for it; the stored vote is looked up per congress and exhibition.
            if (exhibitionId != null && StandDatabase.hasVoteAllowed(exhibitionId, context, database)) {
                voteAvailable = false;
                Integer voteInfo = PreferencesStore.getStandVote(context, appState.getCongressId(), exhibitionId);
                if (voteInfo != null) {
                    if (voteInfo.intValue() == standId) {
                        voteStatus = VoteStatus.VOTED_THIS;
                    } else {
                        voteStatus = VoteStatus.VOTED_OTHER;
                    }
                }
            }


            } finally {
                // appDatabase is still null here if getInstance threw, so release is skipped.
                if (appDatabase != null) {
                    appDatabase.release();
                }
                lock.unlock();
            }
            // The what value 1 is the only one handleMessage reacts to.
            Message message = uiHandler.obtainMessage();
            message.what = 1;
            uiHandler.sendMessage(message);
        }
    };

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * fragment, so handleMessage runs there rather than on the loader thread.
     */
    private Handler uiHandler = new Handler() {


        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {

                // When loading found nothing, only the progress bar and scroll view are switched
                // below, leaving every detail view in its layout state.
                if (standInfo != null) {

                    nameContainer.setVisibility(View.VISIBLE);

                    if (standInfo.getName() != null) {

                        // The stand number prefixes the name, so stand number "A12" and name
                        // "Robotics" display as "A12: Robotics"; an empty number gives just the
                        // name.
                        String coordinates = standInfo.getStandNo();
                        String coordinatesPrefix = "";
                        if (coordinates != null && coordinates.length() > 0) {
                            coordinatesPrefix = coordinates + ": ";
                        }

                        nameView.setText(coordinatesPrefix + standInfo.getName());
                        nameView.setVisibility(View.VISIBLE);
                    }

                    if (!isBlank(standInfo.getAbstractText())) {
                        descriptionView.setText(Html.fromHtml(standInfo.getAbstractText()));
                        descriptionView.setVisibility(View.VISIBLE);
                    }

                    // Each non-empty title, description and note is followed by a line break, and
                    // the substring below cuts the final break of length 6. For example, title
                    // "Hours" and note "9-17" give "<b>Additional info:</b><br />Hours<br />9-17".
                    // An empty list instead cuts the break after the header.
                    if (standInfo.getInformations() != null) {
                        String infoContent = "<b>Additional info:</b><br />";
                        int toDelete = "<br />".length();
                        for (ExtraInfo info : standInfo.getInformations()) {
                            String title = info.getTitle();
                            infoContent = infoContent + (title != null && title.length() > 0 ? title + "<br />" : "");
                            String description = info.getDescription();
                            infoContent = infoContent + (description != null && description.length() > 0 ? description + "<br />" : "");
                            String note = info.getNote();
                            infoContent = infoContent + (note != null && note.length() > 0 ? note + "<br />" : "");
                        }
                        // drop the trailing line break
                        infoContent = infoContent.substring(0, infoContent.length() - toDelete);
                        additionalInfoView.setText(Html.fromHtml(infoContent));

                        additionalInfoView.setVisibility(View.VISIBLE);
                    }

                    if (standInfo.getPersons() != null) {
                        personsLabelView.setVisibility(View.VISIBLE);
                        String content = "";

                        for (Person person : standInfo.getPersons()) {

                            // First and family name are joined with a space, and entries whose
                            // joined string trims to nothing are left out.
                            String personString = person.getName() + " " + person.getFamilyName();

                            content = content + (personString.trim().length() > 0 ? personString + ", " : "");

                        }
                        // Removes the separator after the last person, turning "A B, C D, " into
                        // "A B, C D".
                        if (content.endsWith(", ")) {
                            content = content.substring(0, content.length() - 2);
                        }
                        personsValueView.setText(Html.fromHtml(content));
                        personsValueView.setVisibility(View.VISIBLE);
                    }

                    ContactInfo contactInfo = standInfo.getContact();
                    if (contactInfo != null) {
                        contactLabelView.setVisibility(View.VISIBLE);

                        String contactInfoContent = "";
                        // Name, email and phone each get their own line when present. The address
                        // comes last without a break, so there is no trailing break to remove.
                        String person = contactInfo.getFirstName() + " " + contactInfo.getLastName();
                        contactInfoContent = contactInfoContent + (person.trim().length() > 0 ? person + "<br />" : "");
                        String email = contactInfo.getEmail();
                        contactInfoContent = contactInfoContent + (email != null && email.length() > 0 ? email + "<br />" : "");
                        String phone = contactInfo.getPhone();
                        contactInfoContent = contactInfoContent + (phone != null && phone.length() > 0 ? phone + "<br />" : "");
                        contactInfoContent = contactInfoContent + (contactInfo.getAddress() != null ? contactInfo.getAddress() : "");

                        contactValueView.setText(Html.fromHtml(contactInfoContent));
                        contactValueView.setVisibility(View.VISIBLE);

                    }


                    // When no drawable is returned for the logo, the logo view keeps its layout
                    // state.
                    Drawable drawable = ImageStore.loadDrawable(standInfo.getLogo(), getActivity());
                    if (drawable != null) {
                        logoView.setImageDrawable(drawable);
                        logoView.setVisibility(View.VISIBLE);
                    }

                }
                // Runs whether or not standInfo loaded, so the spinner always gives way to the
                // content area.
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }

        }


    };

    /**
     * Treats null and whitespace-only strings alike, so an abstract of spaces hides the
     * description view.
     */
    private static boolean isBlank(String string) {
        return string == null || string.trim().equals("");
    }

}
