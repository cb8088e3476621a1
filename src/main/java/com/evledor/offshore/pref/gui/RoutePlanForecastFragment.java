/*
 * Builds and maintains an Android preference screen for a route's start time, optimisation, route
 * settings, currents and advanced adjustments, and shapes it by the current routing mode. When the
 * preferences are rebuilt, addDynamicPreferences runs a fixed chain of per-group update methods
 * under a static lock and stops at the first group that fails; change listeners are attached only
 * when the whole chain succeeds. Each listener writes the new value through
 * SettingsManager.addSettingNative and then posts a refresh of the affected group on the
 * fragment's handler, so the screen is rebuilt from stored settings rather than from the widget.
 * The start time stays consistent across the lifecycle: it is reset to "now" when already past on
 * ready and on stop, and the date and time pickers are written back to settings when the fragment
 * stops. The listenersAdded flag pairs the attach step with removePreferenceListeners, so
 * listeners are cleared once per attach.
 */
package com.evledor.offshore.pref.gui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.pref.widget.PWXCheckBoxPreference;
import com.evledor.mobile.android.pref.widget.PWXDatePreference;
import com.evledor.mobile.android.pref.widget.PWXEditNumberPreference;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;
import com.evledor.mobile.android.pref.widget.PWXListPreference;
import com.evledor.mobile.android.pref.widget.PWXTimePreference;
import com.evledor.mobile.android.route.RouteStartTime;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.offshore.R;
import com.evledor.offshore.ported.AppDelegate;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;

/**
 * Its overrides hook into PWPreferenceFragmentBase; the state they act on lives in SettingsManager
 * and RouteStartTime rather than in fields, apart from listenersAdded.
 */
public class RoutePlanForecastFragment extends PWPreferenceFragmentBase {

	// public/protected ------------------------

    public static final String TAG = "RoutePlanForecastFragment";



	@Override
    protected String getPreferenceXmlName() {
        return("routeplanforecast_prefs"); //report the name of the settings xml
    }
	
	
	@Override
    protected void onPreferencesRebuilt() {
        // The lock is static, so preference rebuilds are serialised across every instance of this
        // fragment, not just this one; the listener attach below also runs inside it.
        synchronized (dynamicPrefsLock) {
            // addDynamicPreferences returns true only when every group in its chain updated, so a
            // half-built screen never gets change handlers.
            if (addDynamicPreferences()) {
                //prefs were added, so listen for their changes
                markListenerRemovalNeeded();
            }
            else {
                // The chain stopped at the first failing group, so the groups after it were not
                // refreshed on this rebuild.
                CLogger.logAtPriority(TAG, Log.ERROR, "buildDynamicPrefsForFragment -- "
                        + "problem adding prefs (no listeners added either)");
            }
        }
        
        return;
    }


	@Override
	protected void onPreferencesReady() {
		// On readiness a start time already in the past is replaced by the current time and the
		// start-now setting is set to true, without a message; a future start is left alone.
		resetStartTimeIfPast(true, false); //false --> don't tell user
	}


	@Override
	protected void markListenerRemovalNeeded() {
		// The prefix is reused by every listener below, both in its debug log line and as the
		// source label handed to SettingsManager.addSettingNative.
		final String fname2 = TAG + ".addPreferenceListeners -- ";

		// The super call comes before any early return below, so it runs even when no listener can
		// be attached.
		super.markListenerRemovalNeeded();

		// Null when there is no settings activity or when it is not a RoutePlanForecastSettings,
		// since the failed cast is caught in getRoutePlanForecastSettings.
		if (getRoutePlanForecastSettings() == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "activity was null! EXITING");
			return;
		}

		// Each listener captures this handler to post its refresh; without one, no listener is
		// attached and listenersAdded keeps its previous value.
		final Handler handler = getHandler();
		if (handler == null) {
			return;
		}

		OffshoreSettingsManager.getInstance();

		// departures spacing
		PWXListPreference spacingPref = getSpacingPref();
		if (spacingPref != null) {
			// The key is captured once here so the listener writes under the preference's own key
			// without looking it up again.
			final String pkey = spacingPref.getKey();
			spacingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PWXListPreference listPref = (PWXListPreference) preference;
					String fname3 = fname2 + " {onPreferenceChange} ";
					CLogger.logAtPriority(RoutePlanForecastFragment.TAG, Log.DEBUG,
							fname3 + listPref.getKeyLabel() + "changed to: " + newValue);
					// The list value is stored as received, normally the entry-value string;
					// returning true lets the preference library accept and persist the change.
					SettingsManager.addSettingNative(pkey, newValue, fname2);
					return true;
				}
			});
		}

		// start now
		PWXCheckBoxPreference startNowPref = getStartNowPref();
		if (startNowPref != null) {
			final String pkey = startNowPref.getKey();
			startNowPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PWXCheckBoxPreference checkBox = (PWXCheckBoxPreference) preference;
					String fname3 = fname2 + " {onPreferenceChange} ";
					CLogger.logAtPriority(RoutePlanForecastFragment.TAG, Log.DEBUG,
							fname3 + checkBox.describeKey() + "changed to: " + newValue);
					boolean startNow;
					// Anything other than a Boolean, including null, is treated as unchecked.
					if (newValue instanceof Boolean) {
						startNow = (Boolean) newValue;
					}
					else {
						startNow = false;
					}
					SettingsManager.addSettingNative(pkey, startNow, fname2);
					// Checking the box writes the current time as the start and sets the start-now
					// setting; unchecking only resets the start to now if it is already past, and
					// passes false so that reset does not write the start-now setting.
					if (startNow) {
						RoutePlanForecastFragment.this.resetToNow(true);
					}
					else {
						RoutePlanForecastFragment.this.resetStartTimeIfPast(startNow, false);
					}
					// The refresh is posted rather than run here so it happens after this listener
					// has returned; updateStartTimePreferences then rereads the start-now state
					// and shows the date and time pickers only when it is off.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RoutePlanForecastFragment.this.updateStartTimePreferences();
						}
					}, 100L);
					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find start-time checkbox pref!");
		}

		// optimise for
		PWXListPreference optimizePref = getRouteOptimizePref();
		if (optimizePref != null) {
			final String pkey = optimizePref.getKey();
			optimizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PWXListPreference listPref = (PWXListPreference) preference;
					String fname3 = fname2 + " {onPreferenceChange} ";
					CLogger.logAtPriority(RoutePlanForecastFragment.TAG, Log.DEBUG,
							fname3 + listPref.getKeyLabel() + "changed to: " + newValue);
					SettingsManager.addSettingNative(pkey, newValue, fname2);
					// A zero delay still defers the work to a later pass of the handler's queue,
					// after the change is accepted; when the group is shown, the refresh rereads
					// the stored optimise-for value and enables the comfort pane only for the
					// comfort value.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RoutePlanForecastFragment.this.updateRouteOptimizationPreferences();
						}
					}, 0L);
					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find start-time checkbox pref!");
		}

		// depth avoidance
		PWXListPreference depthPref = getDepthAvoidancePref();
		if (depthPref != null) {
			final String pkey = depthPref.getKey();
			depthPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PWXListPreference listPref = (PWXListPreference) preference;
					String fname3 = fname2 + " {onPreferenceChange} ";
					CLogger.logAtPriority(RoutePlanForecastFragment.TAG, Log.DEBUG,
							fname3 + listPref.getKeyLabel() + "changed to: " + newValue);
					// List values arrive as strings and are stored as a double, so "5" becomes
					// 5.0; a non-string value falls back to 2.0.
					double depth = newValue instanceof String ? Double.parseDouble((String) newValue) : 2.0;
					SettingsManager.addSettingNative(pkey, depth, fname2);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Rebuilds the route settings group from stored settings, re-applying
							// the motoring pane state and the forecast-mode removal of the depth
							// avoidance list.
							RoutePlanForecastFragment.this.updateRouteSettingsPreferences();
						}
					}, 0L);
					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find depth avoidance pref!");
		}

		// currents enabled
		PWXCheckBoxPreference currentsPref = getCurrentsEnabledPref();
		if (currentsPref != null) {
			final String pkey = currentsPref.getKey();
			currentsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					PWXCheckBoxPreference checkBox = (PWXCheckBoxPreference) preference;
					String fname3 = fname2 + " {onPreferenceChange} ";
					CLogger.logAtPriority(RoutePlanForecastFragment.TAG, Log.DEBUG,
							fname3 + checkBox.describeKey() + "changed to: " + newValue);
					// A non-Boolean value counts as disabled.
					boolean enabled = newValue instanceof Boolean ? ((Boolean) newValue).booleanValue() : false;
					SettingsManager.addSettingNative(pkey, enabled, fname2);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// updateAdvancedSettings reads the stored flag back and shows the
							// tws-scale and twd-adjustment numbers only when it is true.
							RoutePlanForecastFragment.this.updateAdvancedSettings();
						}
					}, 0L);
					return true;
				}
			});
		}
		else {
			CLogger.warn(TAG, getClassname() + " Failed to find currents-enabled checkbox pref!");
		}

		// Set only when the method reaches its end; removePreferenceListeners clears listeners
		// only while this is true.
		listenersAdded = true;
	}

	
	/**
	 * Refreshes the start time and the start-time prefs, on the UI thread.
	 */
	public void updateDateAndTime(String keyCausedChange) {
		// keyCausedChange is used only in this log line; it does not change what gets refreshed.
		CLogger.logAtPriority(TAG, Log.ERROR, "updateDateAndTime -- keyCausedChange: " + keyCausedChange);
		
        // The stored unix start time is recomputed before the start-time preferences are
        // refreshed, so both steps always run together and in that order.
        final Runnable runnable = new Runnable() {
			@Override
			public void run() {
		        refreshStartTime();
				updateStartTimePreferences();
			}
		};
		
		//already on the "UI thread", so just run it in this "runnable"
		if (AppUtils.isOnMainThread()) {
			// On the main thread the work runs at once and the handler is not used.
			runnable.run();
			return;
		}
		
        // Off the main thread the work is posted to the handler; with no handler nothing is
        // refreshed.
        Handler handler = getHandler();
        if (handler != null) {
        	CLogger.logAtPriority(TAG, Log.ERROR, "updateDateAndTime -- posting update runnable");
            handler.post(runnable);
        }        
    }
	
	
	@Override
    public String getClassname() {
		return(TAG);
	}

	
	/**
	 * Writes the current Date/Time preference values to SettingsPrefs.
	 */
	public void writeDateTimePrefs() {
		// Both pickers must exist and the date must be valid, otherwise nothing at all is written,
		// so settings never get a date without its time or the reverse.
		final PWXDatePreference datePref = getStartDatePref();
        if (datePref == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "writeDateTimePrefs -- "
                                                                + "failed to get 'date' pref. EXITING");
            return;
        }
        
        final PWXTimePreference timePref = getStartTimePref();
        if (timePref == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "writeDateTimePrefs -- "
                                                                + "failed to get 'time' pref. EXITING");
            return;
        }
		
        // getValidDate returns null for a date it does not accept; that ends the method before
        // either key is written.
        final String dateVal = datePref.getValidDate();
        if (dateVal == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "writeDateTimePrefs -- "
                                                                + "date value not valid. EXITING");
            return;
        }
        // The time is written in milliseconds as the time pref reports it; refreshStartTime
        // instead uses the pref's offset value to build the unix start.
        final long timeVal = timePref.getTimeMsec();
        
        final String datePrefKey = PrefKeys.dwnldStartdateFutureroute();
        final String timePrefKey = PrefKeys.dwnldStarttimeFutureroute();
        
        // The date string and time value go under the future-route date and time keys, the same
        // keys getStartDatePref and getStartTimePref look up.
        SettingsPrefs.updateGUIPrefFromSettingChange(datePrefKey, dateVal);
        SettingsPrefs.updateGUIPrefFromSettingChange(timePrefKey, timeVal);
        return;
	}

	
    @Override
    protected void removePreferenceListeners() {
        String fname2 = TAG + ".removePreferenceListeners -- ";

        // The five preferences cleared here are the same five given listeners in
        // markListenerRemovalNeeded.
        try {
            if (listenersAdded) {
                clearPreferenceListener(this.getSpacingPref());
                clearPreferenceListener(this.getStartNowPref());
                clearPreferenceListener(this.getRouteOptimizePref());
                clearPreferenceListener(this.getDepthAvoidancePref());
                clearPreferenceListener(this.getCurrentsEnabledPref());
                
                // Reset so a repeated call does not clear again until the listeners are attached
                // anew.
                listenersAdded = false;
            }
        } catch (Exception ex) {

            // Any failure is only logged; the finally block still clears the removal flag and
            // calls the base class.
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, fname2 + "problem removing listeners: ",
                    ex);
        }
        finally {
            //"consume" this event, and don't repeat it
            clearListenerRemovalNeeded();
            
            //pass to super for any additional handling...
            super.removePreferenceListeners();
        }
    }


	/**
	 * Steps run in a fixed order: the pickers' values are written to settings first, then the
	 * start is checked against now, then the base class stops.
	 */
	@Override
	public void onStop() {
		//write any changes before getting destroyed...
		writeDateTimePrefs();
		
		//if the start time is no longer in the future, reset it to "now" (telling the user unless in "now" mode)
		final boolean startNow = RouteStartTime.isStartNow();
		// Passing true means a reset also sets the start-now setting; no reset happens for a start
		// still in the future.
		resetStartTimeIfPast(true, !startNow);
		
		super.onStop();
	}



	//private --------------------------------

	private static final Object dynamicPrefsLock = new Object();
	/**
	 * True from a completed listener attach until the next removal; guards
	 * removePreferenceListeners.
	 */
	private boolean listenersAdded;



	//---------------CATEGORIES-------------------------------------------------

	private PreferenceCategory getCategoryByKey(String categoryKey) {
		// A null key logs a warning and returns null; a key with no preference also yields null,
		// and a preference of another type under the key makes the cast throw ClassCastException.
		String fname2 = TAG + ".getPref_Routing_Category -- ";
		
		if (categoryKey == null) {
			CLogger.warn(TAG, fname2 + "categoryKey is null!");
			return(null);
		}
		
		PreferenceCategory prefCategory = (PreferenceCategory)findPreference(categoryKey);
		
        return(prefCategory);
	}

	
	/**
	 * Same lookup rules as getCategoryByKey, but for screens.
	 */
	private PreferenceScreen getScreenByKey(String screenKey) {
		String fname2 = TAG + ".getPref_Routing_Screen -- ";
		
		if (screenKey == null) {
			CLogger.warn(TAG, fname2 + "key is null!");
			return(null);
		}
		
		PreferenceScreen prefScreen = (PreferenceScreen)findPreference(screenKey);
		
        return(prefScreen);
	}

	
    
	/**
	 * Returns the route-defaults (advanced settings) category.
	 */
	private PreferenceCategory getRouteDefaultsCategory() {
		return(getCategoryByKey(PrefKeys.routingAdvancedsettingsCategoryKey()));
	}

	
	/**
	 * Returns the "Currents" menu category.
	 */
	private PreferenceCategory getCurrentsCategory() {
		return(getCategoryByKey(PrefKeys.dwnldRouteCurrentsCategoryKey()));
	}

	
	/**
	 * Returns the "First" menu category.
	 */
	private PreferenceCategory getFirstCategory() {
		return(getCategoryByKey(PrefKeys.dwnldRouteFirstgroupCategoryKey()));
	}

	
	/**
	 * Returns the route optimization menu category.
	 */
	private PreferenceCategory getForecastCategory() {
		return(getCategoryByKey(PrefKeys.dwnldRouteOptimizerouteCategoryKey()));
	}

	
	/**
	 * Returns the "Route Settings" menu category.
	 */
	private PreferenceCategory getRouteSettingsCategory() {
		return(getCategoryByKey(PrefKeys.dwnldRouteRoutesettingsCategoryKey()));
	}

	
	private PreferenceCategory getStartTimeCategory() {
		return(getCategoryByKey(PrefKeys.dwnldRouteStarttimeCategoryKey()));
	}

	//-------------CHECKBOX PREFS------------------------------------------------------

	/**
	 * Returns the anim-follows-boat checkbox for this menu.
	 */
	private PWXCheckBoxPreference getAnimFollowsBoatPref() {
		final String pkey = PrefKeys.routeDisplayAnimfollowsboatKey();
		return(findCheckBoxPreference(pkey));
	}

	
	/**
	 * Returns the start-now checkbox for this menu.
	 */
	private PWXCheckBoxPreference getStartNowPref() {
		// The start-now checkbox is both listened to and set from RouteStartTime.isStartNow() in
		// updateStartTimePreferences.
		final String pkey = PrefKeys.dwnldStartnowEnabledKey();
		return(findCheckBoxPreference(pkey));
	}

	
	/**
	 * Returns the currents-enabled checkbox for this menu.
	 */
	private PWXCheckBoxPreference getCurrentsEnabledPref() {
		final String pkey = PrefKeys.routingAdvancedadjustmentsenabledKey();
		return(findCheckBoxPreference(pkey));
	}

	
	//----------EDIT NUMBER PREFS------------------------------------------------

	private PWXEditNumberPreference getTwsScaleFactorPref() {
		// Configured in updateAdvancedSettings as an integer from 70 to 130.
		final String pkey = PrefKeys.routingTwsscalingKey();
		return(findEditNumberPreference(pkey));
	}

	
	/**
	 * Configured in updateAdvancedSettings as an integer from -45 to 45.
	 */
	private PWXEditNumberPreference getTwdAdjustmentPref() {
		final String pkey = PrefKeys.routingTwdadjustmentKey();
		return(findEditNumberPreference(pkey));
	}

	//----------LIST PREFS-------------------------------------------------------

	/**
	 * Returns the depth avoidance list pref.
	 */
	private PWXListPreference getDepthAvoidancePref() {
		final String pkey = PrefKeys.dwnldRouteDepthavoidanceKey();
		return(findListPreference(pkey));
	}

	
	
	/**
	 * Returns the departures spacing list pref.
	 */
	public PWXListPreference getSpacingPref() {
		// Public, unlike the other getters; the same key is used for the spacing list that
		// updateFirstGroupPreferences creates in planning mode.
		final String pkey = PrefKeys.dwnldRouteDeparturesSpacingKey();
		return(findListPreference(pkey));
	}

	
	/**
	 * Returns the list pref that shows "optimize for"
	 */
	private PWXListPreference getRouteOptimizePref() {
		final String pkey = PrefKeys.dwnldRouteOptimiseforKey();
		return(findListPreference(pkey));
	}

	
	//---------DATE PREFS---------------------------------------------------------
	
	/**
	 * Returns the date pref.
	 */
	private PWXDatePreference getStartDatePref() {
		// Same key that writeDateTimePrefs writes the date under.
		final String pkey = PrefKeys.dwnldStartdateFutureroute();
		return(findDatePreference(pkey));
	}

	
	//---------TIME PREFS---------------------------------------------------------

	/** Returns the start time pref. */
	private PWXTimePreference getStartTimePref() {
		// Same key that writeDateTimePrefs writes the time under.
		final String pkey = PrefKeys.dwnldStarttimeFutureroute();
		return(findTimePreference(pkey));
	}
	
	
	//----------------OTHER-------------------------------------------------------

	/**
	 * Returns the edit text pref for debugging route time start date.
	 */
	private PWXEditTextPreference getStartTimeDebugDatePref() {
		// The debug preferences are optional; updateStartTimePreferences only sets their summaries
		// and keeps them hidden.
		final String pkey = PrefKeys.routetimeStartdateDebugKey();
		return(findEditTextPreference(pkey));
	}

	
	/**
	 * Returns the edit text pref for debugging route time start time.
	 */
	private PWXEditTextPreference getStartTimeDebugTimePref() {
		final String pkey = PrefKeys.routetimeStarttimeDebugKey();
		return(findEditTextPreference(pkey));
	}

	
	//---------SCREEN PREFS-------------------------------------------------------

	
	/**
	 * Returns the "Motoring settings..." pane entry.
	 */
	private PreferenceScreen getMotoringScreen() {
		return(getScreenByKey(PrefKeys.dwnldRouteMotoringEditKey()));
	}

	
	/**
	 * Creates the pane entry that opens the forecast model options; null when there is no
	 * settings activity.
	 */
	private PreferenceScreen getForecastModelsScreen() {
		// Unlike the other screen getters this looks nothing up: each call builds a new screen
		// whose intent opens DPForecastModelsOptionsSettings, with key, title and summary taken
		// from resources.
		SettingsBase activity = getSettingsActivity();
		if (activity == null) {
			return(null);
		}

		Intent intent = new Intent(activity, DPForecastModelsOptionsSettings.class);

		Resources res = this.getResources();
		String title = res.getString(R.string.dp_forecastmodels_edit__label);
		String summary = res.getString(R.string.dp_forecastmodels_edit__summary);

		return (createScreen(intent, res.getString(R.string.dp_forecastmodels_edit__key),
							 title, summary));
	}
    
    
    
	//-----------PRIVATE-METHODS--------------------------------------------------

	private RoutePlanForecastSettings getRoutePlanForecastSettings() {
		RoutePlanForecastSettings settings;
		try {
			// A settings activity of another class makes the cast throw; the exception is logged
			// and null is returned. A null activity passes the cast and comes back as null.
			settings = (RoutePlanForecastSettings) getSettingsActivity();
		} catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
					"getRoutePlanForecastSettings -- " + "problem: ", ex);
			settings = null;
		}
		return(settings);
	}


	/**
	 * Stores the start time built from the date and time prefs.
	 */
	private void refreshStartTime() {
		// Only the existence of the date pref is checked; the date itself comes from the static
		// PWXDatePreference.getSMDateTimeUsingDefaultTz(), not from this pref.
		if (getStartDatePref() == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "refreshTimePref -- failed to get 'date' pref. EXITING");
			return;
		}

		PWXTimePreference timePref = getStartTimePref();
		if (timePref == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "refreshTimePref -- failed to get 'time' pref. EXITING");
			return;
		}

		// The time of day is an offset in milliseconds added to that date: if the date is at 00:00
		// and the offset is 34,200,000 ms, the start is 09:30 on that date in the default zone.
		long timeOfDay = timePref.getOffsetMsec();
		DateTime startTime = PWXDatePreference.getSMDateTimeUsingDefaultTz().plus(timeOfDay);
		// The Joda constructor keeps the same instant and only changes the zone to UTC before the
		// value is turned into seconds.
		long startValue = DateUtils.toUnixSeconds(new DateTime(startTime, DateTimeZone.UTC));
		SettingsManager.addSettingNative(SettingsManager.ROUTING_STARTTIMEUNIX_KEY, startValue, "refreshTimePref");
		CLogger.logAtPriority(TAG, Log.ERROR, "refreshTimePref -- time updated to: " + startValue);
	}


	private void resetToNow(boolean setStartNow) {
		// The current time is written first, so the start is reset even when the time pref turns
		// out to be missing below.
		SettingsManager.addSettingNative("Routing_StartTimeUnix", RouteStartTime.getCurrentTimeUnix(), "resetToNow -- ");

		PWXTimePreference timePref = getStartTimePref();
		if (timePref == null) {
			CLogger.logAtPriority(TAG, Log.ERROR, "resetToNow -- failed to get 'time' pref. EXITING");
			return;
		}

		// The time picker reloads its stored value after the new start has been written.
		timePref.restoreValue();

		// With a missing time pref the method has already returned, so the start-now setting is
		// not written even when setStartNow is true.
		if (setStartNow) {
			SettingsManager.addSettingNative("Routing_StartNow", Boolean.TRUE, "resetToNow -- ");
		}
	}


	private void resetStartTimeIfPast(boolean setStartNow, boolean notifyUser) {
		// Nothing happens for a future start; the message, when requested, appears before the
		// reset.
		if (RouteStartTime.isStartInPast()) {
			if (notifyUser) {
				AppUtils.showMessage("Start Time", "Route time not in the future. Resetting to 'Now'");
			}
			resetToNow(setStartNow);
		}
	}
    
	
	/**
	 * Adds any dynamic prefs to the RoutePlanForecast fragment. It is called from onPreferencesRebuilt().
     * @return true, if the additions were made, false otherwise.
	 */
	private boolean addDynamicPreferences() {
        // Groups run in a fixed order: first group, start time, route optimisation, motoring,
        // route settings, currents, advanced. Each runs only if every earlier one returned true,
        // so one failure skips all later groups.
        boolean watching;
        // Holds the name of the group being run, so after a false result it names the group that
        // failed for the log below.
        String category;
        
        try {
            
            // 1. FIRST GROUP
            category = "First Group";
            watching = updateFirstGroupPreferences();

            // 2. START TIME
            if (watching) {
                category = "Start Time";
                watching = updateStartTimePreferences();
            }

            // 3. ROUTE OPTIMIZATION
            if (watching) {
                category = "Route Optimization";
                watching = updateRouteOptimizationPreferences();
            }

            if (watching) {
            	category = "Motoring";
            	watching = updateMotoringPreferences();
            }
            
            if (watching) {
            	category = "Route Settings";
            	watching = updateRouteSettingsPreferences();
            }

            if (watching) {
            	category = "Currents";
            	watching = updateCurrentsPreferences();
            }

            if (watching) {
            	category = "Advanced";
            	watching = updateAdvancedSettings();
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                               "addDynamicPreferences -- " + "problem: ",
                                               ex);
            // An exception from any group returns false at once, after its own log line; the
            // "problem adding" line below is not written in that case.
            return(false);
        }

        if (!watching) {
            CLogger.logAtPriority(TAG, Log.ERROR,
                                  "addDynamicPreferences -- " + "problem adding " +
                                   category + " preferences");
        }

        return(watching);
    }
    
    
    /**
     * Shown only in the routing and planning modes. In either mode the anim-follows-boat checkbox
     * is created or updated; only planning mode goes on to retitle the group and add the spacing
     * list and the forecast models pane.
     */
    private boolean updateFirstGroupPreferences() {
    	Resources res = getResources();
        SettingsBase activity = getSettingsActivity();
        PreferenceCategory category = getFirstCategory();

        String fname2 = "updateFirstGroupPreferences -- ";
        
        if (category == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, 
                                  fname2 + "Unable to find the first category!");
            return(false);
        }

        OffshoreSettingsManager.getInstance();

        boolean watching = false;

        try {
            String pkey;
            String title;
            String dialogTitle;
            
            String routeTag = res.getString(R.string.route_mode_routing__value);
            String planTag = res.getString(R.string.route_mode_planning__value);
            // A hidden group counts as success, so the chain in addDynamicPreferences carries on.
            boolean modeListed = showCategoryForRoutingModes(category, new String[]{routeTag, planTag});
            if (!modeListed) {
            	//we are all done, the first group was hidden!!
            	watching = true;
            	return(true);
            }

            // get the routing mode being used currently...
            String routingMode = "";
            try {
                routingMode = getRoutingMode();
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                                   fname2 + "problem getting routing mode: ", ex);
            }

            // a. ANIMATE FOLLOWS BOAT
            pkey = PrefKeys.routeDisplayAnimfollowsboatKey();
            title = res.getString(R.string.route_display_animfollowsboat__label);
            String categoryKey = category.getKey();
            boolean enabled;

            // get current value
            try {
                // A failed read shows the checkbox unchecked.
                enabled = SettingsManager.getSettingAsBoolean(pkey);
            } catch (Exception ex) {
                CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "problem with key: " + pkey);
                enabled = false;
            }

            // get preference (if it already exists)
            PWXCheckBoxPreference checkboxPref = getAnimFollowsBoatPref();

            // On a first build the checkbox is created with the stored value; on later rebuilds
            // the existing one is only updated, so no duplicate is added.
            if (checkboxPref == null) {
                // add
                SettingsBase.addCheckBoxPreference(activity, category, pkey, title, enabled, categoryKey);
            }
            else {
                // update
                checkboxPref.setChecked(enabled);
            }

            // Any mode other than planning, such as routing, ends here with success.
            if (!planTag.equals(routingMode)) {
                watching = true;
                return(true);
            }

            // *** PLANNING TAG ***
            // update the label for the pane
            category.setTitle(res.getString(R.string.dwnld_route_departures_category__label));

            // b. DEPARTURES / ESTIMATE SPACING
            dialogTitle = res.getString(R.string.general_dialog_list__title);
            pkey = PrefKeys.dwnldRouteDeparturesSpacingKey();
            title = res.getString(R.string.dwnld_route_departures_spacing__label);

            // get current value
            long currSpacing;

            try {
                currSpacing = SettingsManager.getSettingAsLong(pkey);
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                                   fname2 + "problem reading key: " + pkey, ex);
                // When the stored spacing cannot be read, 24 is shown instead.
                currSpacing = 24L; // default
            }

            PWXListPreference listpref = getSpacingPref();

            // Created only when missing; an existing list is reused and just refilled below.
            if (listpref == null) {
                // add
                listpref = SettingsBase.addListPreference(activity, category, pkey, title, dialogTitle, categoryKey);
            }

            // update
            try {
            	listpref.setEntries(R.array.plan_spacing__labels);
            	listpref.setEntryValues(R.array.plan_spacing__values);
            	// The long becomes its decimal string, e.g. 24 becomes "24", to match against the
            	// string entry values.
            	listpref.setValue(String.valueOf(currSpacing));
            }
            catch (Exception ex) {
            	// a list that can't be set up doesn't fail the group
            }

            // Null when there is no settings activity, in which case no pane is added.
            PreferenceScreen pane = getForecastModelsScreen();
            if (pane != null) {
            	category.addPreference(pane);
            }

            watching = true;
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                               fname2 + "problem: ",
                                               ex);
            watching = false;
        }
        finally {
	        if (!watching) {
	            CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed!");
	        }
        }
        
        return(watching);
    }
    
    
    /**
     * Shows the start-now checkbox from RouteStartTime.isStartNow() and the date and time pickers
     * only when start-now is off; the hidden debug preferences get diagnostic summaries. A missing
     * checkbox, date or time pref returns false, while missing debug prefs are only logged.
     */
    private boolean updateStartTimePreferences() {
    	Resources res = getResources();
        getSettingsActivity();
        PreferenceCategory category = getStartTimeCategory();

        String fname2 = "updateStartTimePreferences -- ";
        
        if (category == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, 
                                  fname2 + "Unable to find the starttime category!");
            return(false);
        }

        OffshoreSettingsManager.getInstance();

        boolean watching = false;

        try {
			String pkey = null;

			category.getKey();
			res.getString(R.string.general_dialog_list__title);

			/********************** START NOW *********************/

	        PWXCheckBoxPreference checkBox = getStartNowPref();
	        
	        if (checkBox == null) {
	            CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed to find pref: " + pkey);
	        	return(false);
	        }

	        boolean startNow = RouteStartTime.isStartNow();
	        // The checkbox follows the stored state on each refresh, including when the start-now
	        // listener posts this method.
	        checkBox.setCheckedAndNotify(startNow);

			boolean isFutureRoute = !startNow;

			// a. STARTING DATE
			final PWXDatePreference datePref = getStartDatePref();

			if (datePref == null) {
	        	return(false);
			}

			pkey = datePref.getKey();
			try {
				// The stored date string is given to the picker, or null when the key is missing;
				// a failure is logged and the method carries on.
				datePref.setDate(SettingsManager.getSettingAsStringOrDefault(pkey, null));
			} catch (Exception ex) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, fname2 + "problem reading key: " + pkey, ex);
			}

			datePref.setSummary(datePref.getSummary());
	        datePref.setVisible(isFutureRoute);

			// b. STARTING TIME
			final PWXTimePreference timePref = getStartTimePref();
			
			if (timePref == null) {
	        	return(false);
			}

			pkey = timePref.getKey();

			long currTimeMsec;

			try {
				// The stored time is read only for the debug summary; -100 marks a missing value
				// and 0 a failed read, so the two cases show differently there.
				currTimeMsec = SettingsManager.getSettingAsLongOrDefault(pkey, -100L);
			} catch (Exception ex) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, fname2 + "problem reading key: " + pkey, ex);
				currTimeMsec = 0L;
			}

	        // The picker reloads its own stored value rather than using currTimeMsec.
	        timePref.restoreValue();
			timePref.setVisible(isFutureRoute);
			timePref.refreshSummary();

			/* * **** DEBUGGING AIDS ONLY FOR START-TIME **** */
			String prefKey = PrefKeys.routetimeStartdateDebugKey();
			res.getString(R.string.routetime_startdate_debug__label);
			PWXEditTextPreference debugDatePref = getStartTimeDebugDatePref();

			if (debugDatePref == null) {
				CLogger.logAtPriority(TAG, Log.ERROR, fname2
						+ "pref not found (but optional): " + prefKey);
			}

			// Starts as null, so the fallback summary below is null if the zone lookup itself
			// fails.
			String tz0 = null;
			String detail;

			try {
				tz0 = "defaultTz: " + DateUtils.getDefaultTimeZoneId();

				String rawDate;
				try {
					// "-null-" marks a missing raw date, while a failed read gives null.
					rawDate = SettingsManager.getSettingAsStringOrDefault("Routing_StartTimeDate", "-null-");
				} catch (Exception ex) {
					CLogger.error(TAG, fname2 + "problem reading key: " + "Routing_StartTimeDate");
					rawDate = null;
				}

				detail = tz0 + "\nrawDate: " + rawDate;
			} catch (Exception ex) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
						fname2 + "problem reading key, or computing info: " + prefKey, ex);
				detail = tz0;
			}

			if (debugDatePref != null) {
				// debug only -- kept hidden
				debugDatePref.setSummary(detail);
				debugDatePref.setVisible(false);
			}

			/* TIME */
			prefKey = PrefKeys.routetimeStarttimeDebugKey();
			res.getString(R.string.routetime_starttime_debug__label);
			PWXEditTextPreference debugTimePref = getStartTimeDebugTimePref();

			if (debugTimePref == null) {
				CLogger.logAtPriority(TAG, Log.ERROR, fname2
						+ "pref not found (but optional): " + prefKey);
			}

			String displayTz = null;

			try {
				displayTz = DateUtils.displayTimeZoneId();

				BaseDateTime now = DateUtils.nowUTC();
				// Integer division drops the remainder, so 1,700 ms becomes 1 s.
				long nowSecs = now.getMillis() / 1000L;

				detail = "displayTz: " + displayTz + "\nnow: " + now + "\nnow-secs:\t" + nowSecs +
						 "\nroute-msecs:\t" + currTimeMsec;
			} catch (Exception ex) {
				CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
						fname2 + "problem reading key, or computing info: " + prefKey, ex);
				detail = displayTz;
			}

			if (debugTimePref != null) {
				// debug only -- kept hidden
				debugTimePref.setSummary(detail);
				debugTimePref.setVisible(false);
			}

			// Reaching this point means the checkbox, date and time prefs were all found and
			// updated.
			watching = true;
        } catch (Exception ex) {
        	watching = false;
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                               fname2 + "problem: ",
                                               ex);
        }
        finally {
	        if (!watching) {
	            CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed!");
	        }
        }
        
        return(watching);
    }

    
    /**
     * Shown only in routing mode; a hidden group still counts as success. The comfort settings
     * pane is enabled and labelled only while the stored optimise-for value is the comfort value.
     */
    private boolean updateRouteOptimizationPreferences() {
    	Resources res = getResources();
        getSettingsActivity();
        PreferenceCategory category = getForecastCategory();

        String fname2 = "updateRouteOptimizationPreferences -- ";
        
        if (category == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, 
                                  fname2 + "Unable to find the weather forecast category!");
            return(false);
        }

        OffshoreSettingsManager.getInstance();

        boolean watching = false;

        try {
            String pkey = null;

            boolean modeListed = showCategoryForRoutingModes(category, new String[]{this.getResources().getString(R.string.route_mode_routing__value)});
            if (!modeListed) {
            	//we are all done, the category was hidden!!
            	watching = true;
            	return(true);
            }
            
            category.getKey();

            // OPTIMISE FOR
            res.getString(R.string.general_dialog_list__title);

            PWXListPreference pref = getRouteOptimizePref();

            if (pref == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed to find pref: " + pkey);
                return(false);
            }

            String srcVal = null;

            try {
                srcVal = SettingsManager.getSettingAsString(pref.getKey());
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, fname2 + "problem reading key: " + pkey, ex);
            }

            String comfortVal = this.getResources().getString(R.string.routing_optimisefor_comfort__value);
            // A null value from a failed read counts as not comfort.
            boolean valueIsComfort = (srcVal != null && srcVal.equals(comfortVal));

            // OPTIONS
            pkey = PrefKeys.dwnldRouteComfortsettingsEditKey();
            // If no pane has this key, the next call throws; the outer catch logs it and the
            // method returns false, which stops the chain in addDynamicPreferences.
            PreferenceScreen comfortScreen = (PreferenceScreen) findPreferenceIfKeyed(pkey);

            // 1. set enabled state
            comfortScreen.setEnabled(valueIsComfort);

            // 2. set PREF labels
            String comfortTitle = "";
            String comfortSummary;

            // When disabled, the pane gets an empty title and the disabled child-pane summary.
            if (valueIsComfort) {
                comfortTitle = res.getString(R.string.dwnld_route_comfortsettings_edit__label);
                comfortSummary = res.getString(R.string.dwnld_route_comfortsettings_edit__summary);
            }
            else {
                comfortSummary = res.getString(R.string.pref_open_childpane__summarydisabled);
            }

            comfortScreen.setTitle(comfortTitle);
            comfortScreen.setSummary(comfortSummary);

            watching = true;
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                               fname2 + "problem: ",
                                               ex);
            watching = false;
        }
        finally {
	        if (!watching) {
	            CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed!");
	        }
        }
        
        return(watching);
    }

    
    /**
     * Hides/shows any preferences within route settings category that are appropriate.
     */
    private boolean updateRouteSettingsPreferences() {
    	// Shown for routing and planning modes; otherwise the group is removed and the method
    	// reports success. In the shown case it sets the motoring pane by boat polar type and
    	// removes the depth avoidance list in forecast mode.
    	getResources();
        getSettingsActivity();
        PreferenceCategory category = getRouteSettingsCategory();

        String fname2 = "updateRouteSettingsPreferences -- ";
        
        if (category == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, 
                                  fname2 + "Unable to find the weather forecast category!");
            return(false);
        }

        OffshoreSettingsManager.getInstance();

        boolean watching = false;

        try {
            Resources res = getResources();

            boolean modeListed = showCategoryForRoutingModes(category, new String[]{res.getString(R.string.route_mode_routing__value), res.getString(R.string.route_mode_planning__value)});
            if (!modeListed) {
            	// not used in this mode: take the category off the screen
            	getPreferenceScreen().removePreference(category);
            	watching = true;
            	return(true);
            }

            String routingMode;
            try {
                routingMode = getRoutingMode();
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                                   fname2 + "problem getting routing mode: ",
                                                   ex);
                routingMode = null;
            }

            // A mode that cannot be read fails the group.
            if (routingMode == null) {
                return(false);
            }

            String BOAT_POLAR_TYPE_PREF_KEY = "Routing_BoatPolarType";
            String polarType;

            try {
                polarType = SettingsManager.getSettingAsString(BOAT_POLAR_TYPE_PREF_KEY);
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, fname2 + "problem reading key: " + BOAT_POLAR_TYPE_PREF_KEY, ex);
                // A failed read leaves the empty string, which is treated as not a power boat.
                polarType = "";
            }

            // MOTORING SCREEN
            String motoringKey = getResources().getString(R.string.dwnld_route_motoring_edit__key);

            // Only the exact lowercase string "power" disables the motoring pane.
            boolean powerType = polarType.equals("power");
            int count = category.getPreferenceCount();
            
            // Each child is handled in its own try, so one failing child is logged and the loop
            // goes on.
            for (int i = 0; i < count; i++) {
            	try {
	                Preference pref2 = category.getPreference(i);

	                if (pref2 instanceof PreferenceScreen) {
	                    if (motoringKey.equals(pref2.getKey())) {
	                        String motoringTitle;
	                        String motoringSummary;

	                        // only enabled when the boat is not a power boat
	                        if (powerType) {
	                            // A power boat gets an empty title and the disabled child-pane
	                            // summary; other boats get the pane's own label and summary.
	                            motoringSummary = getResources().getString(R.string.pref_open_childpane__summarydisabled);
	                            motoringTitle = "";
	                        }
	                        else {
	                            motoringTitle = getResources().getString(R.string.dwnld_route_motoring_edit__label);
	                            motoringSummary = getResources().getString(R.string.dwnld_route_motoring_edit__summary);
	                        }

	                        pref2.setEnabled(!powerType);
	                        pref2.setTitle(motoringTitle);
	                        pref2.setSummary(motoringSummary);
	                    }
	                }
	                else if (pref2 instanceof PWXListPreference) {
	                	final String wantKey = getResources().getString(R.string.dwnld_route_depthavoidance__key);
	                	// The list is removed only when its key matches and the mode equals the
	                	// forecast value.
	                	if (wantKey.equals(pref2.getKey()) && res.getString(R.string.route_mode_forecast__value).equals(routingMode)) {
	                		// depth avoidance is not offered in forecast mode
	                		PWXListPreference listPref = getDepthAvoidancePref();
	                		if (listPref != null) {
	                			category.removePreference(listPref);
	                		}
	                	}
	                }

	                // Success needs at least one child handled without an exception; an empty
	                // group leaves this false and fails the chain.
	                watching = true;
            	}
            	catch(Exception ex2) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                                       fname2 + "problem adjusting prefs: ",
                                                       ex2);
            	}
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                               fname2 + "problem: ",
                                               ex);
        }
        finally {
	        if (!watching) {
	            CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed!");
	        }
        }
        
        return(watching);
    }

    
    /**
     * Only checks that the motoring screen exists; its state is set in
     * updateRouteSettingsPreferences.
     */
    private boolean updateMotoringPreferences() {
    	getResources();
        getSettingsActivity();

        if (getMotoringScreen() == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, 
                                  "updateMotoringPreferences -- " + "Unable to find the motoring screen!");
            return(false);
        }

        return(true);
    }
    

    private boolean updateCurrentsPreferences() {
    	Resources res = getResources();
        getSettingsActivity();
        PreferenceCategory category = getCurrentsCategory();

        String fname2 = "updateCurrentsPreferences -- ";
        
        if (category == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, 
                                  fname2 + "Unable to find the currents category!");
            return(false);
        }

        boolean watching = false;

        try {
            // show currents for "all" routing modes...
            showCategoryForRoutingModes(category, new String[]{res.getString(R.string.route_mode_all__value)});
            watching = true;
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                                               fname2 + "problem: ",
                                               ex);
            watching = false;
        }
        finally {
	        if (!watching) {
	            CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed!");
	        }
        }
        
        return(watching);
    }

    
 
    /**
     * Reads the currents-enabled setting and shows the tws-scale and twd-adjustment numbers only
     * when it is true. Unlike the number reads, a failed read of that flag fails the group.
     */
    private boolean updateAdvancedSettings() {
    	Resources res = getResources();
        getSettingsActivity();
    	String fname2 = "updateAdvancedSettings -- ";
    	
        PreferenceCategory category = getRouteDefaultsCategory();
        if (category == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, 
                                  fname2 + "Unable to find the route-defaults category!");
            return(false);
        }

        OffshoreSettingsManager.getInstance();
        
        boolean watching = false;
                
        try {
            String pkey = null;

            category.getKey();
            res.getString(R.string.general_dialog_list__title);

            PWXCheckBoxPreference currentsPref = getCurrentsEnabledPref();
            if (currentsPref == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed to find currents-enabled pref");
                return(false);
            }

            boolean currentsEnabled;
            try {
                pkey = currentsPref.getKey();
                currentsEnabled = SettingsManager.getSettingAsBoolean(pkey);
            } catch (Exception ex) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, fname2 + "problem reading key: " + pkey, ex);
                return(false);
            }

			/*
			 * TWS SCALE FACTOR
			 */
			PWXEditNumberPreference numPref = getTwsScaleFactorPref();

			if (numPref == null) {
				CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed to find tws-scalefactor pref");
				return(false);
			}

			// 100 is both the initial value and the read default, so a failed read still shows
			// 100.
			double twsScale = 100.0;
			try {
				pkey = numPref.getKey();
				twsScale = SettingsManager.getSettingAsDoubleOrDefault(pkey, 100.0);
			} catch (Exception ex) {
				CLogger.logAtPriority(TAG, Log.WARN, fname2 + "problem reading key: " + pkey);
			}

			numPref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
			// The double becomes its string form before being handed over, e.g. 100.0 becomes
			// "100.0", while the type is integer and decimal places are set to 0.
			numPref.restoreNumber(String.valueOf(twsScale));
			// Accepted range 70 to 130.
			numPref.setMinMax(70.0, true, 130.0, true);
			numPref.setDecimalPlaces(0);
			// Both numbers hide together with the flag; the checkbox listener posts this method so
			// visibility follows a change.
			numPref.setVisible(currentsEnabled);
			numPref.updateSummary(TAG);

			/*
			 * TWD ADJUSTMENT (-45 to +45)
			 */
			numPref = getTwdAdjustmentPref();
			
			if (numPref == null) {
				CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed to find twd-adjustment pref");
				return(false);
			}

			// 0 is both the default and the value kept after a failed read.
			double twdAdj = 0.0;
			try {
				pkey = numPref.getKey();
				twdAdj = SettingsManager.getSettingAsDoubleOrDefault(pkey, 0.0);
			} catch (Exception ex) {
				CLogger.logAtPriority(TAG, Log.WARN, fname2 + "problem reading key: " + pkey);
			}

			numPref.setNumberType(PWXEditNumberPreference.NumberType.INTEGER);
			numPref.restoreNumber(String.valueOf(twdAdj));
			// Accepted range -45 to 45.
			numPref.setMinMax(-45.0, true, 45.0, true);
			numPref.setDecimalPlaces(0);
			numPref.setVisible(currentsEnabled);
			numPref.updateSummary(TAG);

			watching = true;
	} catch (Exception ex) {
		watching = false;
		CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, fname2 + "problem: ", ex);
	}
	finally {
		if (!watching) {
			CLogger.logAtPriority(TAG, Log.ERROR, fname2 + "failed!");
		}
		}
		
		return(watching);
    }

	
    
	/**
	 * Shows the given category only if the current routing mode (or "all") is one of the
	 * given modes; hides it otherwise.
	 * 
	 * @param category
	 *            category to show or hide
	 * @param showForModes
	 *            routing modes the category is shown for
	 * @return true, if the category is shown
	 */
	private boolean showCategoryForRoutingModes(PreferenceCategory category, final String[] showForModes) {
		// A null category returns false with no change; a null or empty mode list hides the
		// category.
		boolean shown = false;
		String fname2 = "showCategoryBasedOnRoutingMode -- ";
		
		if (category == null) {
			CLogger.logAtPriority(TAG, Log.ERROR,
					fname2 + "category was null. EXITING.");
			return(shown);
		}

		int candidateModeCount = (showForModes == null) ? 0 : showForModes.length;
		
		if (candidateModeCount == 0) {
			category.setVisible(false);
			return(false);
		}

		String routingMode;
		
		try {
			routingMode = getRoutingMode();
		}
		catch (Exception ex) {
			CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
					fname2 + "problem getting routing mode: ", ex);
			// If the mode cannot be read it is null, so no entry equals it and only an entry equal
			// to "all" can still show the category.
			routingMode = null;
		}
		
		String candidateMode;
		for (int i = 0; i < candidateModeCount; i++) {
			candidateMode = showForModes[i];
			
			// Null entries are skipped. With modes {A, B} and current mode B, the second entry
			// matches and the category is shown; with current mode C and no "all" entry, it is
			// hidden.
			if ((candidateMode != null) && (candidateMode.equals(routingMode) || candidateMode.equals("all"))) {
				shown = true;
				break;
			}
		}

		// Visibility is always set to the result, so a category hidden earlier is shown again when
		// the mode matches.
		category.setVisible(shown);
		
		return (shown);
	}
	
	
	/**
	 * Returns the current routing mode.
	 */
	public static String getRoutingMode() {
		// Static so it can be called without an instance; every mode check in this class goes
		// through it.
		return (AppDelegate.getCurrentRoutingMode());
	}
	
	
}
