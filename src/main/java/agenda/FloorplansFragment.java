/*
 * Shows the venue floor maps one per page in a swipeable pager, with a strip of indicators that
 * follows and sets the current page, and an action-bar switch that draws stand markers on the
 * maps. Each page loads its map asynchronously from a locally cached file. The plain bitmap and,
 * when stands are on, a marked copy are stored in two maps keyed by the page tag "View"+position,
 * which both the load callback and the switch read and fill. One shared matrix carries the zoom
 * and pan across image swaps. Tapping a map turns the tap into bitmap pixels and opens a list of
 * the stands whose area contains it.
 */
package agenda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.common.CongressFragment;
import app.common.ImageStore;
import app.prefs.PreferencesStore;
import app.stands.StandsFragment;
import indicators.IndicatorAdapter;
import indicators.IndicatorListener;
import indicators.IndicatorViewHolder;
import pl.bramevex.euromit2023.R;
import venue.VenueFloorPlan;
import venue.VenueStand;

/**
 * Fragment which browses the venue floor maps
 */
public class FloorplansFragment extends CongressFragment implements IndicatorListener {
    private ViewPager2 pager;
    private RecyclerView indicator;

    private MapPagerAdapter mapAdapter;
    /**
     * Scratch holders for the bitmap most recently put on a page; the per-page bitmaps live in the
     * two maps below.
     */
    Bitmap displayBitmap, originalBitmap;
    private Bitmap standBitmap;
    /**
     * Both are keyed by the page tag "View"+position: the first holds the loaded map, the second
     * the copy with stand markers drawn on it.
     */
    Map<String, Bitmap> originalBitmaps, annotatedBitmaps;
    private MenuItem switchItem;
    private SwitchCompat switchView;
    /**
     * Read from preferences in onCreate; the first only decides whether the switch is visible, the
     * second whether loaded maps get markers.
     */
    private Boolean annotationsAvailable = false, annotationsEnabled = false;
    private int initialPosition;
    private ArrayList<VenueFloorPlan> venueMaps = new ArrayList<VenueFloorPlan>();
    /**
     * Stays -1 until a page is selected; the page and indicator callbacks use it to clear the
     * previous page's selected flag.
     */
    private int selectedPage = -1;
    private Context context;
    /**
     * Nine slots for the 3x3 values of the shared matrix, copied out and back around image swaps.
     */
    private float[] matrixValues;
    /**
     * Shared by every page: the switch saves the current page's zoom here and restores it after
     * the image changes, pages loaded later get it as their zoom, and an indicator tap resets it
     * to identity.
     */
    private Matrix matrix;
    /**
     * Pages kept on each side of the current one, so their maps are loaded before they are swiped
     * into view.
     */
    private int offscreenLimit = 2;

    /**
     * Returns a mutable ARGB_8888 copy of bmap with the marker drawn at the centre of each stand
     * shape, leaving bmap untouched. If the plan has no stands id, or no stand has an area, the
     * copy comes back unmarked. The marker resource is decoded again on every call. Each
     * coordinate piece goes through Integer.parseInt, so non-numeric text throws
     * NumberFormatException.
     */
    private Bitmap drawStands(VenueFloorPlan tmpMap, Bitmap bmap){
        standBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stand_circle);
        Integer standsId = tmpMap.getStandsId();
        Bitmap retBitmap = bmap.copy(Bitmap.Config.ARGB_8888, true);
        String[] triplet;
        if(standsId != null){
            ArrayList<VenueStand> stands = tmpMap.getStands();
            Canvas canvas = new Canvas(retBitmap);
            if(stands != null && stands.size() > 0){
                for(VenueStand stand : stands){
                    if(stand.getArea() != null){
                        String coords = stand.getCoordinates();
                        // The coordinates string is split on ';' and its first piece is skipped.
                        // Each later piece holds four comma-separated integers in the order
                        // maxX,maxY,minX,minY, or three (x,y,r) for a circle.
                        triplet = coords.split(";");
                        for (int k = 1; k < triplet.length; k++) {
                            String[] tmp = triplet[k].split(",");
                            if (tmp.length < 4) { // a circle: the marker goes on its centre
                                // Only tmp[0] and tmp[1] are read, so the radius does not change
                                // where the marker goes; half the marker size is taken off so its
                                // middle lands on the point.
                                canvas.drawBitmap(standBitmap, Integer.parseInt(tmp[0]) - standBitmap.getWidth()/2, Integer.parseInt(tmp[1]) - standBitmap.getHeight()/2, null);
                                continue;
                            }
                            int maxX = Integer.parseInt(tmp[0]);
                            int minX = Integer.parseInt(tmp[2]);
                            int maxY = Integer.parseInt(tmp[1]);
                            int minY = Integer.parseInt(tmp[3]);
                            // Integer arithmetic for the rectangle's middle minus half the marker:
                            // with maxX=300, minX=100 and a 40-pixel marker, left = (300+100-40)/2
                            // = 180, so the marker spans 180 to 220 around x=200.
                            canvas.drawBitmap(standBitmap, (maxX + minX - standBitmap.getWidth())/2, (maxY + minY - standBitmap.getHeight())/2, null);
                        }
                    }
                }
            }
        }
        return retBitmap;
    }

    /**
     * No-argument constructor for when the framework recreates the fragment; onCreate then takes
     * the list and position from the arguments.
     */
    public FloorplansFragment(){
        super();
    }

    /**
     * Keeps the caller's list and context as they are; newInstance also puts the list and index
     * into the arguments so a recreated fragment can get them back.
     */
    public FloorplansFragment(ArrayList<VenueFloorPlan> venueMaps, int startIndex, Context context) {

        this.venueMaps = venueMaps;
        this.initialPosition = startIndex;
        this.context = context;
    }

    /**
     * Actual factory method
     *
     * @param venueMaps The floor maps list
     * @param startIndex The start index to be displayed
     * @param context The activity context
     * @return The new instance
     */
    public static FloorplansFragment newInstance(ArrayList<VenueFloorPlan> venueMaps, int startIndex, Context context) {
        FloorplansFragment f = new FloorplansFragment(venueMaps, startIndex, context);
        // The same values go into the arguments, which outlive the fields set by the constructor
        // when the fragment is recreated.
        Bundle b = new Bundle();
        b.putInt("position", startIndex);
        b.putParcelableArrayList("venueMaps", venueMaps);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreate(Bundle outState) {
        // Asks the framework to keep this fragment object, with its fields, across configuration
        // changes.
        setRetainInstance(true);
        super.onCreate(outState);
        // Falls back to the activity when the no-argument constructor left context unset.
        if (context == null) {
            context = getActivity();
        }
        // Arguments are read only when the list is empty, so a list given to the constructor takes
        // precedence over them.
        if (venueMaps.isEmpty() && getArguments() != null) {
            ArrayList<VenueFloorPlan> savedMaps = getArguments().getParcelableArrayList("venueMaps");
            if (savedMaps != null) {
                venueMaps = savedMaps;
            }
            initialPosition = getArguments().getInt("position", initialPosition);
        }
        annotationsEnabled = PreferencesStore.isShowStands(context);
        annotationsAvailable = PreferencesStore.isAvailableStands(getActivity().getApplicationContext());
        originalBitmaps = new HashMap<>();
        annotatedBitmaps = new HashMap<>();
        matrix = new Matrix();
        matrixValues = new float[9];
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.maps_menu, menu);
        switchItem = menu.findItem(R.id.maps_menu_switch);
        // The switch lives inside the item's action view, so it can only be found after
        // setActionView has inflated it.
        switchItem.setActionView(R.layout.switch_layout);
        switchView = (SwitchCompat) switchItem.getActionView().findViewById(R.id.switchForActionBar);
        if (!annotationsAvailable) {
            switchView.setVisibility(View.GONE);
        } else {
            switchView.setVisibility(View.VISIBLE);
        }
        if (annotationsEnabled) {
            switchView.setChecked(true);
        } else {
            switchView.setChecked(false);
        }
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    annotationsEnabled = true;
                } else {
                    annotationsEnabled = false;
                }
                PreferencesStore.saveShowStands(context, annotationsEnabled);
                // Pages are tagged "View"+position in onBindViewHolder, so the current page's
                // PhotoView is found by rebuilding that tag from the pager's current item.
                int pos = pager.getCurrentItem();
                final String tag = "View" + pos;
                PhotoView imageView = (PhotoView) pager.findViewWithTag(tag);
                // Saves the current zoom and pan before the image is replaced, so it can be put
                // back further down.
                imageView.getSuppMatrix(matrix);
                final VenueFloorPlan tmpMap = venueMaps.get(pos);
                if(tmpMap.getStands() != null && tmpMap.getStands().size() > 0){// here's where we decide to do the job (enabling stands) or not (disabling stands)
                    if (isChecked) {
                        // Annotated bitmaps are cached per page tag, so stands are drawn at most
                        // once per page. Both this listener and onBitmapLoaded read and fill the
                        // same cache. Stands are drawn only on the page's loaded map, never on
                        // what the page shows before it has loaded.
                        if(!annotatedBitmaps.containsKey(tag) && originalBitmaps.containsKey(tag)){
                            annotatedBitmaps.put(tag, drawStands(tmpMap, originalBitmaps.get(tag)));
                        }
                        if(annotatedBitmaps.containsKey(tag)){
                            displayBitmap = annotatedBitmaps.get(tag);
                            imageView.setImageBitmap(displayBitmap);
                            mapAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Turning stands off shows the page's loaded map from the cache.
                        originalBitmap = originalBitmaps.get(tag);
                        imageView.setImageBitmap(originalBitmap);
                        mapAdapter.notifyDataSetChanged();
                    }
                }
                // Puts back the zoom saved before the swap, so toggling stands does not reset the
                // user's view.
                matrix.getValues(matrixValues);
                imageView.setDisplayMatrix(matrix);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.setHasOptionsMenu(true);
        return inflater.inflate(R.layout.floorplans_browser_fragment_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putInt("position", initialPosition);
        savedInstanceState.putParcelableArrayList("venueMaps", venueMaps);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Adapter class for maps browser pager
     */
    private class MapPagerAdapter extends RecyclerView.Adapter<MapPagerAdapter.PageViewHolder> {

        private Context context;
        private ArrayList<VenueFloorPlan> venueMaps;
        /**
         * Overwritten on every bind, so it names the last page bound rather than the page on
         * screen; the load callback uses its own pageTag.
         */
        String currentTag;
        /**
         * Drawable of the last page whose map finished loading.
         */
        Drawable lastDrawable;

        public MapPagerAdapter(Context context, ArrayList<VenueFloorPlan> venueMap) {
            this.context = context;
            this.venueMaps = venueMap;
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so match-parent params are set by hand; ViewPager2 needs
            // pages that fill it.
            View view = inflater.inflate(R.layout.floorplans_browserpager_fragment_view, null);
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            ));
            PageViewHolder viewHolder = new PageViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final PageViewHolder holder, final int position) {
            currentTag = "View" + position;
            // the bitmap loads asynchronously, so keep this page's own tag for the callback
            final String pageTag = currentTag;
            holder.photoView.setTag(currentTag);
            int currentPos = pager.getCurrentItem();

            final VenueFloorPlan tmpMap = venueMaps.get(position);

            // Transition name unique to each page, its position followed by "map".
            androidx.core.view.ViewCompat.setTransitionName(holder.photoView, String.valueOf(position) + "map");
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Kept for the switch, which shows it again when the stands are turned off.
                    outerFragment().originalBitmaps.put(pageTag, bitmap);
                    // The flag is read when the load finishes, so a page that arrives after a
                    // toggle matches the switch.
                    if(annotationsEnabled){
                        if(outerFragment().annotatedBitmaps.containsKey(pageTag)){
                            displayBitmap = outerFragment().annotatedBitmaps.get(pageTag);
                        } else {
                            displayBitmap = drawStands(tmpMap, bitmap);
                            outerFragment().annotatedBitmaps.put(pageTag, displayBitmap);
                        }
                        holder.photoView.setImageBitmap(displayBitmap);
                    } else {
                        holder.photoView.setImageBitmap(bitmap);
                    }
                    // Each loaded page gets the shared matrix as its extra zoom and pan; it is
                    // identity until the switch saves a zoom into it.
                    matrix.getValues(matrixValues);
                    matrix.setValues(matrixValues);
                    holder.photoView.setSuppMatrix(matrix);
                    lastDrawable = holder.photoView.getDrawable();
                }

                @Override
                public void onPrepareLoad(Drawable errorDrawable) {

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }
            };
            // Picasso keeps only a weak reference to a Target; the page's holder keeps this one.
            holder.target = target;
            // Maps are read from a local file whose path is derived from the plan's photo path.
            String mapPath = ImageStore.getCachedPath(tmpMap.getPhotoPath(), context);
            // A load is started only while the activity is alive. With a Target, Picasso passes
            // the placeholder to onPrepareLoad, which does nothing here.
            if(!FloorplansFragment.this.getActivity().isDestroyed()){
                Picasso.get()
                        .load(new File(mapPath))
                        .placeholder(R.drawable.pcss_new_white_logo)
                        .into(target);
            }
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            holder.photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView imageView, float v, float v1) {
                    // Intrinsic sizes are the bitmap's own pixel sizes, the space the stand
                    // coordinates are written in.
                    BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
                    float realWidth = drawable.getIntrinsicWidth();
                    float realHeight = drawable.getIntrinsicHeight();
                    VenueFloorPlan tmpMap = venueMaps.get(position);
                    if(venueMaps != null && venueMaps.size() > 0 && tmpMap.getStands() != null){
                        // v and v1 are the tap's fractions of the image's width and height: on a
                        // 2000x1000 map a tap at (0.25, 0.5) becomes Point(500, 500).
                        Point point = new Point((int)(realWidth * v), (int)(realHeight * v1));
                        ArrayList<String> listTags = new ArrayList<>();
                        for(int i = 0; i < venueMaps.size(); i++){
                            // Only the tapped page's index passes this test, and only when its
                            // plan has a stands id, so stands come from that page alone.
                            if(venueMaps.get(i).getStandsId() != null && i == position){
                                ArrayList<VenueStand> stands = tmpMap.getStands();
                                if(stands != null && stands.size() > 0){
                                    for(VenueStand stand : stands){
                                        if(stand.getArea() != null && stand.getArea().contains(point)){
                                            // Every stand whose area holds the point is listed, in
                                            // the form number,letter;displayName.
                                            listTags.add(stand.getNumber() + "," + stand.getLetter() + ";" + stand.getDisplayName());
                                        }
                                    }
                                }
                            }
                        }
                        // The stands dialog opens only when at least one stand matched.
                        if(listTags.size() > 0){
                            StandsFragment tagsLisLay = StandsFragment.newInstance(listTags);
                            tagsLisLay.show(getParentFragmentManager(), "FloorplansStands");
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return venueMaps.size();
        }

        /**
         * Gives the load callback an explicit handle on the enclosing fragment's bitmap caches.
         */
        final FloorplansFragment outerFragment() {
            return FloorplansFragment.this;
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {

            public PhotoView photoView;
            /**
             * Strong reference to the page's current Target, replaced on each bind.
             */
            Target target;

            public PageViewHolder(View itemView) {
                super(itemView);
                photoView = (PhotoView)itemView.findViewById(R.id.image);

            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        pager = (ViewPager2) v.findViewById(R.id.maps_pager);
        // The adapter shares the fragment's list, so its page count and selection flags agree with
        // the indicator's.
        mapAdapter = new MapPagerAdapter(context, venueMaps);
        pager.setAdapter(mapAdapter);
        pager.setOffscreenPageLimit(offscreenLimit);
        // Set just after the adapter so the first page shown is the start index.
        pager.setCurrentItem(initialPosition);

        indicator = (RecyclerView)v.findViewById(R.id.maps_indicator_recycler);
        // Indicators run in one row across in portrait and one column down in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            indicator.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));
        } else {
            indicator.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false));
        }
        RecyclerView.Adapter<IndicatorViewHolder> indicatorAdapter = new IndicatorAdapter(venueMaps, getContext(), this);
        indicator.setAdapter(indicatorAdapter);
        // Marking the start page and setting selectedPage before the callback is registered lets
        // the first page change clear this flag.
        venueMaps.get(initialPosition).setSelected(true);
        selectedPage = initialPosition;
        indicatorAdapter.notifyDataSetChanged();
        indicator.scrollToPosition(initialPosition);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int i) {

            }
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
            @Override
            public void onPageSelected(int position) {
                if (selectedPage != -1) {
                    // Clears the old page's flag, marks the new one, and refreshes both lists so
                    // the indicator and pages redraw.
                    venueMaps.get(selectedPage).setSelected(false);
                    selectedPage = position;
                    venueMaps.get(position).setSelected(true);
                    indicator.getAdapter().notifyDataSetChanged();
                    // Rebinding starts each page's load again; with stands on, marked copies come
                    // from the cache instead of being redrawn.
                    mapAdapter.notifyDataSetChanged();
                    indicator.scrollToPosition(position);
                    // The Snackbar attaches to the activity's map layout view and shows the new
                    // plan's title.
                    Snackbar.make(getActivity().findViewById(R.id.maplayout), venueMaps.get(position).getTitle(), Snackbar.LENGTH_SHORT)
                            .setBackgroundTint(getResources().getColor(R.color.actionbar_primary))
                            .show();

                } else {
                    selectedPage = position;
                    venueMaps.get(position).setSelected(true);
                    indicator.getAdapter().notifyDataSetChanged();
                    mapAdapter.notifyDataSetChanged();
                    indicator.scrollToPosition(position);
                }
            }

        });

        indicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false leaves every touch to the list's own scrolling and item clicks.
                return false;
            }
        });
    }

    @Override
    public void onIndicatorSelected(int position) {
        if (selectedPage != -1) {
            venueMaps.get(selectedPage).setSelected(false);
            selectedPage = position;
            indicator.getAdapter().notifyDataSetChanged();
        } else {
            selectedPage = position;
        }
        pager.setCurrentItem(position);
        this.matrix = new Matrix();
    }
}
