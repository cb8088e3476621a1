/*
 * Keeps the departure-model choices for routing in settings. Each model in allModels has a boolean
 * 'Routing_DepartureModel<name>' setting, and 'Routing_ErrorDepartureModelCount' is true whenever
 * the number enabled is not 4. init registers the singleton as an observer of
 * OffshoreSettingsManager. After that, onUpdate reduces each batch of changed keys to plain keys
 * and recomputes the error flag when a model key changed. setDefaultDepartureModels and
 * setDepartureModelsJson write the model settings while settings notifications are paused and then
 * refresh the error flag; getModelsJson and getEnabledModels read them back in allModels order.
 */
package com.evledor.offshore.ported;

import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.JsonUtils;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;

import app.files.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class DepartureModelSettings implements Observer
   {
   private static final String TAG = "DepartureModelSettings";

   private static final String PWG   = "PWG";
   private static final String PWE   = "PWE";
   private static final String ECMWF = "ECMWF";
   private static final String GFS   = "GFS";
   private static final String SPIRE = "SPIRE";
   private static final String UKMO  = "UKMO";

   /**
    * There are four defaults, so a freshly defaulted set clears the count error; allModels fixes
    * the order used by every key loop and by getModelsJson.
    */
   public static List<String> defaultModels = Arrays.asList(ECMWF, GFS, SPIRE, UKMO);
   public static List<String> allModels = Arrays.asList(PWG, PWE, ECMWF, GFS, SPIRE, UKMO);

   /**
    * Created on the first getInstance call; it receives settings updates only after init has
    * registered it.
    */
   private static DepartureModelSettings instance;
   private static boolean instantiated;

   private DepartureModelSettings()
   {}

   public static void init()
   {
      // getInstance creates the singleton first, so register finds an instance; register's success
      // flag is not passed back to callers.
      if(getInstance() != null)
      register();
   }

   /** Returns the singleton instance of DepartureModelSettings. */
   public static DepartureModelSettings getInstance()
   {
      if(instance == null)
         instance = new DepartureModelSettings();

      instantiated = instance != null;
      return instance;
   }

   private static boolean register()
   {
      final String TAG2 = TAG + ".register -- ";
      boolean result = false;

      // Any exception, including a null manager or instance, is logged and yields false instead of
      // propagating.
      try
      {
         SMNotifyChanges osm = OffshoreSettingsManager.getInstance();
         if(osm == null) throw new DataException(TAG2 + "'osm' getSingleton returned null!");

         DepartureModelSettings dms = DepartureModelSettings.getInstance();
         if(dms == null) throw new DataException(TAG2 + "'dms' getSingleton returned null!");

         osm.addObserver(dms);
         result = true;
      }
      catch(Exception problem)
      {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG2 + "Problem with Client Settings Manager", problem);
         result = false;
      }
      return result;
   }

   private void updateModelCountError(ArrayList<String> keys)
   {
      final String TAG2 = TAG + ".updatedSettings -- ";
      for(String nextKey : keys)
      {
         if(!nextKey.startsWith("Routing_DepartureModel")) continue;

         // Recomputed only for the first key with the 'Routing_DepartureModel' prefix; the break
         // below limits a batch that changes several models to one check. Any count other than 4,
         // e.g. 3 or 5 enabled, sets the error.
         boolean erroring = (4 != getEnabledModels().size());
         // The flag is written, and a refresh note posted, only when its value actually changes.
         if(SettingsManager.getSettingAsBooleanWithConversion("Routing_ErrorDepartureModelCount") != erroring)
         {
         SettingsManager.addSettingNative("Routing_ErrorDepartureModelCount", erroring, TAG2);
            BusHelper.postRefreshNote(TAG2, "update model count note");
         }
         break;  // we've handled the key, move on
      }
   }

   public String getModelsJson()
   {
      String result = "[";

      ArrayList<String> models = getEnabledModels();
      int toGo = (models == null) ? 0 : models.size();
      if(toGo == 0) result = "[]";
      else
      {
         // Example: with ECMWF and GFS enabled this yields ["ECMWF","GFS"]; a comma is added only
         // while items remain, and no escaping is needed because the names come from the
         // constants.
         String itemsDelimited = "";
         for(String nextModel:models)
         {
            itemsDelimited += "\"" + nextModel + "\"";
            toGo--;
            if(toGo > 0) itemsDelimited += ",";
         }
         result += itemsDelimited + "]";
      }

      return result;
   }

   public ArrayList<String> getEnabledModels()
   {
      ArrayList<String> result = new ArrayList<>();

      for(String model:allModels)
      {
         // Keys are the prefix plus the model name, e.g. 'Routing_DepartureModelGFS'; the result
         // follows allModels order.
         String key = String.format(Locale.US, "Routing_DepartureModel%s", model);
         if(SettingsManager.getSettingAsBooleanWithConversion(key))
            result.add(model);
      }

      return result;
   }

   public void updateModelCountSetting(String TAG2)
   {
      // Unlike updateModelCountError, this writes the flag even when it is unchanged, marking the
      // write as a native request.
      SettingsManager.addSetting2("Routing_ErrorDepartureModelCount", 4 != getEnabledModels().size(), TAG2, RequestSource.NATIVE, null);
   }

   public void setDefaultDepartureModels()
   {
      final String TAG2 = TAG + ".setDefaultDepartureModels -- ";
      // Updates are paused only if nothing else had paused them, and the finally block resumes
      // only in that case, so a caller that already paused keeps control of resuming.
      boolean needsResume = !SMNotifyChanges.isUpdatesPaused();

      try
      {
         if(needsResume) SMNotifyChanges.pauseUpdates(TAG2);

         for(String model:allModels)
         {
            String key = String.format(Locale.US, "Routing_DepartureModel%s", model);
            boolean value = defaultModels.contains(model);

            // Only missing keys get their default; an existing setting is left as it is, so
            // earlier choices survive repeated calls.
            if(!SettingsManager.hasSetting(key))
            {
               SettingsManager.addSettingNative(key, value, TAG2);
               CLogger.logAtPriority(TAG, Log.VERBOSE, TAG2 + "new setn; set '" + key + "' -> " + value);
            }
            else
               CLogger.logAtPriority(TAG, Log.VERBOSE, TAG2 + "existing setn; '" + key + "' == " + value);
         }

            // The count flag is refreshed while updates are still paused, before the finally block
            // resumes them.
            updateModelCountSetting(TAG2);
      }
      catch(Exception problem)
      {
         CLogger.infoWithThrowable(TAG, TAG2 + "problem: ", problem);
      }
      finally
      {
         if(needsResume)
         {
         SMNotifyChanges.resumeUpdates(TAG2);
         }
      }
   }

   public void setDepartureModelsJson(String sModelsJson)
   {
      final String TAG2 = TAG + ".setDepartureModelsJson -- ";
      boolean needsResume = !SMNotifyChanges.isUpdatesPaused();

      try
      {
         JSONArray oArr = null;
         // A parse failure is logged and leaves oArr null; the loop below still runs over every
         // model with it.
         try { oArr = new JSONArray(sModelsJson); }
         catch(Exception problem)
         {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG2 + "problem: ", problem);
         }

         if(needsResume) SMNotifyChanges.pauseUpdates(TAG2);

         for(String model:allModels)
         {
            String key = String.format(Locale.US, "Routing_DepartureModel%s", model);
            // A model is enabled exactly when its name appears as a string in the array, so models
            // left out are switched off. For example, ["GFS","PWG"] enables those two, disables
            // the other four and sets the count error. Only keys whose value differs are written.
            boolean value = JsonUtils.hasStringElement(oArr, model);
            if(value != SettingsManager.getSettingAsBoolean(key))
               SettingsManager.addSettingNative(key, value, TAG2);
         }

            updateModelCountSetting(TAG2);
      }
      catch(Exception problem)
      {
         CLogger.infoWithThrowable(TAG, TAG2 + "problem: ", problem);
      }
      finally
      {
         if(needsResume)
         {
         SMNotifyChanges.resumeUpdates(TAG2);
         }
      }
   }

   @Override
   public String getName()
   {
   return TAG;
   }

   @Override
   public void checkSubject(Subject subject, SourceType type)
   {
      // not interested in these updates
   }

   @Override
   public void onUpdate(SourceType type, ArrayList<String> updateKeys)
   {
      // Any source other than SETTING throws a DataException out of onUpdate rather than being
      // ignored.
      if(SourceType.SETTING != type) throw new DataException(TAG + ".update -- only knows about SETTINGs");

      int numUpdates = updateKeys == null ? 0 : updateKeys.size();
      if(numUpdates == 0) return;  // nothing to do

      // split the updated keys into compound keys (should we care about notifier) and 'plain' ones (keys that've been updated that we should code-handle)
      ArrayList<String> plainKeys = new ArrayList<>();
      for(int i = 0; i < numUpdates; i++)
      {
      String nextKey = updateKeys.get(i);
      String notifier = null;
         // Compound keys have the form key^notifier: 'Routing_DepartureModelGFS^ui' splits into
         // key 'Routing_DepartureModelGFS' and notifier 'ui'. Changes whose notifier is '@none'
         // are dropped, and a repeated key is kept once.
         int at = nextKey.indexOf("^");
         if(-1 != at)
      {
         notifier = nextKey.substring(at+1);
         nextKey = nextKey.substring(0, at);
            CLogger.infoWithTag(TAG, "updatedSettings -- compound key; notifier: " + notifier + " ; key: " + nextKey);
      }
         if("@none".equals(notifier))
         {
            CLogger.infoWithTag(TAG, "updatedSettings -- skipping update for notifier: " + "@none");
            continue;
      }

         if(!plainKeys.contains(nextKey))
            plainKeys.add(nextKey);
      }

      if(plainKeys.size() == 0) return;  // no plain keys to handle updates for
      CLogger.infoWithTag(TAG, "OffshoreSettingsManager settings update; 'plain' keys are -- " + plainKeys);

      updateModelCountError(plainKeys);
   }

   }
