/*
 * Holds the app's settings catalogue as one embedded JSON text and answers questions about it:
 * each key's type, its default value, and whether it belongs to the numeric, bool, text,
 * read-only, GUI or confidential groups. The class is a singleton built during static
 * initialisation. Its constructor parses the JSON, fills the shared static key sets through
 * setupSettingsLists, then runs a small sanity check. The static is*Setting queries read those
 * sets and fall back to fixed answers while their ready flags are false. makeSettingDefaults walks
 * the same JSON to build PrefDescriptor objects for keys that have a resolvable default, leaving
 * out a caller-supplied ignore list.
 */
package com.evledor.mobile.android.pref.mgr;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and every public method is static, so callers use the class directly; the
 * private constructor is only invoked from the instance field initialiser.
 */
public class SettingsRegistry {

  /**
   * Log tag for the constructor, type lookup, default lookup and list setup; makeSettingDefaults,
   * initGuiSettings and initReadOnlySettings log mostly under DFT, GUI and RO instead.
   */
  private static final String TAG = "SetnJSON";

  /**
   * customview is absent from validTypes, so getSettingType reports such an entry, for example
   * Routing_Timezone, as UNKNOWN; it then gets no default and lands in none of the typed sets.
   */
  public static final String VIEW_TYPE = "customview";
  public static final String NUMBER_TYPE = "number";
  /**
   * range never appears as a type in the JSON; getSettingType derives it from a number entry that
   * carries a min field.
   */
  public static final String RANGE_TYPE = "range";
  public static final String STRING_TYPE = "string";
  public static final String BOOL_TYPE = "bool";
  /**
   * childpane marks page entries whose id names another page under SettingPages, such as the
   * BoatPolars entry inside WeatherRouting; it is not in validTypes.
   */
  public static final String CHILDPANE_TYPE = "childpane";
  public static final String BUTTON_TYPE = "button";
  /**
   * heading is a valid type for getSettingType but cannot take a default, so makeSettingDefaults
   * skips any key resolved to it.
   */
  public static final String HEADING_TYPE = "heading";
  /**
   * table is valid for getSettingType yet excluded from defaultableTypes, so makeSettingDefaults
   * drops such keys without looking for a default.
   */
  public static final String TABLE_TYPE = "table";
  /**
   * timestamp is valid but not defaultable; setupSettingsLists files it with the text settings, as
   * with Routing_StartTimeUnix.
   */
  public static final String TIMESTAMP_TYPE = "timestamp";
  /**
   * Returned by getSettingType for a null key, an unparsed catalogue, a key with no entry, and an
   * entry whose type is missing or not in validTypes.
   */
  public static final String UNKNOWN_TYPE = "UNKNOWN";

  /**
   * Internal version paired with the revision constant below inside settingsVersion.
   */
  public static final int V1_SETTINGS_INTERNAL_VERSION_NUMBER = 1;
  public static final int V2_SETTINGS_INTERNAL_VERSION_NUMBER = 2;

  public static final int V1_0_0_SVN_REV_3516 = 3516;

  public static final int V1_SETTINGS_LATEST_SVN_REV = V1_0_0_SVN_REV_3516;

  /**
   * One shared object built at class initialisation and handed out as-is by getSettingsVersion,
   * pairing revision constant V1_0_0_SVN_REV_3516 with internal version 1.
   */
  private static final SettingsVersion settingsVersion = new SettingsVersion(V1_0_0_SVN_REV_3516, V1_SETTINGS_INTERNAL_VERSION_NUMBER );

  // BEGIN: JSON Settings

  private static final String SETTINGS = "Settings";

  // Setting Pages
  private static final String SETTING_PAGES = "SettingPages";
  /**
   * Page whose ids initReadOnlySettings marks read-only and initGuiSettings leaves out of the GUI
   * set.
   */
  private static final String CLIENT_INFORMATION = "ClientInformation";
  /**
   * Page that initGuiSettings also leaves out, so its debug switches such as App_EnableWebView are
   * not GUI settings; runSanityCheck checks exactly that.
   */
  private static final String APP_INTERNALS = "AppInternals";

  // Setting Fields
  private static final String SETTING_DEFAULT = "defaultValue";
  /**
   * Read per entry by getSettingType; in Settings a missing type yields UNKNOWN, and in page
   * entries its absence marks a plain setting reference rather than a heading or child-pane link.
   */
  private static final String SETTING_TYPE = "type";
  /**
   * An options value is an array of [value, label] pairs; getSettingDefault takes the value half
   * of the first pair, as a String, when an entry has no defaultValue.
   */
  private static final String SETTING_OPTIONS = "options";
  /**
   * Join field between page entries and Settings entries; every lookup here matches on it exactly
   * and case-sensitively.
   */
  private static final String SETTING_ID = "id";
  /**
   * Only presence matters: a number entry with min, even min 0 as on Routing_TackPenalty, is
   * reported as range.
   */
  private static final String SETTING_MIN = "min";
  private static final String SETTING_MAX = "max";

  // Misc
  private static final String DFT = "Dft";
  /**
   * Log tag used by initReadOnlySettings.
   */
  private static final String RO = "RO";
  /**
   * Log tag used by initGuiSettings.
   */
  private static final String GUI = "gui";
  private static final String LABEL_START = "Start";
  private static final String LABEL_END = "End";
  private static final boolean OPTIONS_PROVIDE_DEFAULTS = true;

  /**
   * Presence of this field marks an entry as conditional for makeSettingDefaults; an entry
   * carrying only ifKey, or the plural ifValues, does not count.
   */
  private static final String CONDITIONAL_DEFAULT = "ifValue";

  /**
   * Top level holds SettingPages, a map from page name to an ordered list of entries that
   * reference setting ids, add headings or link child pages by id, and Settings, the flat
   * catalogue where each entry gives id, type, label and optionally defaultValue, options, min,
   * max and ifKey/ifValue. An id may appear more than once in Settings; each lookup resolves
   * repeats as traced at that method. ClearData sits beside SettingPages, not inside it, so the
   * page scans do not visit it. The session id key is spliced in from SettingsManager during class
   * initialisation.
   */
  private static final String JSON =
    "{" +
    "    \"" + SETTING_PAGES + "\":{" +
    "        \"" + SETTINGS + "\":[" +
    "            {\"type\":\"heading\",\"label\":\"SailWeather Account\"}," +
    "            {\"id\":\"User_Username\"}," +
    "            {\"id\":\"User_Password\"}," +
    "                    {\"type\":\"heading\",\"label\":\"General\"}," +
    "            {\"id\":\"App_CoordinateFormat\"}," +
    "            {\"type\":\"childpane\",\"label\":\"Map Preferences\"}," +
    "            {\"id\":\"DeviceGPS\",\"type\":\"childpane\",\"label\":\"Device GPS\"}," +
    "            {\"type\":\"childpane\",\"label\":\"Clear Data\"}," +
    "            {\"type\":\"heading\", \"label\":\"Download methods\"}," +
    "            {\"id\":\"IridiumGO\",\"type\":\"childpane\",\"label\":\"Iridium GO!\"}," +
    "            {\"id\":\"IridiumExec\",\"type\":\"childpane\",\"label\":\"Iridium GO! Exec\"}," +
    "            {\"id\":\"Optimizer\",\"type\":\"childpane\",\"label\":\"Optimizer\"}," +
    "            {\"id\":\"SatFi\",\"type\":\"childpane\",\"label\":\"Globalstar\"}" +
    "        ]," +
    "        \"DeviceGPS\":[" +
    "            {\"type\":\"heading\", \"label\":\"Device GPS\"}," +
    "            {\"id\":\"DeviceLocation_Enabled\"}," +
    "            {\"id\":\"DeviceLocation_Frequency\"}" +
    "        ]," +
    "        \"MapPreferences\":[" +
    "            {\"type\":\"heading\", \"label\":\"Map Preferences\"}," +
    "            {\"id\":\"Map_HighResolutionRectanglesEnabled\"}," +
    "            {\"id\":\"VectorMap_WaterLabelsEnabled\"}," +
    "            {\"id\":\"VectorMap_CountryLabelsEnabled\"}," +
    "            {\"id\":\"VectorMap_PlacesEnabled\"}," +
    "            {\"id\":\"VectorMap_HillShadingEnabled\"}," +
    "            {\"id\":\"VectorMap_BuildingsEnabled\"}," +
    "            {\"id\":\"VectorMap_RoadsEnabled\"}" +
    "        ]," +
    "        \"IridiumGO\":[" +
    "            {\"type\":\"heading\", \"label\":\"Iridium GO! settings\"}," +
    "            {\"id\":\"IridiumGO_IPAddress\"}," +
    "            {\"id\":\"IridiumGO_Username\"}," +
    "            {\"id\":\"IridiumGO_Password\"}," +
    "            {\"id\":\"IridiumGO_TrackingOption\", \"ifKey\":\"IridiumGO_HasVerifiedSettings\", \"ifValue\":true}," +
    "            {\"id\":\"IridiumGO_GPSState\", \"ifKey\":\"IridiumGO_HasVerifiedSettings\", \"ifValue\":true}," +
    "            {\"type\":\"heading\", \"label\":\"Download Server settings\"}," +
    "            {\"id\":\"IridiumGO_DownloadHost1\"}," +
    "            {\"id\":\"IridiumGO_DownloadHost2\"}," +
    "            {\"id\":\"IridiumGO_DownloadHost3\"}," +
    "            {\"id\":\"IridiumGO_DownloadHost4\"}" +
    "        ]," +
    "        \"IridiumExec\":[" +
    "            {\"type\":\"heading\", \"label\":\"Iridium GO! exec settings\"}," +
    "            {\"id\":\"IridiumExec_IPAddress\"}," +
    "            {\"id\":\"IridiumExec_Username\"}," +
    "            {\"id\":\"IridiumExec_Password\"}," +
    "            {\"type\":\"heading\", \"label\":\"Download Server settings\"}," +
    "            {\"id\":\"IridiumExec_DownloadHost1\"}," +
    "            {\"id\":\"IridiumExec_DownloadHost2\"}," +
    "            {\"id\":\"IridiumExec_DownloadHost3\"}," +
    "            {\"id\":\"IridiumExec_DownloadHost4\"}" +
    "        ]," +
    "        \"Optimizer\":[" +
    "            {\"type\":\"heading\", \"label\":\"Optimizer settings\"}," +
    "            {\"id\":\"Optimizer_ConnectionType\"}," +
    "            {\"id\":\"Optimizer_Host\"}," +
    "            {\"id\":\"Optimizer_Password\"}," +
    "            {\"type\":\"heading\", \"label\":\"Download Server settings\"}," +
    "            {\"id\":\"XGate_DownloadPort\"}," +
    "            {\"id\":\"XGate_DownloadHost1\"}," +
    "            {\"id\":\"XGate_DownloadHost2\"}," +
    "            {\"id\":\"XGate_DownloadHost3\"}" +
    "        ]," +
    "        \"SatFi\":[" +
    "            {\"type\":\"heading\", \"label\":\"Globalstar settings\"}," +
    "            {\"id\":\"SatFi_ConnectionType\"}," +
    "            {\"id\":\"SatFi_Host\"}," +
    "            {\"id\":\"SatFi_Password\"}," +
    "            {\"type\":\"heading\", \"label\":\"Download Server settings\"}," +
    "            {\"id\":\"XGate_DownloadPort\"}," +
    "            {\"id\":\"XGate_DownloadHost1\"}," +
    "            {\"id\":\"XGate_DownloadHost2\"}," +
    "            {\"id\":\"XGate_DownloadHost3\"}" +
    "        ]," +
    "        \"GRIBOffshore\":[" +
    "            {\"id\":\"GRIBOffshoreModels\",\"type\":\"childpane\",\"label\":\"Forecast model\"}," +
    "            {\"id\":\"Download_OffshoreTimeStep\"}," +
    "            {\"id\":\"Download_OffshoreLength\"}," +
    "            {\"id\":\"Download_OffshoreResolution\"}," +
    "            {\"id\":\"Download_OffshoreWind\"}," +
    "            {\"id\":\"Download_OffshorePressure\"}," +
    "            {\"id\":\"Download_OffshoreRain\"}," +
    "            {\"id\":\"Download_OffshoreWave\"}," +
    "            {\"id\":\"Download_OffshoreGust\"}," +
    "            {\"id\":\"Download_OffshoreCAPE\"}," +
    "            {\"id\":\"Download_OffshoreTemp\"}," +
    "            {\"id\":\"Download_OffshoreCloud\"}" +
    "        ]," +
    "        \"GRIBOffshoreModels\":[" +
    "            {\"type\":\"heading\", \"label\":\"Forecast model\"}," +
    "            {\"id\":\"Download_OffshoreModelPWG\"}," +
    "            {\"id\":\"Download_OffshoreModelPWE\"}," +
    "            {\"id\":\"Download_OffshoreModelECMWF\"}," +
    "            {\"id\":\"Download_OffshoreModelGFS\"}," +
    "            {\"id\":\"Download_OffshoreModelSPIRE\"}," +
    "            {\"id\":\"Download_OffshoreModelUKMO\"}" +
    "        ]," +
    "        \"OceanData\":[" +
    "            {\"type\":\"heading\", \"label\":\"Sea Surface Temperature\"}," +
    "            {\"id\":\"Download_OffshoreSST\"}," +
    "            {\"type\":\"heading\", \"label\":\"Currents\"}," +
    "            {\"id\":\"Download_CurrentsEnabledTideTech\"}," +
    "            {\"id\":\"Download_CurrentsEnabledHyCom\"}," +
    "            {\"id\":\"Download_CurrentsEnabledMercator\"}" +
    "        ]," +
    "        \"WeatherRouting\":[" +
    "            {\"type\":\"heading\", \"label\":\"Display Settings\"}," +
    "            {\"id\":\"Routing_AnimationFollowsBoat\"}," +
    "                    {\"type\":\"heading\" , \"label\":\"Start time\"}," +
    "            {\"id\":\"Routing_StartNow\"}," +
    "            {\"id\":\"Routing_StartTimeDate\"}," +
    "            {\"id\":\"Internal_RoutingTz\"}," +
    "            {\"id\":\"Routing_StartTimeUnix\", \"ifKey\":\"Routing_StartNow\", \"ifValue\":false}," +
    "                    {\"type\":\"heading\", \"label\":\"Route Optimisation\"}," +
    "            {\"id\":\"Routing_OptimiseFor\"}," +
    "            {\"type\":\"heading\", \"label\":\"Avoid where possible wind speeds greater than\"," +
    "             \"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"," +
    "             \"note\":\" (knots, minimum 25)\"" +
    "            }," +
    "            {\"id\": \"Routing_ComfortWindLimitUpwind\"}," +
    "            {\"id\": \"Routing_ComfortWindLimitReaching\"}," +
    "            {\"id\": \"Routing_ComfortWindLimitDownwind\"}," +
    "                    {\"type\":\"heading\", \"label\":\"Avoid where possible wave heights greater than\"," +
    "             \"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"," +
    "             \"note\":\" (metres, minimum 2.5, maximum 8m)\"" +
    "            }," +
    "            {\"id\": \"Routing_ComfortSwellLimitUpwind\"}," +
    "            {\"id\": \"Routing_ComfortSwellLimitReaching\"}," +
    "            {\"id\": \"Routing_ComfortSwellLimitDownwind\"}," +
    "                    {\"type\":\"heading\", \"label\":\"Route Settings\"}," +
    "            {\"id\":\"BoatPolars\",\"type\":\"childpane\",\"label\":\"Boat Polar\"}," +
    "            {\"id\":\"WavePolar\",\"type\":\"childpane\",\"label\":\"Wave Polar\"}," +
    "            {\"id\":\"Motoring\",\"type\":\"childpane\",\"label\":\"Motoring\", \"ifKey\":\"Routing_BoatPolarType\", \"ifValues\":[\"predefined\",\"sail\",\"advanced\"]}," +
    "            {\"id\":\"Routing_DepthAvoidance\"}," +
    "                    {\"type\":\"heading\",\"label\":\"Currents\"}," +
    "            {\"id\":\"Routing_EnableCurrents\"}," +
    "            {\"id\":\"Routing_OceanCurrentsSource\"}," +
    "            {\"type\": \"heading\",\"label\":\"Advanced Routing Settings\", \"note\":\"\"}," +
    "            {\"id\": \"Routing_AdvancedAdjustmentsEnabled\"}," +
    "            {\"id\": \"Routing_TWSScaleFactor\",\"ifKey\":\"Routing_AdvancedAdjustmentsEnabled\",\"ifValue\":true}," +
    "            {\"id\": \"Routing_TWDAdjustment\",\"ifKey\":\"Routing_AdvancedAdjustmentsEnabled\",\"ifValue\":true}" +
    "        ]," +
    "        \"TripPlanning\":[" +
    "            {\"type\":\"heading\", \"label\":\"Departures\"}," +
    "            {\"id\":\"Routing_AnimationFollowsBoat\"}," +
    "            {\"id\":\"TripPlanning_Spacing\"}," +
    "            {\"id\":\"Routing_ForecastModelType\"}," +
    "            {\"id\":\"DepartureModels\",\"type\":\"childpane\",\"label\":\"Forecast Models\"}," +
    "                    {\"type\":\"heading\" , \"label\":\"Start time\"}," +
    "            {\"id\":\"Routing_StartNow\"}," +
    "            {\"id\":\"Routing_StartTimeUnix\", \"ifKey\":\"Routing_StartNow\", \"ifValue\":false}," +
    "                    {\"type\":\"heading\", \"label\":\"Route Settings\"}," +
    "            {\"id\":\"BoatPolars\",\"type\":\"childpane\",\"label\":\"Boat Polar\"}," +
    "            {\"id\":\"WavePolar\",\"type\":\"childpane\",\"label\":\"Wave Polar\"}," +
    "            {\"id\":\"Motoring\",\"type\":\"childpane\",\"label\":\"Motoring\", \"ifKey\":\"Routing_BoatPolarType\", \"ifValues\":[\"predefined\",\"sail\",\"advanced\"]}," +
    "            {\"id\":\"Routing_DepthAvoidance\"}," +
    "                    {\"type\":\"heading\",\"label\":\"Currents\"}," +
    "            {\"id\":\"Routing_EnableCurrents\"}," +
    "            {\"id\":\"Routing_OceanCurrentsSource\"}," +
    "                    {\"type\": \"heading\",\"label\":\"Advanced Routing Settings\", \"note\":\"\"}," +
    "            {\"id\": \"Routing_AdvancedAdjustmentsEnabled\"}," +
    "            {\"id\": \"Routing_TWSScaleFactor\",\"ifKey\":\"Routing_AdvancedAdjustmentsEnabled\",\"ifValue\":true}," +
    "            {\"id\": \"Routing_TWDAdjustment\",\"ifKey\":\"Routing_AdvancedAdjustmentsEnabled\",\"ifValue\":true}" +
    "        ]," +
    "        \"DepartureModels\":[" +
    "            {\"type\":\"heading\", \"label\":\"Forecast Models\"}," +
    "            {\"id\":\"Routing_DepartureModelPWG\"}," +
    "            {\"id\":\"Routing_DepartureModelPWE\"}," +
    "            {\"id\":\"Routing_DepartureModelECMWF\"}," +
    "            {\"id\":\"Routing_DepartureModelGFS\"}," +
    "            {\"id\":\"Routing_DepartureModelSPIRE\"}," +
    "            {\"id\":\"Routing_DepartureModelUKMO\"}," +
    "            {\"id\":\"Routing_ErrorDepartureModelCount\", \"type\":\"customview\",\"ifKey\":\"Routing_ErrorDepartureModelCount\", \"ifValue\":true}" +
    "        ]," +
    "        \"DestinationForecast\":[" +
    "            {\"type\":\"heading\" , \"label\":\"Start time\"}," +
    "            {\"id\":\"Routing_StartNow\"}," +
    "            {\"id\":\"Routing_StartTimeUnix\", \"ifKey\":\"Routing_StartNow\", \"ifValue\":false}" +
    "                ]," +
    "        \"BoatPolars\":[" +
    "            {\"type\":\"heading\",\"label\":\"Boat Polar\"," +
    "             \"note\":\"\"" +
    "            }," +
    "            {\"id\":\"Routing_BoatPolarType\"}," +
    "            {\"id\":\"Routing_BoatPolarName\"}," +
    "                    {\"type\":\"heading\", \"label\":\"Maximum Boat Speed in 15 Knot Wind and Moderate Waves\"," +
    "             \"ifKey\":\"Routing_BoatPolarType\",\"ifValue\":\"power\"" +
    "            }," +
    "            {\"id\":\"Routing_PowerPolarUpwind\"}," +
    "            {\"id\":\"Routing_PowerPolar90Degrees\"}," +
    "            {\"id\":\"Routing_PowerPolarDownwind\"}," +
    "            {\"type\":\"heading\", \"label\":\"Maxiumum Speed in Zero Knot Wind\"," +
    "             \"ifKey\":\"Routing_BoatPolarType\",\"ifValue\":\"power\"" +
    "            }," +
    "            {\"id\":\"Routing_PowerPolarNoWind\"}," +
    "                    {\"type\":\"heading\", \"label\":\"Maximum Boat Speed in 15 Knots of Wind\"," +
    "             \"ifKey\":\"Routing_BoatPolarType\",\"ifValue\":\"sail\"" +
    "            }," +
    "            {\"id\":\"Routing_BasicPolarUpwind\"}," +
    "            {\"id\":\"Routing_BasicPolar90Degrees\"}," +
    "            {\"id\":\"Routing_BasicPolarDownwind\"}," +
    "                    {\"type\":\"heading\",\"label\":\"Advanced Polar\"," +
    "             \"note\":\"To set your advanced polar settings please log in to portal.sailweather.example from your computer.\"," +
    "             \"ifKey\":\"Routing_BoatPolarType\",\"ifValue\":\"advanced\"" +
    "            }," +
    "                    {\"type\":\"heading\", \"label\":\"Polar Speed Adjustment (%)\",\"note\":\"(20% to 200%)\"}," +
    "            {\"id\": \"Routing_PolarSpeedAdjustmentUpwind\"}," +
    "            {\"id\": \"Routing_PolarSpeedAdjustmentDownwind\"}," +
    "            {\"id\": \"Routing_PolarSpeedAdjustmentNight\"}," +
    "                    {\"type\":\"heading\", \"label\":\"Tack/Gybe Penalties (seconds)\"}," +
    "            {\"id\":\"Routing_TackPenalty\"}," +
    "            {\"id\":\"Routing_GybePenalty\"}" +
    "        ]," +
    "        \"WavePolar\":[" +
    "            {\"type\":\"heading\",\"label\":\"Wave Polar\"," +
    "             \"note\":\"To set your wave polar settings please log in to portal.sailweather.example from your computer.\"" +
    "            }," +
    "            {\"id\":\"Routing_WavePolarEnabled\"}" +
    "        ]," +
    "        \"Motoring\":[" +
    "            {\"type\":\"heading\",\"label\":\"Motoring\"," +
    "             \"note\":\"Will motor at (Motoring Speed) when boat speed is less than (Boat Speed) knots.\"" +
    "            }," +
    "            {\"id\":\"Routing_EnableMotoring\"}," +
    "            {\"id\":\"Routing_MotoringBoatSpeed\", \"ifKey\":\"Routing_EnableMotoring\", \"ifValue\":true}," +
    "            {\"id\":\"Routing_MotoringThreshold\", \"ifKey\":\"Routing_EnableMotoring\", \"ifValue\":true}" +
    "        ]," +
    "        \"Download\":[" +
    "            {\"type\":\"heading\",\"label\":\"GRIB\"}," +
    "            {\"id\":\"Download_OffshoreEnabled\"}," +
    "            {\"id\":\"GRIBOffshore\",\"type\":\"childpane\",\"label\":\"GRIB Preferences\", \"ifKey\":\"Download_OffshoreEnabled\", \"ifValue\":true}," +
    "                    {\"type\":\"heading\", \"label\":\"Weather Routing & Departure Planning\"}," +
    "            {\"id\":\"Download_WeatherRoutingEnabled\"}," +
    "            {\"id\":\"Routing_CurrentMode\"}," +
    "            {\"id\":\"WeatherRouting\", \"type\":\"childpane\", \"label\":\"Weather Routing Preferences\", \"ifKey\":\"Routing_CurrentMode\", \"ifValue\":\"routing\"}," +
    "            {\"id\":\"TripPlanning\", \"type\":\"childpane\", \"label\":\"Departure Planning Preferences\", \"ifKey\":\"Routing_CurrentMode\", \"ifValue\":\"planning\"}," +
    "            {\"id\":\"DestinationForecast\", \"type\":\"childpane\", \"label\":\"Destination Forecast Preferences\", \"ifKey\":\"Routing_CurrentMode\", \"ifValue\":\"forecast\"}," +
    "                    {\"type\":\"heading\", \"label\":\"GMDSS Forecasts\"}," +
    "            {\"id\":\"Download_GMDSSForecastsEnabled\"}," +
    "                    {\"type\":\"heading\",\"label\":\"Observations\"}," +
    "            {\"id\":\"Download_ObservationsEnabled\"}," +
    "                    {\"type\":\"heading\",\"label\":\"Ocean Data (Professional)\"}," +
    "            {\"id\":\"Download_OceanDataEnabled\"}," +
    "            {\"id\":\"OceanData\", \"type\":\"childpane\", \"label\":\"Ocean Data Preferences\", \"ifKey\":\"Download_OceanDataEnabled\", \"ifValue\":true}," +
    "                    {\"type\":\"heading\", \"label\":\"Satellite Imagery\"}," +
    "            {\"id\":\"Download_SatelliteImageryBWEnabled\"}," +
    "            {\"id\":\"Download_SatelliteImageryColourEnabled\"}," +
    "                    {\"type\":\"heading\", \"label\":\"Tracking Data\"}," +
    "            {\"id\":\"Download_GPSTrackingEnabled\"}," +
    "            {\"id\":\"Download_AISDataEnabled\"}," +
    "            {\"id\":\"Download_YBTrackingEnabled\"}" +
    "        ]," +
    "        \"AppInternals\":[" +
    "            {\"type\":\"heading\",\"label\":\"Additional\"}," +
    "            {\"id\":\"App_EnableLogging\"}," +
    "            {\"id\":\"App_EnableJSLogging\"}," +
    "            {\"id\":\"App_EnableWebView\"}," +
    "            {\"id\":\"App_EnableWebViewDebugging\"}," +
    "            {\"id\":\"App_EnableWebClientLogging\"}," +
    "            {\"id\":\"App_CurrentPage\"}," +
    "            {\"id\":\"App_EnableTour\"}," +
    "            {\"id\":\"App_ShouldRefreshAfterReload\"}," +
    "            {\"id\":\"Internal_TileIndexesBuilt\"}," +
    "            {\"id\":\"Internal_SampleGribsGuids\"}," +
    "            {\"id\":\"Internal_SampleGribsImported\"}," +
    "            {\"id\":\"Internal_RebuildPrefs\"}" +
    "        ]," +
    "        \"ClientInformation\":[" +
    "            {\"type\":\"heading\",\"label\":\"Version\"}," +
    "            {\"id\":\"Client_AppName\"}," +
    "            {\"id\":\"Client_AppVersion\"}," +
    "            {\"id\":\"Client_SystemName\"}," +
    "            {\"id\":\"Client_SystemVersion\"}," +
    "            {\"type\":\"heading\",\"label\":\"Client/Server\"}," +
    "            {\"id\":\"Client_ServerName\"}," +
    "            {\"id\":\"" + SettingsManager.getSessionIdKey() + "\"}," +
    "            {\"id\":\"Client_UserAgent\"}," +
    "            {\"type\":\"heading\",\"label\":\"Device Information\"}," +
    "            {\"id\":\"Client_DeviceName\"}," +
    "            {\"id\":\"Client_DeviceModel\"}," +
    "            {\"id\":\"Client_DeviceFormat\"}," +
    "            {\"id\":\"Client_DeviceRuntime\"}," +
    "            {\"id\":\"Client_DeviceUID\"}," +
    "            {\"id\":\"Client_DeviceToken\"}," +
    "            {\"id\":\"Client_HelpSection\"}," +
    "            {\"id\":\"Client_Offline\"}" +
    "        ]" +
    "    }," +
    "        \"ClearData\":[" +
    "            {\"id\":\"App_ClearGRIBs\"}," +
    "            {\"id\":\"App_ClearObs\"}," +
    "            {\"id\":\"App_ClearRoutes\"}," +
    "            {\"id\":\"App_ClearGMDSSData\"}," +
    "            {\"id\":\"App_ClearSatelliteImagery\"}," +
    "            {\"id\":\"App_ClearTrackingData\"}," +
    "            {\"id\":\"App_ClearAISData\"}" +
    "        ]," +
    "    \"" + SETTINGS + "\":[" +
    "        {\"id\":\"XGate_AppIdentifier\",\"type\":\"string\",\"label\":\"External account provider\",\"defaultValue\":\"\",\"options\":[[\"com.globalmarinenet.xgate\",\"XGate\"],[\"com.iridium.mailandweb\",\"Iridium\"],[\"com.globalstar.satfi\",\"Globalstar Sat-Fi\"]]}," +
    "        {\"id\":\"XGate_CredentialsPresent\",\"type\":\"bool\",\"label\":\"Have XGate email and password\",\"defaultValue\":false}," +
    "        {\"id\":\"XGate_Username\",\"type\":\"string\",\"label\":\"Email address\",\"defaultValue\":\"\"}," +
    "        {\"id\":\"XGate_Password\",\"type\":\"string\",\"label\":\"Email password\",\"defaultValue\":\"\"}," +
    "        {\"id\":\"User_Username\",\"type\":\"string\",\"label\":\"Email address\"}," +
    "        {\"id\":\"User_Password\",\"type\":\"string\",\"label\":\"Password\",\"isSecure\":true}," +
    "        {\"id\":\"Download_AISDataEnabled\",\"type\":\"bool\",\"label\":\"AIS Data\", \"defaultValue\":false}," +
    "        {\"id\":\"Download_GPSTrackingEnabled\",\"type\":\"bool\",\"label\":\"GPS Tracking Data (Download/Upload)\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_YBTrackingEnabled\",\"type\":\"bool\",\"label\":\"YB Events Data\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_OffshoreEnabled\",\"type\":\"bool\",\"label\":\"Enable GRIBs\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreModelPWG\",\"type\":\"bool\",\"label\":\"PWG\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreModelPWE\",\"type\":\"bool\",\"label\":\"PWE\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreModelGFS\",\"type\":\"bool\",\"label\":\"GFS\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreModelECMWF\",\"type\":\"bool\",\"label\":\"ECMWF\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreModelSPIRE\",\"type\":\"bool\",\"label\":\"SPIRE\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreModelUKMO\",\"type\":\"bool\",\"label\":\"UKMO\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreTimeStep\",\"type\":\"number\",\"label\":\"Interval\",\"defaultValue\":12,\"options\":[[3,\"3 Hourly\"],[6,\"6 Hourly\"],[12,\"12 Hourly\"],[24,\"24 Hourly\"]]}," +
    "        {\"id\":\"Download_OffshoreLength\",\"type\":\"number\",\"label\":\"Days\",\"defaultValue\":5,\"options\":[[1,\"1 Day\"],[2,\"2 Days\"],[3,\"3 Days\"],[4,\"4 Days\"],[5,\"5 Days\"],[6,\"6 Days\"],[7,\"7 Days\"],[8,\"8 Days\"],[9,\"9 Days\"],[10,\"10 Days\"]]}," +
    "        {\"id\":\"App_MigratedOffshoreLengthMaxTo10Days\",\"type\":\"bool\",\"label\":\"Offshore Length migrated to 10\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_OffshoreResolution\",\"type\":\"number\",\"label\":\"Resolution\",\"defaultValue\":100,\"options\":[[100,\"100 km resolution \uD83D\uDEF0\uFE0F\"],[50,\"50 km resolution \uD83D\uDEF0\uFE0F\"],[0,\"High resolution\"]]}," +
    "        {\"id\":\"Download_OffshoreWind\",\"type\":\"bool\",\"label\":\"Wind\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreRain\",\"type\":\"bool\",\"label\":\"Rain\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreCloud\",\"type\":\"bool\",\"label\":\"Cloud\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_OffshoreTemp\",\"type\":\"bool\",\"label\":\"Temperature\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_OffshorePressure\",\"type\":\"bool\",\"label\":\"Pressure\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_OffshoreWave\",\"type\":\"bool\",\"label\":\"Wave\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_OffshoreCAPE\",\"type\":\"bool\",\"label\":\"CAPE\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_OffshoreGust\",\"type\":\"bool\",\"label\":\"Gust\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_OffshoreSST\",\"type\":\"bool\",\"label\":\"Sea Temperature Obvs. (1 km) ONLY\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_ObservationsEnabled\",\"type\":\"bool\",\"label\":\"Enable Observations\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_OceanDataEnabled\",\"type\":\"bool\",\"label\":\"Enable Ocean Data\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_CurrentsEnabledHighRes\",\"type\":\"bool\",\"label\":\"High Resolution Tidal Currents\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_CurrentsEnabledTideTech\",\"type\":\"bool\",\"label\":\"RTOF Tidal Currents\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_CurrentsEnabledHyCom\",\"type\":\"bool\",\"label\":\"HyCom Global Currents\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_CurrentsEnabledMercator\",\"type\":\"bool\",\"label\":\"Mercator Global Currents\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_GMDSSForecastsEnabled\",\"type\":\"bool\",\"label\":\"GMDSS Forecasts\",\"defaultValue\":true}," +
    "        {\"id\":\"Download_SatelliteImageryBWEnabled\",\"type\":\"bool\",\"label\":\"Satellite Imagery: Black & White\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_SatelliteImageryColourEnabled\",\"type\":\"bool\",\"label\":\"Satellite Imagery: Color\",\"defaultValue\":false}," +
    "        {\"id\":\"Download_WeatherRoutingEnabled\",\"type\":\"bool\",\"label\":\"Enable Weather Routing\",\"defaultValue\":true}," +
    "        {\"id\":\"Routing_CurrentMode\",\"type\":\"string\",\"label\":\"Routing Mode\",\"defaultValue\":\"routing\",\"options\":[[\"routing\",\"Standard Weather Routing\"],[\"planning\",\"Departure Planning\"],[\"forecast\",\"Destination Forecast Only\"]]}," +
    "        {\"id\":\"Routing_StartNow\",\"type\":\"bool\",\"label\":\"Start time is now\", \"defaultValue\":true}," +
    "        {\"id\":\"Routing_StartTimeUnix\",\"type\":\"timestamp\",\"label\":\"Alternate start date & time\"}," +
    "        {\"id\":\"Routing_Timezone\",\"type\":\"customview\",\"label\":\"Timezone\"}," +
    "        {\"id\":\"Internal_RoutingTz\",\"type\":\"string\",\"label\":\"Timezone for Date/Time entry\",\"defaultValue\":\"local\",\"options\":[[\"local\",\"Local Timezone\"],[\"utc\",\"UTC\"]]}," +
    "        {\"id\":\"Routing_StartTimeDate\",\"type\":\"string\",\"label\":\"Route start-date\"}," +
    "        {\"id\":\"Routing_OptimiseFor\",\"label\":\"Optimise For\",\"type\":\"string\",\"defaultValue\":\"time\",\"options\":[[\"time\",\"Fastest Time\"],[\"comfort\",\"Comfort\"]]}," +
    "        {\"id\":\"Routing_OptimiseForComfort\",\"type\":\"bool\",\"label\":\"Optimise For Comfort\",\"defaultValue\":false}," +
    "        {\"id\":\"Routing_ComfortWindLimit\",\"type\":\"number\",\"label\":\"Comfort Wind Speed (knots, min 25)\",\"defaultValue\":25.0,\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"}," +
    "        {\"id\":\"Routing_ComfortWindLimitUpwind\",\"label\":\"Upwind\",\"type\":\"number\"," +
    "             \"min\":25, \"dp\":1, \"defaultValue\":25.0," +
    "             \"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\", \"comment\":\"User's preferred units\"}," +
    "        {\"id\":\"Routing_ComfortWindLimitReaching\",\"label\":\"Reaching\",\"type\":\"number\"," +
    "             \"min\":25, \"dp\":1, \"defaultValue\":25.0," +
    "             \"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\", \"comment\":\"User's preferred units\"}," +
    "        {\"id\":\"Routing_ComfortWindLimitDownwind\",\"label\":\"Downwind\",\"type\":\"number\"," +
    "             \"min\":25, \"dp\":1, \"defaultValue\":25.0," +
    "             \"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\", \"comment\":\"User's preferred units\"}," +
    "        {\"id\":\"Routing_ComfortSwellLimit\",\"type\":\"number\",\"label\":\"Comfort Wave Height (metres, min 2.5, max:8.0)\",\"defaultValue\":3.0,\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"}," +
    "        {\"id\":\"Routing_ComfortSwellLimitUpwind\",\"label\":\"Upwind\",\"type\":\"number\"," +
    "             \"min\":2.5, \"max\":8.0, \"dp\":1, \"defaultValue\":5.0," +
    "             \"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"}," +
    "        {\"id\":\"Routing_ComfortSwellLimitReaching\",\"label\":\"Reaching\",\"type\":\"number\"," +
    "             \"min\":2.5, \"max\":8.0, \"dp\":1, \"defaultValue\":5.0," +
    "             \"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"}," +
    "        {\"id\":\"Routing_ComfortSwellLimitDownwind\",\"label\":\"Downwind\",\"type\":\"number\"," +
    "             \"min\":2.5, \"max\":8.0, \"dp\":1, \"defaultValue\":5.0," +
    "             \"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"}," +
    "        {\"id\":\"TripPlanning_Spacing\",\"type\":\"number\",\"label\":\"Space departures by\",\"defaultValue\":24,\"options\":[[1,\"1 hour\"],[2,\"2 hours\"],[3,\"3 hours\"],[6,\"6 hours\"],[12,\"12 hours\"],[24,\"24 hours\"]]}," +
    "        {\"id\":\"Routing_DepthAvoidance\",\"type\":\"number\",\"label\":\"Depth Avoidance:\",\"defaultValue\":2,\"options\":[[0,\"Land\"],[2,\"2m\"],[5,\"5m\"],[10,\"10m\"],[20,\"20m\"],[30,\"30m\"]]}," +
    "        {\"id\":\"Routing_TackPenalty\",\"label\":\"Tack Penalty\",\"type\":\"number\",\"defaultValue\":15.0,\"min\":0,\"dp\":0}," +
    "        {\"id\":\"Routing_GybePenalty\",\"label\":\"Gybe Penalty\",\"type\":\"number\",\"defaultValue\":15.0,\"min\":0,\"dp\":0}," +
    "        {\"id\":\"Routing_ForecastModelType\",\"type\":\"string\",\"label\":\"Forecast model\",\"defaultValue\":\"evledor\",\"options\":[[\"evledor\",\"PWG/PWE\"],[\"gfs_ecmwf\",\"GFS/ECMWF\"],[\"spire_ukmo\",\"SPIRE/UKMO\"]]}," +
    "        {\"id\":\"Routing_DepartureModelPWG\",\"type\":\"bool\",\"label\":\"PWG\",\"defaultValue\":false}," +
    "        {\"id\":\"Routing_DepartureModelPWE\",\"type\":\"bool\",\"label\":\"PWE\",\"defaultValue\":false}," +
    "        {\"id\":\"Routing_DepartureModelECMWF\",\"type\":\"bool\",\"label\":\"ECMWF\",\"defaultValue\":true}," +
    "        {\"id\":\"Routing_DepartureModelGFS\",\"type\":\"bool\",\"label\":\"GFS\",\"defaultValue\":true}," +
    "        {\"id\":\"Routing_DepartureModelSPIRE\",\"type\":\"bool\",\"label\":\"SPIRE\",\"defaultValue\":true}," +
    "        {\"id\":\"Routing_DepartureModelUKMO\",\"type\":\"bool\",\"label\":\"UKMO\",\"defaultValue\":true}," +
    "        {\"id\":\"Routing_ErrorDepartureModelCount\",\"type\":\"bool\",\"label\":\"Error Departure Model Count\", \"defaultValue\":false}," +
    "        {\"id\":\"Routing_BoatPolarType\",\"type\":\"string\",\"label\":\"Boat Type\",\"defaultValue\":\"none\",\"options\":[[\"predefined\",\"Standard Weather Routing\"],[\"power\",\"Power\"],[\"sail\",\"Sail\"],[\"advanced\",\"Advanced\"]]}," +
    "        {\"id\":\"Routing_BoatPolarName\",\"type\":\"string\",\"label\":\"Predefined Boat Polar\"," +
    "             \"defaultValue\":\"Beneteau 40.7\", \"ifKey\":\"Routing_BoatPolarType\", \"ifValue\":\"predefined\"}," +
    "        {\"id\":\"Routing_PowerPolarUpwind\",\"type\":\"number\",\"label\":\"Upwind\"," +
    "             \"defaultValue\":15, \"dp\":2, \"ifKey\":\"Routing_BoatPolarType\", \"ifValue\":\"power\"}," +
    "        {\"id\":\"Routing_PowerPolar90Degrees\",\"type\":\"number\",\"label\":\"90\u00B0\"," +
    "             \"defaultValue\":18, \"dp\":2, \"ifKey\":\"Routing_BoatPolarType\", \"ifValue\":\"power\"}," +
    "        {\"id\":\"Routing_PowerPolarDownwind\",\"type\":\"number\",\"label\":\"Downwind\"," +
    "             \"defaultValue\":18, \"dp\":2, \"ifKey\":\"Routing_BoatPolarType\", \"ifValue\":\"power\"}," +
    "        {\"id\":\"Routing_PowerPolarNoWind\",\"type\":\"number\",\"label\":\"Zero Knots\"," +
    "             \"defaultValue\":25, \"dp\":2, \"ifKey\":\"Routing_BoatPolarType\", \"ifValue\":\"power\"}," +
    "        {\"id\":\"Routing_BasicPolarUpwind\",\"type\":\"number\",\"label\":\"Upwind\"," +
    "             \"defaultValue\":5, \"min\":0, \"dp\":2, \"ifKey\":\"Routing_BoatPolarType\", \"ifValue\":\"sail\"}," +
    "        {\"id\":\"Routing_BasicPolar90Degrees\",\"type\":\"number\",\"label\":\"90\u00B0\"," +
    "             \"defaultValue\":10, \"min\":0, \"dp\":2, \"ifKey\":\"Routing_BoatPolarType\", \"ifValue\":\"sail\"}," +
    "        {\"id\":\"Routing_BasicPolarDownwind\",\"type\":\"number\",\"label\":\"Downwind\"," +
    "             \"defaultValue\":6, \"min\":0, \"dp\":2, \"ifKey\":\"Routing_BoatPolarType\", \"ifValue\":\"sail\"}," +
    "        {\"id\":\"Routing_EnableMotoring\",\"type\":\"bool\",\"label\":\"Enable Motoring\"}," +
    "        {\"id\":\"Routing_MotoringBoatSpeed\",\"type\":\"number\",\"label\":\"Motoring speed (knots)\",\"defaultValue\":8.0}," +
    "        {\"id\":\"Routing_MotoringThreshold\",\"type\":\"number\",\"label\":\"Motor below wind speed (knots)\",\"defaultValue\":4.0}," +
    "        {\"id\":\"Routing_WavePolarEnabled\",\"type\":\"bool\",\"label\":\"Enable Wave Polar\"}," +
    "        {\"id\":\"Routing_PolarSpeedAdjustment\",\"type\":\"number\",\"label\":\"Polar Speed Adjustment (50 to 150%)\",\"min\":50,\"max\":150,\"dp\":0,\"defaultValue\":100.0}," +
    "        {\"id\":\"Routing_PolarSpeedAdjustmentUpwind\",\"label\":\"Polar Speed Adjustment Upwind\",\"type\":\"number\"," +
    "             \"dp\":0,\"min\":20,\"max\":200,\"defaultValue\":100.0}," +
    "        {\"id\":\"Routing_PolarSpeedAdjustmentDownwind\",\"label\":\"Polar Speed Adjustment Downwind\",\"type\":\"number\"," +
    "             \"dp\":0,\"min\":20,\"max\":200,\"defaultValue\":100.0}," +
    "        {\"id\":\"Routing_PolarSpeedAdjustmentNight\",\"label\":\"Polar Speed Adjustment Night\",\"type\":\"number\"," +
    "             \"dp\":0,\"min\":20,\"max\":200,\"defaultValue\":100.0}," +
    "        { \"id\":\"Routing_AdvancedAdjustmentsEnabled\", \"label\":\"Advanced Routing Adjustments\", \"type\":\"bool\" }," +
    "        { \"id\":\"Routing_TWDAdjustment\", \"label\":\"TWD adjustment (-45\u00B0 to 45\u00B0)\", \"type\":\"number\"," +
    "              \"dp\":0, \"min\":-45, \"max\":45, \"defaultValue\":0.0}," +
    "        { \"id\":\"Routing_TWSScaleFactor\", \"label\":\"TWS scale factor (70% - 130%)\", \"type\":\"number\"," +
    "             \"dp\":0, \"min\":70, \"max\":130, \"defaultValue\":100.0}," +
    "        {\"id\":\"Routing_EnableCurrents\",\"type\":\"bool\",\"label\":\"Tidal & Ocean Currents\",\"defaultValue\":true}," +
    "        {\"id\":\"Routing_OceanCurrentsSource\",\"type\":\"string\",\"label\":\"Currents\",\"defaultValue\":\"mercator\",\"options\":[[\"mercator\",\"Mercator\"],[\"hycom\",\"HyCom\"],[\"rtofs\",\"RTOFS\"]]}," +
    "        {\"id\":\"Routing_BoatPolarType\",\"type\":\"string\",\"label\":\"Routing BoatPolar Type\",\"defaultValue\":\"none\"}," +
    "        {\"id\":\"Routing_BoatPolarName\",\"type\":\"string\",\"label\":\"Routing Predefined BoatPolar Name\"}," +
    "        {\"id\":\"Routing_BasicPolarUpwind\",\"type\":\"number\",\"label\":\"Basic Polar Upwind\",\"defaultValue\":5.0}," +
    "        {\"id\":\"Routing_BasicPolar90Degrees\",\"type\":\"number\",\"label\":\"Basic Polar 90Degrees\",\"defaultValue\":10.0}," +
    "        {\"id\":\"Routing_BasicPolarDownwind\",\"type\":\"number\",\"label\":\"Basic Polar Downwind\",\"defaultValue\":6.0}," +
    "        {\"id\":\"Routing_PowerPolarUpwind\",\"type\":\"number\",\"label\":\"Power Polar Upwind\",\"defaultValue\":6.0}," +
    "        {\"id\":\"Routing_PowerPolar90Degrees\",\"type\":\"number\",\"label\":\"Power Polar 90Degrees\",\"defaultValue\":15.0}," +
    "        {\"id\":\"Routing_PowerPolarDownwind\",\"type\":\"number\",\"label\":\"Power Polar Downwind\",\"defaultValue\":18.0}," +
    "        {\"id\":\"Routing_PowerPolarNoWind\",\"type\":\"number\",\"label\":\"Power Polar NoWind\",\"defaultValue\":25.0}," +
    "        {\"id\":\"Routing_ParametersTimestamp\",\"type\":\"number\",\"label\":\"Routing Parameter Timestamp\",\"defaultValue\":0}," +
    "        {\"id\":\"Routing_AnimationFollowsBoat\",\"type\":\"bool\",\"label\":\"Map follows boat when animating routes\",\"defaultValue\":false}," +
    "        {\"id\":\"App_CoordinateFormat\",\"type\":\"string\",\"label\":\"Lat/Lon Format\",\"defaultValue\":\"%(+lat)d %(+lat@60)06.3f%(lat$ns)@ %(+lon)d %(+lon@60)06.3f%(lon$ew)@\",\"options\":[" +
    "[\"%(+lat)d %(+lat@60)06.3f%(lat$ns)@ %(+lon)d %(+lon@60)06.3f%(lon$ew)@\",\"90 00.000n 180 00.000e\"]," +
    "[\"%(+lat)d %(+lat@60)02d %(+lat@60@60)02d%(lat$ns)@ %(+lon)d %(+lon@60)02d %(+lon@60@60)02d%(lon$ew)@\",\"90 00 00n 180 00 00e\"]," +
    "[\"%(lat)1.5f %(lon)1.5f\",\"90.00000 180.00000\"]" +
    "]}," +
    "        {\"id\":\"App_EnableLogging\",\"type\":\"bool\",\"label\":\"Enable Logging\",\"defaultValue\":false}," +
    "        {\"id\":\"App_EnableJSLogging\",\"type\":\"bool\",\"label\":\"Enable JS Logging\",\"defaultValue\":false}," +
    "        {\"id\":\"App_EnableNetworkLogging\",\"type\":\"bool\",\"label\":\"Enable Network logging\",\"defaultValue\":false}," +
    "        {\"id\":\"App_EnableBridgeLogging\",\"type\":\"bool\",\"label\":\"Enable Bridge Logging\",\"defaultValue\":false}," +
    "        {\"id\":\"App_EnableWebView\",\"type\":\"bool\",\"label\":\"Enable WebView\",\"defaultValue\":false}," +
    "        {\"id\":\"App_EnableRefresh\",\"type\":\"bool\",\"label\":\"Enable Refresh\",\"defaultValue\":false}," +
    "        {\"id\":\"App_EnableWebViewDebugging\",\"type\":\"bool\",\"label\":\"Debug WebView?\",\"defaultValue\":false}," +
    "        {\"id\":\"App_EnableWebClientLogging\",\"type\":\"bool\",\"label\":\"Enable WebClient Logging\",\"defaultValue\":false}," +
    "        {\"id\":\"App_EnableNavigation\",\"type\":\"bool\",\"label\":\"Enable Navigation\",\"defaultValue\":false}," +
    "        {\"id\":\"App_CurrentPage\",\"type\":\"string\",\"label\":\"Current Page\",\"options\":\"Pages\"}," +
    "        {\"id\":\"App_EnableTour\",\"type\":\"bool\",\"label\":\"Enable Tour\",\"defaultValue\":true}," +
    "        {\"id\":\"App_ShouldRefreshAfterReload\",\"type\":\"bool\",\"label\":\"Should Refresh After Reload\",\"defaultValue\":false}," +
    "        {\"id\":\"Internal_SampleGribsGuids\",\"type\":\"string\",\"label\":\"Sample Gribs Guids\"}," +
    "        {\"id\":\"Internal_SampleGribsImported\",\"type\":\"bool\",\"label\":\"Sample Gribs Imported\",\"defaultValue\":false}," +
    "        {\"id\":\"Internal_RebuildPrefs\",\"type\":\"bool\",\"label\":\"Rebuild Preferences\",\"defaultValue\":false}," +
    "        {\"id\":\"Internal_TileIndexesBuilt\",\"type\":\"bool\",\"label\":\"Tile Indexes Built\",\"defaultValue\":false}," +
    "        {\"id\":\"Client_AppName\",\"type\":\"string\",\"label\":\"App Name\"}," +
    "        {\"id\":\"Client_AppVersion\",\"type\":\"string\",\"label\":\"App Version\"}," +
    "        {\"id\":\"Client_DeviceFormat\",\"type\":\"string\",\"label\":\"Device Format\"}," +
    "        {\"id\":\"Client_DeviceModel\",\"type\":\"string\",\"label\":\"Device Model\"}," +
    "        {\"id\":\"Client_DeviceName\",\"type\":\"string\",\"label\":\"Device Name\"}," +
    "        {\"id\":\"Client_DeviceRuntime\",\"type\":\"string\",\"label\":\"Device Runtime\"}," +
    "        {\"id\":\"Client_DeviceToken\",\"type\":\"bool\",\"label\":\"Token\"}," +
    "        {\"id\":\"Client_DeviceUID\",\"type\":\"string\",\"label\":\"Device UID\"}," +
    "        {\"id\":\"Client_HelpSection\",\"type\":\"string\",\"label\":\"Help Section\"}," +
    "        {\"id\":\"Client_Offline\",\"type\":\"bool\",\"label\":\"Offline\", \"defaultValue\":false}," +
    "        {\"id\":\"Client_ServerName\",\"type\":\"string\",\"label\":\"Server Name\"}," +
    "        {\"id\":\"Client_SystemName\",\"type\":\"string\",\"label\":\"System Type\"}," +
    "        {\"id\":\"Client_SystemVersion\",\"type\":\"string\",\"label\":\"System Version\"}," +
    "        {\"id\":\"" + SettingsManager.getSessionIdKey() + "\",\"type\":\"string\",\"label\":\"Session Id\"}," +
    "        {\"id\":\"Client_UserAgent\",\"type\":\"string\",\"label\":\"User Agent\"}," +
    "        {\"id\":\"IridiumGO_IPAddress\",\"type\":\"string\",\"label\":\"IP Address\"}," +
    "        {\"id\":\"IridiumGO_Username\",\"type\":\"string\",\"label\":\"Username\"}," +
    "        {\"id\":\"IridiumGO_Password\",\"type\":\"string\",\"label\":\"Password\"}," +
    "        {\"id\":\"IridiumGO_TrackingOption\",\"type\":\"number\",\"label\":\"Tracking option\",\"defaultValue\":0}," +
    "        {\"id\":\"IridiumGO_GPSState\",\"type\":\"number\",\"label\":\"GPS state\",\"defaultValue\":0}," +
    "        {\"id\":\"IridiumGO_DownloadHost1\",\"type\":\"string\",\"label\":\"IP Address 1\"}," +
    "        {\"id\":\"IridiumGO_DownloadHost2\",\"type\":\"string\",\"label\":\"IP Address 2\"}," +
    "        {\"id\":\"IridiumGO_DownloadHost3\",\"type\":\"string\",\"label\":\"IP Address 3\"}," +
    "        {\"id\":\"IridiumGO_DownloadHost4\",\"type\":\"string\",\"label\":\"IP Address 4\"}," +
    "        {\"id\":\"IridiumGO_DownloadHostCount\",\"type\":\"number\",\"label\":\"Download Host Count\"}," +
    "        {\"id\":\"IridiumGO_DownloadHostIndex\",\"type\":\"number\",\"label\":\"Download Host Index\"}," +
    "        {\"id\":\"IridiumGO_DataNumber\",\"type\":\"string\",\"label\":\"Data Number\"}," +
    "        {\"id\":\"IridiumGO_ShowHiddenParams\",\"type\":\"bool\",\"label\":\"Show Data Number\",\"defaultValue\":false}," +
    "        {\"id\":\"IridiumGO_DownloadPort\",\"type\":\"string\",\"label\":\"Download Port\"}," +
    "        {\"id\":\"IridiumGO_TrackingRecipient\",\"type\":\"string\",\"label\":\"Tracking Recipient\"}," +
    "        {\"id\":\"IridiumGO_VerifySettingsMessage\",\"type\":\"string\",\"label\":\"Verify Settings Message\"}," +
    "        {\"id\":\"IridiumGO_ProgressMessage\",\"type\":\"string\",\"label\":\"Progress Message\"}," +
    "        {\"id\":\"IridiumGO_ConnectionStatusText\",\"type\":\"string\",\"label\":\"Connection Status Text\"}," +
    "        {\"id\":\"IridiumGO_IsOwnChannel\",\"type\":\"bool\",\"label\":\"Is Own Channel\"}," +
    "        {\"id\":\"IridiumGO_IsRequestingChannel\",\"type\":\"bool\",\"label\":\"Is Requesting Channel\"}," +
    "        {\"id\":\"IridiumGO_HasCustomTrackingRecipient\",\"type\":\"bool\",\"label\":\"Has Custom Tracking Recipient\"}," +
    "        {\"id\":\"IridiumGO_HasVerifiedSettings\",\"type\":\"bool\",\"label\":\"Has verified Settings\"}," +
    "        {\"id\":\"IridiumGO_CanConnect\",\"type\":\"bool\",\"label\":\"Can Connect\"}," +
    "        {\"id\":\"IridiumGO_CanDisconnect\",\"type\":\"bool\",\"label\":\"Can Disconnect\"}," +
    "        {\"id\":\"IridiumGO_CanGetStatus\",\"type\":\"bool\",\"label\":\"Can Get Status\"}," +
    "        {\"id\":\"IridiumGO_CanNavigateAway\",\"type\":\"bool\",\"label\":\"Can Navigate Away\"}," +
    "        {\"id\":\"IridiumGO_VerifyingSettings\",\"type\":\"bool\",\"label\":\"Verifying Settings\"}," +
    "        {\"id\":\"IridiumGO_EmulateConnection\",\"type\":\"bool\",\"label\":\"Emulate Connection\"}," +
    "        {\"id\":\"IridiumGO_EmulateConnectionBusy\",\"type\":\"bool\",\"label\":\"Emulate Connection Busy\"}," +
    "        {\"id\":\"IridiumGO_EmulatedSignalStrength\",\"type\":\"bool\",\"label\":\"Emulated Signal Strength\"}," +
    "        {\"id\":\"IridiumGO_TrackingFrequency\",\"type\":\"number\",\"label\":\"Tracking Frequency\"}," +
    "        {\"id\":\"IridiumGO_TrackingOption\",\"type\":\"number\",\"label\":\"Tracking Option\"}," +
    "        {\"id\":\"IridiumGO_GPSState\",\"type\":\"number\",\"label\":\"GPS State\"}," +
    "        {\"id\":\"IridiumGO_ProgressAmount\",\"type\":\"number\",\"label\":\"Progress Amount\"}," +
    "        {\"id\":\"IridiumGO_SignalStrength\",\"type\":\"number\",\"label\":\"Signal Strength\"}," +
    "        {\"id\":\"IridiumGO_ConnectionStatus\",\"type\":\"number\",\"label\":\"Connection Status\"}," +
    "        {\"id\":\"IridiumExec_IPAddress\",\"type\":\"string\",\"label\":\"IP Address\"}," +
    "        {\"id\":\"IridiumExec_Username\",\"type\":\"string\",\"label\":\"Username\"}," +
    "        {\"id\":\"IridiumExec_Password\",\"type\":\"string\",\"label\":\"Password\"}," +
    "        {\"id\":\"IridiumExec_DownloadHost1\",\"type\":\"string\",\"label\":\"IP Address 1\"}," +
    "        {\"id\":\"IridiumExec_DownloadHost2\",\"type\":\"string\",\"label\":\"IP Address 2\"}," +
    "        {\"id\":\"IridiumExec_DownloadHost3\",\"type\":\"string\",\"label\":\"IP Address 3\"}," +
    "        {\"id\":\"IridiumExec_DownloadHost4\",\"type\":\"string\",\"label\":\"IP Address 4\"}," +
    "        {\"id\":\"IridiumExec_DownloadPort\",\"type\":\"string\",\"label\":\"Download Port\"}," +
    "        {\"id\":\"IridiumExec_Port\",\"type\":\"string\",\"label\":\"Firewall Port\"}," +
    "        {\"id\":\"IridiumExec_DownloadHostCount\",\"type\":\"number\",\"label\":\"Download Host Count\"}," +
    "        {\"id\":\"IridiumExec_DownloadHostIndex\",\"type\":\"number\",\"label\":\"Download Host Index\"}," +
    "        {\"id\":\"IridiumExec_ConnectionPreviousDuration\",\"type\":\"number\",\"label\":\"Connection Previous Duration\"}," +
    "        {\"id\":\"IridiumExec_ConnectionStartTime\",\"type\":\"number\",\"label\":\"Connection Start Time\"}," +
    "        {\"id\":\"IridiumExec_ConnectionStatus\",\"type\":\"number\",\"label\":\"Connection Status\"}," +
    "        {\"id\":\"IridiumExec_ConnectionStatusText\",\"type\":\"string\",\"label\":\"Connection Status Text\"}," +
    "        {\"id\":\"IridiumExec_RequestConnection\",\"type\":\"bool\",\"label\":\"Request Connection\",\"defaultValue\":false}," +
    "        {\"id\":\"IridiumExec_RequestStatus\",\"type\":\"bool\",\"label\":\"Request Status\",\"defaultValue\":false}," +
    "        {\"id\":\"IridiumExec_SignalStatus\",\"type\":\"number\",\"label\":\"Signal Status\"}," +
    "        {\"id\":\"IridiumExec_SignalStrength\",\"type\":\"number\",\"label\":\"Signal Strength\"}," +
    "        {\"id\":\"IridiumExec_Supported\",\"type\":\"bool\",\"label\":\"IridiumExec supported\",\"defaultValue\":false}," +
    "        {\"id\":\"XGate_DownloadHost1\",\"type\":\"string\",\"label\":\"IP Address 1\"}," +
    "        {\"id\":\"XGate_DownloadHost2\",\"type\":\"string\",\"label\":\"IP Address 2\"}," +
    "        {\"id\":\"XGate_DownloadHost3\",\"type\":\"string\",\"label\":\"IP Address 3\"}," +
    "        {\"id\":\"XGate_DownloadPort\",\"type\":\"number\",\"label\":\"Port\",\"defaultValue\":443,\"options\":[[23,\"23\"],[80,\"80\"],[443,\"443\"],[10080,\"10080\"],[11080,\"11080\"]]}," +
    "        {\"id\":\"Optimizer_Host\",\"type\":\"string\",\"label\":\"IP Address\"}," +
    "        {\"id\":\"Optimizer_Password\",\"type\":\"string\",\"label\":\"Password\",\"isSecure\":true}," +
    "        {\"id\":\"Optimizer_ConnectionType\",\"type\":\"string\",\"label\":\"Connection\",\"defaultValue\":\"iridium\",\"options\":[" +
    "[\"network\",\"Network Connection\"]," +
    "[\"iridium\",\"Iridium Handset\"]," +
    "[\"iridium_aurora\",\"Aurora\"]," +
    "[\"iridium_mcg101\",\"MCG101\"]," +
    "[\"iridium_satstation\",\"SatStation WiFi Dock\"]," +
    "[\"iridium_sattrans\",\"Sattrans Iridium WiFi Dock\"]," +
    "[\"thuraya_sattrans\",\"Sattrans Thuraya WiFi Dock\"]," +
    "[\"thuraya\",\"Thuraya\"]," +
    "[\"globalstar\",\"Globalstar\"]," +
    "[\"openport\",\"Iridium Pilot\"]," +
    "[\"hns\",\"HNS BGAN\"]," +
    "[\"gsm\",\"GSM\"]" +
    "]}," +
    "        {\"id\":\"SatFi_Host\",\"type\":\"string\",\"label\":\"IP Address\"}," +
    "        {\"id\":\"SatFi_Password\",\"type\":\"string\",\"label\":\"Password\",\"isSecure\":true}," +
    "        {\"id\":\"SatFi_ConnectionType\",\"type\":\"string\",\"label\":\"Connection\",\"defaultValue\":\"network\",\"options\":[" +
    "[\"network\",\"Network Connection\"]," +
    "[\"satfi\",\"Sat-Fi\"]," +
    "[\"globalstar9600_gsp1700\",\"Globalstar 9600 - GSP-1700\"]," +
    "[\"globalstar9600_gsp1600\",\"Globalstar 9600 - GSP-1600\"]," +
    "[\"globalstar9600_gsp2900\",\"Globalstar 9600 - GSP-2900\"]" +
    "]}," +
    "        {\"id\":\"App_ClearGRIBs\",\"type\":\"bool\",\"label\":\"Clear GRIBs\",\"defaultValue\":false}," +
    "        {\"id\":\"App_ClearObs\",\"type\":\"bool\",\"label\":\"Clear Observations\",\"defaultValue\":false}," +
    "        {\"id\":\"App_ClearRoutes\",\"type\":\"bool\",\"label\":\"Clear Routes\",\"defaultValue\":false}," +
    "        {\"id\":\"App_ClearGMDSSData\",\"type\":\"bool\",\"label\":\"Clear GMDSS Data\",\"defaultValue\":false}," +
    "        {\"id\":\"App_ClearSatelliteImagery\",\"type\":\"bool\",\"label\":\"Clear Satellite Imagery\",\"defaultValue\":false}," +
    "        {\"id\":\"App_ClearTrackingData\",\"type\":\"bool\",\"label\":\"Clear Tracking Data\",\"defaultValue\":false}," +
    "        {\"id\":\"App_ClearAISData\",\"type\":\"bool\",\"label\":\"Clear AIS Data\",\"defaultValue\":false}," +
    "        {\"id\":\"Map_HighResolutionRectanglesEnabled\",\"type\":\"bool\",\"label\":\"High Resolution GRIB Areas\",\"defaultValue\":false}," +
    "        {\"id\":\"VectorMap_WaterLabelsEnabled\",\"label\":\"Marine and Waterway Labels\",\"type\":\"bool\",\"defaultValue\":false}," +
    "        {\"id\":\"VectorMap_CountryLabelsEnabled\",\"label\":\"Country Labels\",\"type\":\"bool\",\"defaultValue\":false}," +
    "        {\"id\":\"VectorMap_PlacesEnabled\",\"label\":\"Place Names\",\"type\":\"bool\",\"defaultValue\":true}," +
    "        {\"id\":\"VectorMap_HillShadingEnabled\",\"label\":\"Terrain Shading\",\"type\":\"bool\",\"defaultValue\":true}," +
    "        {\"id\":\"VectorMap_BuildingsEnabled\",\"label\":\"Buildings\",\"type\":\"bool\",\"defaultValue\":true}," +
    "        {\"id\":\"VectorMap_RoadsEnabled\",\"label\":\"Roads\",\"type\":\"bool\",\"defaultValue\":true}," +
    "        {\"id\":\"DeviceLocation_Enabled\",\"label\":\"Use Device GPS\",\"type\":\"bool\",\"defaultValue\":false}," +
    "        {\"id\":\"DeviceLocation_Frequency\",\"type\":\"number\",\"label\":\"GPS Frequency\",\"defaultValue\":600,\"options\":[[300,\"5 minutes\"],[600,\"10 minutes\"],[900,\"15 minutes\"],[1800,\"30 minutes\"],[3600,\"60 minutes\"]]}," +
    "        {\"id\":\"IridiumGO_DataNumber\",\"type\":\"string\",\"label\":\"Iridium Data Number\"}," +
    "        {\"id\":\"App_ManagersPath\",\"type\":\"string\",\"label\":\"Managers Path\"}," +
    "        {\"id\":\"Client_AppName\",\"type\":\"string\",\"label\":\"App Name\"}," +
    "        {\"id\":\"Client_DeviceToken\",\"type\":\"string\",\"label\":\"Client Device Name\"}," +
    "        {\"id\":\"Client_SystemVersion\",\"type\":\"string\",\"label\":\"Client System Version\"}," +
    "        {\"id\":\"Dev_TestServerIndex\",\"type\":\"string\",\"label\":\"Test Server Index\"}," +
    "        {\"id\":\"Download_DownloadFolder\",\"type\":\"string\",\"label\":\"Download Folder\"}," +
    "        {\"id\":\"IridiumGO_ICCID\",\"type\":\"string\",\"label\":\"Iridium ICCID\"}," +
    "        {\"id\":\"Download_OffshoreLength\",\"type\":\"number\",\"label\":\"Offshore Length\"}," +
    "        {\"id\":\"Download_OffshoreResolution\",\"type\":\"number\",\"label\":\"Offshore Resolution\"}," +
    "        {\"id\":\"Download_OffshoreTimeStep\",\"type\":\"number\",\"label\":\"Offshore Time Step\"}," +
    "        {\"id\":\"IridiumGO_GPSState\",\"type\":\"number\",\"label\":\"Iridium GPS State\"}," +
    "        {\"id\":\"IridiumGO_TrackingOption\",\"type\":\"number\",\"label\":\"Iridium Tracking Option\"}" +
    "    ]}";

  // END: JSON Settings

  private static JSONObject settingsJson = null;

  /**
   * Types getSettingType accepts from an entry; any other type string, such as customview or
   * childpane, is logged and turned into UNKNOWN.
   */
  private static final ArrayList<String> validTypes = new ArrayList(Arrays.asList(
    STRING_TYPE, BOOL_TYPE, TABLE_TYPE, NUMBER_TYPE, RANGE_TYPE, TIMESTAMP_TYPE,
    HEADING_TYPE, UNKNOWN_TYPE
  ));

  /**
   * Types for which getSettingDefault searches at all; any other prefType, including heading,
   * table, timestamp and UNKNOWN, returns null at once.
   */
  private static final ArrayList<String> defaultableTypes = new ArrayList(Arrays.asList(
    STRING_TYPE, BOOL_TYPE, NUMBER_TYPE, RANGE_TYPE
  ));

  /**
   * Five of these flags, all but confidentialReady, are set together only after setupSettingsLists
   * finishes its Settings scan, so a JSONException there leaves the numeric, bool, text, read-only
   * and GUI queries on their fallback answers even though some sets may already be filled.
   */
  private static boolean numericReady = false;  // set once numericSettings is ready
  private static boolean boolReady = false;  // set once boolSettings is ready
  private static boolean textReady = false;  // set once textSettings is ready
  private static boolean readOnlyReady = false; // set once readOnlySettings is ready
  private static boolean guiReady = false; // set once guiSettings is ready
  /**
   * Set inside initConfidentialSettings itself, after its last fixed key is added; if any add
   * throws, the flag stays false.
   */
  private static boolean confidentialReady = false; // set once confidentialSettings is ready

  /**
   * null until setupSettingsLists creates them empty and fills them from the Settings array
   * according to each key's resolved type.
   */
  private static HashSet<String> numericSettings = null;
  private static HashSet<String> boolSettings = null;
  private static HashSet<String> textSettings = null;

  /**
   * Each is replaced by a fresh set in its init method before keys are added, and stays null if
   * setup never reaches that method.
   */
  private static HashSet<String> readOnlySettings = null;
  private static HashSet<String> guiSettings = null;
  private static HashSet<String> confidentialSettings = null;

  /**
   * Declared after every static field the constructor touches: static initialisers run in text
   * order, so if this line moved above them the constructor would see validTypes still null, and
   * the later null and false initialisers would wipe the sets and flags it had just filled.
   */
  private static final SettingsRegistry instance = new SettingsRegistry();

  // singleton pattern
  private SettingsRegistry() {

    // Order matters: setupSettingsLists reads settingsJson, and runSanityCheck reads the GUI set
    // that setupSettingsLists builds.
    try {
      // Parses the whole text once into the shared static; a malformed fragment throws
      // JSONException here and ends in the catch below.
      settingsJson = new JSONObject(JSON);

      setupSettingsLists();

      runSanityCheck();

    }
    catch (Exception jsonEx) {
      String errTitle = TAG + " <ctor> -- ";
      // The message blames the JSON, but any exception from the three steps above lands here,
      // including ones raised during list setup or the sanity check.
      String errMsg = errTitle + "***** FATAL: Badly formatted JSON? *****\n";

      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, errMsg, jsonEx);
      // BaseRuntimeException is unchecked, since the constructor declares nothing, so it escapes
      // the static initialiser of instance; the class then fails to initialise and later uses of
      // it fail as well.
      throw new BaseRuntimeException(errMsg);
    }
  }


  private static void addConfidentialSetting(String key) {
    String actionMsg = "addConfidentialSetting -- adding key: " + key;
    // The null guard lets a call made before initConfidentialSettings creates the set pass
    // silently instead of throwing.
    if (confidentialSettings != null)
      confidentialSettings.add(key);
  }

  private static void addReadOnlySetting(String key) {
    String actionMsg = "addReadOnlySetting -- adding key: " + key;
    // Unlike addConfidentialSetting there is no null guard, so this relies on initReadOnlySettings
    // having created the set first.
    readOnlySettings.add(key);
  }

  public static SettingsVersion getSettingsVersion() {
    // Returns the object built at class initialisation itself, so every caller shares the same
    // instance.
    return settingsVersion;
  }

  /**
   * Loops through settings and attempts to find a default value appropriate for
   * the specified setting key, example: "User_Password". The following are
   * checked when finding a default value
   *
   * - a specific field called "defaultValue" - the first element in the 'options' array field
   * - for bool settings, false
   * @param sKey - search through the json settings to get/return a default value
   * @param prefType - should match settings types; types that cannot have a default return null
   * @return - a new default value
   */
  public static Object getSettingDefault(String sKey, String prefType) {
    // Stays null unless a matching entry yields a value; the value is returned as parsed, so a
    // JSON number comes back as a number object, a defaultValue string as a String, and an options
    // value as a String.
    Object retVal = null;

    // Filters on the caller's prefType, not on the entry's own JSON type; a null or
    // non-defaultable prefType returns null without any scan. Example: Routing_StartTimeUnix
    // resolves to timestamp, so its lookup ends here.
    if (defaultableTypes.contains(prefType) == false)
      return null;

    try {
      // Needs the constructor to have parsed settingsJson; a missing Settings key throws
      // JSONException, which is only logged, so the caller gets null.
      JSONArray items = settingsJson.getJSONArray(SETTINGS);
      int len = (items == null ? 0 : items.length());

      // An empty Settings array is treated as a broken catalogue and thrown as an unchecked
      // exception, which the JSONException handler below does not catch.
      if (len == 0 ) {
          throw new BaseRuntimeException("getSettingDefaultForKey -- " + "SETTINGS_JSON is improperly constructed/Empty!!");
      }

      JSONArray itemArr = null;
      // Visits every entry in array order; sKey must be non-null because equals is called on it,
      // and the order of repeated entries for sKey decides the result as traced below.
      for (int i = 0; i < len; i++) {
        // getJSONObject throws on a non-object element, which ends the whole scan through the
        // catch and returns whatever retVal held at that point.
        JSONObject obj = items.getJSONObject(i);

        // Two things i need to know about, "id" key and [for values] either "options" (preferably first element) or possibly "defaultValue"
        String id = obj.optString(SETTING_ID);
        // optString gives an empty string for an entry without id, so such entries, like headings,
        // are passed over.
        if (id == null || id.length() <= 0) {
          continue;
        }
        else if (sKey.equals(id) ) {
          // Jackpot - We have the object for the key we were searching for
          // Check explicit 'defaultValue' field
          retVal = obj.opt("defaultValue");
          // The first matching entry with a defaultValue ends the search; Routing_BoatPolarName
          // returns Beneteau 40.7 from its first entry although a later entry has none. Because
          // opt assigns on every match, a later match lacking defaultValue first resets retVal to
          // null.
          if (retVal != null) {
            break;
          }
          // If a json field called 'options' is found, we use the first set of options
          itemArr = obj.optJSONArray(SETTING_OPTIONS);
          // Reached only when defaultValue is absent; a non-empty options array supplies the
          // default. App_CurrentPage has options as a plain string, so optJSONArray gives null and
          // this branch is passed over.
          if (itemArr != null && itemArr.length() > 0) {
            // Takes the value half of the first pair, converted to String, so
            // Download_OffshoreTimeStep would give the text 3 if it had no defaultValue;
            // getJSONArray(0) throws if the first option is not itself an array.
            retVal = itemArr.getJSONArray(0).getString(0);
            break;
          }

          // Default for bool values; a later entry with the same key may still override it
          if ( BOOL_TYPE.equals(obj.optString(SETTING_TYPE, "")) ) {
            // The bool fallback uses this entry's own type. Example: Client_DeviceToken is listed
            // first as bool, then as string, both without defaults; the first match sets FALSE,
            // the second resets retVal to null and is not bool, so the call returns null.
            retVal = Boolean.FALSE;
          }
        } // else if sKey
      } // for
    } catch (JSONException jse) {
      // Parse problems are logged and not rethrown, so the caller sees null or a partial result,
      // the same as for a key that simply has no default.
      CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "Problem getting default value for key: " + sKey, jse);
    }
    // Many keys, such as the Client_ and IridiumGO_ status entries, are declared without any
    // default, so this path is routine and logged at verbose level.
    if (retVal == null) {
      CLogger.logAtPriority(TAG, Log.VERBOSE, "getSettingDefaultForKey -- " + "Returning 'null' for key: " + sKey);
    }

    return retVal;
  }

  /**
   * Return the type of preference based on the preference 'Key'
   *
   * If no settings are found for the key provided, we return 'UNKNOWN'
   *
   * @param key_not_label
   * @return
   */
  private static String getSettingType(String key_not_label) {
    // Returns a member of validTypes, RANGE_TYPE or UNKNOWN_TYPE and does not return null, so
    // callers can compare with equals or switch on it directly.
    if (key_not_label == null)
      return UNKNOWN_TYPE;

    if (settingsJson == null) {
      return UNKNOWN_TYPE;
    }

    String result = UNKNOWN_TYPE;
    String currKey = null;
    try {

      // getJSONArray throws when Settings is absent; the catch logs it and the method returns
      // UNKNOWN.
      JSONArray items = settingsJson.getJSONArray(SETTINGS);
      int len = items.length();
      JSONObject obj = null;
      String sType = null;
      boolean found = false;

      for (int i = 0; i < len; i++) {
        // optJSONObject lets a non-object element be skipped with a warning instead of aborting
        // the scan, unlike getSettingDefault.
        obj = items.optJSONObject(i);
        if (obj == null) {
          CLogger.logAtPriority(TAG, Log.WARN, "getSettingTypeFromKey -- setting at index[" + i + "] is null!");
          continue;
        }
        currKey = obj.optString(SETTING_ID);
        // TextUtils.isEmpty treats the empty string optString returns for a missing id as no key.
        if (TextUtils.isEmpty(currKey)) {
          CLogger.warn(TAG, "failed to get key for setting!");
          continue;
        }
        // Every matching entry is examined, but the first three outcomes return at once, so the
        // first match with a missing type, an unlisted type or a min field decides the answer even
        // if later repeats say otherwise.
        if (key_not_label.equals(currKey)) {
          sType = obj.optString(SETTING_TYPE);

          // An entry written without a type field gives an empty string here and resolves to
          // UNKNOWN immediately.
          if ( sType == null || sType.length() == 0) {
            CLogger.warn(TAG, "No type found for setting; key " + currKey);
            return UNKNOWN_TYPE;
          }
          else if (validTypes.contains(sType) == false) {
            // Unlisted types stop the search; Routing_Timezone, declared as customview, returns
            // UNKNOWN at this point.
            CLogger.warn(TAG, "Unexpected type: '" + sType + "' found for key: '" + currKey + "' Ignoring!");
            return UNKNOWN_TYPE;
          }
          else if (sType.equals(NUMBER_TYPE) && obj.opt(SETTING_MIN) != null) {
            // Example: the first Routing_BasicPolarUpwind entry is number with min 0, so range is
            // returned there and the later plain number entry for the same key is never read.
            return RANGE_TYPE;
          }
          // Keep looking; a later entry with the same key overrides this one
          result = sType;
          // Plain matches only record their type and the scan goes on, so the last plain repeat
          // wins; Client_DeviceToken is listed as bool and then string, so the result is string.
          found = true;
        }
      }
      // Only a key with no matching entry at all is logged as an error; the result then stays
      // UNKNOWN.
      if (found == false) {
        CLogger.logAtPriority(TAG, Log.ERROR, "Failed to find setting with this key: " + key_not_label);
      }
    }
    catch (JSONException jse) {
      // currKey in this message is the last id read before the failure, which may differ from the
      // key that was asked for.
      CLogger.errorWithThrowable(TAG, "Problem in getSettingTypeFromKey; key: " + currKey, jse);
    }
    return result;
  }

  /**
   * True only when the GUI set is ready, the key does not start with Internal_, and some page
   * other than ClientInformation or AppInternals lists the key by id; child-pane ids such as
   * BoatPolars count too. Internal_RoutingTz sits on the WeatherRouting page but is excluded by
   * the prefix test. Each nested if assigns to canResolve, and any failed step drops to false. A
   * null key throws once the set is ready, since startsWith is called on it.
   */
  public static boolean isGuiSetting(String key) {
    boolean canResolve = guiReady;
    if (canResolve) {
      if ( canResolve = guiSettings != null ) {
        if ( canResolve = ! key.startsWith("Internal_")) {
          return guiSettings.contains(key);
        }
      }
    }
    // By default, if list not ready, assume not a GUI setting
    return false;
  }

  /**
   * Fails closed: while confidentialReady is false every key, known or not, is reported
   * confidential; once ready, only the fixed keys added by initConfidentialSettings are.
   */
  public static boolean isConfidentialSetting(String key) {
    boolean canResolve = confidentialReady;
    if (canResolve) {
      if ( (canResolve = confidentialSettings != null) ) {
        return confidentialSettings.contains(key);
      }
    }
    // By default, if list not ready, assume a confidential setting
    return true;
  }

  /**
   * Numeric means a Settings entry resolved to number or range, plus the alternative download
   * start key matched by isClientSessionKey. Example: Routing_TackPenalty resolves to range and is
   * numeric; Routing_StartTimeUnix is timestamp and is not.
   */
  public static boolean isNumericSetting(String key) {
    boolean canResolve = numericReady;
    if (canResolve) {
      if ( (canResolve = numericSettings != null) ) {
        boolean result = numericSettings.contains(key);
        if (!result) {
          // The alternative-key fallback is consulted only once the numeric set is ready, so
          // before setup even that key reports false.
          result = isClientSessionKey(key);
        }
        return result;
      }
    }
    // By default, if list not ready, assume not a numeric setting
    return false;
  }

  /**
   * Read-only keys are the ids on the ClientInformation page plus the fixed keys in
   * initReadOnlySettings; readOnlyReady is set only by setupSettingsLists after its whole Settings
   * scan succeeds.
   */
  public static boolean isReadOnlySetting(String key) {
    boolean canResolve = readOnlyReady;
    if (canResolve) {
      if ( (canResolve = readOnlySettings != null) ) {
        return readOnlySettings.contains(key);
      }
    }
    // By default, if list not ready, assume not a read-only setting
    return false;
  }

  /**
   * Text covers both string and timestamp entries, so Routing_StartTimeUnix counts as text here.
   */
  public static boolean isTextSetting(String key) {
    boolean canResolve = textReady;
    if (canResolve) {
      if ( (canResolve = textSettings != null) ) {
        return textSettings.contains(key);
      }
    }
    // By default, if list not ready, assume not a text setting
    return false;
  }

  /**
   * True for the alternative download start key, which is treated as numeric
   * although it has no entry in the settings json.
   * @param key
   * @return
   */
  public static boolean isClientSessionKey(String key) {
    boolean result = false;
    // The comparison key is fetched from PrefKeys on every call; the passed key must be non-null,
    // since equals is invoked on it.
    String startAlt = PrefKeys.dwnldStartAlternativeKey();
    if (key.equals(startAlt)) {
      result = true;
    }
    return result;
  }



  /**
   * Return a setting array using the default values for the settings
   *
   * Criteria for determining what will be in the array
   *
   * - value exists in settings json?
   * - setting key does not exist in ignoreList
   *
   * @param ignoreList
   * @return SettingsArray
   *
   */
    public static ArrayList<PrefDescriptor> makeSettingDefaults
    (
      ArrayList<String> ignoreList
    ) {
      CLogger.infoWithTag(DFT, "makeSettingDefaults -- starting...");

      // A fresh list on every call, owned by the caller; with no parsed catalogue the result is
      // simply empty.
      ArrayList<PrefDescriptor> prefsArray = new ArrayList<>();
      if (settingsJson == null) {
        prefsArray.clear();
        return prefsArray;
      }

      // STEP 1 Validate ignoreList (argument) ...
      // There is a possibility that the ignore list has duplicates.
      // Loop below insures any dups are removed and it prevents incorrect count
      // used in the final log entry
      CLogger.infoWithTag(DFT, "### Step 1 -- validating ignoreList");
      // Keeps the first copy of each ignored key in original order and warns on later copies.
      // Example: [User_Username, Internal_Version, User_Username] becomes [User_Username,
      // Internal_Version] with one warning.
      final ArrayList<String> cleanIgnoreList = new ArrayList<>();
      // A null ignore list behaves as an empty one.
      ArrayList<String> ignoreList_safe = (ignoreList == null ? new ArrayList<String>() : ignoreList);
      for (int i = 0, size = ignoreList_safe.size(); i < size; i++) {
        String dup = ignoreList_safe.get(i);
        if ( !cleanIgnoreList.contains(dup)) {
          cleanIgnoreList.add(dup);
        }
        else {
          CLogger.warn(DFT, "makeSettingDefaults -- Yikes. This key is used more than once: " + dup);
        }
      }

    // STEP 2 Create 'guiList' array from SETTING_PAGES and ignoreList
    final ArrayList<String> guiList = new ArrayList<>();
    final ArrayList<String> guiList_complete = new ArrayList<>();
    try {
      // A missing SettingPages object throws here and is swallowed by the empty catch below, and
      // processing moves on to step 3.
      JSONObject sPages = settingsJson.getJSONObject(SETTING_PAGES);

      CLogger.infoWithTag(DFT, "### Step 2 -- Processing SETTING_PAGES...");
      Iterator<String> iter = sPages.keys();
      while (iter.hasNext()) {
        String pKey = iter.next();
        try {
          JSONArray pageItems = sPages.getJSONArray(pKey);
          for (int i = 0, settingCount = pageItems.length(); i < settingCount; i++) {
            JSONObject obj = pageItems.getJSONObject(i);
            // entries without a type are plain settings
            String currKey = obj.optString(SETTING_ID);
            // optString with a null fallback returns null only when type is absent, so entries
            // that declare a type, such as headings and child-pane links, are left out.
            String sType = obj.optString(SETTING_TYPE, null);
            if (sType == null && currKey.length() > 0) {
              if ( !guiList_complete.contains(currKey))
                guiList_complete.add(currKey);
              if ( !cleanIgnoreList.contains(currKey) && !guiList.contains(currKey) ) {
                guiList.add(currKey);
              }
            }
          }
        }
        catch (JSONException jse) {
          // A page that is not an array is logged and the remaining pages are still read.
          CLogger.errorWithThrowable(DFT, "*** Problem in makeSettingDefaults", jse);
        }
      }

    } catch (JSONException e) {
      // There is no SETTING_PAGES Json object
    }

    // STEP 3 : Loop the settings array in JSON
    // Create preference objects for the settings in the array
    // using the setting info in the array

    int settingCount = 0;
    // Counts every entry passed over for any reason: missing id, conditional repeat, ignore-list
    // hit, type without a default, or no default found.
    int skippedSettings = 0;
    String currKey = null;
    // Keys that produced a descriptor; consulted to recognise conditional repeats and reported in
    // the final count.
    final ArrayList<String> doneList = new ArrayList<>();
    final ArrayList<String> notProcessedList = new ArrayList<>();
    try {
      CLogger.infoWithTag(DFT, "### Step 3 -- Processing SETTINGS...");
      JSONArray settingsArr = settingsJson.getJSONArray(SETTINGS);
      // Raw entry count, repeats included, reported in the final log line.
      settingCount = settingsArr.length();
      PrefDescriptor defPref = null;
      for (int i = 0; i < settingCount; i++) {
        // This outer try isolates per-index failures such as a non-object element, so one bad
        // entry does not end the loop.
        try {
          CLogger.infoWithTag(DFT, "about to process setting number: " + (i+1));
          JSONObject obj = settingsArr.getJSONObject(i);
          currKey = obj.optString(SETTING_ID);
          // Only the singular ifValue field marks an entry as conditional for the repeat check
          // below.
          boolean isConditionalSetting = obj.has(CONDITIONAL_DEFAULT);
          CLogger.infoWithTag("SetnJSON", "  Got key: " + currKey);

          // Entries without an id cannot be keyed, so they are counted as skipped and produce
          // nothing.
          if (currKey == null || currKey.length() == 0) {
            skippedSettings++;
            CLogger.warn(DFT, "Setting has no key (aka 'Settings') field");
            continue;
          }
          // A conditional entry is skipped only when its key already produced a descriptor; a
          // conditional entry seen first is processed normally. Plain repeats are not filtered:
          // Download_OffshoreLength appears twice without ifValue and yields two descriptors with
          // the same default 5, because type and default are resolved by key rather than by entry.
          if (isConditionalSetting && doneList.contains(currKey) ) {
           // Conditional duplicates of an already processed key are skipped
            notProcessedList.add(currKey+ " (conditional/duplicate)");
            skippedSettings++;
            CLogger.warn(DFT, "  * Ignoring conditional setting, key: " + currKey +
              " -- we've already processed it");
            continue;
          }
          // This inner try keeps a failure in the type or default lookup, including unchecked
          // exceptions from getSettingDefault, from ending the loop.
          try {
          // Ignored keys are skipped before any lookup, so every repeat of an ignored key is
          // skipped as well.
          if (cleanIgnoreList.contains(currKey)) {
            skippedSettings++;
            continue;
          }

            // Resolved per key by rescanning the whole catalogue, so all repeats of a key get the
            // same type.
            String type = getSettingType(currKey);
            // heading, table and UNKNOWN can never carry a default; timestamp passes this test but
            // getSettingDefault returns null for it, so Routing_StartTimeUnix ends in the
            // no-default branch instead.
            if (HEADING_TYPE.equals(type) || TABLE_TYPE.equals(type) || UNKNOWN_TYPE.equals(type) ) {
              skippedSettings++;
              CLogger.infoWithTag(DFT, "  * Setting has type where a default is not possible; key: " + currKey);
              notProcessedList.add(currKey + " (default not possible for type: " + type + ")");
              continue;
            }
            if ("Routing_StartTimeUnix".equals(currKey)) {
              currKey = "Routing_StartTimeUnix";
            }

            // get and assign a default value
            Object defVal = getSettingDefault(currKey, type);
            defPref = null;
            if (defVal != null) {
              // Only non-null defaults become descriptors; the key, the resolved type and the raw
              // JSON value go in unchanged.
              defPref = new PrefDescriptor(currKey, type, defVal);
            }
            else if (defVal != null) {
              CLogger.infoWithTag(DFT, "    No json 'defaultValue' for this key: "+ currKey +
                  " -- DEFAULTING to: " + defVal.toString());
              defPref = new PrefDescriptor(currKey,type,defVal);
            }
            else {
              // Keys reaching here have a defaultable type but no defaultValue, no usable options
              // and no bool fallback, for example User_Username.
              CLogger.warn(DFT, "    No json 'defaultValue' for this key: "+ currKey);
            }

            // Add the new setting to the array
            if (null != defPref) {
              prefsArray.add(defPref);
              doneList.add(currKey);
            }
            else {
              notProcessedList.add(currKey + " (no default)");
              skippedSettings++;
            }
        } catch (Exception e1Note) {
          // Logged with the key being processed, and the loop continues with the next index.
          CLogger.errorWithThrowable(DFT, "Problem processing setting. key: " + currKey, e1Note);
        }
      } catch (Exception e2Note) {
          CLogger.errorWithThrowable(DFT, "Problem processing setting, index:" + i, e2Note);
        }
      }
      CLogger.infoWithTag(DFT, "Skipping (already setup): " + skippedSettings);
    }
    catch (JSONException je) {
        // Nothing we can do here but die or try again

      }
      // Remove any settings we ignore by purpose... if they exist
      cleanIgnoreList.remove("Internal_SVNRevision");
      // Both version keys are taken out of the local list before counting, so they do not show in
      // the reported ignore-list size. Example: the cleaned [User_Username, Internal_Version]
      // reports 1.
      cleanIgnoreList.remove("Internal_Version");

      int skippedDuplicateSettings = cleanIgnoreList.size();

      CLogger.infoWithTag(DFT, "makeSettingDefaults -- total count = " + settingCount +
              "; [ Separate counts: default created = " + doneList.size() +
              " ; not processed list = " + notProcessedList.size() +
              " ; ignore list = " + skippedDuplicateSettings + " ]");

      // Order follows the Settings array, and the same key may appear more than once, as traced at
      // the repeat check.
      return prefsArray;
    }

    /**
     * Returns early once it has succeeded; otherwise a new set replaces any earlier one before the
     * fixed keys are added.
     */
    private static void initConfidentialSettings() {
      if (confidentialReady)
        return;
      confidentialSettings = new HashSet<>();
      try {
        addConfidentialSetting("Client_DeviceToken");
        addConfidentialSetting("Client_DeviceUID");
        // The session id key comes from SettingsManager and Client_SessionId is listed as well; if
        // both are the same string the set holds it once.
        addConfidentialSetting(SettingsManager.getSessionIdKey());
        addConfidentialSetting("Client_SessionId");
        addConfidentialSetting("User_Username");
        addConfidentialSetting("User_Password");
        addConfidentialSetting("Maps_TileLayerUrl");
        addConfidentialSetting("Maps_TileOverrideUrl");
        addConfidentialSetting("Internal_BasicAuthUser");
        addConfidentialSetting("Internal_BasicAuthPassword");
        addConfidentialSetting("Internal_BasicAuthHost");
        addConfidentialSetting("IridiumGO_Username");
        addConfidentialSetting("IridiumGO_Password");
        addConfidentialSetting("IridiumGO_DataNumber");
        addConfidentialSetting("Optimizer_Password");
        addConfidentialSetting("SatFi_Password");
        addConfidentialSetting("XGate_Password");
        addConfidentialSetting("XGate_Username");
        addConfidentialSetting("IridiumExec_Username");
        addConfidentialSetting("IridiumExec_Password");
        // Set only after every add succeeds; an exception from any call above is swallowed,
        // leaving the flag false so isConfidentialSetting keeps reporting every key as
        // confidential.
        confidentialReady = true;
      }
      catch (Exception set){
        // ignored
      }
    }

    /**
     * Builds guiSettings from page entries but does not set guiReady; setupSettingsLists sets it
     * after its own scan.
     */
    private static void initGuiSettings() {
      if (guiReady)
        return;

      // A fresh set on each run, so an earlier failed attempt leaves no stale keys behind.
      guiSettings = new HashSet<>();
      try {

        // A missing SettingPages throws JSONException, swallowed by the outer catch, leaving the
        // set empty; setupSettingsLists then logs the empty GUI list.
        JSONObject sPages = settingsJson.getJSONObject(SETTING_PAGES);
        CLogger.infoWithTag(GUI, "*** Looking for GUI only settings -- Processing SETTING_PAGES...");
        Iterator<String> iter = sPages.keys();
        while (iter.hasNext()) {
          String pKey = iter.next();
          // Ids on ClientInformation and AppInternals never enter the GUI set; runSanityCheck
          // relies on App_EnableWebView, an AppInternals id, staying out.
          if (pKey.equals(CLIENT_INFORMATION)) {
            CLogger.infoWithTag(GUI, "skipping: " + CLIENT_INFORMATION);
            continue;
          }
          if (pKey.equals(APP_INTERNALS)) {
            CLogger.infoWithTag(GUI, "skipping: " + APP_INTERNALS);
            continue;
          }

          try {
            JSONArray pageItems = sPages.getJSONArray(pKey);
            for (int i = 0, settingCount = pageItems.length(); i < settingCount; i++) {
              JSONObject obj = pageItems.getJSONObject(i);
              // Every entry with an id counts whatever its type: plain settings, child-pane links
              // such as IridiumGO, and customview entries such as
              // Routing_ErrorDepartureModelCount.
              String currKey = obj.optString(SETTING_ID);
              if (currKey != null && currKey.length() > 0)
                guiSettings.add(currKey);
            }
          }
          catch (JSONException jse) {
            // A page that is not an array is logged and skipped; the other pages are still read.
            CLogger.errorWithThrowable(GUI, "*** Problem in setupGUISettings", jse);
          }
        }


      }
      catch (Exception set){
        // ignored
      }
    }

    /**
     * Like initGuiSettings it fills its set but leaves readOnlyReady for setupSettingsLists to
     * set.
     */
    private static void initReadOnlySettings() {
      if (readOnlyReady)
        return;

      readOnlySettings = new HashSet<>();
      try {

        JSONObject sPages = settingsJson.getJSONObject(SETTING_PAGES);
        CLogger.infoWithTag(RO, "*** Looking for read only settings -- Processing SETTING_PAGES...");
        Iterator<String> iter = sPages.keys();
        while (iter.hasNext()) {
          String pKey = iter.next();

          // We add all settings classified as ClientInformation!!!
          if (pKey.equals(CLIENT_INFORMATION)) {
            // Only the ClientInformation page is read; every id on it, including the spliced-in
            // session id key, becomes read-only.
            try {
              JSONArray pageItems = sPages.getJSONArray(pKey);
              for (int i = 0, settingCount = pageItems.length(); i < settingCount; i++) {
                JSONObject obj = pageItems.getJSONObject(i);
                String currKey = obj.optString(SETTING_ID);
                // Headings on the page carry no id and are dropped by the length test.
                if (currKey != null && currKey.length() > 0)
                  addReadOnlySetting(currKey);
              }
            } catch (JSONException jse) {
              CLogger.errorWithThrowable(RO, "*** Problem in setupReadOnlySettingsList", jse);
            }
          }
        }

        // Manual additions
        addReadOnlySetting("Maps_TileOverrideUrl");
        // These fixed keys are added even if the page array failed to read, but a missing
        // SettingPages throws before reaching them, leaving the set empty.
        addReadOnlySetting("Internal_SVNRevision");
        addReadOnlySetting("Internal_Version");
        addReadOnlySetting("XGate_AppIdentifier");
        addReadOnlySetting("Routing_Timezone");

      }
      catch (Exception set){
        // ignored
      }
    }

  /**
   * Called from the constructor right after parsing; classifies every Settings key by type and
   * triggers the confidential, read-only and GUI builders.
   */
  private static void setupSettingsLists( ) {
    // With no parsed catalogue nothing is created, leaving every set null and every query on its
    // fallback answer.
    if (settingsJson == null )
      return;

    // Runs before the ready checks, so the confidential set is built even when the other groups
    // were already set up.
    initConfidentialSettings();

    // Each ready check returns early; since the five flags are set together at the end, a second
    // call after full success stops here without rebuilding, while a call after a failed scan
    // rebuilds every set.
    if (numericReady)
      return;

    numericSettings = new HashSet<String>();

    if (boolReady)
      return;

    boolSettings = new HashSet<String>();

    if (textReady)
      return;

    textSettings = new HashSet<String>();

    if (readOnlyReady)
      return;

    initReadOnlySettings();

    if (guiReady)
      return;

    initGuiSettings();


    try {
      // Each entry is classified by getSettingType on its key, which rescans the whole array, so
      // all repeats of a key land in the same set.
      JSONArray items = settingsJson.getJSONArray(SETTINGS);
      int len = items.length();
      for (int i = 0; i < len; i++) {
        JSONObject obj = items.getJSONObject(i);
        String key = obj.optString(SETTING_ID);
        if (key != null && key.length() > 0) {
          String type = getSettingType(key);
          if (type == null)
            continue;

          // number and range both count as numeric, string and timestamp both count as text, and
          // heading, table or UNKNOWN, such as customview Routing_Timezone, are only logged.
          // Example: Client_DeviceToken resolves to string through its later entry, so it lands in
          // textSettings, not boolSettings.
          switch (type) {
            case NUMBER_TYPE:
              numericSettings.add(key);
              break;
            case RANGE_TYPE:
              numericSettings.add(key);
              break;
            case BOOL_TYPE:
              boolSettings.add(key);
              break;
            case STRING_TYPE:
              textSettings.add(key);
              break;
            case TIMESTAMP_TYPE:
              textSettings.add(key);
              break;
            default:
              CLogger.warn(TAG, "setupSettingsLists -- Unexpected type: " + type + " ; key: " + key);
              break;
          }
        }
      }
      // Reached only if every getJSONObject above succeeded; one non-object element throws and
      // leaves all five flags false.
      numericReady = true;
      boolReady = true;
      textReady = true;
      readOnlyReady = true;
      guiReady = true;

    }
    catch (JSONException je) {
      // Logged and swallowed: construction continues and the queries keep their fallback answers.
      CLogger.unconditionalInfoWithThrowable(TAG, "setupSettingsLists -- " + "Problem in setupSettingsLists: ", je);
      // Nothing we can do here but die or try again

    }
    finally {

      // Runs whether or not the scan succeeded, but each check requires its ready flag, so after a
      // failed scan only the confidential check can fire.
      if (readOnlyReady && readOnlySettings != null && readOnlySettings.isEmpty()) {
          CLogger.logAtPriority(TAG, Log.ERROR, "setupSettingsLists -- READ-ONLY setting list should not be EMPTY!");
      }

      if (guiReady && guiSettings != null && guiSettings.isEmpty()) {
        CLogger.logAtPriority(TAG, Log.ERROR, "setupSettingsLists -- GUI setting list should not be EMPTY!");
      }

      if (confidentialReady && confidentialSettings != null && confidentialSettings.isEmpty()) {
        CLogger.logAtPriority(TAG, Log.ERROR, "setupSettingsLists -- confidential setting list should not be EMPTY!");
      }
    }
  }

  /**
   * Checks two known memberships after setup: App_EnableWebView sits on the AppInternals page and
   * must not be a GUI setting, while Routing_EnableMotoring sits on the Motoring page and must be
   * one. A mismatch is only logged and construction still completes.
   */
  private static void runSanityCheck() {
    boolean webViewEnabled = SettingsRegistry.isGuiSetting("App_EnableWebView");
    boolean motoringEnabled = SettingsRegistry.isGuiSetting("Routing_EnableMotoring");

    // Also fires when guiReady is false, since isGuiSetting then returns false for
    // Routing_EnableMotoring.
    if (false != webViewEnabled || true != motoringEnabled) {
      CLogger.error(TAG, "testSanity -- sanity failure. FIX THIS!");
    }
  }
}
