/*
 * Shows a congress's exhibition screens in one of two layouts, chosen by whether the stands
 * container exists. Without it, the action bar runs in tab mode with INFO and STANDS tabs, and
 * each tab keeps a stack of fragment tags in tabStacks. In that mode replaceFragment pushes onto
 * the selected tab's stack, back pops it, and the stacks are saved and restored across recreation.
 * With the stands container, info and stands fragments sit side by side and replaceFragment does
 * plain replace transactions. In both layouts loader 11 reports whether stands exist, and only
 * then does onLoadFinished add the STANDS tab or fill the stands pane. Back with nothing left to
 * pop opens the agenda screen and finishes.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;

import app.common.CongressFragment;
import app.common.MainActivity;

import agenda.DefaultDetailsFragment;
import agenda.ExhibitionStandsFragment;
import agenda.ExhibitionsFragment;

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;


import loaders.ExhibitionLoader;

import navigation.FragmentHost;

import pl.bramevex.euromit2023.R;

public class ExhibitionSherlockFragmentActivity extends MainActivity implements LoaderManager.LoaderCallbacks<Boolean>, FragmentHost {

    /**
     * Each Tab value is set as an action bar tab's tag and then used as the key into tabStacks.
     */
    enum Tab {
        INFO, STANDS
    }
    
    public ActionBar actionBar2;

    private CongressFragment activeFragment;
    /**
     * For each tab, the bottom tag is the tab's root fragment and the top tag is the visible one.
     * The map stays null in the two-pane layout, which is how onKeyDown, replaceFragment and the
     * state methods tell the layouts apart.
     */
    private HashMap<Tab, Stack<String>> tabStacks;
    private int selectedTab = 0;
    LinearLayout standsLayout;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exhibition_fragment_activity);

        actionBar2 = getSupportActionBar();

		setupDrawer(getString(R.string.main_app_tabs_view_button_exhibition)
				, R.drawable.exhibition_toolbar_icon_merge);

		standsLayout = (LinearLayout) findViewById(R.id.exhibition_stands_fragment_layout);

        // A null stands layout means the single-pane layout, which uses tabs.
        if (standsLayout == null) {
            
            // tab navigation mode
            actionBar2.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            
                if (savedInstanceState != null) {
                    // Reads back the map written under "stacks" by onSaveInstanceState.
                    HashMap<Tab, Stack<String>> stacks = (HashMap<Tab, Stack<String>>) savedInstanceState.getSerializable("stacks");

                    // The restored map is copied into fresh Stack instances per tab. If the saved
                    // bundle had no "stacks", empty stacks are created for each tab.
                    if(stacks != null) {
                        tabStacks = new HashMap<Tab, Stack<String>>();
                        for(Tab key : stacks.keySet()) {
                            Stack<String> stack = new Stack<String>();
                            stack.addAll(stacks.get(key));
                            tabStacks.put(key, stack);
                        }
                    } else {
                        tabStacks = new HashMap<Tab, Stack<String>>();
                        tabStacks.put(Tab.INFO, new Stack<String>());
                        tabStacks.put(Tab.STANDS, new Stack<String>());
                    }
                    
                } else {
                    tabStacks = new HashMap<Tab, Stack<String>>();
                    tabStacks.put(Tab.INFO, new Stack<String>());
                    tabStacks.put(Tab.STANDS, new Stack<String>());
                }

            // The result of loader 11 decides in onLoadFinished whether a STANDS tab is added.
            this.getLoaderManager().initLoader(11, null, this);

            // Add tabs using action bar
            ActionBar.Tab tab = actionBar2.newTab().setTag(Tab.INFO);
            tab.setText(getString(R.string.exhibition_tabs_view_button_info));
            tab.setTabListener(new TabSwitchListener());
            // The INFO tab is added without being selected; onLoadFinished later selects either
            // the new STANDS tab or the tab at index 0.
            actionBar2.addTab(tab, false);

        } else {
            // In the two-pane layout the info pane is filled at once, while the stands pane waits
            // for the loader.
            final ExhibitionsFragment fragment = new ExhibitionsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.exhibition_info_fragment, fragment).commit();
            this.getLoaderManager().initLoader(11, null, this);

            // Running pending transactions here puts the info fragment in place before onCreate
            // returns.
            getSupportFragmentManager().executePendingTransactions();
            
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationsEnabled is set here and in onResume, and cleared in onPause.
        notificationsEnabled = true;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		
		// Dedicated congresses get the custom menu instead of the main one.
		if(!getCongress().isDedicated()) {
			inflater.inflate(R.menu.main_app_menu, menu);
		} else {
			inflater.inflate(R.menu.custom_app_menu, menu);
		}
		
		return true;
	}
	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean hasStands) {
        if (standsLayout == null) {
            // hasStands is a Boolean that may be null; null and false are handled alike.
            if (actionBar2 != null && hasStands != null && hasStands) {
                // Add tabs using action bar
                ActionBar.Tab tab = actionBar2.newTab().setTag(Tab.STANDS);
                tab.setText(getString(R.string.exhibition_tabs_view_button_stands));
                tab.setTabListener(new TabSwitchListener());
                // Adding STANDS with select=true switches to it, so a congress with stands opens
                // on the stands tab.
                actionBar2.addTab(tab, true);
            } else {
                // Without stands, tab 0 (INFO) is selected, and its onTabSelected creates the root
                // fragment from an empty stack.
                actionBar2.selectTab(actionBar2.getTabAt(0));
            }
        } else {
            if (actionBar2 != null && hasStands != null && hasStands) {
                final ExhibitionStandsFragment fragment = new ExhibitionStandsFragment();
                standsLayout.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction().replace(R.id.exhibition_stands_fragment, fragment).commit();
            } else {
                LinearLayout venueParent = (LinearLayout) findViewById(R.id.exhibition_venue_map_frame);
                // Without stands, only the venue frame's weight sum is changed, to 1.0; the stands
                // pane is left as the layout defines it.
                venueParent.setWeightSum(1.0f);
            }
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here only while the fragment manager's own back stack is empty; entries
		// added by the two-pane replaceFragment reach super instead.
		if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {

			if (drawerLayout.isDrawerOpen(drawerMenu)) {
				drawerLayout.closeDrawer(drawerMenu);
				return true;
			}

			if (tabStacks != null && getSupportActionBar().getSelectedTab() != null) {
				ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
				Stack<String> stack = tabStacks.get(tab.getTag());

				// Size 1 means only the tab root is showing. For example, stack [root, detail]
				// pops detail, removes its fragment and attaches root, while stack [root] leaves
				// for the agenda.
				if (stack.size() < 2) {
					// nothing left to pop in this tab, go back to the agenda
					Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
					intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					finish();
				} else {
					String top = stack.pop();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					Fragment f = getSupportFragmentManager().findFragmentByTag(top);
					if (f != null) {
						ft.remove(f);
					}
					showTopFragment(stack, ft);
					ft.commit();
				}
				return true;
			}

			// This path is reached in the two-pane layout, where tabStacks is null, or when no tab
			// is selected.
			Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
			intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The switch handles only these ids, yet the method returns true for every item.
		super.onOptionsItemSelected(item);

		Intent intent;
		
		switch (item.getItemId()) {
		
			case R.id.menuAbout:
				
				intent = new Intent(getApplicationContext(), AboutView.class);
				startActivity(intent);
				
				break;
				
			case R.id.menuCheckUpdate:
				Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
				checkForUpdates();
				break;
	
			case R.id.menuCongressInfo:
				intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
				intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
				startActivity(intent);
				break;
			
			case R.id.menuCongresses:
	
				intent = new Intent(getApplicationContext(), CongressManager.class);
				startActivity(intent);
	
				// isInForeground is set and all notifications are cleared before this activity
				// finishes on the way to the congress list.
				isInForeground=true;
				notificationManager.cancelAll();
				
				finish();
				
				break;
	
			case R.id.menuLicences:
				showLicences();
				break;
	
			case R.id.menuRateApp:
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.google_play_store_c4me_url))));
				} catch (ActivityNotFoundException e) {
					// No Market Installed
					
					e.printStackTrace();
				}
				
				break;
	
			case R.id.menuSettings:
				intent = new Intent(getApplicationContext(), Preferences.class);
				intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
				startActivity(intent);
				break;
		}
		
		return true;
	}
    
	@Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }
	
   private class TabSwitchListener implements ActionBar.TabListener {

        /**
         * Pops every tag above the tab root and queues removal of each fragment still found by
         * that tag in the caller's transaction ft.
         */
        private void popTabsAbove(
                ActionBar.Tab tab,
                FragmentTransaction ft, Stack<String> stack)
        {
            // Stops at size 1 so the tab's root fragment survives. executePendingTransactions() then
            // runs pending transactions immediately.
            while(stack.size() > 1) {
                String tagToPop = stack.pop();
                Fragment fragToPop = getSupportFragmentManager().findFragmentByTag(tagToPop);
                if(fragToPop != null) {
                    ft.remove(fragToPop);
                }
            }
            getSupportFragmentManager().executePendingTransactions();
        }

        // clears the tab's stack and removes its remaining fragment
        @Override
        public void onTabUnselected(
                ActionBar.Tab tab, FragmentTransaction ft)
        {
            // The stack ends up completely empty, so the next onTabSelected on this tab builds a
            // fresh root. For example, [root, a, b] loses b and a in popTabsAbove and then root
            // here.
            Stack<String> stack = tabStacks.get(tab.getTag());

            popTabsAbove(tab, ft, stack);// remove other than the first
            // remove the remaining fragment of this tab
            String top = stack.pop();
            Fragment f = getSupportFragmentManager().findFragmentByTag(top);
            if(f != null) {
                ft.remove(f);
            }
        }


        // goes back to the first fragment of the tab
        @Override
        public void onTabReselected(
                ActionBar.Tab tab, FragmentTransaction ft)
        {
        	
        	// The inherited updateInProgress flag is cleared each time the tab already shown is
        	// tapped again.
        	updateInProgress = false;
        	
            Stack<String> stack = tabStacks.get(tab.getTag());

            popTabsAbove(tab, ft, stack);// remove other than the first
            showTopFragment(stack, ft);//show top
            
		}

        // creates the tab's first fragment or shows its top one
        @Override
        public void onTabSelected(
                ActionBar.Tab tab, FragmentTransaction ft)
        {
        	
            if (activeFragment != null) {
            	activeFragment.setInitialized(true);
            }
            
            Stack<String> stack = tabStacks.get(tab.getTag());
            
            // An empty stack means the tab has not been shown yet or was emptied by
            // onTabUnselected.
            if(stack.isEmpty()) {
                final Fragment fragment;
                switch((Tab) tab.getTag()) {
                    case INFO:
                        fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this,
                                ExhibitionsFragment.class.getName());
                        break;
                    case STANDS:
                        fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this,
                                ExhibitionStandsFragment.class.getName());
                        // Only the stands fragment is retained across configuration changes.
                        fragment.setRetainInstance(true);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown tab");
                }

                addTabFragment(fragment, stack, ft);
            }else{
                showTopFragment(stack, ft);
            }
            
        }
    }

   private void showTopFragment(Stack<String> stack, FragmentTransaction ft)
   {
       // peek needs a non-empty stack, since java.util.Stack throws EmptyStackException otherwise.
       // Each caller reaches this with at least one tag left.
       String top = stack.peek();
       Fragment f = getSupportFragmentManager().findFragmentByTag(top);
       if(f != null) {
           // attach undoes the detach done in replaceTabFragment, so the fragment's view is shown
           // again.
           ft.attach(f);
       }
   }

   private void addTabFragment(final Fragment fragment,
           Stack<String> stack, FragmentTransaction ft)
   {
       // A random UUID tag makes each fragment findable by tag even when the same class is
       // added twice.
       String tag = UUID.randomUUID().toString();
       // All tab fragments are added to the same tabcontent container.
       ft.add(android.R.id.tabcontent, fragment, tag);
       stack.push(tag);
   }

   /**
    * Pushes a new fragment onto the current tab. The previous top is detached rather than
    * removed, so back can show it again.
    */
   private void replaceTabFragment(Fragment fragment)
   {
       ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
       Stack<String> stack = tabStacks.get(tab.getTag());
       FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
       // The current top is detached rather than removed, so it stays in the fragment manager
       // under its tag, where showTopFragment finds it after back.
       String top = stack.peek();
       Fragment f = getSupportFragmentManager().findFragmentByTag(top);
       if(f != null){
           ft.detach(f);
       }
       
       addTabFragment(fragment, stack, ft);
       ft.commit();
   }
   
   
   @Override
   public void replaceFragment(int containerViewId, Fragment fragment, Integer transit, String tag) {
       // In tab mode containerViewId, transit and tag are ignored, and the fragment is pushed onto
       // the selected tab's stack.
       if(tabStacks != null) {
           replaceTabFragment(fragment);
       } else {
           FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

           FrameLayout lay = (FrameLayout) findViewById(R.id.exhibition_stands_fragment);

           // Without the stands frame, the fragment goes into tabcontent. Most fragments get the
           // back stack name "Child", while DefaultDetailsFragment and CongressFragment instances
           // get no back stack entry, so back does not undo their replace.
           if(lay == null) {
               containerViewId = android.R.id.tabcontent;
               if(!(fragment instanceof DefaultDetailsFragment) && !(fragment instanceof CongressFragment)) {
                   tag = "Child";
               } else {
                   tag = null;
               }
           }
           ft.replace(containerViewId, fragment);
           if(transit != null) {
               ft.setTransition(transit.intValue());
           }
           if(tag != null) {
               ft.addToBackStack(tag);
           }

           ft.commit();
           // Pending transactions run at once, so the new fragment is in place when this returns.
           getSupportFragmentManager().executePendingTransactions();
       }
   }

	@Override
	protected void onPause() {
		super.onPause();
		notificationsEnabled = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(tabStacks != null) {
			int mode = getSupportActionBar().getNavigationMode();
			// tab navigation mode
			if(mode == 2) {
				// The saved index defaults to 0, and it is applied only when it differs from the
				// currently selected index.
				int ntab = savedInstanceState.getInt("tab", 0);
				selectedTab = ntab;
				int ctab = getSupportActionBar().getSelectedNavigationIndex();
				if(ntab != ctab) {
					getSupportActionBar().setSelectedNavigationItem(ntab);
				}
			}
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		notificationsEnabled = true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(tabStacks != null) {
			 int tab = getSupportActionBar().getSelectedNavigationIndex();
		     outState.putInt("tab", tab);
		     // HashMap and Stack are Serializable, so the stacks travel in the bundle, and
		     // onCreate copies them back into fresh Stack objects.
		     outState.putSerializable("stacks", tabStacks);
		}
	}
	
	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		// The loader gets the current congress selection and delivers the Boolean that
		// onLoadFinished uses.
		return new ExhibitionLoader(this, getCongress());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
}
