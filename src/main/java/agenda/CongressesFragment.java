/*
 * Shows a filterable, paged list of congresses in a RecyclerView whose data lives in a
 * CongressListFragment found or added under the tag containerViewType + "_task_fragment", so
 * loaded items survive this fragment being recreated. Filter buttons, the Otto bus refresh event
 * and scrolling near the end all ask that task fragment to load. It answers through the
 * ListCallbacks methods onLoaded, onEmpty and onError. Those switch between the spinner, the list
 * and a hint text, and report list loading state to the hosting activity. CongressesAdapter binds
 * CongressItem rows and appends one progress row while more pages remain. CongressMenuHelper
 * builds each row's popup menu from the item's status.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.common.AppStateHolder;
import data.congress.Congress;
import data.congress.CongressRefreshEvent;
import app.stands.CongressInfoDialog;
import congress.CongressViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import com.nostra13.universalimageloader.core.ImageLoader;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.activities.CongressesSeeAll;

public class CongressesFragment extends Fragment implements CongressListFragment.ListCallbacks {

 /**
  * Builds and handles the popup menu of one row's "more" button, with actions chosen by the row
  * item's status.
  */
 public static class CongressMenuHelper {
  ImageButton button;
  CongressItem item;
  CongressListFragment listFragment;

  public CongressMenuHelper(ImageButton button, CongressListFragment listFragment) {
   this.button = button;
   // The item comes from the button's tag, which bindCongress sets to the row's CongressItem
   // before any click can reach here.
   this.item = (CongressItem) button.getTag();
   this.listFragment = listFragment;
  }

  public void show() {
   PopupMenu menu = new PopupMenu(button.getContext(), button);
   addMenuItems(item.getStatus(), menu);
   menu.setOnMenuItemClickListener(new MenuItemClickListener());
   menu.show();
  }

  /**
   * Menu item ids are the action codes read back in onMenuItemClick. Status 1 offers info and
   * download, status 3 offers start, info and remove, statuses 2 and 4 offer info only, and any
   * other status adds nothing.
   */
  private void addMenuItems(int status, PopupMenu menu) {
   switch(status) {
    case 1:
     menu.getMenu().add(0, 1, 0, "Info");
     menu.getMenu().add(0, 2, 1, "Download & start");
     break;
    case 3:
     menu.getMenu().add(0, 0, 0, "Start");
     menu.getMenu().add(0, 1, 1, "Info");
     menu.getMenu().add(0, 3, 2, "Remove");
     break;
    case 2:
    case 4:
     menu.getMenu().add(0, 1, 0, "Info");
     break;
   }
  }

  class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

   @Override
   public boolean onMenuItemClick(MenuItem menuItem) {
    boolean ret = true;
    // Ids 0 ("Start") and 2 ("Download & start") both go through openCongress.
    switch(menuItem.getItemId()) {
     case 0:
     case 2:
      // getPosition returns the congress id, so openCongress receives an id rather than an adapter
      // index.
      listFragment.openCongress(item.getPosition(), button.getContext());
      break;
     case 3: //remove
      listFragment.processCongressActions(item.congress, button.getContext());
      break;
     case 1: //show congress info dialog
      // The dialog is shown through the activity's fragment manager, so this needs listFragment to
      // still be attached to an activity.
      CongressInfoDialog.newInstance(
              item.getCongress().getIcon(),
              item.getCongress().getLongName(),
              item.getCongress().getName(),
              item.getDateText(),
              item.getCongress().getPlace())
              .show(listFragment.getActivity().getSupportFragmentManager(), "info_dialog_fragment");
      break;
     default:
      // Returning false for an unknown id leaves the click unhandled, so other handlers may still
      // receive it.
      ret = false;
    }
    return ret;
   }
  }
 }
 //end static class CongressMenuHelper

 public static class CongressesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * View type codes. typeProgress marks the single trailing row that getItemViewType places after
   * the last item.
   */
  private final int typeItem = 0;
  private final int typeProgress = 1;

  private CongressListFragment listFragment;
  private CongressesFragment fragment;
  /**
   * One placeholder serves while loading, on failure and for an empty URI. Loaded logos fade in
   * over 300 ms and are cached in memory and on disk.
   */
  DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
          .displayer(new FadeInBitmapDisplayer(300))
          .showImageOnLoading(R.drawable.grey_c4me_placeholder)
          .showImageOnFail(R.drawable.grey_c4me_placeholder)
          .showImageForEmptyUri(R.drawable.grey_c4me_placeholder)
          .cacheInMemory(true)
          .cacheOnDisk(true)
          .build();

   public static class ProgressViewHolder extends RecyclerView.ViewHolder {
    public ProgressViewHolder(View view) {
     super(view);
    }
   }

  CongressesAdapter(CongressListFragment listFragment, CongressesFragment fragment) {
   super();
   this.listFragment = listFragment;
   this.fragment = fragment;
  }

  /**
   * Fills one congress row from listFragment.items at the same position, which is valid because
   * the progress row only ever sits after the last item.
   */
  private void bindCongress(CongressViewHolder holder, int position) {
   CongressItem item = listFragment.items.get(position);
   Congress congress = item.getCongress();
   // The click handler reads the tag when the click happens, so a recycled view opens the item it
   // was last bound to.
   holder.itemView.setTag(item);
   holder.itemView.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     CongressItem item = (CongressItem) v.getTag();
     listFragment.openCongress(item.getPosition(), v.getContext());
    }
   });
   holder.getNameLabel().setText(congress.getName());
   holder.getDateLabel().setText(item.getDateText());
   holder.getPlaceLabel().setText(congress.getPlace());
   // The literal text "null" is treated like a missing icon, so such rows show the placeholder
   // instead of requesting that URI.
   if(congress.getIcon() != null &&
           !congress.getIcon().isEmpty() &&
           !"null".equals(congress.getIcon())) {
    ImageLoader.getInstance().displayImage(
            congress.getIcon(),
            holder.getLogoImage(),
            imageOptions);
   } else {
    holder.getLogoImage().setImageResource(R.drawable.grey_c4me_placeholder);
   }
   holder.getMoreButton().setTag(item);
   holder.getMoreButton().setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
     new CongressMenuHelper((ImageButton) v, listFragment).show();
    }
   });
   // Statuses 3 and 4 share the offline-pin icon. Status 1 hides the switcher, and other statuses
   // leave it as the recycled view had it.
   switch(item.getStatus()) {
    case 1:
     holder.getStatusSwitcher().setVisibility(View.GONE);
     break;
    case 2:
     holder.getStatusProgressBar().setProgress(item.getProgress());
     holder.getStatusSwitcher().setVisibility(View.VISIBLE);
     // showNext is called only when the wanted child is the next one, which prevents a recycled
     // holder from flipping away from the progress bar it already shows.
     if(holder.getStatusSwitcher().getNextView().getId() == R.id.congress_status_progressBar)
      holder.getStatusSwitcher().showNext();
     break;
    case 3:
    case 4:
     holder.getStatusSwitcher().setVisibility(View.VISIBLE);
     holder.getStatusIcon().setImageResource(R.drawable.ic_offline_pin_black_24px);
     if(holder.getStatusSwitcher().getNextView().getId() == R.id.status_icon)
      holder.getStatusSwitcher().showNext();
     break;
   }
  }

  @Override
  public int getItemCount() {
   // With 10 items and allLoaded false this returns 11, the last being the progress row. Once
   // allLoaded is true it returns 10, and it returns 0 while there is no list fragment or no
   // items.
   return listFragment != null &&
           listFragment.items != null ?
           listFragment.items.size() + (listFragment.allLoaded ? 0 : 1) : 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
   switch(holder.getItemViewType()) {
    case typeItem:
     bindCongress((CongressViewHolder) holder, position);
     break;
    case typeProgress:
     // The progress row has no data to bind.
     break;
   }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
   RecyclerView.ViewHolder holder = null;
   LayoutInflater inflater = LayoutInflater.from(parent.getContext());
   View view = null;
   switch(viewType) {
    case typeItem:
     // Layout type 2 (vertical list) uses the list row layouts. The horizontal and grid layouts
     // use the rectangular ones.
     if(fragment.getLayoutType() == 2) {
      view = inflater.inflate(R.layout.congress_list_item, parent, false);
     } else {
      view = inflater.inflate(R.layout.congress_rect_item, parent, false);
     }
     holder = new CongressViewHolder(view);
     break;
    default:
     if(fragment.getLayoutType() == 2) {
      view = inflater.inflate(R.layout.congress_list_progress, parent, false);
     } else {
      view = inflater.inflate(R.layout.congress_rect_progress, parent, false);
     }
     holder = new ProgressViewHolder(view);
   }
   return holder;
  }

  @Override
  public int getItemViewType(int position) {
   // Only the position just past the last item is a progress row, matching the extra count added
   // in getItemCount.
   return position == listFragment.items.size()? typeProgress : typeItem;
  }
 }
 //end static class CongressesAdapter

 static public class CongressItem {
  /**
   * All three formats are static and shared by every item, and all format in the Europe/Warsaw
   * zone set by the constructor.
   */
  private final static SimpleDateFormat fullDateFormat =
          new SimpleDateFormat("yyyy MMM d", Locale.getDefault());
  private final static SimpleDateFormat monthDayFormat =
          new SimpleDateFormat("MMM d", Locale.getDefault());
  private final static SimpleDateFormat dayFormat =
          new SimpleDateFormat("d", Locale.getDefault());
  String dateText;
  Congress congress;
  int progress;
  int status;

  public CongressItem(Congress congress, int status) {
   this.congress = congress;
   this.status = status;
   // The three formats are static and shared, so every new item sets their zone again before
   // its text is made.
   TimeZone warsaw = TimeZone.getTimeZone("Europe/Warsaw");
   fullDateFormat.setTimeZone(warsaw);
   monthDayFormat.setTimeZone(warsaw);
   dayFormat.setTimeZone(warsaw);
   // The date text is built once here and again only in updateDates, so later changes to the
   // congress's dates don't show until that call.
   this.dateText = formatDateRange(congress);
  }

  /**
   * The start uses the year-bearing format only when it falls outside the current year. The end
   * omits its month when it shares the start's month. In an English locale, the 3rd to the 7th of
   * one month in the current year gives "Mar 3 - 7", and the 30th to the 2nd gives "Mar 30 - Apr
   * 2".
   */
  private String formatDateRange(Congress c) {
   StringBuilder sb = new StringBuilder();
   Date from = c.getStartDate();
   Date to = c.getEndDate();
   SimpleDateFormat firstDateFormat = monthDayFormat;
   if(!isCurrentYear(from)) {
    firstDateFormat = fullDateFormat;
   }
   if(getMonth(from) != getMonth(to)) {
    sb.append(firstDateFormat.format(from)).append(" - ").append(monthDayFormat.format(to));
   } else {
    sb.append(firstDateFormat.format(from)).append(" - ").append(dayFormat.format(to));
   }
   return sb.toString();
  }

  /**
   * The month is read in the device's default time zone, and only the month field is compared, not
   * the year.
   */
  private int getMonth(Date d) {
   Calendar cal = Calendar.getInstance();
   cal.setTime(d);
   return cal.get(Calendar.MONTH);
  }

  /**
   * Compares the date's year with the current year, both taken in the default time zone.
   */
  private boolean isCurrentYear(Date d) {
   Calendar cal = Calendar.getInstance();
   cal.setTime(d);
   int year = cal.get(Calendar.YEAR);
   cal = Calendar.getInstance();
   int currYear = cal.get(Calendar.YEAR);
   return year == currYear;
  }

  /**
   * Takes a copy of the other item's congress and rebuilds the date text. Status and progress are
   * left as they are.
   */
  public void updateDates(CongressItem item) {
   this.congress = Congress.copy(item.getCongress());
   this.dateText = formatDateRange(congress);
  }

  public Congress getCongress() {
   return congress;
  }

  /**
   * Returns the congress id, which callers pass to openCongress as the position.
   */
  public int getPosition() {
   return congress.getId();
  }

  public String getDateText() {
   return dateText;
  }

  public int getProgress() {
   return progress;
  }

  public int getStatus() {
   return status;
  }

  public void setProgress2(int progress) {
   this.progress = progress;
  }

  public void setStatus(int status) {
   this.status = status;
  }
 }
 // End static class CongressItem

 private OnCongressesListener listener;

 private Button seeAllButton;
 private HorizontalScrollView filtersScrollView;
 private LinearLayout filtersLayout;
 private ContentLoadingProgressBar loadingProgressBar;
 private TextView prompt;
 private RecyclerView recyclerView;

 /**
  * Selects the task fragment's tag and is passed to the host in showListLoading and
  * hideListLoading.
  */
 private String containerViewType;

 /**
  * Subscribed only between onCreateView and onDestroyView, so refresh events arriving outside that
  * span are not delivered here.
  */
 private Bus eventBus = AppStateHolder.getInstance();

 /**
  * Holds the items and the allLoaded, loading and loaded flags the adapter and scroll listener
  * read. It is created in onActivityCreated, so it is null before that.
  */
 private CongressListFragment taskFragment;
 private CongressesAdapter adapter;
 private congress.CongressItem[] filters;
 /**
  * Index shared by the filters array and the buttons in filtersLayout, which addFilterButtons adds
  * in the same order.
  */
 private int currentFilter = 0;

 /**
  * 2 gives a vertical list, 1 a horizontal list, and anything else a grid.
  */
 private int currentLayout = 1;
 /**
  * Used only as the grid's span count.
  */
 private int layoutType = 2;

 /**
  * Paging starts once the last visible position is within this many rows of the end.
  */
 private int loadMoreThreshold = 1;

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Saved values come first, but a layout type in the arguments then overrides the restored
  // layout.
  if(savedInstanceState != null) {
   currentFilter = savedInstanceState.getInt(CURR_FILTER);
   currentLayout = savedInstanceState.getInt("curr_layout");
  }
  if(getArguments() != null) {
   Bundle a = getArguments();
   containerViewType = a.getString("container_view_type");
   Parcelable[] parcelableExtra = a.getParcelableArray(FILTERS);
   // getParcelableArray returns Parcelable[], so the entries are copied into a typed array. Both
   // factories always put this key.
   filters = Arrays.copyOf(parcelableExtra, parcelableExtra.length, congress.CongressItem[].class);
   if(a.containsKey(LAYOUT_TYPE)) {
    currentLayout = getArguments().getInt(LAYOUT_TYPE);
   }
   if(a.containsKey(HIDE_HEADER)) {
    hideHeader = getArguments().getInt(HIDE_HEADER);
   }
  }
 }

 /**
  * Without a layout type or hide-header value, the defaults apply: horizontal list and the full
  * header.
  */
 public static CongressesFragment newInstance(
         String containerViewType,
         congress.CongressItem[] filters) {
  CongressesFragment f = new CongressesFragment();
  Bundle a = new Bundle();
  a.putString("container_view_type", containerViewType);
  a.putParcelableArray(FILTERS, filters);
  f.setArguments(a);
  return f;
 }

 public static CongressesFragment newInstance(
         String containerViewType,
         congress.CongressItem[] filters,
         int layoutType,
         int hideHeader) {
  // Adds its values to the bundle the shorter factory already created.
  CongressesFragment f = newInstance(containerViewType, filters);
  Bundle a = f.getArguments();
  a.putInt(LAYOUT_TYPE, layoutType);
  a.putInt(HIDE_HEADER, hideHeader);
  f.setArguments(a);
  return f;
 }

 private int getLayoutType() {
  return currentLayout;
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  View v = inflater.inflate(R.layout.fragment_congresses, container, false);
  seeAllButton = (Button) v.findViewById(R.id.see_all_button);
  filtersScrollView = (HorizontalScrollView) v.findViewById(R.id.congresses_filters_hsv);
  filtersLayout = (LinearLayout) v.findViewById(R.id.congresses_filters);
  loadingProgressBar = (ContentLoadingProgressBar) v.findViewById(R.id
          .congresses_loading_progressbar);
  prompt = (TextView) v.findViewById(R.id.congresses_hint_text);
  recyclerView = (RecyclerView) v.findViewById(R.id.congresses_recyclerview);
  // Turns off nested scrolling, so the list doesn't pass scroll deltas to a scrolling parent.
  recyclerView.setNestedScrollingEnabled(false);
  eventBus.register(this);
  return v;
 }

 @Override
 public void onDestroy() {
  super.onDestroy();
  // Detaches the adapter from the task fragment, since the task fragment can outlive this fragment
  // and the adapter refers back to it.
  taskFragment.setAdapter(null);
 }

 @Override
 public void onDestroyView() {
  super.onDestroyView();
  eventBus.unregister(this);
 }

 @Override
 public void onDetach() {
  super.onDetach();
  listener = null;
 }

 @Override
 public void onAttach(Context context) {
  super.onAttach(context);
  try {
   // The host activity must implement OnCongressesListener. Any other host fails at attach time.
   listener = (OnCongressesListener) context;
  } catch (ClassCastException e) {
   throw new ClassCastException(context.toString()
           + " must implement OnFragmentInteractionListener");
  }
 }

 @Override
 public void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);
  outState.putInt(CURR_FILTER, currentFilter);
  outState.putInt("curr_layout", currentLayout);
 }

 private static final String CURR_FILTER = "curr_filter";
 private static final String HIDE_HEADER = "hide_header";
 private static final String LAYOUT_TYPE = "layout_type";
 private static final String FILTERS = "filters";

 /**
  * 4 matches no case in onActivityCreated, so by default both the "see all" button and the filters
  * are shown.
  */
 private int hideHeader = 4;

 private View.OnClickListener filterClickListener = new View.OnClickListener() {
  @Override
  public void onClick(View view) {
   // Tapping the already active filter does nothing, so no reload happens.
   if(currentFilter == filtersLayout.indexOfChild(view)) {
    return;
   }
   Button newFilter = (Button)view;
   newFilter.setActivated(true);
   // The button's index in filtersLayout is used as the index into filters, so the layout must
   // contain only the buttons added by addFilterButtons.
   filtersLayout.getChildAt(currentFilter).setActivated(false);
   currentFilter = filtersLayout.indexOfChild(newFilter);
   loadFilter(currentFilter);
  }
 };

 private void addFilterButtons(congress.CongressItem[] filters, LinearLayout layout) {
  for(int i = 0; i < filters.length; i++) {
   congress.CongressItem filter = filters[i];
   Button filterButton = new Button(
           getActivity(),
           null,
           android.R.attr.borderlessButtonStyle);
   filterButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
   // From API 23 on, the context-free setTextAppearance and themed getColorStateList overloads are
   // used, and older versions use the variants that take a context.
   if(Build.VERSION.SDK_INT >= 23) {
    filterButton.setTextAppearance(android.R.style.TextAppearance_Small);
    filterButton.setTextColor(getResources().getColorStateList(
            R.color.congresses_filters_text_color, null));
   } else {
    filterButton.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
    filterButton.setTextColor(getResources().getColorStateList(
            R.color.congresses_filters_text_color));
   }
   filterButton.setText(filter.getId());
   // Clearing the transformation method shows the label as given instead of the button's all-caps
   // styling.
   filterButton.setTransformationMethod(null);
   LinearLayout.LayoutParams filterButtonParams = new LinearLayout.LayoutParams(
           LinearLayout.LayoutParams.WRAP_CONTENT,
           LinearLayout.LayoutParams.WRAP_CONTENT);
   filterButton.setLayoutParams(filterButtonParams);
   // Marks the restored or default filter as active, so the selection survives recreation.
   if(i == currentFilter) {
    filterButton.setActivated(true);
   } else {
    filterButton.setActivated(false);
   }
   filterButton.setOnClickListener(filterClickListener);
   layout.addView(filterButton);
  }
 }

 @Override
 public void onActivityCreated(Bundle savedInstanceState) {
  super.onActivityCreated(savedInstanceState);
  // 1: no header at all, 2: no filters, 3: no "see all" button
  switch(hideHeader) {
   case 1:
    seeAllButton.setVisibility(View.GONE);
   case 2:
    filtersScrollView.setVisibility(View.GONE);
    break;
   case 3:
    seeAllButton.setVisibility(View.GONE);
    addFilterButtons(filters, filtersLayout);
    break;
   default:
    addFilterButtons(filters, filtersLayout);
  }
  FragmentManager fm = getActivity().getSupportFragmentManager();
  // An existing task fragment is reused, so data loaded before recreation is shown without loading
  // again.
  taskFragment = (CongressListFragment) fm.findFragmentByTag(
          containerViewType + "_task_fragment");
  if(taskFragment == null) {
   taskFragment = new CongressListFragment();
   // The target fragment is set only on a newly created task fragment.
   taskFragment.setTargetFragment(this, 0);
   fm.beginTransaction()
           .add(taskFragment, containerViewType + "_task_fragment")
           .commit();
  }
  // The adapter is created against the task fragment so its counts and rows come straight from the
  // task fragment's items.
  adapter = new CongressesAdapter(taskFragment, this);
  taskFragment.setAdapter(adapter);
  recyclerView.setAdapter(adapter);
  recyclerView.setLayoutManager(createLayoutManager(getContext()));
  recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
   @Override
   public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);
    // Skips paging once everything is loaded or while a load is running, so a scroll never starts
    // a second request.
    if(!taskFragment.allLoaded && !taskFragment.loading) {
     RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
     int lastVisibleItem = 0;
     if(lm instanceof LinearLayoutManager) {
      lastVisibleItem = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
     } else if(lm instanceof GridLayoutManager) {
      lastVisibleItem = ((GridLayoutManager) lm).findLastVisibleItemPosition();
     }
     // With 10 items plus the progress row, the count is 11 and the threshold is 1, so reload
     // starts once position 10, the progress row, becomes visible.
     if(lm.getItemCount() - loadMoreThreshold <= lastVisibleItem) {
      taskFragment.reload(getContext());
     }
    }
   }
  });
  seeAllButton.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    Intent intent = new Intent(getContext(), CongressesSeeAll.class);
    // "See all" opens a separate activity with the same filter array.
    intent.putExtra(FILTERS, filters);
    startActivity(intent);
   }
  });
  // If a load is already under way, only the spinner is shown and the running load's callback
  // fills the list.
  if(!taskFragment.loaded) {
   showLoading();
   if(!taskFragment.isLoading()) {
    taskFragment.startLoading(filters[currentFilter], getContext());
   }
  } else {
   showList();
  }
 }

 @Override
 public void onEmpty() {
  // The context check skips the hint when the callback arrives while this fragment is detached.
  if(getContext() != null) {
   showHint(getContext().getString(R.string.congresses_no_items));
   hideListLoading();
  }
 }

 @Override
 public void onLoaded() {
  // A non-empty result shows the list and tells the host loading is on. An empty one shows the
  // no-items hint and tells the host loading is off.
  if(taskFragment.getItems() != null && !taskFragment.getItems().isEmpty()) {
   adapter.notifyDataSetChanged();
   showList();
   showListLoading();
  } else if(getContext() != null) {
   showHint(getContext().getString(R.string.congresses_no_items));
   hideListLoading();
  }
 }

 @Override
 public void onError(Exception e) {
  if(getContext() != null) {
   // showMessage keeps an already filled list visible and shows the problem text only when there
   // is nothing to show.
   showMessage(getContext().getString(R.string.congresses_problem_text));
  }
 }

 /**
  * Loads the given filter without changing currentFilter or the active button.
  */
 public void applyFilter(congress.CongressItem filter) {
  showLoading();
  taskFragment.startLoading(filter, getContext());
 }

 private void loadFilter(int filter) {
  showLoading();
  taskFragment.startLoading(filters[filter], getContext());
 }

 /**
  * showLoading, showList and showHint each leave exactly one of the spinner, list and hint
  * visible.
  */
 private void showLoading() {
  prompt.setVisibility(View.GONE);
  recyclerView.setVisibility(View.GONE);
  loadingProgressBar.setVisibility(View.VISIBLE);
 }

 private void showList() {
  prompt.setVisibility(View.GONE);
  recyclerView.setVisibility(View.VISIBLE);
  loadingProgressBar.setVisibility(View.GONE);
 }

 private void showHint(String text) {
  prompt.setText(text);
  loadingProgressBar.setVisibility(View.GONE);
  recyclerView.setVisibility(View.GONE);
  prompt.setVisibility(View.VISIBLE);
 }

 private void showMessage(String text) {
  if(taskFragment.items != null &&
          taskFragment.items.size() > 0) {
   showList();
  } else {
   showHint(text);
  }
 }

 @Subscribe
 public void refreshFragment(CongressRefreshEvent event) {
  showLoading();
  taskFragment.startLoading(filters[currentFilter], getContext());
 }

 private RecyclerView.LayoutManager createLayoutManager(Context context) {
  RecyclerView.LayoutManager layoutManager;
  // Must agree with the layout choice in onCreateViewHolder, which also keys on layout type 2.
  switch(getLayoutType()) {
   case 2:
    layoutManager = new LinearLayoutManager(context);
    ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
    break;
   case 1:
    layoutManager = new LinearLayoutManager(context);
    ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
    break;
   default:
    layoutManager = new GridLayoutManager(context, layoutType);
  }
  return layoutManager;
 }

 private void showListLoading() {
  // listener is null after onDetach, so late callbacks reach no host.
  if(listener != null) listener.showListLoading(containerViewType);
 }

 private void hideListLoading() {
  if(listener != null) listener.hideListLoading(containerViewType);
 }

 /**
  * Implemented by the host activity. type is this fragment's containerViewType.
  */
 public interface OnCongressesListener {
  void showListLoading(String type);
  void hideListLoading(String type);
  View getView();
 }
}
