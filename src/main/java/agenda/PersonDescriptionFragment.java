/*
 * Shows one person's profile together with the events and sessions they take part in, and lets the
 * user email them, open their link or drill into an event or session. newInstance packs the lookup
 * keys into arguments, and onCreate copies them into fields. onCreateView then starts a plain
 * Thread running loadDataRunnable, which reads the person and their lists from the congress
 * database under a shared read lock. That thread writes the result fields and posts message 1 to
 * uiHandler, which fills the views on the main thread. Generated buttons carry an id in their tag,
 * which the click listeners parse to replace the current fragment inside containerId.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import app.agenda.AgendaDataProvider;
import app.agenda.Event;
import app.agenda.SessionBrief;
import app.common.ActionBarCongressFragment;
import app.common.AnimationHelper;
import app.common.ImageStore;
import app.congress2.LockRegistry;
import app.speaker.Person;
import app.speaker.SpeakerQueries;
import database.AppDatabase;
import navigation.FragmentHost;
import app.network.NetworkUtils;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;

public class PersonDescriptionFragment extends ActionBarCongressFragment {

    private ImageView photoView;
    private TextView nameView;
    private Button emailButton;
    private TextView presenterEventsLabel;
    private TextView authorEventsLabel;
    private TextView speakerEventsLabel;
    private TextView discussantEventsLabel;
    private TextView sessionsLabel;
    private RobotoLightTextView affiliationView;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private Button linkButton;
    private LinearLayout authorEventsContainer;
    private LinearLayout speakerEventsContainer;
    private LinearLayout discussantEventsContainer;
    private LinearLayout sessionsContainer;
    /**
     * A value above zero selects lookup by contact id; zero, the default when no argument is
     * given, falls back to email and then to otherUniqueId.
     */
    private int contactInfoId;
    private String email;
    private String otherUniqueId;
    /**
     * These lists and personDetails are written by the loader thread and read by uiHandler only
     * after the message it posts arrives.
     */
    private ArrayList<Event> presenterEvents = null;
    private ArrayList<Event> authorEvents = null;
    private ArrayList<Event> speakerEvents = null;
    private ArrayList<Event> discussantEvents = null;
    private ArrayList<SessionBrief> sessions = null;
    private Person personDetails;
    private final int layoutType = 1;
    /**
     * The container used by child fragments when the arguments carry none.
     */
    private int containerId = R.id.speakers_detail_fragment;

    private final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]" +
            "{1," + 256 + "}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0," + 64 + "}(" + "\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0," + 25 + "})+");

    public static PersonDescriptionFragment newInstance(int contactInfoId, String email, String otherUniqueId, int containerId) {
        PersonDescriptionFragment f = new PersonDescriptionFragment();
        Bundle args = new Bundle();
        args.putString("other_unique_id", otherUniqueId);
        args.putInt("contact_info_id", contactInfoId);
        args.putString("email", email);
        // A containerId of 0 leaves the key out, so onCreate keeps the default container.
        if (containerId != 0) {
            args.putInt("container", containerId);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each field is copied only when its key is present, so missing keys leave the field
        // defaults in place.
        Bundle args = this.getArguments();
        if (args != null && !args.isEmpty()) {
            if (args.containsKey("contact_info_id")) {
                contactInfoId = args.getInt("contact_info_id");
            }
            if (args.containsKey("container")) {
                containerId = args.getInt("container");
            }
            if (args.containsKey("email")) {
                email = args.getString("email");
            }
            if (args.containsKey("other_unique_id")) {
                otherUniqueId = args.getString("other_unique_id");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.person_description_fragment, container, false);

        photoView = (ImageView) layout.findViewById(R.id.presenter_description_photo);
        nameView = (TextView) layout.findViewById(R.id.presenter_description_name);
        emailButton = (Button) layout.findViewById(R.id.presenter_description_email);
        presenterEventsLabel = (TextView) layout.findViewById(R.id.presenter_description_events_label);
        authorEventsLabel = (TextView) layout.findViewById(R.id.author_description_events_label);
        speakerEventsLabel = (TextView) layout.findViewById(R.id.speaker_description_events_label);
        discussantEventsLabel = (TextView) layout.findViewById(R.id.discussant_description_events_label);
        sessionsLabel = (TextView) layout.findViewById(R.id.person_description_sessions_label);
        affiliationView = (RobotoLightTextView) layout.findViewById(R.id.presenter_description_aff);
        linkButton = (Button) layout.findViewById(R.id.presenter_description_link);
        scrollView = (ScrollView) layout.findViewById(R.id.presenter_description_scrollview);
        progressBar = (ProgressBar) layout.findViewById(R.id.presenter_description_progress_large);
        authorEventsContainer = (LinearLayout) layout.findViewById(R.id.author_events_container);
        speakerEventsContainer = (LinearLayout) layout.findViewById(R.id.speaker_events_container);
        discussantEventsContainer = (LinearLayout) layout.findViewById(R.id.discussant_events_container);
        sessionsContainer = (LinearLayout) layout.findViewById(R.id.person_sessions_container);

        // The scroll view and progress bar are animated at once, and handleMessage later swaps
        // them when the data is shown.
        AnimationHelper.startAnimation(scrollView, 1, 200);
        AnimationHelper.startAnimation(progressBar, 2, 50);

        // The load runs on its own thread, started on every onCreateView, and reports back only
        // through uiHandler.
        final Thread thread = new Thread(loadDataRunnable);
        thread.start();
        return layout;
    }

    private final View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the person's email set in handleMessage; an address that fails
            // emailPattern makes the tap do nothing.
            final String email = (String) v.getTag();
            if (PersonDescriptionFragment.this.emailPattern.matcher(email).matches()) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                PersonDescriptionFragment.this.startActivity(Intent.createChooser(intent, PersonDescriptionFragment.this.getString(R.string.speaker_description_send_mail_intent_dialog)));
            }
        }
    };

    private final View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the person's image link, set on linkButton in handleMessage.
            NetworkUtils.openUrl(PersonDescriptionFragment.this.getActivity(), v.getTag().toString());
        }
    };

    private final View.OnClickListener eventClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the event key set in addEventButtons, and it must parse as a decimal int.
            final int eventId = Integer.parseInt(v.getTag().toString());
            final FragmentActivity activity = PersonDescriptionFragment.this.getActivity();
            // When the host activity is not a FragmentHost, the tap does nothing.
            if (activity instanceof FragmentHost) {
                ((FragmentHost) activity).replaceFragment(containerId, EventDescriptionFragment.newInstance(eventId), 0, "Child");
            }
        }
    };

    private final View.OnClickListener sessionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set from getCount() in handleMessage is parsed and passed as the id for
            // SessionEventsFragment. containerId is passed along so that the next screen places
            // its children in the same container.
            final int eventId = Integer.parseInt(v.getTag().toString());
            final FragmentActivity activity = PersonDescriptionFragment.this.getActivity();
            if (activity instanceof FragmentHost) {
                ((FragmentHost) activity).replaceFragment(containerId, SessionEventsFragment.newInstance(eventId, containerId), 0, "Child");
            }
        }
    };

    private final Runnable loadDataRunnable = new Runnable() {
        @Override
        public void run() {
            // With no activity the runnable returns before taking the lock or posting, so the
            // progress bar stays up.
            Context context = PersonDescriptionFragment.this.getActivity();
            if (context == null) {
                return;
            }
            // The database and queries receive the application context rather than the activity.
            Context appContext = context.getApplicationContext();

            ReentrantReadWriteLock lock = LockRegistry.getLock(PersonDescriptionFragment.this.congress.getDetails().getDbName());
            ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
            // The database is opened only while the read lock is held, and it is closed before the
            // lock is released.
            readLock.lock();

            AppDatabase db = AppDatabase.getInstance(appContext, PersonDescriptionFragment.this.congress.getDetails().getDbName());
            SQLiteDatabase infoDb = db.openDatabase();
            // The lookups are tried in order: contact id, then a non-empty email, then
            // otherUniqueId. When none applies, personDetails stays null and handleMessage shows
            // nothing.
            if (PersonDescriptionFragment.this.contactInfoId > 0) {
                PersonDescriptionFragment.this.personDetails = SpeakerQueries.getPersonById(PersonDescriptionFragment.this.contactInfoId, infoDb);
            } else if (PersonDescriptionFragment.this.contactInfoId <= 0 && PersonDescriptionFragment.this.email != null && !PersonDescriptionFragment.this.email.isEmpty()) {
                PersonDescriptionFragment.this.personDetails = SpeakerQueries.getAttendeeByEmail(PersonDescriptionFragment.this.email, infoDb);
            } else if (PersonDescriptionFragment.this.contactInfoId <= 0 && PersonDescriptionFragment.this.otherUniqueId != null) {
                PersonDescriptionFragment.this.personDetails = SpeakerQueries.getAttendeeById(PersonDescriptionFragment.this.otherUniqueId, infoDb);
            }
            // All five lists are queried with contactInfoId, even when the person was found by
            // email or otherUniqueId.
            PersonDescriptionFragment.this.presenterEvents = AgendaDataProvider.getAllContactEvents(appContext, PersonDescriptionFragment.this.contactInfoId, infoDb);
            PersonDescriptionFragment.this.authorEvents = AgendaDataProvider.getAuthorEvents(appContext, PersonDescriptionFragment.this.contactInfoId, infoDb);
            PersonDescriptionFragment.this.speakerEvents = AgendaDataProvider.getSpeakerEvents(appContext, PersonDescriptionFragment.this.contactInfoId, infoDb);
            PersonDescriptionFragment.this.discussantEvents = AgendaDataProvider.getSecondaryRoleEvents(appContext, PersonDescriptionFragment.this.contactInfoId, infoDb);
            PersonDescriptionFragment.this.sessions = AgendaDataProvider.getContactSessions(appContext, PersonDescriptionFragment.this.contactInfoId, infoDb);

            db.closeDatabase();
            readLock.unlock();
            // Only message 1 is ever sent; it tells handleMessage that every result field has been
            // written.
            final Message message = PersonDescriptionFragment.this.uiHandler.obtainMessage();
            message.what = 1;
            PersonDescriptionFragment.this.uiHandler.sendMessage(message);
        }
    };

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // A message that arrives after the fragment has detached is dropped: there is no
            // context left to show it in.
            if (getActivity() == null)
                return;
            // The view updates, including hiding the progress bar, sit inside this check, so a
            // missing person leaves the progress bar showing.
            if (msg.what == 1 && personDetails != null) {
                if (personDetails.getFirstName() != null && personDetails.getLastName() != null) {
                    // The name is passed through Html.fromHtml, so markup and entities in either
                    // part are rendered rather than shown raw.
                    nameView.setText(Html.fromHtml(personDetails.getFirstName() + " " + personDetails.getLastName()));
                    nameView.setVisibility(View.VISIBLE);
                }

                if (personDetails.getEmail() != null && personDetails.getEmail().length() > 0) {
                    emailButton.setTag(personDetails.getEmail());
                    emailButton.setOnClickListener(emailClickListener);
                    emailButton.setVisibility(View.VISIBLE);
                    emailButton.setEnabled(true);
                }

                if (personDetails.getAffiliation() != null && personDetails.getAffiliation().length() > 0) {
                    final String affiliation = personDetails.getAffiliation();
                    // The span holds the rendered affiliation, and its plain string is used to
                    // find label positions, so span offsets and string offsets agree.
                    SpannableString aff = new SpannableString(Html.fromHtml(affiliation));
                    String affiliationStr = aff.toString();
                    PersonDescriptionFragment.this.addSocialIcons(aff, affiliationStr, affiliation);
                }

                // The image link both enables linkButton and, below, supplies the photo loaded by
                // ImageLoader.
                if (personDetails.getImageLink() != null && personDetails.getImageLink().length() > 0) {
                    linkButton.setTag(personDetails.getImageLink());
                    linkButton.setOnClickListener(linkClickListener);
                    linkButton.setVisibility(View.VISIBLE);
                    linkButton.setEnabled(true);
                }

                // The stored image location is drawn first. A non-empty image link then loads into
                // the same view and replaces it. The photo is hidden only when both are empty.
                String imageUrl = personDetails.getImageLocation();
                if (imageUrl != null && imageUrl.length() > 0) {
                    Drawable drawable = ImageStore.loadDrawable(imageUrl, getActivity());
                    photoView.setImageDrawable(drawable);
                    photoView.setVisibility(View.VISIBLE);
                } else {
                    photoView.setVisibility(View.GONE);
                }
                String photoUrl = personDetails.getImageLink();
                if(photoUrl != null && !photoUrl.isEmpty()){
                    ImageLoader.getInstance().displayImage(photoUrl, photoView);
                    photoView.setVisibility(View.VISIBLE);
                } else if(imageUrl == null || imageUrl.isEmpty()){
                    photoView.setVisibility(View.GONE);
                }

                // The author, speaker and discussant buttons are added only when presenterEvents
                // is non-null, even though each has its own list.
                if (presenterEvents != null) {
                    presenterEventsLabel.setText(presenterEventsLabel.getText().toString());
                    presenterEventsLabel.setVisibility(View.VISIBLE);

                    final FragmentActivity activity = PersonDescriptionFragment.this.getActivity();
                    if (authorEvents != null) {
                        addEventButtons(activity, authorEventsLabel, authorEventsContainer, authorEvents);
                    }
                    if (speakerEvents != null) {
                        addEventButtons(activity, speakerEventsLabel, speakerEventsContainer, speakerEvents);
                    }
                    if (discussantEvents != null) {
                        addEventButtons(activity, discussantEventsLabel, discussantEventsContainer, discussantEvents);
                    }
                }

                if (sessions != null) {
                    sessionsLabel.setText(sessionsLabel.getText().toString());
                    sessionsLabel.setVisibility(View.VISIBLE);

                    final FragmentActivity activity = PersonDescriptionFragment.this.getActivity();
                    for (SessionBrief sessionBrief : sessions) {
                        // Neither the activity nor the container changes during the loop, so
                        // either every session gets a button or the first check breaks out and
                        // none does.
                        if (activity != null && sessionsContainer != null) {
                            final Button button = new Button(activity);
                            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            button.setText(sessionBrief.getTitle());
                            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bottom_bg_white_selector));
                            // The session click listener reads this value back as the id of the
                            // session to open.
                            button.setTag(sessionBrief.getCount());
                            button.setTextColor(Color.DKGRAY);
                            button.setMinLines(2);
                            button.setPadding(15, 5, 5, 5);
                            button.setGravity(2);
                            // Clearing the transformation method shows the title as given, instead
                            // of in the button's default all-caps style.
                            button.setTransformationMethod(null);
                            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);

                            button.setOnClickListener(sessionClickListener);
                            // Each button fills the container's width, and a 2-pixel bottom margin
                            // separates it from the next.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 0, 0, 2);
                            sessionsContainer.addView(button, lp);
                        } else {
                            break;
                        }
                    }
                }

                // Only now is the progress bar swapped for the content, after every section has
                // been filled.
                PersonDescriptionFragment.this.progressBar.setVisibility(View.GONE);
                PersonDescriptionFragment.this.scrollView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Shows the label, then adds one full-width button per event. Each button is tagged with the
     * event key read by eventClickListener, and an empty list shows the label with no buttons.
     */
    private void addEventButtons(Context context, TextView eventsLabel, LinearLayout eventsContainer, ArrayList<Event> events) {
        eventsLabel.setText(eventsLabel.getText().toString());
        eventsLabel.setVisibility(View.VISIBLE);

        for (Event event : events) {
            if (context != null && eventsContainer != null) {
                final Button button = new Button(context);
                button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                button.setText(event.getCaption());
                button.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bottom_bg_white_selector));
                button.setTag(event.getKey());
                button.setTextColor(Color.DKGRAY);
                button.setTransformationMethod(null);
                button.setMinLines(2);
                button.setGravity(2);
                button.setPadding(15, 5, 5, 5);
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);

                button.setOnClickListener(eventClickListener);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 2);
                eventsContainer.addView(button, lp);
            } else {
                break;
            }
        }
    }

    /**
     * Puts an icon over each of the six labels, all sharing the same span and plain string, then
     * shows the result in affiliationView.
     */
    private void addSocialIcons(final SpannableString span, final String spanString, final String affiliation) {
        addSocialIcon(span, spanString, "Facebook:", getResources().getDrawable(R.drawable.sociallogo_facebook75));
        addSocialIcon(span, spanString, "Linkedin:", getResources().getDrawable(R.drawable.sociallogo_linkedin75));
        addSocialIcon(span, spanString, "Twitter:", getResources().getDrawable(R.drawable.sociallogo_twitter75));
        addSocialIcon(span, spanString, "Xing:", getResources().getDrawable(R.drawable.sociallogo_xing75));
        addSocialIcon(span, spanString, "Instagram:", getResources().getDrawable(R.drawable.sociallogo_instagram75));
        addSocialIcon(span, spanString, "Skype:", getResources().getDrawable(R.drawable.sociallogo_skype75));
        affiliationView.setText(span);
        affiliationView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the first occurrence of socialDescription gets an icon. The split treats the
     * description as a regular expression, so its length is that of the literal label only while
     * the label has no pattern characters.
     */
    private void addSocialIcon(SpannableString span, final String spanString, final String socialDescription, final Drawable drawable) {
        // The length of the text before the first match is the label's start. With "Bio Facebook:
        // x" and "Facebook:", the first part is "Bio ", so the start is 4 and the end is 13.
        int linkedinPosition = spanString.split(socialDescription)[0].length();
        int end = linkedinPosition + socialDescription.length();
        // When the label is absent, split returns the whole string as its first part. The start is
        // then the full length, end exceeds it, and no span is set.
        if (end <= spanString.length()) {
            // The icon is sized to a square of one line height, so it sits inline with the
            // affiliation text.
            drawable.setBounds(0, 0, affiliationView.getLineHeight(), affiliationView.getLineHeight());
            span.setSpan(new ImageSpan(drawable), linkedinPosition, linkedinPosition + socialDescription.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The cast expects an AppCompatActivity with a support action bar, so the up arrow can be
     * shown whenever this fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity)(getActivity())).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
