/*
 * Shows a venue's floor plans as zoomable images and lists the stands under a tapped point. On
 * first creation, loadRunnable reads the venue info and its plans from the database on a worker
 * thread into maps. It then posts MSG_MAP_READY to messageHandler, which loads the image for
 * mapIndex, fills the spinner through StandAdapter and reveals the views. After recreation, maps
 * and mapIndex come back from the saved Bundle and MSG_RESTORE repeats that setup without touching
 * the database. Picking a spinner entry swaps the image, and tapping it opens a StandsFragment
 * dialog for the stands under the tap.
 */
package agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.common.AppLog;
import app.common.CongressFragment;
import app.common.ImageStore;
import database.AppDatabase;
import app.congress2.LockRegistry;
import app.stands.StandsFragment;
import venue.VenueInfo;
import venue.VenueStand;
import venue.VenueFloorPlan;
import venue.VenueRepository;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import pl.bramevex.euromit2023.R;

public class FloorplansFragment2 extends CongressFragment {

    private Spinner mapSpinner;
    private TextView labelView;
    private PhotoViewAttacher mapView;
    private ProgressBar loadingBar;
    /**
     * Chooses in loadRunnable whether the plan list is passed through
     * VenueRepository.toFloorPlanList or used as getFloorPlans returns it; set only from the
     * fragment arguments.
     */
    private boolean isExhibitionTab = false;

    /**
     * Spinner position of the shown plan, starting at 0; it indexes maps in the handler, so it
     * must stay below maps.size().
     */
    private int mapIndex;
    private ImageView floorplanView;
    /**
     * Filled by loadRunnable on a worker thread or taken from saved state; StandAdapter reads it
     * directly and the tap code searches it for map ids.
     */
    private ArrayList<VenueFloorPlan> maps;
    private StandAdapter standAdapter;
    private int mapId;
    private VenueInfo selectedMap;

    /**
     * Code 2, handled in messageHandler as a literal, sits between these two codes.
     */
    private final int MSG_MAP_READY = 1;

    private final int MSG_RESTORE = 3;

    /**
     * The flag goes into the arguments Bundle, so a recreated fragment gets it back in onCreate.
     */
    public static FloorplansFragment2 newInstance(boolean param1) {
        FloorplansFragment2 fragment = new FloorplansFragment2();
        Bundle args = new Bundle();
        args.putBoolean("isExhibitionTab", param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FloorplansFragment2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key leaves isExhibitionTab false; getArguments() is dereferenced, so the
        // fragment needs an arguments Bundle, as newInstance gives it.
        if (getArguments().containsKey("isExhibitionTab")) {
            isExhibitionTab = getArguments().getBoolean("isExhibitionTab");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.floorplans_fragment_gallery_sherlock, container, false);
        loadingBar = (ProgressBar) view.findViewById(R.id.floorplans_progress_large);
        labelView = (TextView) view.findViewById(R.id.floorplans_gallery_label);
        mapSpinner = (Spinner) view.findViewById(R.id.floorplans_gallery);
        floorplanView = (ImageView) view.findViewById(R.id.floorplans_wv);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the spinner position under this key; onActivityCreated reads it back into
        // mapIndex.
        outState.putInt("venueMapId", mapIndex);
        outState.putParcelableArrayList("maps", maps);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("maps")) {
                maps = savedInstanceState.getParcelableArrayList("maps");
            }
            if (savedInstanceState.containsKey("venueMapId")) {
                mapIndex = savedInstanceState.getInt("venueMapId");
            }
        }
        // The database is read again only when there is no saved state or it held no plan list.
        if (savedInstanceState != null && maps != null) {

            // The restored UI is built in messageHandler when this message is handled, not inside
            // onActivityCreated itself.
            Message msg = messageHandler.obtainMessage();
            msg.what = MSG_RESTORE;
            messageHandler.sendMessage(msg);

        } else {
            // The load runs off the UI thread, and its result reaches the views only through
            // MSG_MAP_READY.
            Thread thread = new Thread(loadRunnable);
            thread.start();
        }
    }

    private Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {

            FragmentActivity activity = getActivity();
            // The read lock for this congress code is held while the helper is opened, queried and
            // closed, and released before the message is posted.
            ReentrantReadWriteLock.ReadLock readLock = LockRegistry.getLock(congress.getCongress().getCode()).readLock();
            readLock.lock();
            AppDatabase dbHelper = AppDatabase.getInstance(getActivity(), congress.getCongress().getCode());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            int confId = congress.getCongress().getLocalId();
            selectedMap = VenueRepository.getVenueInfo(activity, confId, db);
            // With no venue info, maps keeps its earlier value, null on a first load, so
            // MSG_MAP_READY only reveals the views.
            if (selectedMap != null) {
                mapId = selectedMap.getMapId();
                if (isExhibitionTab) {
                    maps = VenueRepository.toFloorPlanList(VenueRepository.getFloorPlans(activity, selectedMap.getMapId(), db));
                } else {
                    maps = VenueRepository.getFloorPlans(getActivity(), mapId, db);
                }
            }
            dbHelper.close();
            readLock.unlock();

            Message msg = messageHandler.obtainMessage();
            msg.what = MSG_MAP_READY;
            messageHandler.sendMessage(msg);

        }
    };

    /**
     * Decodes the file at path, or returns the R.drawable.unknown image when createFromPath yields
     * null or throws, so callers always get a drawable.
     */
    public Drawable loadDrawable(String path) {

        try {
            Drawable d = Drawable.createFromPath(path);
            if (d != null) {
                return d;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getResources().getDrawable(R.drawable.unknown);
    }

    private android.widget.AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Keeping mapIndex current means onSaveInstanceState stores the plan the user last
            // picked.
            mapIndex = position;
            String path = ImageStore.getCachedPath(maps.get(position).getImagePath(), getActivity());
            // A null cached path leaves the image that was shown before.
            if (path != null) {

                floorplanView.setImageDrawable(loadDrawable(path));
                // Each selection gets a new attacher with zoom from 1x to 5x, a 2.5x middle step
                // and tapListener attached.
                mapView = new PhotoViewAttacher(floorplanView);
                mapView.setMaximumScale(5);
                mapView.setMinimumScale(1);
                mapView.setMediumScale(2.5f);
                mapView.setOnPhotoTapListener(tapListener);
                floorplanView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    OnPhotoTapListener tapListener = new OnPhotoTapListener() {

        @Override
        public void onPhotoTap(ImageView view, float xVal, float yVal) {

            // xVal and yVal are fractions of the image, so multiplying by the bitmap size gives
            // bitmap pixels. For a 2000 x 1000 bitmap, a tap at (0.25, 0.5) gives (500, 500).
            BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
            float y = drawable.getBitmap().getHeight() * yVal;
            float x = drawable.getBitmap().getWidth() * xVal;

            // A spinner with no selection (-1) falls back to entry 0 when reading the map id.
            Integer selectedMapId = ((VenueFloorPlan) standAdapter.getItem(mapSpinner.getSelectedItemPosition() == -1 ? 0 : mapSpinner.getSelectedItemPosition())).getMapId();
            VenueFloorPlan selectedPlan = (VenueFloorPlan) standAdapter.getItem(mapSpinner.getSelectedItemPosition());

            if (maps != null && maps.size() > 0 && selectedMapId != null && selectedPlan.getStands() != null) {

                // The fractional pixel position is truncated to ints before the shape test.
                Point tapped = new Point((int) x, (int) y);
                ArrayList<String> stands = new ArrayList<String>();
                // The search over selectedPlan runs once, for the first entry whose map id equals
                // the selected one, so entries sharing an id do not list stands twice.
                for (int i = 0; i < maps.size(); i++) {

                    Integer currentMapId = maps.get(i).getMapId();
                    if (currentMapId != null && currentMapId.equals(selectedMapId)) {

                        ArrayList<VenueStand> polygons = selectedPlan.getStands();
                        if (polygons != null && polygons.size() > 0) {

                            for (VenueStand p : polygons) {

                                if (p.getShape() != null && p.getShape().contains(tapped)) {

                                    // Entry format is "standId,standCode;name", which
                                    // StandsFragment receives as is.
                                    stands.add(p.getStandId() + "," + p.getStandCode() + ";" + p.getName());
                                }
                            }
                        }
                        break;
                    }
                }

                // The dialog opens only when at least one stand's shape contains the tapped point.
                if (stands.size() > 0) {

                    DialogFragment df = StandsFragment.newInstance(stands);
                    df.show(getFragmentManager(), "FloorplansStands");
                }
            }
        }
    };

    /**
     * Built without a Looper argument, this Handler is bound to the thread that creates the
     * fragment, so loadRunnable's posts from its worker thread run here on that thread.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            int what = msg.what;
            switch (what) {
                case MSG_MAP_READY:

                    // A fragment detached while loading has no activity, and then no view is
                    // touched.
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        if (maps != null && maps.size() > 0) {
                            // On a first load mapIndex is still 0, so the first plan's image is
                            // shown.
                            String path = ImageStore.getCachedPath(maps.get(mapIndex).getImagePath(), activity);
                            if (path != null) {
                                floorplanView.setImageDrawable(loadDrawable(path));
                                mapView = new PhotoViewAttacher(floorplanView);
                                mapView.setMaximumScale(5);
                                mapView.setMinimumScale(1);
                                mapView.setMediumScale(2.5f);
                                mapView.setOnPhotoTapListener(tapListener);
                                floorplanView.setVisibility(View.VISIBLE);
                            }
                            // The adapter is created only here, after maps is known to be
                            // non-empty, which StandAdapter.getCount relies on.
                            standAdapter = new StandAdapter(activity);
                            //map selector
                            mapSpinner.setAdapter(standAdapter);
                            mapSpinner.setSelection(mapIndex, true);
                            mapSpinner.setOnItemSelectedListener(itemSelectedListener);
                        }
                        // These run even when no plans were found, so the progress bar is replaced
                        // by the empty views.
                        loadingBar.setVisibility(View.GONE);
                        floorplanView.setVisibility(View.VISIBLE);
                        labelView.setVisibility(View.VISIBLE);
                        mapSpinner.setVisibility(View.VISIBLE);
                    }
                    break;

                // The message data carries a view tap (x, y), the scroll offsets (scrlx, scrly)
                // and the zoom factor (scale). Adding the scroll and dividing by the scale maps
                // the tap back to unscaled content coordinates.
                case 2:
                    // tap given in scrolled and scaled view coordinates
                    if (standAdapter != null) {
                        Integer selectedMapId = ((VenueFloorPlan) standAdapter.getItem(mapSpinner.getSelectedItemPosition() == -1 ? 0 : mapSpinner.getSelectedItemPosition())).getMapId();
                        VenueFloorPlan selectedPlan = (VenueFloorPlan) standAdapter.getItem(mapSpinner.getSelectedItemPosition());

                        if (maps != null && maps.size() > 0 && selectedMapId != null && selectedPlan.getStands() != null) {
                            float x = msg.getData().getFloat("x");
                            float y = msg.getData().getFloat("y");
                            int xscrl = msg.getData().getInt("scrlx");
                            int yscrl = msg.getData().getInt("scrly");
                            float scaleVal = msg.getData().getFloat("scale");

                            // For x = 100, scrlx = 300 and scale 2.0, x2 = (100 + 300) / 2 = 200.
                            int x2 = (int) (((float) (x + xscrl)) / scaleVal);
                            int y2 = (int) (((float) (y + yscrl)) / scaleVal);
                            Point tapped = new Point(x2, y2);

                            AppLog.warn("Webview", "X:" + x + " Y:" + y);
                            AppLog.warn("Webview", "XSCRL:" + xscrl + " YSCRL:" + yscrl);
                            AppLog.warn("Webview", "int x = (int) ((xVal + (float) xScrl) / scaleVal) ======== " + x2);
                            AppLog.warn("Webview", "int y = (int) ((yVal + (float) yScrl) / scaleVal) ======== " + y2);

                            AppLog.warn("Webview", "Tapped point: " + tapped + " Scale:" + scaleVal);

                            ArrayList<String> stands = new ArrayList<String>();
                            for (int i = 0; i < maps.size(); i++) {

                                Integer currentMapId = maps.get(i).getMapId();
                                if (currentMapId != null && currentMapId.equals(selectedMapId)) {

                                    ArrayList<VenueStand> polygons = selectedPlan.getStands();
                                    if (polygons != null && polygons.size() > 0) {

                                        for (VenueStand p : polygons) {

                                            if (p.getShape() != null && p.getShape().contains(tapped)) {

                                                stands.add(p.getStandId() + "," + p.getStandCode() + ";" + p.getName());
                                            }
                                        }
                                    }
                                }
                            }

                            if (stands.size() > 0) {

                                DialogFragment df = StandsFragment.newInstance(stands);
                                df.show(getFragmentManager(), "DialogStands");
                            }
                        }
                    }

                    break;

                // Builds the same UI as MSG_MAP_READY, but the views are revealed only when the
                // restored list is non-empty.
                case MSG_RESTORE:
                    // maps restored from saved state
                    final FragmentActivity restoredActivity = getActivity();
                    if (restoredActivity != null && maps != null && maps.size() > 0) {
                        String path = ImageStore.getCachedPath(maps.get(mapIndex).getImagePath(), restoredActivity);
                        if (path != null) {
                            floorplanView.setImageDrawable(loadDrawable(path));
                            mapView = new PhotoViewAttacher(floorplanView);
                            mapView.setMaximumScale(5);
                            mapView.setMinimumScale(1);
                            mapView.setMediumScale(2.5f);
                            mapView.setOnPhotoTapListener(tapListener);
                            floorplanView.setVisibility(View.VISIBLE);
                        }
                        standAdapter = new StandAdapter(restoredActivity);
                        mapSpinner.setAdapter(standAdapter);
                        mapSpinner.setSelection(mapIndex, true);
                        mapSpinner.setOnItemSelectedListener(itemSelectedListener);
                        loadingBar.setVisibility(View.GONE);
                        floorplanView.setVisibility(View.VISIBLE);
                        labelView.setVisibility(View.VISIBLE);
                        mapSpinner.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

    };

    /**
     * Feeds the plan names to the spinner. getItem returns the VenueFloorPlan itself, which the
     * tap code casts back to read the map id and stands.
     */
    public class StandAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context c;

        public StandAdapter(Context c) {
            this.c = c;
            inflater = LayoutInflater.from(c);

        }

        @Override
        public int getCount() {
            // Assumes maps is non-null, which holds because the handler creates this adapter only
            // for a non-empty list.
            return maps.size();
        }

        @Override
        public Object getItem(int position) {

            return maps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused, and only their text is replaced.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
            }

            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            VenueFloorPlan m = maps.get(position);
            text1.setText(m.getName());

            return convertView;
        }
    }

}
