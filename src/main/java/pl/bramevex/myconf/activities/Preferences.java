/*
 * Shows the app's preference screen from R.xml.preferencesmyconf, tailored to the congress that
 * getCongress resolves from the intent extra or the stored "current_congress" preferences.
 * onCreate removes the b2match, stats and chat entries unless the congress parameters turn them
 * on, and otherwise attaches click listeners that open the matching dialog activities. The stats
 * dialog comes back through onActivityResult with request code 1, which refreshes the stats
 * summary. Static helpers read and write single values in the default shared preferences so other
 * screens can use them without this activity.
 */
package pl.bramevex.myconf.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import app.common.CongressProvider;
import app.common.MainActivity;

import java.util.Hashtable;

import data.congress.Congress;

import pl.bramevex.euromit2023.R;

import app.prefs.CongressSelection;
import app.prefs.PreferencesStore;

/**
 * Activity that lets the user set different kinds of preferences.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements CongressProvider
{

	// ==========================================================================
	// Class fields
	// ==========================================================================

	private Congress currentCongressData;
	
	/**
	 * Loaded on the first getCongress call and reused for later calls.
	 */
	private Hashtable<Integer, Congress> congresses;

	/**
	 * Keys of entries in the XML loaded by onCreate; changeTimeZoneKey equals the key the static
	 * time-zone helpers use.
	 */
	private final String b2MatchPreferenceKey = "b2match_preference";
	private final String statsPreferenceKey = "stats_preference";
	private final String chatNicknamePreferenceKey = "chat_nickname_preference";
	private final String changeTimeZoneKey = "change_time_zone";


	// ==========================================================================
	// Public static methods
	// ==========================================================================

	/**
	 * Saves My Agenda Key that is used to synchronize all mobile devices.
	 * 
	 * @param context
	 *            available context of calling activity
	 * @param myAgendaKey
	 *            key that should be common for all mobile devices that use My Agenda functionality
	 * @return <i>true</i> if no exception occurred, <i>false</i> otherwise
	 */
	public static boolean saveMyAgendaKey(Context context, String myAgendaKey)
	{
		// Stays false if getting the preferences or writing throws; commit writes synchronously
		// before the method returns.
		boolean result = false;

		try
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString(context.getString(R.string.my_agenda_key_prefs), myAgendaKey);
			edit.commit();
			result = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Saves Change time zone settings
	 * 
	 */
	
	public static void setChangeTimeZone(Context context, Boolean changetTimeZone)
	{

		try
		{
			// Uses the literal "change_time_zone", the same key getChangeTimeZone reads with a
			// default of false.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean("change_time_zone", changetTimeZone);
			edit.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


	}
	
	@Override
	public CongressSelection getCongress()
	{
		// The id is resolved in two steps: the intent extra CURRENT_CONGRESS_KEY wins, and only
		// without it is "congressId" from the private "current_congress" file used, itself
		// defaulting to -1. An intent carrying 7 gives congress 7 whatever is stored; no extra and
		// a stored 3 gives congress 3.
		SharedPreferences sp = getApplicationContext().getSharedPreferences("current_congress", Context.MODE_PRIVATE);
		
		int fallbackCongressId = -1;  
		
		if (sp != null)
			fallbackCongressId = sp.getInt("congressId", -1);
				
		
			
		if (congresses == null)
			congresses = PreferencesStore.loadCongresses(getApplicationContext());

		int congressId =  getIntent().getIntExtra(MainActivity.CURRENT_CONGRESS_KEY,
				fallbackCongressId);

		// The id must be a key of the loaded table; the returned selection carries the congress
		// object and the id read back from it.
		Congress congress = congresses.get(congressId);

		CongressSelection cs = new CongressSelection();
		cs.setCongressId(congress.getId());
		cs.setCongress(congress);
		
		return cs;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 1 is the one the stats listener passes to startActivityForResult; the summary is
		// re-read whatever resultCode comes back, so it reflects any change the dialog stored.
		if (requestCode == 1)
			try
			{
				Preference statsPref = findPreference(statsPreferenceKey);

				if (PreferencesStore.isStatsEnabled(getApplicationContext(), currentCongressData.getName()))
				{
					statsPref.setSummary(R.string.stats_enabled_label);
				}
				else
				{
					statsPref.setSummary(R.string.stats_disabled_label);
				}
			}
			catch (Exception e)
			{
			}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencesmyconf);

		// Each feature block below has its own catch, so a failure in one, such as a missing
		// entry, still lets the others run.
		currentCongressData = getCongress().getCongress();

			try
			{
				Preference b2matchPref = findPreference(b2MatchPreferenceKey);

				// The entry stays only when parameter "b2match" equals "true"; otherwise it is
				// removed from the "synchronize_cat_key" category.
				if (currentCongressData.getParameters() != null
						&& currentCongressData.getParameters().containsKey("b2match")
						&& currentCongressData.getParameters().get("b2match").equals("true"))
				{

					b2matchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						public boolean onPreferenceClick(Preference preference)
						{

							Intent b2MatchActivityIntent = new Intent(getApplicationContext(),
									B2MatchAccountDialog.class);

							// Name and congress id tell the account dialog which congress it
							// serves.
							b2MatchActivityIntent.putExtra("cName", currentCongressData.getName());
							
							b2MatchActivityIntent.putExtra(MainActivity.CURRENT_CONGRESS_KEY,
									getCongress().getCongressId());

							startActivity(b2MatchActivityIntent);
							return true;
						}
					});
				}
		else
		{
			PreferenceGroup synchronizeCategory = (PreferenceGroup) findPreference("synchronize_cat_key");
			synchronizeCategory.removePreference(b2matchPref);
		}
		}
		catch (Exception e)
		{
		}

		try
			{
				Preference statsPref = findPreference(statsPreferenceKey);

				// Stats is switched on by the value "on", not "true". The inner catch keeps the
				// click listener attached even if reading the stored state fails.
				if (currentCongressData.getParameters() != null
						&& currentCongressData.getParameters().containsKey("stats")
						&& currentCongressData.getParameters().get("stats").equals("on"))
				{
					try
					{
						if (PreferencesStore.isStatsEnabled(getApplicationContext(), currentCongressData.getName()))
						{
							statsPref.setSummary(R.string.stats_enabled_label);
						}
						else
						{
							statsPref.setSummary(R.string.stats_disabled_label);
						}
					}
					catch (Exception e)
					{
					}

					statsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						public boolean onPreferenceClick(Preference preference)
						{

							Intent statsQuestionDialogIntent = new Intent(getApplicationContext(),
									StatsQuestionDialog.class);

							statsQuestionDialogIntent.putExtra("cName", currentCongressData.getName());
							startActivityForResult(statsQuestionDialogIntent, 1);
							return true;
						}
					});
				}
				else
				{
					PreferenceGroup synchronizeCategory = (PreferenceGroup) findPreference("synchronize_cat_key");
					synchronizeCategory.removePreference(statsPref);
				}
			}
			catch (Exception e)
			{
			}

			try
			{
				Preference chatNickNamePreference = findPreference(chatNicknamePreferenceKey);

				// Since && binds tighter than ||, this reads: parameters exist and (s_chat is
				// "true" or p_chat is "true"). With only p_chat "true" the nickname entry stays;
				// with neither, the entry and its whole "chat_cat_key" category are removed.
				if (currentCongressData.getParameters() != null
						&& (currentCongressData.getParameters().containsKey("s_chat")
								&& currentCongressData.getParameters().get("s_chat").equals("true") || currentCongressData
								.getParameters()
								.containsKey("p_chat") && currentCongressData.getParameters().get("p_chat").equals("true")))
				{

					chatNickNamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
					{
						public boolean onPreferenceClick(Preference preference)
						{

							Intent chatNicknameDialogIntent = new Intent(getApplicationContext(),
									ChatAccountDialog.class);

							startActivity(chatNicknameDialogIntent);
							return true;
						}
					});
				}
				else
				{
					PreferenceGroup chatCategory = (PreferenceGroup) findPreference("chat_cat_key");
					chatCategory.removePreference(chatNickNamePreference);
					getPreferenceScreen().removePreference(chatCategory);

				}
			}
			catch (Exception e)
			{
			}


		try
		{
			Preference changeTimeZonePreference = findPreference(changeTimeZoneKey);

			// Each click copies the switch state into "change_time_zone"; returning true marks the
			// click handled.
			changeTimeZonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{

						if (((SwitchPreference) preference).isChecked())
		                 Preferences.setChangeTimeZone(getApplicationContext(), true);
		                else
		                Preferences.setChangeTimeZone(getApplicationContext(), false);

						return true;
				}
				
			
});
			
			
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Indicates whether user enabled automatic updates (in main tab activity).
	 * 
	 * @param context
	 *            available context of calling activity
	 * @return true if auto update is enabled, false otherwise
	 */
	public static boolean isAutoUpdateEnabled(Context context)
	{
		// Auto update counts as on until the user turns it off.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("auto_update", true);
	}

	/**
	 * Checks <b>Add to calendar</b> settings.
	 * 
	 */
	public static String getAddToCalSetting(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "0" when no value was ever stored.
		return sharedPreferences.getString("add_to_cal", "0");
	}

	/**
	 * Checks <b>ChangeTimeZone</b> settings.
	 * 
	 */
	public static Boolean getChangeTimeZone(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("change_time_zone", false);
	}



}
