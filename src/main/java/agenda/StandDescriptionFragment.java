/*
 * Shows one exhibition stand's details and lets the user cast a single vote for it. Creating the
 * view binds the widgets and starts a worker thread that, holding the congress read lock, loads
 * the stand and works out the vote state. It then posts one message to uiHandler, which fills and
 * reveals the widgets on the main thread. A user tap on the rating bar opens a confirmation dialog
 * whose broadcast reaches VoteReceiver, which runs VoteTask to send the vote and then update the
 * bar and the stored vote.
 */
package agenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.ActionBarCongressFragment;
import app.common.AnimationHelper;
import app.common.AppLog;
import app.common.ImageStore;
import app.common.MainActivity;
import app.congress2.ChecksumUtils;
import app.congress2.LockRegistry;
import database.AppDatabase;
import exhibition.ExhibitionQueries;
import app.contact.ContactInfo;
import details.ExtraInfo;
import data.congress.Congress;
import app.network.NetworkUtils;
import app.prefs.PreferencesStore;
import app.session.Person;
import app.session.StandDatabase;
import app.session.StandDetails;
import app.touch.Circle;
import app.touch.HitArea;
import app.touch.Rectangle;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.QuestionDialog;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;

/**
 * Vote state, stand and region points are written by the loading thread and read by the handler,
 * which only reads them after the thread's message arrives.
 */
public class StandDescriptionFragment extends ActionBarCongressFragment {
    /**
     * VOTED_THIS and VOTED_OTHER both lock the rating bar, at a rating of 1 and 0 respectively;
     * NON_VOTED leaves it open for one vote.
     */
    public enum VoteState {
        VOTED_THIS,
        VOTED_OTHER,
        NON_VOTED
    }

    /**
     * A compile-time constant because uiHandler uses it as a switch case label, and it is the only
     * message type the handler acts on.
     */
    private final int bootstrapState = 1;

    private ProgressBar     progressBar;
    private ScrollView      scrollView;

    private RelativeLayout  nameContainer;
    private RatingBar       voteBar;
    private RobotoTextView  nameView;
    private WebViewFormatted descriptionView;
    private TextView        additionalInfoView;

    private TextView        personsLabel;
    private TextView        personsValue;
    private TextView        contactLabel;
    private TextView        contactValue;

    private ImageView       logoView;
    private ImageView       mapView;
    private TextView        mapInfoView;


    /**
     * The registered flag keeps onCreate from registering twice and onDestroy from unregistering a
     * receiver that was never registered, which would throw.
     */
    private VoteReceiver      receiver        = null;
    private Boolean           registered      = false;

    /** Stand voting **/
    private Integer           exhibitionId  = null;
    private StandDetails      stand;
    /**
     * Stays NON_VOTED unless a stored vote for this exhibition is found while voting is open.
     */
    private StandDescriptionFragment.VoteState     voteState       = StandDescriptionFragment.VoteState.NON_VOTED;
    /**
     * True hides the rating bar; loadTask sets it false only when the exhibition's voting is open,
     * which is the case where the bar is shown.
     */
    private boolean           checkedVote     = true;
    private int               standId;

    /**
     * Map coordinates of the stand's region centres, left unscaled; filled by drawPointer and sent
     * to the full-screen map on click.
     */
    private ArrayList<Point> regionPoints = null;

    /**
     * Runs on a plain thread, so it must not touch views; it reports back only through uiHandler.
     * It does nothing if the fragment is already detached.
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            Context context = getContext();

            if(context != null) {
                // The read lock is keyed by the congress name, so loads for one congress may run
                // together while a writer holding the write lock blocks them.
                ReentrantReadWriteLock.ReadLock lock = LockRegistry.getLock(congress.getCongress().getName()).readLock();
                lock.lock();

                // The application context outlives this fragment, so the database and preferences
                // calls keep working if the screen closes mid-load.
                context = context.getApplicationContext();
                AppDatabase db = AppDatabase.getInstance(context, congress.getCongress().getName());
                SQLiteDatabase database = db.getDatabase();

                stand = StandDatabase.loadStandDetails(standId, context, database);

                // Without an exhibition id the vote fields keep their defaults, checkedVote stays
                // true and the bar is later hidden.
                if(exhibitionId != null) {
                    if(ExhibitionQueries.isVotingOpen(exhibitionId, congress, getContext())) {
                        checkedVote = false;
                        // The stored vote is per congress and exhibition, so any saved stand id
                        // means a vote was already used; comparing it with this stand picks
                        // VOTED_THIS or VOTED_OTHER.
                        Integer standId = PreferencesStore.getStandVote(context, congress.getCongressId(), exhibitionId);

                        if(standId != null) {
                            if(standId == StandDescriptionFragment.this.standId)
                                voteState = StandDescriptionFragment.VoteState.VOTED_THIS;
                            else
                                voteState = StandDescriptionFragment.VoteState.VOTED_OTHER;
                        }
                    }
                }

                // The database is closed before the lock is released, so no query runs unlocked.
                db.close();
                lock.unlock();

                // Posting the message hands the filled fields to the main thread, where the views
                // may be changed.
                Message message = uiHandler.obtainMessage();
                message.what = bootstrapState;
                uiHandler.sendMessage(message);
            }
        }
    };

    /**
     * A Handler made with no looper argument binds to the looper of the thread that constructs the
     * fragment, normally the main thread, so handleMessage may update views.
     */
    private Handler uiHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case bootstrapState:
                    // If the stand failed to load, only the spinner is swapped for the empty
                    // scroll view.
                    if(stand != null) {
                        if(!checkedVote) {
                            switch(voteState) {
                                case VOTED_THIS:
                                    voteBar.setRating(1.0f);
                                    voteBar.setIsIndicator(true);
                                    voteBar.setEnabled(false);
                                    break;
                                case VOTED_OTHER:
                                    voteBar.setRating(0.0f);
                                    voteBar.setIsIndicator(true);
                                    voteBar.setEnabled(false);
                                    break;
                                case NON_VOTED:
                                    // The listener is attached only in the NON_VOTED case, so
                                    // locked bars never start a vote.
                                    voteBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                                        @Override
                                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                                            // fromUser filters out the rating changes this code
                                            // makes itself, such as the resets to 0, so they do
                                            // not loop back into a new vote request.
                                            if(fromUser) {
                                                Context context = getContext();
                                                if(context != null) {
                                                    Congress congress = StandDescriptionFragment.this.congress.getCongress();
                                                    String b2match_id;

                                                    /** Get extra info **/
                                                    if(congress.getParameters() != null && congress.getParameters().containsKey("b2match")
                                                            && congress.getParameters().get("b2match").equals("true")) {
                                                        /** Check if we saved b2match id **/
                                                        if(!PreferencesStore.hasUserId(context, congress.getName())) {
                                                            // If the congress enables the account flag and no
                                                            // user id is saved, the tap is undone and the
                                                            // account dialog opens; the warning toast waits 1500
                                                            // ms so it shows over that dialog.
                                                            voteBar.setRating(0.0f);

                                                            /** If not show login dialog **/
                                                            Intent intent = new Intent(context, B2MatchAccountDialog.class);
                                                            // can_vote and dialog_title tell the account dialog
                                                            // it was opened for a stand vote.
                                                            intent.putExtra("cName", congress.getName());
                                                            intent.putExtra("can_vote", true);
                                                            intent.putExtra("dialog_title", context.getString(R.string.b2match_vote_case_dialog_title));
                                                            intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, StandDescriptionFragment.this.congress.getCongressId());
                                                            startActivity(intent);

                                                            /** Show toast info **/
                                                            uiHandler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(context, R.string.b2match_stand_vote_warn, Toast.LENGTH_LONG).show();
                                                                }
                                                            }, 1500);
                                                        } else {
                                                            /** We saved it, fetch **/
                                                            b2match_id = PreferencesStore.getCongressPrefs(context, congress.getName()).getString("user_id", null);
                                                            // The saved id goes along with the vote request and
                                                            // ends up in the vote code.
                                                            requestVote(b2match_id);
                                                        }
                                                    } else {
                                                        // Congresses without the account flag vote with no
                                                        // extra id.
                                                        requestVote(null);
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    // The bar starts at 0 and is editable until a vote succeeds.
                                    voteBar.setEnabled(true);
                                    voteBar.setRating(0.0f);
                                    voteBar.setIsIndicator(false);
                                    break;
                            }
                        } else {
                            voteBar.setVisibility(View.GONE);
                        }

                        // The name row is made visible whether or not the stand has a name.
                        nameContainer.setVisibility(View.VISIBLE);

                        if(stand.getName() != null) {
                            String name = "";
                            // A stand number prefixes the name, e.g. "A12" and "Acme" give "A12:
                            // Acme"; with no number only the name shows.
                            String stand_code = stand.getStandNo();

                            if (stand_code != null && stand_code.length() > 0)
                                name += stand_code + ": ";
                            name += stand.getName();

                            nameView.setText(name);
                            nameView.setVisibility(View.VISIBLE);
                        }

                        /** Description & Abstract **/
                        String desc = stand.getAbstractText();
                        // Null or whitespace-only text leaves the description view hidden.
                        if(!isBlank(desc)) {
                            descriptionView.loadFormattedText(desc);
                            descriptionView.setVisibility(View.VISIBLE);
                        }


                        /** Additional info **/
                        if(stand.getInformations() != null) {
                            // Each non-empty title, text and note gets its own line, separated by
                            // HTML breaks for Html.fromHtml.
                            String info = "<b>" + getString(R.string.stand_description_label_additional_info) + ":</b><br />";

                            for(ExtraInfo extra : stand.getInformations()) {
                                info += (extra.getTitle() != null && extra.getTitle().length() > 0 ? extra.getTitle() + "<br />" : "");
                                info += (extra.getText() != null && extra.getText().length() > 0 ? extra.getText() + "<br />" : "");
                                info += (extra.getNote() != null && extra.getNote().length() > 0 ? extra.getNote() + "<br />" : "");
                            }

                            // Cuts the last six characters, the trailing "<br />"; e.g. one extra
                            // with only the title "Hours" becomes "<b>Label:</b><br />Hours". With
                            // an empty list the header's own break is cut.
                            info = info.substring(0, info.length() - 6);
                            additionalInfoView.setText(Html.fromHtml(info));
                            additionalInfoView.setVisibility(View.VISIBLE);
                        }

                        if(stand.getPersons() != null) {
                            personsLabel.setVisibility(View.VISIBLE);
                            personsLabel.setText(personsLabel.getText().toString().toUpperCase());

                            String persons = "";
                            // Names that are blank after trimming are skipped; the rest are joined
                            // with ", ", e.g. "Ann Lee, Tom Ray".
                            for(Person person : stand.getPersons()) {
                                String name = person.getName() + " " + person.getFamilyName();
                                persons += (name.trim().length() > 0 ? name + ", " : "");
                            }

                            // Only the final separator is removed, and only if at least one name
                            // was added.
                            if (persons.endsWith(", "))
                                persons = persons.substring(0, persons.length() - 2);
                            personsValue.setText(Html.fromHtml(persons));
                            personsValue.setVisibility(View.VISIBLE);
                        }

                        /** Contact info **/
                        ContactInfo contact = stand.getContact();
                        if(contact != null) {
                            contactLabel.setVisibility(View.VISIBLE);
                            String contact_info = "";

                            // Name, address and phone each end with a break; email comes last so
                            // nothing trails it.
                            String name = contact.getFirstName() + " " + contact.getLastName();
                            contact_info += (name.trim().length() > 0 ?  name + "<br />" : "");
                            contact_info += (contact.getAddress() != null && contact.getAddress().length() > 0 ? contact.getAddress() + "<br />" : "");
                            contact_info += (contact.getPhone() != null && contact.getPhone().length() > 0 ? contact.getPhone() + "<br />" : "");
                            contact_info += (contact.getEmail() != null ? contact.getEmail() : "");

                            contactValue.setText(Html.fromHtml(contact_info));
                            contactValue.setVisibility(View.VISIBLE);
                        }

                        /** Load logo **/
                        Drawable logo = ImageStore.loadDrawable(stand.getLogo(), getContext());

                        // A missing logo hides the view so it takes no space.
                        if(logo != null) {
                            logoView.setImageDrawable(logo);
                            logoView.setVisibility(View.VISIBLE);
                        } else {
                            logoView.setVisibility(View.GONE);
                        }

                        /** Map **/
                        Bitmap map_orig = ImageStore.loadBitmap(stand.getMapImage(), getContext());

                        if(map_orig != null) {
                            // The offset is subtracted from each scaled region centre so the
                            // pointer image is placed relative to that point rather than by its
                            // top-left corner.
                            Drawable pointer = getResources().getDrawable(R.drawable.pointer_big);
                            Point pointer_offset = new Point(6, 45);

                            // Without a hit area the map is shown unscaled and regionPoints stays
                            // null, so taps on the map open nothing.
                            if(stand.getArea() != null) {
                                int max_width = 0;
                                View parent = StandDescriptionFragment.this.getView();

                                // The map is scaled to the fragment's current width; if the
                                // fragment has no view yet the width stays 0.
                                if(parent != null)
                                    max_width = parent.getWidth();

                                drawPointer(mapView, map_orig, pointer, stand.getArea(), pointer_offset, max_width);
                            } else {
                                mapView.setImageBitmap(map_orig);
                            }

                            /** On click listener for the map (opens MapRegionActivity) */
                            mapView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A tap opens the full-screen map only when the stand has a
                                    // map path and drawPointer built region points.
                                    if(stand.getMapImage() != null && stand.getMapImage().length() > 0) {
                                        try {
                                            Intent i = new Intent(getContext(), MapRegionActivity.class);

                                            if (regionPoints != null) {
                                                ArrayList<String> extra = new ArrayList<String>();

                                                for (int j = 0; j < regionPoints.size(); j++)
                                                    extra.add(regionPoints.get(j).x + "," + regionPoints.get(j).y);

                                                // Each region point is sent as an "x,y" string in
                                                // original map pixels, e.g. a centre at 400,300
                                                // gives "400,300".
                                                i.putStringArrayListExtra("regions", extra);
                                                i.putExtra("map_path", stand.getMapImage());
                                                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(i);
                                            }
                                        } catch (Exception e) {
                                            AppLog.verbose("StandDescriptionView", e.getMessage());
                                        }
                                    }
                                }
                            });

                            mapInfoView.setVisibility(View.VISIBLE);
                            mapView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Runs in every case, so the spinner never stays up after loading ends.
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Arguments are read back in onCreate, which is why the fragment must be created through this
     * method.
     */
    public static StandDescriptionFragment newInstance(int stand_id, int exhibition_id) {
        StandDescriptionFragment view = new StandDescriptionFragment();
        Bundle args = new Bundle();
        args.putInt("stand_id", stand_id);
        args.putInt("exhibition_id", exhibition_id);
        view.setArguments(args);
        return view;
    }

    /**
     * Scales the map to max_width, draws one pointer at each region centre, and sizes the image
     * view to the scaled height.
     */
    private void drawPointer(ImageView img, Bitmap map, Drawable pointer, HitArea area, Point offset, int max_width) {
        Point p = null;
        ArrayList<Point> points = null;

        int w = map.getWidth();
        int h = map.getHeight();

        float newWidth = max_width;
        float newHeight;

        // Uniform scale factor; e.g. a 1000×800 map in a 500-pixel-wide view gives ratio 0.5 and a
        // height of 400.
        float ratio = newWidth / w;
        newHeight = h * ratio;

        int pt_w = pointer.getIntrinsicWidth();
        int pt_h = pointer.getIntrinsicHeight();

        // Circles and rectangles both reduce to one centre point each; other shape types draw no
        // pointer and leave regionPoints as it was.
        if(area.getType() == HitArea.ShapeType.CIRCLE) {
            if(area.getCircles() != null) {
                points = new ArrayList<>();
                regionPoints = new ArrayList<>();
                for(Circle circle : area.getCircles()) {
                    // Scaled and shifted; with ratio 0.5 and offset (6, 45), centre (400, 300)
                    // puts the pointer's corner at (194, 105).
                    p  = new Point((int)(circle.getCenter().x * ratio - offset.x), (int)(circle.getCenter().y * ratio - offset.y));
                    points.add(p);
                    regionPoints.add(new Point(circle.getCenter().x, circle.getCenter().y));
                }
            }
        } else if(area.getType() == HitArea.ShapeType.RECTANGLE) {
            if(area.getRectangles() != null) {
                points = new ArrayList<>();
                regionPoints = new ArrayList<>();
                for(Rectangle rect : area.getRectangles()) {
                    Point center = rect.getCenter();

                    p  = new Point((int)(center.x * ratio - offset.x), (int)(center.y * ratio - offset.y));
                    points.add(p);

                    regionPoints.add(new Point(center.x, center.y));
                }
            }
        }

        // At most two attempts; success sets tries to 0 to end the loop, while an exception or
        // OutOfMemoryError lets the second attempt run.
        for(int tries = 2; tries > 0; tries--) {
            try {
                if (tries < 2) {
                    AppLog.debug("StandDescriptionFragment.putPointer", String.valueOf(tries));
                }

                Bitmap destBitmap = null;

                // Canvas can only draw into a mutable bitmap, so at ratio 1 a mutable copy is made
                // instead of scaling.
                if (ratio == 1)
                    destBitmap = map.copy(Bitmap.Config.RGB_565, true);
                else
                    destBitmap = Bitmap.createScaledBitmap(map, (int) (w * ratio), (int) newHeight, true);

                // The pointer must be a BitmapDrawable; any other drawable type throws here and is
                // caught below like any other failure.
                Canvas comboImage = new Canvas();
                comboImage.setBitmap(destBitmap);
                Bitmap ptr = ((BitmapDrawable) pointer).getBitmap();

                // Each pointer is drawn at its precomputed top-left corner onto the scaled copy,
                // leaving the source bitmap untouched.
                if(points != null) {
                    for (Point p2 : points) {
                        /** Next draw it onto the bitmap */
                        comboImage.drawBitmap(ptr, p2.x, p2.y, new Paint());
                    }
                }

                /** Adjust layout **/
                img.getLayoutParams().height = (int)newHeight + 10;

                /** Assign the bitmap to the image view */
                img.setImageBitmap(destBitmap);
                // Stops the loop after a successful attempt.
                tries = 0;

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
            }
        }
    }

    /**
     * Resets the bar and asks for confirmation; the vote itself is sent only when the dialog's
     * broadcast reaches VoteReceiver.
     */
    private void requestVote(String b2match_id) {
        try {
            Context context = getContext();

            // A detached fragment cannot start activities, so the request is dropped.
            if(context == null)
                return;

            /** First, retract it to 0 */
            voteBar.setRating(0.0f);

            /** Show question dialog **/
            Intent i = new Intent(getContext(), QuestionDialog.class);
            i.putExtra("message", getString(R.string.stand_description_vote_info));
            i.putExtra("ok_button", getString(R.string.stand_description_vote));
            i.putExtra("cancel_button", getString(R.string.stand_description_votecancel));
            if(b2match_id != null)
                i.putExtra("b2match_id", b2match_id);
            // This action matches the IntentFilter registered in onCreate, which is how the
            // dialog's answer reaches VoteReceiver.
            i.putExtra("broadcast_intent", "pl.bramevex.myconf.standvote");
            startActivity(i);
        } catch(Exception ignored) {
        }
    }

    /**
     * The receiver is registered here and unregistered in onDestroy, so it stays active for the
     * fragment's whole lifetime, including while on the back stack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** Create and register broadcast receiver **/
        receiver = new VoteReceiver();
        if(!registered) {
            // From Android 13 a runtime receiver must declare whether it is exported; NOT_EXPORTED
            // limits it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(receiver, new IntentFilter("pl.bramevex.myconf.standvote"),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(receiver, new IntentFilter("pl.bramevex.myconf.standvote"));
            }
            registered = true;
        }

        /** Get arguments **/
        Bundle args = getArguments();

        // A stand id missing from the arguments leaves standId at 0.
        if(args != null && !args.isEmpty()) {
            if(args.containsKey("stand_id"))
                standId = args.getInt("stand_id");

            if(args.containsKey("exhibition_id"))
                exhibitionId = args.getInt("exhibition_id");
        }

        /** Disable voting if no exhibition id present **/
        if(exhibitionId == null) {
            voteBar.setVisibility(View.GONE);
        }
    }

    /**
     * The widget fields must be bound before the load thread starts, because its message makes the
     * handler use all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_stand_description_view, container, false);

        logoView            = (ImageView)       view.findViewById(R.id.new_stand_descripiton_logo);
        nameContainer       = (RelativeLayout)  view.findViewById(R.id.new_stand_description_name_cont);
        voteBar             = (RatingBar)       view.findViewById(R.id.new_stand_description_vote);
        nameView            = (RobotoTextView)  view.findViewById(R.id.new_stand_description_name);
        descriptionView     = (WebViewFormatted) view.findViewById(R.id.new_stand_description_description);
        additionalInfoView  = (TextView)        view.findViewById(R.id.new_stand_description_additional_info);

        personsValue        = (TextView)        view.findViewById(R.id.new_stand_persons_value);
        personsLabel        = (TextView)        view.findViewById(R.id.new_stand_persons_label);

        contactLabel        = (TextView)        view.findViewById(R.id.new_contact_persons_label);
        contactValue        = (TextView)        view.findViewById(R.id.new_contact_persons_value);


        mapView             = (ImageView)       view.findViewById(R.id.new_stand_description_map);
        mapInfoView         = (TextView)        view.findViewById(R.id.new_stand_description_map_info);


        scrollView          = (ScrollView)       view.findViewById(R.id.stand_description_scrollview);
        progressBar         = (ProgressBar)      view.findViewById(R.id.stand_description_progress_large);

        // The scroll view and spinner start their animations before the load thread is launched.
        AnimationHelper.startAnimation(scrollView, 1, 100);
        AnimationHelper.startAnimation(progressBar, 2, 50);

        /** Launch thread to load everything */
        new Thread(loadTask).start();

        return view;
    }

    /**
     * The registered check avoids the exception unregisterReceiver throws for a receiver that is
     * not registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(registered) {
            getContext().unregisterReceiver(receiver);
            registered = false;
        }
    }

    /**
     * Treats null, empty and whitespace-only text alike.
     */
    private static boolean isBlank(String str) {
        return (str == null) || str.trim().equals("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** Sends the stand vote to the server in the background */
    private class VoteTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * These fields shadow the fragment's fields of the same names and are filled from the
         * execute arguments in doInBackground.
         */
        private int standId;
        private int userId;
        private int exhibitionId;
        private String b2matchId;
        /** The application context, which the task keeps using after the screen is left. */
        private Context context;

        public VoteTask() {
            b2matchId = null;

            // userId holds the congress id, the same key loadTask reads the stored vote with, so
            // the vote saved after success is found on the next load.
            userId = congress.getCongressId();
            context = getContext().getApplicationContext();
        }

        /**
         * Appends a four-digit weighted digit sum to the ten-digit source. Digits from units
         * upward are weighted by controlNumbers from index 9 down to 0, e.g. 123 gives 3·8+2·1+1·3
         * = 29 and "00000001230029". The sum is at most 9·144 = 1296, so it always fits four
         * digits.
         */
        private String buildChecksum(long source) {
            int[] controlNumbers = {93, 7, 12, 9, 4, 2, 5, 3, 1, 8};
            int index = 9;
            long factor = 1;
            long sum = 0;
            String hash = null;

            try {
                // factor runs from 1 to 10^9, ten passes, one per digit of a ten-digit number,
                // matching the ten weights.
                for (factor = 1; factor < 10000000000L; factor *= 10) {
                    sum += source / factor % 10 * controlNumbers[index];
                    index -= 1;
                }

                // The source is zero-padded to 10 digits and the sum to 4.
                hash = String.format("%1$010d%2$04d", source, sum);
            } catch (Exception e) {
            }

            return hash;
        }

        /**
         * Builds "checksum,congress;exhibition;stand" with ";id" appended when an id is given,
         * then encodes its UTF-8 bytes; returns null if any step throws.
         */
        private String buildVoteCode(int userId, int eventId, int standId, String b2matchId) {
            String serial = null;
            String voteCode = null;

            try {
                Random rndm = new Random();
                // A random number below 10^10 gives each vote code a different serial.
                serial = buildChecksum(Math.abs(rndm.nextLong()) % 10000000000L);

                if (serial != null) {
                    if(b2matchId != null)
                        serial = serial + "," + userId + ";" + eventId + ";" + standId + ";" + b2matchId;
                    else
                        serial = serial + "," + userId + ";" + eventId + ";" + standId;

                    // ChecksumUtils.encodeBytes receives the UTF-8 bytes with an argument of 10;
                    // its result is the code sent in the request.
                    voteCode = ChecksumUtils.encodeBytes(serial.getBytes("UTF-8"), 10);
                }
            } catch (Exception e) {
            }

            return voteCode;
        }


        /**
         * Returns null when voting has closed, true on an "ok" reply, and false on any other
         * reply, missing code or exception; onPostExecute branches on these three cases.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                standId = (Integer)params[0];
                exhibitionId = (Integer)params[1];

                String voteCode = null;

                // A third argument is present only when the confirmation broadcast carried an id.
                if (params.length > 2) {
                    b2matchId = params[2].toString();
                    voteCode = buildVoteCode(userId, exhibitionId, standId, b2matchId);
                } else {
                    voteCode = buildVoteCode(userId, exhibitionId, standId, null);
                }

                if (voteCode != null) {
                    String netParams = "?vote=" + voteCode;

                    // Voting is checked again right before sending, since it may have closed while
                    // the page was open.
                    if(!ExhibitionQueries.isVotingOpen(exhibitionId, congress, context))
                        return null;

                    String response = NetworkUtils.getStringWithFallback("/standvote/resources/vote" + netParams,
                            context.getResources().getStringArray(R.array.master_servers),
                            null);

                    // Only the exact reply "ok" counts as success; a null reply, meaning no server
                    // answered, counts as failure.
                    if (response != null && response.equals("ok"))
                        return true;
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Runs on the main thread, so it may update the bar; it uses the application context
         * captured in the constructor for the stored vote and the toasts.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // The Boolean is tested for null first, because unboxing a null in the next branch
            // would throw.
            if(success == null) {
                /** Voting is closed, telling about that **/
                voteBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getString(R.string.exhibition_voting_not_available), Toast.LENGTH_SHORT).show();
            } else if(success) {
                // Locks the bar at 1, matching the VOTED_THIS state that loadTask restores on the
                // next load.
                voteState = VoteState.VOTED_THIS;
                voteBar.setRating(1.0f);
                voteBar.setIsIndicator(true);
                voteBar.setEnabled(false);

                // Uses the task's own stand and exhibition ids, i.e. the values this vote was sent
                // with.
                PreferencesStore.saveStandVote(context, userId, exhibitionId, standId);
                Toast.makeText(context, context.getString(R.string.exhibition_thank_you_for_your_vote), Toast.LENGTH_SHORT).show();
            } else {
                // After a failure the bar reopens so the user can try again.
                voteState = VoteState.NON_VOTED;
                voteBar.setRating(0.0f);
                voteBar.setIsIndicator(false);
                voteBar.setEnabled(true);
                Toast.makeText(context, context.getString(R.string.exhibition_invalid_vote), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every live stand fragment registers for the same action, so the visibility check keeps the
     * broadcast to the page the user is looking at.
     */
    protected class VoteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stand pages kept on the back stack stay registered; only the page on screen, whose
            // vote the question dialog confirmed, votes.
            if(isVisible() && intent.getAction().equals("pl.bramevex.myconf.standvote")) {
                // The id travels from the question dialog's extras into the task as its third
                // argument.
                if (intent.hasExtra("b2match_id")) {
                    new VoteTask().execute(standId, exhibitionId, intent.getStringExtra("b2match_id"));
                } else {
                    new VoteTask().execute(standId, exhibitionId);
                }
            }
        }
    }
}
