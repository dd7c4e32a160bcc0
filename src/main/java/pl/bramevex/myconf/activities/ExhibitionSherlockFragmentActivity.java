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
import androidx.fragment.app.w_2;

import app.common.CongressFragment;
import app.common.MainActivity;

import agenda.DefaultDetailsFragment;
import agenda.ExhibitionStandsFragment;
import agenda.ExhibitionsFragment;

import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import licences.LicenceDialogBuilder;
import licences.LicenceOptions;

import loaders.ExhibitionLoader;

import navigation.FragmentHost;

import pl.bramevex.euromit2023.R;

public class ExhibitionSherlockFragmentActivity extends MainActivity implements LoaderManager.LoaderCallbacks<Boolean>, FragmentHost {

    enum Tab {
        INFO, STANDS
    }
    
    public androidx.appcompat.app.a_2 actionBar2;

    private CongressFragment activeFragment;
    /**
     * Per-tab back stacks of fragment tags, used only in tab mode (no stands layout). It is null
     * in the two-pane layout, and later code uses that null to tell the modes apart.
     */
    private HashMap<Tab, Stack<String>> tabStacks;
    private int selectedTab = 0;
    LinearLayout standsLayout;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exhibition_fragment_activity);

        actionBar2 = Q();

		setupToolbar(getString(R.string.main_app_tabs_view_button_exhibition)
				, R.drawable.exhibition_toolbar_icon_merge);

		standsLayout = (LinearLayout) findViewById(R.id.exhibition_stands_fragment_layout);

        // A null standsLayout means the single-pane layout. That layout uses action-bar tabs, and
        // a STANDS tab is added only after the loader reports stands.
        if (standsLayout == null) {
            
            // tab navigation mode
            actionBar2.H(2);
            
                if (savedInstanceState != null) {
                    HashMap<Tab, Stack<String>> stacks = (HashMap<Tab, Stack<String>>) savedInstanceState.getSerializable("stacks");

                    // The restored map is copied into fresh Stack instances per tab. If the saved
                    // bundle had no "stacks", tabStacks stays null and the activity behaves as in
                    // the two-pane layout.
                    if(stacks != null) {
                        tabStacks = new HashMap<Tab, Stack<String>>();
                        for(Tab key : stacks.keySet()) {
                            Stack<String> stack = new Stack<String>();
                            stack.addAll(stacks.get(key));
                            tabStacks.put(key, stack);
                        }
                    }
                    
                } else {
                    tabStacks = new HashMap<Tab, Stack<String>>();
                    tabStacks.put(Tab.INFO, new Stack<String>());
                    tabStacks.put(Tab.STANDS, new Stack<String>());
                }

            // Loader 11 runs ExhibitionLoader. Its Boolean result decides whether stands are
            // shown.
            this.getLoaderManager().initLoader(11, null, this);

            // Add tabs using action bar
            androidx.appcompat.app.a_2.c_2 tab = actionBar2.s().i(Tab.INFO);
            tab.j(getString(R.string.exhibition_tabs_view_button_info));
            tab.h(new TabSwitchListener());
            actionBar2.h(tab, false);

        } else {
            final ExhibitionsFragment fragment = new ExhibitionsFragment();
            H().m().r(R.id.exhibition_info_fragment, fragment).j();
            this.getLoaderManager().initLoader(11, null, this);

            H().f0();
            
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationsEnabled = true;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		
		if(!getCongress().isCustomApp()) {
			inflater.inflate(R.menu.main_app_menu, menu);
		} else {
			inflater.inflate(R.menu.custom_app_menu, menu);
		}
		
		return true;
	}
	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean hasStands) {
        if (standsLayout == null) {
            // A null or false result counts as no stands.
            if (actionBar2 != null && hasStands != null && hasStands) {
                // Add tabs using action bar
                androidx.appcompat.app.a_2.c_2 tab = actionBar2.s().i(Tab.STANDS);
                tab.j(getString(R.string.exhibition_tabs_view_button_stands));
                tab.h(new TabSwitchListener());
                // The STANDS tab is added with the selection flag true.
                actionBar2.h(tab, true);
            } else {
                // Without stands, the first tab is reselected.
                actionBar2.y(actionBar2.p(0));
            }
        } else {
            if (actionBar2 != null && hasStands != null && hasStands) {
                final ExhibitionStandsFragment fragment = new ExhibitionStandsFragment();
                standsLayout.setVisibility(View.VISIBLE);
                H().m().r(R.id.exhibition_stands_fragment, fragment).j();
            } else {
                LinearLayout venueParent = (LinearLayout) findViewById(R.id.exhibition_venue_map_frame);
                // Without stands, the stands pane stays hidden. Setting the weight sum to 1.0 lets
                // the remaining pane fill the frame.
                venueParent.setWeightSum(1.0f);
            }
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Custom tab handling applies only when the fragment back stack is empty. Otherwise the
		// default handling pops it.
		if (keyCode == KeyEvent.KEYCODE_BACK && H().n0() == 0) {

			if (drawerLayout.D(drawerMenu)) {
				drawerLayout.f(drawerMenu);
				return true;
			}

			if (tabStacks != null) {
				androidx.appcompat.app.a_2.c_2 tab = Q().o();
				Stack<String> stack = tabStacks.get(tab.e());

				// A stack of size 1 holds only the tab's root fragment, so back leaves for the
				// agenda instead of emptying the tab.
				if (stack.size() < 2) {
					// nothing left to pop in this tab, go back to the agenda
					Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
					intent.putExtra(MainActivity.CURRENT_CONGRESS_KEY, getCongress().getCongressId());
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					finish();
				} else {
					// The top fragment is removed and the one beneath it is shown again, in one
					// transaction.
					String top = stack.pop();
					w_2 ft = H().m();
					Fragment f = H().j0(top);
					if (f != null) {
						ft.q(f);
					}
					showTopFragment(stack, ft);
					ft.j();
				}
				return true;
			}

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
	
				isInForeground=true;
				notificationManager.cancelAll();
				
				finish();
				
				break;
	
			case R.id.menuLicences:
				new LicenceDialogBuilder()
	    			.setAutoDetect(true)
		    		.setLicenseShown(true)
		    		.setToolbarStyle(LicenceOptions.ToolbarStyle.LIGHT_DARK_TOOLBAR)
		    		.setFields(pl.bramevex.myconf.R.string.class.getFields())
		    		.show(this);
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
	
   private class TabSwitchListener implements androidx.appcompat.app.a_2.d_2 {

        private void popTabsAbove(
                androidx.appcompat.app.a_2.c_2 tab,
                w_2 ft, Stack<String> stack)
        {
            // Stops at size 1 so the tab's root fragment survives. H().f0() then runs pending
            // transactions immediately.
            while(stack.size() > 1) {
                String tagToPop = stack.pop();
                Fragment fragToPop = H().j0(tagToPop);
                if(fragToPop != null) {
                    ft.q(fragToPop);
                }
            }
            H().f0();
        }

        // clears the tab's stack and removes its remaining fragment
        @Override
        public void a(
                androidx.appcompat.app.a_2.c_2 tab, w_2 ft)
        {
            Stack<String> stack = tabStacks.get(tab.e());

            popTabsAbove(tab, ft, stack);// remove other than the first
            // remove the remaining fragment of this tab
            String top = stack.pop();
            Fragment f = H().j0(top);
            if(f != null) {
                ft.q(f);
            }
        }


        // goes back to the first fragment of the tab
        @Override
        public void b(
                androidx.appcompat.app.a_2.c_2 tab, w_2 ft)
        {
        	
        	// Reselecting a tab resets updateInProgress and returns the tab to its root fragment.
        	updateInProgress = false;
        	
            Stack<String> stack = tabStacks.get(tab.e());

            popTabsAbove(tab, ft, stack);// remove other than the first
            showTopFragment(stack, ft);//show top
            
		}

        // creates the tab's first fragment or shows its top one
        @Override
        public void c(
                androidx.appcompat.app.a_2.c_2 tab, w_2 ft)
        {
        	
            if (activeFragment != null) {
            	activeFragment.setInitialized(true);
            }
            
            Stack<String> stack = tabStacks.get(tab.e());
            
            // The first selection creates the root fragment. Later selections only reshow the
            // current top, which an unselect detached or removed.
            if(stack.isEmpty()) {
                final Fragment fragment;
                switch((Tab) tab.e()) {
                    case INFO:
                        fragment = Fragment.i0(ExhibitionSherlockFragmentActivity.this,
                                ExhibitionsFragment.class.getName());
                        break;
                    case STANDS:
                        fragment = Fragment.i0(ExhibitionSherlockFragmentActivity.this,
                                ExhibitionStandsFragment.class.getName());
                        fragment.S1(true);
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

   private void showTopFragment(Stack<String> stack, w_2 ft)
   {
       String top = stack.peek();
       Fragment f = H().j0(top);
       if(f != null) {
           ft.h(f);
       }
   }

   private void addTabFragment(final Fragment fragment,
           Stack<String> stack, w_2 ft)
   {
       // A random UUID tag makes each fragment findable by H().j0 even when the same class is
       // added twice.
       String tag = UUID.randomUUID().toString();
       ft.c(android.R.id.tabcontent, fragment, tag);
       stack.push(tag);
   }

   /**
    * Pushes a new fragment onto the current tab. The previous top is hidden via ft.m rather than
    * removed, so back can show it again.
    */
   private void replaceTabFragment(Fragment fragment)
   {
       androidx.appcompat.app.a_2.c_2 tab = Q().o();
       Stack<String> stack = tabStacks.get(tab.e());
       w_2 ft = H().m();
       String top = stack.peek();
       Fragment f = H().j0(top);
       if(f != null){
           ft.m(f);
       }
       
       addTabFragment(fragment, stack, ft);
       ft.j();
   }
   
   
   @Override
   public void addFragment(int containerViewId, Fragment fragment, Integer transit, String tag) {
       // In tab mode, containerViewId, transit and tag are ignored, and the fragment goes onto the
       // current tab's stack.
       if(tabStacks != null) {
           replaceTabFragment(fragment);
       } else {
           w_2 ft = H().m();

           FrameLayout lay = (FrameLayout) findViewById(R.id.exhibition_stands_fragment);

           // With no stands frame, fragments go into the tab content. Detail and congress
           // fragments get no back-stack tag; others are tagged "Child".
           if(lay == null) {
               containerViewId = android.R.id.tabcontent;
               if(!(fragment instanceof DefaultDetailsFragment) && !(fragment instanceof CongressFragment)) {
                   tag = "Child";
               } else {
                   tag = null;
               }
           }
           ft.r(containerViewId, fragment);
           if(transit != null) {
               ft.v(transit.intValue());
           }
           if(tag != null) {
               ft.g(tag);
           }

           ft.j();
           H().f0();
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
			int mode = Q().m();
			// tab navigation mode
			if(mode == 2) {
				int ntab = savedInstanceState.getInt("tab", 0);
				selectedTab = ntab;
				int ctab = Q().n();
				if(ntab != ctab) {
					Q().I(ntab);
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
			 int tab = Q().n();
		     outState.putInt("tab", tab);
		     // The stacks are saved so that onCreate can rebuild them and fragments stay reachable
		     // by tag after recreation.
		     outState.putSerializable("stacks", tabStacks);
		}
	}
	
	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		return new ExhibitionLoader(this, getCongress());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
}
