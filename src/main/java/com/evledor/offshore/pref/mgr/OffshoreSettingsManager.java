/*
 * Defines the app's setting keys, and seeds, migrates and reacts to the values held by the shared
 * SettingsManager store. A static initialiser on the singleton does the start-up work in order. It
 * runs version-specific migration, registers which keys hold integers, longs or invariant values,
 * and writes each group of defaults while change notifications are paused. It then registers the
 * manager as its own observer and persists the store. Default writers mostly use the setDefault*
 * helpers, while saveSetting overwrites a value after coercing it to a type the store accepts. On
 * each settings change, onUpdate strips notifier suffixes from the keys and queues derived values
 * through SMNotifyChanges, such as routing-mode flags, waypoint-control enabling, a credentials
 * flag and minimum comfort limits.
 */
package com.evledor.offshore.pref.mgr;

import android.text.TextUtils;
import android.util.Log;

import app.menu.PageRegistry;

import com.evledor.mobile.android.pref.mgr.PrefTypeException;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.sm.SMNotifyChanges;
import com.evledor.mobile.android.pref.mgr.sm.SettingsBase2;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.pref.widget.PWXDatePreference;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.web.BasicAuthHelper;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.eventbus.BusHelper;
import com.evledor.offshore.eventbus.RefreshActionBar;
import com.evledor.offshore.ported.OffshorePaths;
import com.evledor.offshore.utils.SourceType;
import com.evledor.util.SessionHelper;

import app.files.FileUtils;
import app.settings.PwSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton subclass of SettingsManager. Its one instance is built by the defaultInstance
 * initialiser and returned by getInstance(). Most members are static and act on the shared store,
 * not on instance state. onUpdate and the dependent-setting helpers pass the instance to
 * SMNotifyChanges.rememberUpdate as the originator of every value they queue.
 */
public class OffshoreSettingsManager extends SettingsManager {
    /**
     * Log tag for every CLogger call in this class, also used as the prefix of the DataException
     * message that onUpdate throws for a non-SETTING origin.
     */
    private static final String TAG = "OSSetnMgr";
    //================================================================================================

    public static final boolean LOG_CLEARDATA_CHANGES = true;

    /**
     * Keys prefixed Internal_. Within this class, INT_CLEARWEBCACHE_KEY and
     * INT_CLEARAQERYCACHE_KEY are only ever set to true, as requests raised during version
     * upgrades. INT_ROUTINGTZ_KEY receives the system time zone id at start-up. The literal equal
     * to INT_TESTSETTING_KEY is used by the static self-test.
     */
    public static final String INT_RELOADWEBVIEW_KEY = "Internal_ReloadWebview";
    public static final String INT_RELOADWEBVIEWSTATUS_KEY = "Internal_ReloadWebviewStatus";

    public static final String INT_TILEINDEXESBUILT_KEY = "Internal_TileIndexesBuilt";

    public static final String INT_WEBVIEW_VERSION = "Internal_WebViewVersion";
    public static final String INT_WEBVIEW_PACKAGE = "Internal_WebViewPackage";

    public static final String INT_FOLLOW_DOWNLOADED = "follow_downloaded";
    public static final String INT_IMAGE_DOWNLOADED = "image_downloaded";

    public static final String INT_PENDING_IMAGE = "pending_image_upload";
    public static final String INT_CLEARED = "cleared";


    public static final String INT_CLEARWEBCACHE_KEY = "Internal_ClearWebCache";
    public static final String INT_CLEARAQERYCACHE_KEY = "Internal_ClearAQueryCache";
    public static final String INT_TESTSETTING_KEY = "Internal_TestSetting";
    public static final String INT_CHILDPANEPREFCHANGELIST_KEY = "Internal_ChildpanePrefChangeList";
    public static final String INT_ROUTINGTZ_KEY = "Internal_RoutingTz";

    public static final String INT_SAMPLEGRIBSGUIDS_KEY = "Internal_SampleGribsGuids";
    public static final String INT_SAMPLEGRIBSIMPORTED_KEY = "Internal_SampleGribsImported";
    public static final String INT_SAMPLEGRIBSREMOVED_KEY = "Internal_SampleGribsRemoved";

    public static final String INT_BASICAUTHHOST_KEY = "Internal_BasicAuthHost";
    public static final String INT_BASICAUTHUSER_KEY = "Internal_BasicAuthUser";
    public static final String INT_BASICAUTHPASS_KEY = "Internal_BasicAuthPassword";

    //================================================================================================
    // fixed keys - Start

    public static final String NETWORKED = "Networked";

    /**
     * Used as the default value of both APP_WEATHERROUTINGSRC_KEY and ROUTING_FCSTMODELTYPE_KEY in
     * addAppDelegateDefaults.
     */
    public static final String EVLEDOR = "evledor";

    /**
     * Display-type names. WIND is the default for APP_GRIBDISPLAYTYPE_KEY and CURRENT is the
     * default for APP_GRIBOCEANDATADISPLAYTYPE_KEY, both set in
     * addBasePreferenceControllerDefaults.
     */
    public static final String CURRENT = "Current";
    public static final String WIND = "Wind";
    public static final String GUST = "Gust";
    public static final String WAVE = "Wave";
    public static final String CAPE = "CAPE";
    /**
     * FORECAST, together with PLANNING and ROUTING below, forms the set of routing-mode values.
     * notifyDependentSettings compares ROUTING_CURRENTMODE_KEY against these three strings to
     * derive the Routing_Is*Mode flags, and maps page ids onto them.
     */
    public static final String FORECAST = "forecast";
    public static final String DESTINATION_FORECAST = "Destination Forecast Only";
    public static final String WEATHER_ROUTING = "Weather Routing";
    public static final String DEPARTURE_PLANNING = "Departure Planning";

    public static final String PLANNING = "planning";
    public static final String ROUTING = "routing";

    /**
     * Directory names resolved under the app files directory. MANAGERS and EMAIL_DIR become the
     * paths saved by addManagerSettings, and DOWNLOADS becomes the download folder saved by
     * addAppDelegateDefaults. SIZE is the default for DWNLD_VIEW_FORMAT_KEY.
     */
    public static final String UPLOADS = "Uploads";
    public static final String DOWNLOADS = "Downloads";
    public static final String MANAGERS = "Managers";
    public static final String EMAIL_DIR = "Email";
    public static final String BW = "bw";
    public static final String COLOUR = "colour";
    public static final String SIZE = "size";
    public static final String TIME = "time";


    /**
     * Page ids and layer names. notifyDependentSettings maps DESTINATIONFORECAST, WEATHERROUTING
     * and TRIPPLANNING to a routing mode, and GRIB_OFFSHORE is the default current page. Several
     * also serve as suffixes of the response-time keys; for example, WEATHERROUTING yields
     * Download_NetworkedResponseTimeWeatherRouting.
     */
    public static final String GRIB = "GRIB";
    public static final String GRIB_CURRENTS = "GRIBCurrents";
    public static final String GRIB_SST = "GRIBSST";
    public static final String GRIB_HIRES = "GRIBHighResolution";
    public static final String GRIB_OFFSHORE = "GRIBOffshore";
    public static final String GMDSS_FORECASTS = "GMDSSForecasts";
    public static final String GMDSS_GRAPHICAL = "GMDSSGraphical";
    public static final String GMDSS_REGION = "GMDSSRegion";
    public static final String WEATHERROUTING = "WeatherRouting";
    public static final String TRIPPLANNING = "TripPlanning";
    public static final String DESTINATIONFORECAST = "DestinationForecast";

    public static final String SAT_IMAGERY = "SatelliteImagery";
    public static final String SATIMG_REGION = "SatImageRegion";
    public static final String OBSERVATIONS = "Observations";

    // fixed keys - End
    //================================================================================================

    public static final String DEVICELOCN_ENABLED_KEY = "DeviceLocation_Enabled";
    public static final String DEVICELOCN_GPSFREQUENCY_KEY = "DeviceLocation_Frequency";

    public static final String FEATURE_DEPMODELSENABLED_KEY = "Feature_DepartureModelsEnabled";

    public static final String OPTIMIZER_HOST_KEY = "Optimizer_Host";
    public static final String OPTIMIZER_PORT_KEY = "Optimizer_Port";
    public static final String OPTIMIZER_PASSWORD_KEY = "Optimizer_Password";

    /**
     * The four status and returned-value keys of this group are registered as invariant keys by
     * the static initialiser. The SATFI_* and XGATE_* groups below have matching status keys,
     * registered the same way.
     */
    public static final String OPTIMIZER_CONNECTIONTYPE_KEY = "Optimizer_ConnectionType";
    public static final String OPTIMIZER_CONNECTIONSTATUSTEXT_KEY = "Optimizer_ConnectionStatusText";
    public static final String OPTIMIZER_STATUSRETURNED_KEY = "Optimizer_StatusReturned";
    public static final String OPTIMZER_DIALUPRETURNED_KEY = "Optimizer_DialupReturned";
    public static final String OPTIMZER_HANGUPRETURNED_KEY = "Optimizer_HangupReturned";

    /**
     * Defaults for the download port, host slots, host index and host count in this group come
     * from addIridiumExecDefaults. The four host slots take DOWNLOADHOST1_IP through
     * DOWNLOADHOST4_IP.
     */
    public static final String IRIDIUMEXEC_DOWNLOADPORT_KEY = "IridiumExec_DownloadPort";
    public static final String IRIDIUMEXEC_DWNLDHOSTCOUNT_KEY = "IridiumExec_DownloadHostCount";
    public static final String IRIDIUMEXEC_DWNLDHOST1_KEY = "IridiumExec_DownloadHost1";
    public static final String IRIDIUMEXEC_DWNLDHOST2_KEY = "IridiumExec_DownloadHost2";
    public static final String IRIDIUMEXEC_DWNLDHOST3_KEY = "IridiumExec_DownloadHost3";
    public static final String IRIDIUMEXEC_DWNLDHOST4_KEY = "IridiumExec_DownloadHost4";
    public static final String IRIDIUMEXEC_DWNLDHOSTINDEX_KEY = "IridiumExec_DownloadHostIndex";

    public static final String IRIDIUMEXEC_USERNAME_KEY = "IridiumExec_Username";
    public static final String IRIDIUMEXEC_PASSWORD_KEY = "IridiumExec_Password";
    public static final String IRIDIUMEXEC_IPADDRESS_KEY = "IridiumExec_IPAddress";
    public static final String IRIDIUMEXEC_PORT_KEY = "IridiumExec_Port";
    public static final String IRIDIUMEXEC_CONNECTIONSTATUSTEXT_KEY = "IridiumExec_ConnectionStatusText";

    public static final String IRIDIUMEXEC_CONNECTIONSTATUS_KEY = "IridiumExec_ConnectionStatus";
    public static final String IRIDIUMEXEC_SIGNALSTATUS_KEY = "IridiumExec_SignalStatus";
    public static final String IRIDIUMEXEC_SIGNALSTRENGTH_KEY = "IridiumExec_SignalStrength";
    public static final String IRIDIUMEXEC_CONNTIONPREVDURATION_KEY = "IridiumExec_ConnectionPreviousDuration";
    public static final String IRIDIUMEXEC_CONNSTARTTIME = "IridiumExec_ConnectionStartTime";
    public static final String IRIDIUMEXEC_SHUTDOWNREQUESTED_KEY = "IridiumExec_RequestShutdown";

    /**
     * Private, like the emulation and channel keys further down. Outside code cannot refer to them
     * by constant, but each is still listed in the invariant-key group that the static initialiser
     * registers.
     */
    private static final String IRIDIUMGO_DWNLDHOSTCOUNT_KEY = "IridiumGO_DownloadHostCount";
    public static final String IRIDIUMGO_DWNLDPORT_KEY = "IridiumGO_DownloadPort";
    public static final String IRIDIUMGO_DWNLDHOST1_KEY = "IridiumGO_DownloadHost1";
    public static final String IRIDIUMGO_DWNLDHOST2_KEY = "IridiumGO_DownloadHost2";
    public static final String IRIDIUMGO_DWNLDHOST3_KEY = "IridiumGO_DownloadHost3";
    public static final String IRIDIUMGO_DWNLDHOST4_KEY = "IridiumGO_DownloadHost4";
    public static final String IRIDIUMGO_DWNLDHOSTINDEX_KEY = "IridiumGO_DownloadHostIndex";

    public static final String IRIDIUMGO_USERNAME_KEY = "IridiumGO_Username";
    public static final String IRIDIUMGO_PASSWORD_KEY = "IridiumGO_Password";
    public static final String IRIDIUMGO_IPADDRESS_KEY = "IridiumGO_IPAddress";
    public static final String IRIDIUMGO_CONNECTIONSTATUSTEXT_KEY = "IridiumGO_ConnectionStatusText";

    /**
     * Runtime-state keys. All of them except IRIDIUMGO_PROGRESSAMOUNT_KEY appear in the
     * invariant-key list registered by the static initialiser, whether they are public or private.
     */
    public static final String IRIDIUMGO_CANCONNECT_KEY = "IridiumGO_CanConnect";
    public static final String IRIDIUMGO_CANDISCONNECT_KEY = "IridiumGO_CanDisconnect";
    public static final String IRIDIUMGO_CONNECTIONSTATUS_KEY = "IridiumGO_ConnectionStatus";
    public static final String IRIDIUMGO_GETTINGSTATUS_KEY = "IridiumGO_GettingStatus";
    public static final String IRIDIUMGO_HASVERIFIEDSETNS_KEY = "IridiumGO_HasVerifiedSettings";
    public static final String IRIDIUMGO_VERIFYSETTINGS_KEY = "IridiumGO_VerifyingSettings";
    public static final String IRIDIUMGO_PROGRESSAMOUNT_KEY = "IridiumGO_ProgressAmount";
    public static final String IRIDIUMGO_PROGRESSMESSAGE_KEY = "IridiumGO_ProgressMessage";
    public static final String IRIDIUMGO_SIGNALSTRENGTH_KEY = "IridiumGO_SignalStrength";
    private static final String IRIDIUMGO_EMULATECONN_KEY = "IridiumGO_EmulateConnection";
    private static final String IRIDIUMGO_EMULATECONNBUSY_KEY = "IridiumGO_EmulateConnectionBusy";
    private static final String IRIDIUMGO_EMUSIGNALSTRENGTH_KEY = "IridiumGO_EmulatedSignalStrength";

    /**
     * Plan-usage keys: addIridiumGOUsagePlanDefaults seeds some of them and resetIridiumPlanUsage
     * overwrites them with placeholder values. IRIDIUMGO_INCLUDEDMINUTES_KEY,
     * IRIDIUMGO_DATANUMBER_KEY and the SIM-check keys get no value anywhere in this class.
     */
    public static final String IRIDIUMGO_HASPLAN_KEY = "IridiumGO_HasPlan";
    public static final String IRIDIUMGO_SIMSTATUS_KEY = "IridiumGO_SimStatus";
    public static final String IRIDIUMGO_ICCID_KEY = "IridiumGO_ICCID";
    public static final String IRIDIUMGO_PLAN_KEY = "IridiumGO_Plan";
    public static final String IRIDIUMGO_REMAININGMINUTES_KEY = "IridiumGO_RemainingMinutes";
    public static final String IRIDIUMGO_USEDMINUTES_KEY = "IridiumGO_UsedMinutes";
    public static final String IRIDIUMGO_INCLUDEDMINUTES_KEY = "IridiumGO_IncludedMinutes";
    public static final String IRIDIUMGO_DATANUMBER_KEY = "IridiumGO_DataNumber";
    public static final String IRIDIUMGO_CHECKINGICCID_KEY = "IridiumGO_CheckingICCID";
    public static final String IRIDIUMGO_SIMLASTCHECKTS_KEY = "IridiumGO_SimLastCheckTimestamp";
    public static final String IRIDIUMGO_SIMLASTCHECKEDICCID_KEY = "IridiumGO_SimLastCheckedICCID";
    public static final String IRIDIUMGO_SHOWHIDDENPARAMS_KEY = "IridiumGO_ShowHiddenParams";
    public static final String IRIDIUMGO_GPSSTATE_KEY = "IridiumGO_GPSState";
    public static final String IRIDIUMGO_TRKOPTION_KEY = "IridiumGO_TrackingOption";
    public static final String IRIDIUMGO_TRKFREQ_KEY = "IridiumGO_TrackingFrequency";
    public static final String IRIDIUMGO_TRKRECIPIENT_KEY = "IridiumGO_TrackingRecipient";
    public static final String IRIDIUMGO_TRKACTIVE_KEY = "IridiumGO_TrackingActive";
    private static final String IRIDIUMGO_HASCUSTTRKRECIPINT_KEY = "IridiumGO_HasCustomTrackingRecipient";
    private static final String IRIDIUMGO_ISOWNCHANNEL_KEY = "IridiumGO_IsOwnChannel";
    private static final String IRIDIUMGO_ISREQUESTINGCHANNEL_KEY = "IridiumGO_IsRequestingChannel";
    public static final String IRIDIUMGO_CANGETSTATUS_KEY = "IridiumGO_CanGetStatus";
    public static final String IRIDIUMGO_CANNAVIGATEAWAY_KEY = "IridiumGO_CanNavigateAway";
    public static final String IRIDIUMGO_VERIFYSETNSMSG_KEY = "IridiumGO_VerifySettingsMessage";

    public static final String GPS_TIMESTAMP_KEY = "GPS_Timestamp";
    public static final String GPS_LAT_KEY = "GPS_Lat";
    public static final String GPS_LON_KEY = "GPS_Lon";

    /**
     * Its only default, false, is written directly inside initialiseSettings, not in one of the
     * add*Defaults groups.
     */
    public static final String SATELLITEEMAIL_SHOWHIDDENPARAMS_KEY = "SatelliteEmail_ShowHiddenParams";

    public static final String SATFI_HOST_KEY = "SatFi_Host";
    public static final String SATFI_PORT_KEY = "SatFi_Port";
    public static final String SATFI_PASSWORD_KEY = "SatFi_Password";

    public static final String SATFI_CONNECTIONTYPE_KEY = "SatFi_ConnectionType";
    public static final String SATFI_CONNECTIONSTATUSTEXT_KEY = "SatFi_ConnectionStatusText";
    public static final String SATFI_STATUSRETURNED_KEY = "SatFi_StatusReturned";
    public static final String SATFI_DIALUPRETURNED_KEY = "SatFi_DialupReturned";
    public static final String SATFI_HANGUPRETURNED_KEY = "SatFi_HangupReturned";

    /**
     * XGATE_USERNAME_KEY and XGATE_PASSWORD_KEY default to empty strings. A change to either makes
     * notifyDependentSettings recompute XGATE_CREDENTIALSPRESENT_KEY, using the username alone.
     */
    public static final String XGATE_HOST_KEY = "XGate_Host";
    public static final String XGATE_PORT_KEY = "XGate_Port";
    public static final String XGATE_DWNLDPORT_KEY = "XGate_DownloadPort";
    public static final String XGATE_DWNLDHOST1_KEY = "XGate_DownloadHost1";
    public static final String XGATE_DWNLDHOST2_KEY = "XGate_DownloadHost2";
    public static final String XGATE_DWNLDHOST3_KEY = "XGate_DownloadHost3";
    public static final String XGATE_DWNLDHOSTINDEX_KEY = "XGate_DownloadHostIndex";
    public static final String XGATE_USERNAME_KEY = "XGate_Username";
    public static final String XGATE_PASSWORD_KEY = "XGate_Password";
    public static final String XGATE_NAME_KEY = "XGate_Name";
    public static final String XGATE_APP_IDENTIFIER = "XGate_AppIdentifier";
    public static final String XGATE_CREDENTIALSPRESENT_KEY = "XGate_CredentialsPresent";


    public static final String XGATE_CONNECTIONSTATUSTEXT_KEY = "XGate_ConnectionStatusText";
    public static final String XGATE_STATUSRETURNED_KEY = "XGate_StatusReturned";
    public static final String XGATE_DIALUPRETURNED_KEY = "XGate_DialupReturned";
    public static final String XGATE_HANGUPRETURNED_KEY = "XGate_HangupReturned";
    /**
     * Defaults to false in addPreferenceControllerDefaults. addOffshoreDownloadDefaults sets it to
     * true after it overwrites the whole download selection.
     */
    public static final String XGATE_DEFAULTSAPPLIED_KEY = "XGate_DefaultsApplied";

    /**
     * Overwritten with 2 by addBasePreferenceControllerDefaults on every initialisation; it is
     * never given as a default.
     */
    public static final String MAP_TILESETVERSION_KEY = "Map_TilesetVersion";
    /**
     * Private and never given a value in this class. The default-latitude and default-longitude
     * keys are only registered as invariant keys, alongside MAP_DEFAULTZOOM_KEY and
     * MAP_DOWNLOADONDEMAND_KEY.
     */
    private static final String MAP_DEFAULTLATITUDE_KEY = "Map_DefaultLatitude";
    private static final String MAP_DEFAULTLONGITUDE_KEY = "Map_DefaultLongitude";
    public static final String MAP_DEFAULTZOOM_KEY = "Map_DefaultZoom";
    public static final String MAP_PWTMINZOOM_KEY = "Map_PWTMinZoom";
    public static final String MAP_PWTMAXZOOM_KEY = "Map_PWTMaxZoom";
    public static final String MAP_DOWNLOADONDEMAND_KEY = "Map_DownloadOnDemand";
    public static final String MAP_HIRESGRIBAREASENABLED_KEY = "Map_HighResolutionRectanglesEnabled";

    public static final String APP_CURRENTPREFERENCES_KEY = "App_CurrentPreferences";
    /**
     * A change to this key drives two reactions: the page-to-routing-mode mapping in
     * notifyDependentSettings and the RefreshActionBar event posted by broadcastActionBarRefresh.
     */
    public static final String APP_CURRENTPAGE_KEY = "App_CurrentPage";
    public static final String APP_MANAGERSPATH_KEY = "App_ManagersPath";
    public static final String APP_EMAILPATH_KEY = "App_EmailPath";
    public static final String APP_WEATHERROUTINGSRC_KEY = "App_CurrentWeatherRoutingWeatherSource";
    public static final String APP_OFFSHORELAYER_KEY = "App_CurrentOffshoreLayerName";
    /**
     * Of the shown-flags from here to APP_TOUCHMENUSHOWN_KEY, all except
     * APP_WEATHERROUTINGROUTESHOWN_KEY feed the waypoint-control calculation in
     * notifyDependentSettings, whose result is queued for APP_ENABLEWAYPTCONTROLS_KEY.
     */
    public static final String APP_WEATHERROUTINGTABLESHOWN_KEY = "App_WeatherRoutingTableShown";
    public static final String APP_WEATHERROUTINGROUTESHOWN_KEY = "App_WeatherRoutingRouteShown";
    public static final String APP_MAPTABLEBUTTONSSHOWN_KEY = "App_MapTablesButtonsShown";
    public static final String APP_GMDSSPOPUPSHOWN_KEY = "App_GMDSSPopupShown";
    public static final String APP_SATELLITEIMAGERYSHOWN_KEY = "App_SatelliteImageryShown";
    public static final String APP_TOUCHMENUSHOWN_KEY = "App_TouchMenuShown";

    public static final String APP_REMOVEALLDATAONEXIT_KEY = "App_RemoveAllDataOnExit";
    /**
     * Read as a long that defaults to 0. When the stored value is below 2,
     * addBasePreferenceControllerDefaults stores 2 and deletes the cached GRIB files, so the
     * deletion runs on the first start and later starts skip it.
     */
    public static final String APP_GRIBRESETCOUNTER_KEY = "App_ResetGribCacheFormatCounter";
    public static final String APP_GRIBDISPLAYTYPE_KEY = "App_GribDisplayType";
    public static final String APP_GRIBWEATHERSOURCE_KEY = "App_GribWeatherSource";
    public static final String APP_GRIBOCEANDATADISPLAYTYPE_KEY = "App_GribOceanDataDisplayType";
    public static final String APP_GRIBOCEANDATASOURCE_KEY = "App_GribOceanDataSource";
    public static final String APP_GRIBWINDSYMBOL_KEY = "App_GribWindSymbol";
    public static final String APP_GRIBDISPLAYREFRESH_KEY = "App_GribDisplayRefresh";

    /**
     * Common prefix of all seven App_Clear* keys below. addAppDelegateDefaults overwrites each of
     * those keys with false on every initialisation.
     */
    public static final String APP_CLEARPREFIX = "App_Clear";
    public static final String APP_CLEARGRIBS_KEY = "App_ClearGRIBs";
    public static final String APP_CLEAROBSERVATIONS_KEY = "App_ClearObs";
    public static final String APP_CLEARROUTES_KEY = "App_ClearRoutes";
    public static final String APP_CLEARGMDSS_KEY = "App_ClearGMDSSData";
    public static final String APP_CLEARSATIMGRY_KEY = "App_ClearSatelliteImagery";
    public static final String APP_CLEARTRACKING_KEY = "App_ClearTrackingData";
    public static final String APP_CLEARAISDATA_KEY = "App_ClearAISData";

    /**
     * Each units key defaults to the integer 0, which setDefaultInt stores as a long.
     */
    public static final String UNITS_WINDSPEED_KEY = "Units_WindSpeed";
    public static final String UNITS_WINDDIRECTION_KEY = "Units_WindDirection";
    public static final String UNITS_TEMPERATURE_KEY = "Units_Temperature";
    public static final String UNITS_RAINFALL_KEY = "Units_Rainfall";
    public static final String UNITS_WAVEHEIGHT_KEY = "Units_WaveHeight";
    public static final String UNITS_WAVEPERIOD_KEY = "Units_WavePeriod";
    public static final String UNITS_WAVEDIRECTION_KEY = "Units_WaveDirection";
    public static final String UNITS_CLOUDCOVER_KEY = "Units_CloudCover";
    public static final String UNITS_PRESSURE_KEY = "Units_Pressure";

    public static final String DWNLD_UIMODE_KEY = "Download_UIMode";
    public static final String DWNLD_VIEW_FORMAT_KEY = "Download_ViewFormat";
    public static final String DWNLD_DWNLDFOLDER_KEY = "Download_DownloadFolder";
    /**
     * Overwritten with "httpclient" by addAppDelegateDefaults on every start, so a value stored
     * earlier never survives initialisation.
     */
    public static final String DWNLD_CONNECTIONCLASS = "Download_ConnectionClass";
    public static final String DWNLD_CONNECTIONSPEED_KEY = "Download_ConnectionSpeed";

    /**
     * Default to 2000 for offshore and 1000000 for networked, with NETWORKED as the default
     * auto-speed type.
     */
    public static final String DWNLD_AUTOCONXSPDOFFSHORE_KEY = "Download_AutoConnectionSpeedOffshore";
    public static final String DWNLD_AUTOCONXSPDNETWORKED_KEY = "Download_AutoConnectionSpeedNetworked";
    public static final String DWNLD_AUTOCONXSPDTYPE_KEY = "Download_AutoConnectionSpeedType";

    public static final String DWNLD_DESTFCAST_TIME_KEY = "Download_DestinationForecastTime";
    public static final String DWNLD_TRIPPLANNING_TIME_KEY = "Download_TripPlanningTime";

    public static final String DWNLD_TOTALSIZE_KEY = "Download_TotalSize";
    public static final String DWNLD_TOTALSIZEFORMATTED_KEY = "Download_TotalSizeFormatted";

    // -- Departure model preferences
    public static final String ROUTING_DEPARTUREMODELPWG_KEY = "Routing_DepartureModelPWG";
    public static final String ROUTING_DEPARTUREMODELPWE_KEY = "Routing_DepartureModelPWE";
    public static final String ROUTING_DEPARTUREMODELGFS_KEY = "Routing_DepartureModelGFS";
    public static final String ROUTING_DEPARTUREMODELECMWF_KEY = "Routing_DepartureModelECMWF";
    public static final String ROUTING_DEPARTUREMODELUKMO_KEY = "Routing_DepartureModelUKMO";
    public static final String ROUTING_DEPARTUREMODELSPIRE_KEY = "Routing_DepartureModelSPIRE";
    public static final String ROUTING_ERRORDEPMODELCOUNT_KEY = "Routing_ErrorDepartureModelCount";

    /**
     * The start-date key is overwritten with today's date string on every initialisation; the
     * start-time key is left untouched here.
     */
    public static final String ROUTING_FUTURESTARTTIME_KEY = "Routing_StartTimeTime";
    public static final String ROUTING_FUTURESTARTDATE_KEY = "Routing_StartTimeDate";
    /**
     * These three flags are derived values. notifyDependentSettings recomputes and queues all of
     * them whenever ROUTING_CURRENTMODE_KEY is in a change set.
     */
    public static final String ROUTING_ISROUTINGMODE_KEY = "Routing_IsRoutingMode";
    public static final String ROUTING_ISPLANNINGMODE_KEY = "Routing_IsPlanningMode";
    public static final String ROUTING_ISFCSTMODE_KEY = "Routing_IsForecastMode";
    public static final String ROUTING_CURRENTMODE_KEY = "Routing_CurrentMode";

    public static final String TRIPPLAN_SPACING_KEY = "TripPlanning_Spacing";

    /**
     * The general wind and swell limits default to 25.0 and 3.0. clampComfortLimits raises them to
     * minimums of 25 and 2.5, and their stored values seed the per-direction limits as defaults.
     */
    public static final String ROUTING_OPTIMISEFORCOMFORT_KEY = "Routing_OptimiseForComfort";
    public static final String ROUTING_COMFORTWINDLIMIT_KEY = "Routing_ComfortWindLimit";
    public static final String ROUTING_COMFORTSWELLLIMIT_KEY = "Routing_ComfortSwellLimit";
    public static final String ROUTING_DEPTHAVOIDANCE_KEY = "Routing_DepthAvoidance";
    public static final String ROUTING_ENABLECURRENTS_KEY = "Routing_EnableCurrents";
    public static final String ROUTING_ENABLEMOTORING_KEY = "Routing_EnableMotoring";
    public static final String ROUTING_MOTORINGBOATSPEED_KEY = "Routing_MotoringBoatSpeed";
    public static final String ROUTING_MOTORINGTHRESHOLD_KEY = "Routing_MotoringThreshold";

    public static final String ROUTING_OPTIMISEFOR_KEY = "Routing_OptimiseFor";
    public static final String ROUTING_FCSTMODELTYPE_KEY = "Routing_ForecastModelType";
    /**
     * Both penalties default to 15, stored as longs through setDefaultLong.
     */
    public static final String ROUTING_TACKPENALTY_KEY = "Routing_TackPenalty";
    public static final String ROUTING_GYBEPENALTY_KEY = "Routing_GybePenalty";
    public static final String ROUTING_ANIMFOLLOWSBOAT_KEY = "Routing_AnimationFollowsBoat";
    public static final String ROUTING_OCEANCURRSRC_KEY = "Routing_OceanCurrentsSource";
    /**
     * Holds one of the ROUTING_POLARTYPE_* strings. At initialisation an empty or missing value is
     * replaced by ROUTING_POLARTYPE_NONE, and that value is marked as the default.
     */
    public static final String ROUTING_BOATPOLARTYPE_KEY = "Routing_BoatPolarType";
    public static final String ROUTING_BOATPOLARNAME_KEY = "Routing_BoatPolarName";
    public static final String ROUTING_BASICPOLARUPWIND_KEY = "Routing_BasicPolarUpwind";
    public static final String ROUTING_BASICPOLAR90DEG_KEY = "Routing_BasicPolar90Degrees";
    public static final String ROUTING_BASICPOLARDOWNWIND_KEY = "Routing_BasicPolarDownwind";

    public static final String ROUTING_POWERPOLARNOWIND_KEY = "Routing_PowerPolarNoWind";
    public static final String ROUTING_POWERPOLARUPWIND_KEY = "Routing_PowerPolarUpwind";
    public static final String ROUTING_POWERPOLAR90DEG_KEY = "Routing_PowerPolar90Degrees";
    public static final String ROUTING_POWERPOLARDOWNWIND_KEY = "Routing_PowerPolarDownwind";

    /**
     * The overall, upwind, downwind and night adjustments all default to 100 as longs.
     * ROUTING_TWSSCALING_KEY also defaults to 100, and ROUTING_TWDADJUSTMENT_KEY defaults to 0.
     */
    public static final String ROUTING_POLARSPEEDADJUSTMENT_KEY = "Routing_PolarSpeedAdjustment";
    public static final String ROUTING_POLARSPEEDUPWIND_KEY = "Routing_PolarSpeedAdjustmentUpwind";
    public static final String ROUTING_POLARSPEEDDOWNWIND_KEY = "Routing_PolarSpeedAdjustmentDownwind";
    public static final String ROUTING_POLARSPEEDNIGHT_KEY = "Routing_PolarSpeedAdjustmentNight";

    public static final String ROUTING_TWSSCALING_KEY = "Routing_TWSScaleFactor";
    public static final String ROUTING_TWDADJUSTMENT_KEY = "Routing_TWDAdjustment";
    public static final String ROUTING_WAVEPOLARENABLED_KEY = "Routing_WavePolarEnabled";
    public static final String ROUTING_ADVADJUSTMENTENABLED_KEY = "Routing_AdvancedAdjustmentsEnabled";
    public static final String ROUTING_MESSAGESSHOWN_KEY = "Routing_MessagesShown";
    /**
     * Overwritten with "WeatherRoutingResult" on each initialisation, not set as a default.
     */
    public static final String ROUTING_WEATHERROUTINGRESULT_KEY = "Routing_WeatherRoutingResultKey";
    /**
     * Reset to 0 on every initialisation by addAppDelegateDefaults. updateRoutingParamsTimestamp
     * later replaces it with the current UTC unix time.
     */
    public static final String ROUTING_PARAMETERSTIMESTAMP_KEY = "Routing_ParametersTimestamp";

    public static final String ROUTING_WINDLIMITUPWIND_KEY = "Routing_ComfortWindLimitUpwind";
    public static final String ROUTING_WINDLIMITREACHING_KEY = "Routing_ComfortWindLimitReaching";
    public static final String ROUTING_WINDLIMITDOWNWIND_KEY = "Routing_ComfortWindLimitDownwind";

    public static final String ROUTING_SWELLLIMITUPWIND_KEY = "Routing_ComfortSwellLimitUpwind";
    public static final String ROUTING_SWELLLIMITREACHING_KEY = "Routing_ComfortSwellLimitReaching";
    public static final String ROUTING_SWELLLIMITDOWNWIND_KEY = "Routing_ComfortSwellLimitDownwind";

    /**
     * APP_MIGRATEDOFFSHORELENGTHTO10_KEY is written only when an offshore length above 10 actually
     * had to be clamped. While the flag is absent, the check runs again on every start.
     */
    public static final String APP_MIGRATEDTOECMWF_KEY = "App_MigratedToECMWF";
    public static final String APP_MIGRATEDTOHIRESOCEANDATA_KEY = "App_MigratedToHighResolutionOceanDataLayer";
    public static final String APP_MIGRATEDOFFSHORELENGTHTO10_KEY = "App_MigratedOffshoreLengthMaxTo10Days";
    public static final String APP_ENABLEWAYPTCONTROLS_KEY = "App_EnableWaypointsControls";
    public static final String APP_CURRENTLOCATIONHIGHRESOLUTION = "App_CurrentLocationHighResolution";

    /**
     * A change to either user key makes notifyDependentSettings clear the session through
     * SessionHelper.setSession(null).
     */
    public static final String USER_USERNAME_KEY = "User_Username";
    public static final String USER_PASSWORD_KEY = "User_Password";

    //================================================================================================
    // Dynamic keys - Start

    public static final String DWNLD_PREFIX = "Download_";

    /**
     * Each of these four size keys gets its own fixed default in
     * addBasePreferenceControllerDefaults; unlike the other size keys, none of them starts at 0.
     */
    public static final String DWNLD_GRIBHIRESWIND1K_SIZE_KEY = "Download_HighResolutionGribSizeForWind1k";
    public static final String DWNLD_GRIBHIRESWIND8K_SIZE_KEY = "Download_HighResolutionGribSizeForWind8k";
    public static final String DWNLD_GRIBHIRESALL1K_SIZE_KEY = "Download_HighResolutionGribSizeForAll1k";
    public static final String DWNLD_GRIBHIRESALL8K_SIZE_KEY = "Download_HighResolutionGribSizeForAll8k";

    public static final String DWNLD_GPSTRACKING_SIZE_KEY = "Download_GPSTrackingSize";
    public static final String DWNLD_YBTRACKING_SIZE_KEY = "Download_YBTrackingSize";
    public static final String DWNLD_AISDATA_SIZE_KEY = "Download_AISDataSize";
    public static final String DWNLD_GPSTRACKING_ENABLED_KEY = "Download_GPSTrackingEnabled";
    public static final String DWNLD_YBTRACKING_ENABLED_KEY = "Download_YBTrackingEnabled";
    public static final String DWNLD_AISDATA_ENABLED_KEY = "Download_AISDataEnabled";

    public static final String DWNLD_CURRENTSENABLED_TIDETECH_KEY = "Download_CurrentsEnabledTideTech";
    public static final String DWNLD_CURRENTSENABLED_HIRES_KEY = "Download_CurrentsEnabledHighRes";
    public static final String DWNLD_CURRENTSENABLED_MERCATOR_KEY = "Download_CurrentsEnabledMercator";
    public static final String DWNLD_CURRENTSENABLED_HYCOM_KEY = "Download_CurrentsEnabledHyCom";

    public static final String DWNLD_OCEANDATAENABLED_KEY = "Download_OceanDataEnabled";
    public static final String DWNLD_OCEANDATASIZE_KEY = "Download_OceanDataSize";
    public static final String DWNLD_OBSERVATIONS_ENABLED_KEY = "Download_ObservationsEnabled";
    public static final String DWNLD_OBSERVATIONS_SIZE_KEY = "Download_ObservationsSize";

    public static final String DWNLD_OFFSHOREENABLED_KEY = "Download_OffshoreEnabled";
    public static final String DWNLD_OFFSHOREWIND_KEY = "Download_OffshoreWind";
    public static final String DWNLD_OFFSHORERAIN_KEY = "Download_OffshoreRain";
    public static final String DWNLD_OFFSHORECLOUD_KEY = "Download_OffshoreCloud";
    public static final String DWNLD_OFFSHORETEMP_KEY = "Download_OffshoreTemp";
    public static final String DWNLD_OFFSHOREPRESSURE_KEY = "Download_OffshorePressure";
    public static final String DWNLD_OFFSHOREWAVE_KEY = "Download_OffshoreWave";
    public static final String DWNLD_OFFSHORESST_KEY = "Download_OffshoreSST";
    public static final String DWNLD_OFFSHORECAPE_KEY = "Download_OffshoreCAPE";
    public static final String DWNLD_OFFSHOREGUST_KEY = "Download_OffshoreGust";

    public static final String DWNLD_OFFSHOREMODEL_PREFIX = "Download_OffshoreModel"; // + {GFS | PWG ... etc}
    /**
     * Each full key is the prefix plus a model tag, e.g. Download_OffshoreModelPWE.
     * applyAppVersionChanges reads every current key starting with DWNLD_OFFSHOREMODEL_PREFIX and
     * marks each one as a default.
     */
    public static final String DWNLD_OFFSHOREMODEL_PWE = DWNLD_OFFSHOREMODEL_PREFIX + "PWE";
    public static final String DWNLD_OFFSHOREMODEL_PWG = DWNLD_OFFSHOREMODEL_PREFIX + "PWG";
    public static final String DWNLD_OFFSHOREMODEL_GFS = DWNLD_OFFSHOREMODEL_PREFIX + "GFS";
    public static final String DWNLD_OFFSHOREMODEL_ECMWF = DWNLD_OFFSHOREMODEL_PREFIX + "ECMWF";
    public static final String DWNLD_OFFSHOREMODEL_UKMO = DWNLD_OFFSHOREMODEL_PREFIX + "UKMO";
    public static final String DWNLD_OFFSHOREMODEL_SPIRE = DWNLD_OFFSHOREMODEL_PREFIX + "SPIRE";

    /**
     * Starts every DWNLD_OFFSHORE* key, every model key above and every
     * Download_OffshoreResponseTime* key built in addBasePreferenceControllerDefaults. A prefix
     * match on it therefore reaches well beyond the per-layer enabled flags.
     */
    public static final String DWNLD_OFFSHORE_PREFIX = "Download_Offshore";

    /**
     * All three keys are also listed, as string literals, in integerKeys, so they are registered
     * with the INTEGER value kind.
     */
    public static final String DWNLD_OFFSHORETIMESTEP_KEY = "Download_OffshoreTimeStep";
    public static final String DWNLD_OFFSHORELENGTH_KEY = "Download_OffshoreLength";
    public static final String DWNLD_OFFSHORERESOLUTION_KEY = "Download_OffshoreResolution";

    public static final String DWNLD_GRIBOFFSHORE_SIZE_KEY = "Download_GRIBOffshoreSize";
    public static final String DWNLD_GRIBOFFSHORE_TIME_KEY = "Download_GRIBOffshoreTime";

    public static final String DWNLD_HIRES_RESOLUTION_KEY = "Download_HighResolutionResolution";
    public static final String DWNLD_SSTRESOLUTION_KEY = "Download_SSTResolution";

    public static final String DWNLD_WEATHERROUTINGENABLED_KEY = "Download_WeatherRoutingEnabled";
    public static final String DWNLD_WEATHERROUTING_SIZE_KEY = "Download_WeatherRoutingSize";
    public static final String DWNLD_WEATHERROUTING_TIME_KEY = "Download_WeatherRoutingTime";

    public static final String DWNLD_GMDSSFORECASTSENABLED_KEY = "Download_GMDSSForecastsEnabled";
    public static final String DWNLD_GRIBGMDSSFCST_SIZE_KEY = "Download_GMDSSForecastsSize";
    public static final String DWNLD_GRIBGMDSSFCST_TIME_KEY = "Download_GMDSSForecastsTime";

    public static final String DWNLD_GMDSSGRAPHICALENABLED_KEY = "Download_GMDSSGraphicalEnabled";
    public static final String DWNLD_GRIBGMDSSGRAPHICAL_SIZE_KEY = "Download_GMDSSGraphicalSize";

    public static final String DWNLD_HIGHRESOLUTIONENABLED_KEY = "Download_HighResolutionEnabled";
    public static final String DWNLD_HIRES_WIND_KEY = "Download_HighResolutionWind";
    public static final String DWNLD_HIRES_CPRT_KEY = "Download_HighResolutionCloudPressureRainTemp";
    public static final String DWNLD_HIRES_TIDETECH_KEY = "Download_HighResolutionTideTech";
    public static final String DWNLD_HIRESMODEL_KEY = "Download_HighResolutionModel";
    public static final String DWNLD_HIRESGRIBTYPE_KEY = "Download_HighResolutionGribType";

    public static final String DWNLD_GRIBHIRES_SIZE_KEY = "Download_GRIBHighResolutionSize";
    public static final String DWNLD_GRIBHIRES_TIME_KEY = "Download_GRIBHighResolutionTime";

    public static final String DWNLD_GRIBLORES_SIZE_KEY = "Download_GRIBLowResolutionSize";

    public static final String DWNLD_GRIBCURRENTS_TIME_KEY = "Download_CurrentsTime";

    public static final String DWNLD_SATIMGRYBWENABLED_KEY = "Download_SatelliteImageryBWEnabled";
    public static final String DWNLD_SATIMGRYCOLOURENABLED_KEY = "Download_SatelliteImageryColourEnabled";

    public static final String DWNLD_SATIMGRYBW_SIZE_KEY = "Download_SatelliteImageryBWSize";
    public static final String DWNLD_SATIMGRYCOL_SIZE_KEY = "Download_SatelliteImageryColourSize";
    public static final String DWNLD_SATIMGRY_SIZE_KEY = "Download_SatelliteImagerySize";

    public static final String DWNLD_SATIMGRYBW_TIME_KEY = "Download_SatelliteImageryBWTime";
    public static final String DWNLD_SATIMGRYCOL_TIME_KEY = "Download_SatelliteImageryColourTime";
    public static final String DWNLD_SATIMGRY_TIME_KEY = "Download_SatelliteImageryTime";

    //================================================================================================

    public static final int DWNLD_OFFSHORERESLN_DEFAULT = 100;

    /**
     * Default host slots for both device groups. DOWNLOADHOST4_IP aliases DOWNLOADHOST3_IP, so
     * host slots 3 and 4 hold the same address.
     */
    private static final String DOWNLOADHOST1_IP = "203.0.113.1";
    private static final String DOWNLOADHOST2_IP = "203.0.113.2";
    private static final String DOWNLOADHOST3_IP = "203.0.113.3";
    private static final String DOWNLOADHOST4_IP = DOWNLOADHOST3_IP;

    /**
     * Default value of Client_ServerName. clearClientIdentity later saves null under that key.
     */
    public static final String FORECAST_EVLEDOR_COM = "weather.example";

    /**
     * Values for ROUTING_BOATPOLARTYPE_KEY. NONE replaces a missing or empty type at start-up, and
     * ROUTING_DEFAULTPREDEFINEDPOLAR is the default for ROUTING_BOATPOLARNAME_KEY.
     */
    public static final String ROUTING_POLARTYPE_NONE = "none";
    public static final String ROUTING_POLARTYPE_SAIL = "sail";
    public static final String ROUTING_POLARTYPE_POWER = "power";
    public static final String ROUTING_POLARTYPE_ADVANCED = "advanced";
    public static final String ROUTING_POLARTYPE_PREDEFINED = "predefined";
    public static final String ROUTING_DEFAULTPREDEFINEDPOLAR = "Beneteau 40.7";

    //================================================================================================

    private static final boolean FORCE_CLEAN_CACHES = false;

    /**
     * Context string that saveSetting passes to addSettingNative on every successful save.
     */
    private static final String OSM_FOR_WHAT = "C++ i/f";

    private static final String UPSETN = "Setn-upd";

    /**
     * Declared before the static block, so Java's textual initialisation order guarantees that
     * getInstance() inside that block already returns this object rather than null.
     */
    private final static OffshoreSettingsManager defaultInstance = new OffshoreSettingsManager();

    /**
     * Literals equal to DWNLD_OFFSHORETIMESTEP_KEY, DWNLD_OFFSHORELENGTH_KEY,
     * DWNLD_OFFSHORERESOLUTION_KEY, TRIPPLAN_SPACING_KEY and DWNLD_HIRES_RESOLUTION_KEY,
     * registered as the INTEGER value kind. Renaming one of those constants does not update this
     * list.
     */
    private static final String[] integerKeys = {
            "Download_OffshoreTimeStep",
            "Download_OffshoreLength",
            "Download_OffshoreResolution",
            "TripPlanning_Spacing",
            "Download_HighResolutionResolution" };

    /**
     * This is the same ordering rule as integerKeys. "Routing_StartTimeUnix" has no named
     * constant in this class.
     */
    private static final String[] longKeys = { "Routing_StartTimeUnix" };

    /**
     * Has no initialiser, so it keeps the false written by the constructor until the static block
     * sets it to true, once defaults are written and persisted and before the self-test runs.
     */
    private static boolean initialised;

    static {
        // Runs once when the class loads, after defaultInstance exists. The order is: migrate by
        // version, register value kinds for keys, write defaults with updates paused, start
        // observing, persist, then run a self-test whose failures are only logged.
        CLogger.infoWithTag(TAG, "<static> OffshoreSettingsManager - starting 'static' init...");
        OffshoreSettingsManager manager = OffshoreSettingsManager.getInstance();
        // Runs before any numeric-key registration and before any default in this class is
        // written, so it works on the settings as they were loaded. It persists the store itself
        // in its finally block.
        manager.applyAppVersionChanges();

        SettingsPrefs.addNumericKeys(integerKeys, SettingsPrefs.ValueKind.INTEGER, "OSM <ctor>");
        SettingsPrefs.addNumericKeys(longKeys, SettingsPrefs.ValueKind.LONG, "OSM <ctor>");

        // Each group goes to SettingsPrefs.addInvariantKeys with the context "OSM <ctor>". The
        // groups cover status keys for three connection types, device runtime state including
        // private keys, and the map keys.
        SettingsPrefs.addInvariantKeys(new String[]{
                OPTIMIZER_CONNECTIONSTATUSTEXT_KEY,
                OPTIMZER_DIALUPRETURNED_KEY,
                OPTIMZER_HANGUPRETURNED_KEY,
                OPTIMIZER_STATUSRETURNED_KEY
        }, "OSM <ctor>");

        SettingsPrefs.addInvariantKeys(new String[]{
                SATFI_CONNECTIONSTATUSTEXT_KEY,
                SATFI_DIALUPRETURNED_KEY,
                SATFI_HANGUPRETURNED_KEY,
                SATFI_STATUSRETURNED_KEY
        }, "OSM <ctor>");

        SettingsPrefs.addInvariantKeys(new String[]{
                XGATE_CONNECTIONSTATUSTEXT_KEY,
                XGATE_DIALUPRETURNED_KEY,
                XGATE_HANGUPRETURNED_KEY,
                XGATE_STATUSRETURNED_KEY
        }, "OSM <ctor>");

        SettingsPrefs.addInvariantKeys(new String[]{
                IRIDIUMGO_CANCONNECT_KEY,
                IRIDIUMGO_CANDISCONNECT_KEY,
                IRIDIUMGO_CONNECTIONSTATUS_KEY,
                IRIDIUMGO_CONNECTIONSTATUSTEXT_KEY,
                IRIDIUMGO_DWNLDHOSTINDEX_KEY,
                IRIDIUMGO_GETTINGSTATUS_KEY,
                IRIDIUMGO_GPSSTATE_KEY,
                IRIDIUMGO_HASVERIFIEDSETNS_KEY,
                IRIDIUMGO_HASVERIFIEDSETNS_KEY,
                IRIDIUMGO_PROGRESSMESSAGE_KEY,
                IRIDIUMGO_SIGNALSTRENGTH_KEY,
                IRIDIUMGO_TRKFREQ_KEY,
                IRIDIUMGO_TRKRECIPIENT_KEY,
                IRIDIUMGO_VERIFYSETTINGS_KEY,
                IRIDIUMGO_VERIFYSETNSMSG_KEY,
                IRIDIUMGO_DWNLDHOSTCOUNT_KEY,
                IRIDIUMGO_HASCUSTTRKRECIPINT_KEY,
                IRIDIUMGO_ISOWNCHANNEL_KEY,
                IRIDIUMGO_ISREQUESTINGCHANNEL_KEY,
                IRIDIUMGO_EMULATECONN_KEY,
                IRIDIUMGO_EMULATECONNBUSY_KEY,
                IRIDIUMGO_EMUSIGNALSTRENGTH_KEY
        }, "OSM <ctor>");

        SettingsPrefs.addInvariantKeys(new String[]{
                MAP_DEFAULTLATITUDE_KEY,
                MAP_DEFAULTLONGITUDE_KEY,
                MAP_DEFAULTZOOM_KEY,
                MAP_DOWNLOADONDEMAND_KEY
        }, "OSM <ctor>");

        // The manager is passed as the caller only so that the log names its class. Updates are
        // paused for the whole call, and the observer is registered only after it returns.
        manager.initialiseSettings(manager);
        manager.addObserver(manager);

        // Persists everything written above in one save, in addition to the save made at the end
        // of applyAppVersionChanges.
        SettingsPrefs.saveCurrentSettingsToStorage("OSSetnMgr<static> block");

        initialised = true;
        CLogger.infoWithTag(TAG, "<ctor+static> OffshoreSettingsManager - Done!");

        //======================================
        // self-test: the settings store must accept a range of value types
        SettingsBase2 settings = OffshoreSettingsManager.getInstance();
        // Stores a string, then null, then 0.5 under the same key, and checks that the value read
        // back is a Double. getSettingSafely yields null on failure, which also fails the
        // instanceof check, so that case is logged as an error too.
        try {
            saveSetting("Internal_TestSetting", "I have a lovely bunch of bananas.");
            saveSetting("Internal_TestSetting", null);
            saveSetting("Internal_TestSetting", 0.5);
            if (!(getSettingSafely("Internal_TestSetting") instanceof Double)) {
                CLogger.logAtPriority(TAG, Log.ERROR, "[static_tests] getSetting -- failed to get expected object type!");
            }
        }
        catch (Exception x) {
            CLogger.unconditionalInfoWithThrowable(TAG, "problem in tests ;-)", x);
        }
        // Writes two booleans and JSONObject.NULL, then writes a random four-character string, a
        // double, a Boolean, an int and finally null to one key. The first exception stops the
        // remaining writes and is only logged.
        try {
            settings.populateInternalTestValues();
            saveSetting("Internal_BoolTrue", Boolean.TRUE);
            saveSetting("Internal_BoolFalse", Boolean.FALSE);
            saveSetting("Internal_NullValue", JSONObject.NULL);
            saveSetting("Internal_RandomValue", StringUtils.randomAlphanumeric(4));
            saveSetting("Internal_RandomValue", 5.1);
            saveSetting("Internal_RandomValue", Boolean.TRUE);
            saveSetting("Internal_RandomValue", 1);
            saveSetting("Internal_RandomValue", null);
        }
        catch (Exception x) {
            CLogger.logAtPriority(TAG, Log.ERROR, "[static_tests] Internal value tests -- something went wrong!");
        }
        //======================================
    }

    /**
     * Private, so defaultInstance is the only instance. Resetting initialised here lets the static
     * block mark the end of initialisation.
     */
    private OffshoreSettingsManager() {
        initialised = false;
    }

    /**
     * Returns the stored object for key, or null when getSettingObject throws. A caller cannot
     * tell a failed read from a missing or null value.
     */
    public static Object getSettingSafely(String key) {
        Object setting;
        try {
            setting = SettingsManager.getSettingObject(key);
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "getSetting -- " + "problem: ", e);
            setting = null;
        }
        return setting;
    }

    /**
     * Saves through addSettingNative, so the write is not routed through the setDefault* helpers.
     * A non-null value is first coerced by coerceValueToSupportedType. A null value skips coercion
     * and is passed on as null, which clearClientIdentity relies on to blank its keys. Nothing is
     * thrown for bad input; it is only logged.
     */
    public static void saveSetting(String key, Object value) {
        boolean saveValue = true;
        boolean hasKey = key != null;

        String valueType;
        boolean hasValue;
        if(value == null) {
            valueType = "-null-";
            hasValue = false;
        }
        else {
            valueType = value.getClass().getSimpleName();
            hasValue = true;
        }

        // The coerced value replaces the original, so what gets stored may differ in type from
        // what was passed. A value that cannot be coerced sets saveValue to false and is dropped.
        if(hasValue) {
            // reject value types the settings store cannot hold
            SettingsManager.CoercedValue prepOutCome = SettingsManager.getInstance().coerceValueToSupportedType(key, value);
            if(prepOutCome.valid) {
                value = prepOutCome.value;
            }
            else
                saveValue = false;
        }
        // Saves only when the key is non-null and the value was not rejected. Otherwise it logs
        // the key together with the simple class name of the value, or "-null-".
        if(saveValue && hasKey)
            SettingsManager.addSettingNative(key, value, OSM_FOR_WHAT);
        else
            CLogger.logAtPriority(TAG, Log.ERROR, "setSetting -- did not save value for key: " + key + " ; type: " + valueType + " << IGORING!");
    }

    /**
     * Stores DateUtils.unixNowUTC() straight through addSettingNative, bypassing the coercion step
     * in saveSetting. addAppDelegateDefaults resets the same key to 0 on each start.
     */
    public static void updateRoutingParamsTimestamp() {
        SettingsManager.addSettingNative(ROUTING_PARAMETERSTIMESTAMP_KEY,
                DateUtils.unixNowUTC(),
                "OSSetnMgr.updateRoutingParamsTSToNow -- ");
    }

    /**
     * Saves absolute paths of the MANAGERS and EMAIL_DIR directories. A null directory throws and
     * is caught here, so a missing MANAGERS directory also skips the email path. Because the
     * exception never leaves the method, the catch blocks in initialiseSettings never see it.
     */
    private static void addManagerSettings() {
        RequestSource requestSource = RequestSource.NOT_SET;

        try
        {
            File dirMANAGERS_1 = FileUtils.getFileInFilesDir(MANAGERS);
            if(dirMANAGERS_1 == null) throw new BaseRuntimeException("bad MANAGERS dir");

            saveSetting(APP_MANAGERSPATH_KEY, dirMANAGERS_1.getAbsolutePath());

            File dirEMAIL = FileUtils.getFileInFilesDir(EMAIL_DIR);
            if(dirEMAIL == null) throw new BaseRuntimeException("bad EMAIL_DIR dir");

            saveSetting(APP_EMAILPATH_KEY, dirEMAIL.getAbsolutePath());
        }
        catch(Exception x)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in add_Manager_Settings: ", x);
        }
    }

    /**
     * Runs before addBasePreferenceControllerDefaults and addAppDelegateDefaults in
     * initialiseSettings. addAppDelegateDefaults passes different defaults for
     * APP_GRIBWINDSYMBOL_KEY, and passes DWNLD_VIEW_FORMAT_KEY again. Which value stays depends on
     * how setDefaultSetting treats an existing key.
     */
    private static void addPreferenceControllerDefaults() {
        RequestSource requestSource = RequestSource.NATIVE;

        try {
            setDefaultString(DWNLD_VIEW_FORMAT_KEY, SIZE, "add_PreferenceController_Defaults", requestSource, null);
            setDefaultString(APP_GRIBWINDSYMBOL_KEY,
                    "BlackArrow", "add_PreferenceController_Defaults", requestSource, null);

            setDefaultBoolean(XGATE_DEFAULTSAPPLIED_KEY, false, "add_PreferenceController_Defaults", requestSource, null);
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in add_PreferenceController_Defaults", e);
        }
    }

    /**
     * Removes obsolete keys, migrates older values and then seeds most download, routing and units
     * defaults. Every step shares one try block, so the first exception skips every later default
     * in this method and is only logged.
     */
    private static void addBasePreferenceControllerDefaults() {
        RequestSource requestSource = RequestSource.NATIVE;

        try
        {
            // remove outdated settings
            SettingsManager.removeSetting("Download_CurrentsSize", "add_BasePreferenceController_Defaults", requestSource, null);
            SettingsManager.removeSetting("Download_CurrentsEnabled", "add_BasePreferenceController_Defaults", requestSource, null);
            SettingsManager.removeSetting("App_GribViewportRequest", "add_BasePreferenceController_Defaults", requestSource, null);
            SettingsManager.removeSetting("Download_CurrentsHyComSteps", "add_BasePreferenceController_Defaults", requestSource, null);
            SettingsManager.removeSetting("XGate_CredentialsEnabled", "add_BasePreferenceController_Defaults", requestSource, null);

            String currentPage = SettingsManager.getCurrentPage();
            // A stored page of "Currents" is moved to "OceanData" through saveCurrentPage; any
            // other page is left as it is.
            if( "Currents".equals(currentPage)) {
                SettingsManager.saveCurrentPage("OceanData", requestSource);
            }

            // migrate the old 'data manager' setting to the GPS tracking setting
            if( SettingsManager.hasSetting("Download_DataManagerEnabled") ) {
                // The old flag's value is copied into DWNLD_GPSTRACKING_ENABLED_KEY before the old
                // key is removed. The later setDefaultBoolean for the tracking key then finds a
                // value already present.
                boolean enabled = SettingsManager.getSettingAsBoolean("Download_DataManagerEnabled");
                saveSetting(DWNLD_GPSTRACKING_ENABLED_KEY, enabled);
                SettingsManager.removeSetting("Download_DataManagerEnabled", "add_BasePreferenceController_Defaults", requestSource, null);
            }

            SettingsManager.removeSetting("Download_TotalEnabledSize", "add_BasePreferenceController_Defaults", requestSource, null);
            SettingsManager.removeSetting("Download_TotalEnabledTime", "add_BasePreferenceController_Defaults", requestSource, null);
            SettingsManager.removeSetting("Download_TotalEnabledFormatted", "add_BasePreferenceController_Defaults", requestSource, null);

            SettingsManager.removeSetting("Download_TripPlanningSize", "add_BasePreferenceController_Defaults", requestSource, null);

            SettingsManager.removeSetting("Download_DestinationForecastSize", "add_BasePreferenceController_Defaults", requestSource, null);

            setDefaultBoolean(XGATE_CREDENTIALSPRESENT_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultString(XGATE_USERNAME_KEY, "", "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultString(XGATE_PASSWORD_KEY, "", "add_BasePreferenceController_Defaults", requestSource, null);

            // ensure GRIB cache contents are cleared once per counter bump
            if(SettingsManager.getSettingAsLongOrDefault(APP_GRIBRESETCOUNTER_KEY, 0L) < 2L)
            {
                // The counter is saved before the files are deleted. If deleteChildren throws, the
                // counter already reads 2, so the deletion is not retried on the next start.
                saveSetting(APP_GRIBRESETCOUNTER_KEY, 2L);

                String MANAGERS_1 = OffshorePaths.getManagersPath();
                File dirGRIB = new File(MANAGERS_1, "GRIB");
                FileUtils.deleteChildren(dirGRIB);
            }

            boolean migrateECMWF = true;
            setDefaultBoolean(APP_MIGRATEDTOECMWF_KEY, migrateECMWF, "add_BasePreferenceController_Defaults", requestSource, null);

            // merge the old 'waves' setting into the 'wave' setting
            if(SettingsManager.hasSetting("Download_OffshoreWaves")) {
                boolean oldValue = SettingsManager.getSettingAsBoolean("Download_OffshoreWaves");
                // The old value is passed as a default rather than saved directly, so an existing
                // DWNLD_OFFSHOREWAVE_KEY value is handled by setDefaultSetting's own rules.
                setDefaultBoolean(DWNLD_OFFSHOREWAVE_KEY, oldValue, "add_BasePreferenceController_Defaults", requestSource, null);
                SettingsManager.removeSetting("Download_OffshoreWaves", "add_BasePreferenceController_Defaults", requestSource, null);
            }

            if(GRIB_HIRES.equals(SettingsManager.getCurrentPage())) { // if previous page was High-Res
                SettingsManager.saveCurrentPage(GRIB_OFFSHORE, requestSource);
                // Moving away from the high-resolution page also switches on the high-resolution
                // areas. The later setDefaultBoolean false for the same key finds this value
                // already set.
                saveSetting(MAP_HIRESGRIBAREASENABLED_KEY, true);
            }

            // clamp the offshore forecast length to 10 days (only migrate once)
            if(!SettingsManager.hasSetting(APP_MIGRATEDOFFSHORELENGTHTO10_KEY)) {
                // A failed read leaves the value at -1, which is not above 10, so nothing changes.
                // For example, a stored 14 becomes 10 and the migration flag is set. A stored 7 is
                // left alone and the flag is not written, so the check repeats on the next start.
                int offshoreLen = -1;
                try {
                    offshoreLen = SettingsManager.getSettingAsInteger(DWNLD_OFFSHORELENGTH_KEY);
                } catch (Exception e) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "add_BasePreferenceController_Defaults -- problem reading key: " + DWNLD_OFFSHORELENGTH_KEY, e);
                }
                if(offshoreLen > 10) {
                    saveSetting(DWNLD_OFFSHORELENGTH_KEY, 10);
                    saveSetting(APP_MIGRATEDOFFSHORELENGTHTO10_KEY, true);
                }
            }

            // Unlike the setDefault* calls around it, this saveSetting overwrites any stored value
            // on every initialisation.
            saveSetting(MAP_TILESETVERSION_KEY, 2);
            setDefaultBoolean(APP_ENABLEWAYPTCONTROLS_KEY, true, "add_BasePreferenceController_Defaults", requestSource, null);

            setDefaultString(APP_CURRENTPAGE_KEY, GRIB_OFFSHORE, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultString(APP_OFFSHORELAYER_KEY, "Offshore", "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(ROUTING_ANIMFOLLOWSBOAT_KEY, true, "add_BasePreferenceController_Defaults", requestSource, null);
            //--
            setDefaultString(ROUTING_OCEANCURRSRC_KEY, "mercator", "add_BasePreferenceController_Defaults", requestSource, null);
            // getSettingAsStringOrDefault with a null default makes a missing key and an empty
            // string take the same path. For example, "" becomes "none", and that value is then
            // marked as the current default.
            if(TextUtils.isEmpty(SettingsManager.getSettingAsStringOrDefault(ROUTING_BOATPOLARTYPE_KEY, null))) {
                saveSetting(ROUTING_BOATPOLARTYPE_KEY, ROUTING_POLARTYPE_NONE);
                SettingsBase2.markCurrentSettingAsDefault(ROUTING_BOATPOLARTYPE_KEY);
            }
            setDefaultString(ROUTING_BOATPOLARNAME_KEY, ROUTING_DEFAULTPREDEFINEDPOLAR, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultDouble(ROUTING_BASICPOLARUPWIND_KEY, 5.0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultDouble(ROUTING_BASICPOLAR90DEG_KEY, 10.0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultDouble(ROUTING_BASICPOLARDOWNWIND_KEY, 6.0, "add_BasePreferenceController_Defaults", requestSource, null);
            //--
            setDefaultDouble(ROUTING_POWERPOLARUPWIND_KEY, 15.0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultDouble(ROUTING_POWERPOLAR90DEG_KEY, 18.0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultDouble(ROUTING_POWERPOLARDOWNWIND_KEY, 18.0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultDouble(ROUTING_POWERPOLARNOWIND_KEY, 25.0, "add_BasePreferenceController_Defaults", requestSource, null);
            //--
            setDefaultBoolean(MAP_HIRESGRIBAREASENABLED_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            saveSetting(ROUTING_WEATHERROUTINGRESULT_KEY, "WeatherRoutingResult");
            setDefaultString(APP_GRIBDISPLAYTYPE_KEY, WIND, "add_BasePreferenceController_Defaults", requestSource, null);
            // Lowercasing with Locale.US keeps the result independent of the device locale, so
            // "PWG" always becomes "pwg" even in locales with special casing rules.
            setDefaultString(APP_GRIBWEATHERSOURCE_KEY, "PWG".toLowerCase(Locale.US), "add_BasePreferenceController_Defaults", requestSource, null);
            //--
            setDefaultString(APP_GRIBOCEANDATADISPLAYTYPE_KEY, CURRENT, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultString(APP_GRIBOCEANDATASOURCE_KEY, "TideTech".toLowerCase(Locale.US), "add_BasePreferenceController_Defaults", requestSource, null);
            //=====================
            setDefaultSize(DWNLD_TOTALSIZE_KEY, 0L, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultString(DWNLD_TOTALSIZEFORMATTED_KEY, "", "add_BasePreferenceController_Defaults", requestSource, null);

            // default response times (seconds) per layer, for networked and offshore connections
            String[] responseTimeSuffixes = { "GRIBHighResolution", "GRIBOffshore", "GMDSSGraphical", "GMDSSRegion", "SatImageRegion" };
            // Each suffix yields two keys. For example, "GRIBOffshore" gives
            // Download_NetworkedResponseTimeGRIBOffshore with default 1.0 and
            // Download_OffshoreResponseTimeGRIBOffshore with default 10.0.
            for(String suffix : responseTimeSuffixes) {
                String key1 = "Download_NetworkedResponseTime" + suffix;
                String key2 = "Download_OffshoreResponseTime" + suffix;
                setDefaultTime(key1, 1.0, "add_BasePreferenceController_Defaults", requestSource, null);
                setDefaultTime(key2, 10.0, "add_BasePreferenceController_Defaults", requestSource, null);
            }

            // The same array variable is reused for the weather-routing layer, whose response-time
            // defaults are higher: 25.0 networked and 45.0 offshore.
            responseTimeSuffixes = new String[] { WEATHERROUTING };
            for(String suffix : responseTimeSuffixes) {
                String key1 = "Download_NetworkedResponseTime" + suffix;
                String key2 = "Download_OffshoreResponseTime" + suffix;
                setDefaultTime(key1, 25.0, "add_BasePreferenceController_Defaults", requestSource, null);
                setDefaultTime(key2, 45.0, "add_BasePreferenceController_Defaults", requestSource, null);
            }

            setDefaultString(DWNLD_UIMODE_KEY, "EvleDor", "add_BasePreferenceController_Defaults", requestSource, null);
            //=====================
            String[] sizeKeys = new String[]{
                    "Download_GRIBHighResolutionSize",
                    "Download_GRIBLowResolutionSize",
                    "Download_GRIBOffshoreSize",
                    "Download_ObservationsSize",
                    "Download_OceanDataSize",
                    "Download_GMDSSForecastsSize",
                    "Download_SatelliteImagerySize",
                    "Download_SatelliteImageryBWSize",
                    "Download_SatelliteImageryColourSize",
                    "Download_GPSTrackingSize",
                    "Download_YBTrackingSize",
                    "Download_AISDataSize"
            };
            // Every listed size key starts at 0L, as do DWNLD_WEATHERROUTING_SIZE_KEY and
            // DWNLD_TOTALSIZE_KEY, both set separately.
            for(String key: sizeKeys) {
                setDefaultSize(key, 0L, "add_BasePreferenceController_Defaults", requestSource, null);
            }
            setDefaultSize(DWNLD_WEATHERROUTING_SIZE_KEY, 0L, "add_BasePreferenceController_Defaults", requestSource, null);

            String[] timeKeys = {
                    DWNLD_GRIBHIRES_TIME_KEY,
                    DWNLD_GRIBOFFSHORE_TIME_KEY,
                    DWNLD_GRIBCURRENTS_TIME_KEY,
                    DWNLD_WEATHERROUTING_TIME_KEY,
                    DWNLD_TRIPPLANNING_TIME_KEY,
                    DWNLD_DESTFCAST_TIME_KEY,
                    DWNLD_GRIBGMDSSFCST_TIME_KEY,
                    DWNLD_SATIMGRY_TIME_KEY,
                    DWNLD_SATIMGRYBW_TIME_KEY,
                    DWNLD_SATIMGRYCOL_TIME_KEY
            };
            // Each listed time key defaults to 0.0 through setDefaultTime, which forwards the
            // double unchanged.
            for(String key: timeKeys) {
                setDefaultTime(key, 0d, "add_BasePreferenceController_Defaults", requestSource, null);
            }

            // Fixed size defaults for the wind-only and all-parameter high-resolution variants at
            // two grid settings, stored as longs.
            setDefaultSize(DWNLD_GRIBHIRESWIND1K_SIZE_KEY, 256000L, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultSize(DWNLD_GRIBHIRESWIND8K_SIZE_KEY, 399360L, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultSize(DWNLD_GRIBHIRESALL1K_SIZE_KEY, 1433600L, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultSize(DWNLD_GRIBHIRESALL8K_SIZE_KEY, 2375680L, "add_BasePreferenceController_Defaults", requestSource, null);

            setDefaultBoolean(DWNLD_WEATHERROUTINGENABLED_KEY, true, "add_BasePreferenceController_Defaults", requestSource, null);

            setDefaultBoolean(DWNLD_GMDSSFORECASTSENABLED_KEY, true, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_GMDSSGRAPHICALENABLED_KEY, true, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_HIGHRESOLUTIONENABLED_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_SATIMGRYBWENABLED_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_SATIMGRYCOLOURENABLED_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);

            setDefaultBoolean(DWNLD_OFFSHOREENABLED_KEY, true, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_OFFSHORECLOUD_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_OFFSHOREPRESSURE_KEY, true, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_OFFSHORERAIN_KEY, true, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_OFFSHORETEMP_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_OFFSHOREWIND_KEY, true, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_OFFSHOREWAVE_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);

            setDefaultBoolean(DWNLD_OBSERVATIONS_ENABLED_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            //--------
            setDefaultBoolean(DWNLD_CURRENTSENABLED_TIDETECH_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_CURRENTSENABLED_HIRES_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_CURRENTSENABLED_MERCATOR_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_CURRENTSENABLED_HYCOM_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_OFFSHORESST_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            //--------
            setDefaultBoolean(DWNLD_OCEANDATAENABLED_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_AISDATA_ENABLED_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_GPSTRACKING_ENABLED_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_YBTRACKING_ENABLED_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            // setDefaultInt widens these values to long. For example, the time step 12 is stored
            // as 12L, which the INTEGER registration of these keys in the static block presumably
            // reconciles.
            setDefaultInt(DWNLD_HIRES_RESOLUTION_KEY, 8, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(DWNLD_SSTRESOLUTION_KEY, 4, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(DWNLD_OFFSHORETIMESTEP_KEY, 12, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(DWNLD_OFFSHORELENGTH_KEY, 5, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(DWNLD_OFFSHORERESOLUTION_KEY, DWNLD_OFFSHORERESLN_DEFAULT, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_OFFSHORECAPE_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultBoolean(DWNLD_OFFSHOREGUST_KEY, false, "add_BasePreferenceController_Defaults", requestSource, null);

            setDefaultInt(UNITS_WINDSPEED_KEY, 0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(UNITS_WINDDIRECTION_KEY, 0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(UNITS_TEMPERATURE_KEY, 0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(UNITS_RAINFALL_KEY, 0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(UNITS_WAVEHEIGHT_KEY, 0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(UNITS_WAVEDIRECTION_KEY, 0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(UNITS_CLOUDCOVER_KEY, 0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(UNITS_PRESSURE_KEY, 0, "add_BasePreferenceController_Defaults", requestSource, null);
            setDefaultInt(UNITS_WAVEPERIOD_KEY, 0, "add_BasePreferenceController_Defaults", requestSource, null);
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in add_BasePreferenceController_Defaults", e);
        }
    }

    /**
     * Seeds client, download, map and routing defaults, and resets per-session flags with
     * saveSetting. Every step shares one try block, so a failure such as an unreadable comfort
     * limit skips all later steps, including the App_Clear* resets.
     */
    private static void addAppDelegateDefaults() {
        RequestSource requestSource = RequestSource.NATIVE;

        try
        {
            setDefaultString(APP_GRIBWINDSYMBOL_KEY,
                    "ColourArrow", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultString("Client_DeviceScaleSuffix", "", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultString("Client_DeviceUID", "", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultString("Client_DeviceToken", "", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultString("Client_ServerName", FORECAST_EVLEDOR_COM, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultBoolean("Client_Offline", false, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            // Overwritten on every start, so the connection class cannot be changed through the
            // stored settings.
            String CONNCLASS_HTTPCLIENT = "httpclient";
            saveSetting(DWNLD_CONNECTIONCLASS, CONNCLASS_HTTPCLIENT);

            // A null downloads directory throws, and the catch below ends the rest of this method.
            File dirDOWNLOADS = FileUtils.getFileInFilesDir(DOWNLOADS);
            if(dirDOWNLOADS == null) throw new BaseRuntimeException("bad DOWNLOADS dir");

            saveSetting(DWNLD_DWNLDFOLDER_KEY, dirDOWNLOADS.getAbsolutePath());

            // an empty or 'none' downloader tab is removed, so the default below applies
            String tabName = SettingsManager.getSettingAsStringWithConversion("Download_DownloaderTab");
            if(TextUtils.isEmpty(tabName) || "none".equals(tabName))
                SettingsManager.removeSetting("Download_DownloaderTab", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultString("Download_DownloaderTab", "web", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            //=====================
            setDefaultString(DWNLD_VIEW_FORMAT_KEY, SIZE, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultInt(DWNLD_CONNECTIONSPEED_KEY, 0, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultInt(DWNLD_AUTOCONXSPDOFFSHORE_KEY, 2000, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultInt(DWNLD_AUTOCONXSPDNETWORKED_KEY, 1000000, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultString(DWNLD_AUTOCONXSPDTYPE_KEY, NETWORKED, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            setDefaultString(DWNLD_HIRESMODEL_KEY, "PWG", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultString(DWNLD_HIRESGRIBTYPE_KEY, "all", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultBoolean(DWNLD_HIRES_TIDETECH_KEY, false, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultString(APP_CURRENTPREFERENCES_KEY, "EvleDor", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            // The first registered page becomes the current page only when none is stored or the
            // stored value is empty. It is written with saveCurrentPage, not as a default.
            String defaultPageID = PageRegistry.getPageIdAtIndex(0);
            String currentPage = SettingsManager.getCurrentPage();
            if (currentPage == null || currentPage.length() == 0) {
                SettingsManager.saveCurrentPage(defaultPageID, requestSource);
            }
            setDefaultInt(MAP_DEFAULTZOOM_KEY, 3, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            // Forced to true on each start, together with APP_WEATHERROUTINGTABLESHOWN_KEY forced
            // to false just below.
            saveSetting(MAP_DOWNLOADONDEMAND_KEY, true);

            setDefaultString(APP_WEATHERROUTINGSRC_KEY, EVLEDOR, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            saveSetting(APP_WEATHERROUTINGTABLESHOWN_KEY, false);
            setDefaultBoolean(APP_WEATHERROUTINGROUTESHOWN_KEY, true, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            setDefaultBoolean(APP_MAPTABLEBUTTONSSHOWN_KEY, false, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            setDefaultString(USER_USERNAME_KEY, "", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultString(USER_PASSWORD_KEY, "", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            // Overwritten each start with SettingsManager.getTimeZone(). This is separate from
            // INT_ROUTINGTZ_KEY, which addInternalDefaults fills from
            // DateUtils.systemTimeZoneId().
            String tzId = SettingsManager.getTimeZone();
            saveSetting("Routing_Timezone", tzId);

            setDefaultString(ROUTING_FCSTMODELTYPE_KEY, EVLEDOR, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            boolean startTimeIsNow = true;
            setDefaultBoolean("Routing_StartNow", startTimeIsNow, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            // Overwritten with today's date string on every start, so a future date chosen earlier
            // does not persist across launches.
            saveSetting(ROUTING_FUTURESTARTDATE_KEY, PWXDatePreference.getTodayString());

            setDefaultString(ROUTING_CURRENTMODE_KEY, ROUTING, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultInt(TRIPPLAN_SPACING_KEY, 24, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            setDefaultBoolean(ROUTING_OPTIMISEFORCOMFORT_KEY, false, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultDouble(ROUTING_COMFORTWINDLIMIT_KEY, 25.0, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            //======================
            // per-direction limits default to the general limit
            double wndLimitDbl = SettingsManager.getSettingAsDouble(ROUTING_COMFORTWINDLIMIT_KEY);
            // The stored general limit, not the 25.0 literal, seeds each direction. For example, a
            // user limit of 30.0 makes 30.0 the default for the upwind, reaching and downwind
            // keys.
            setDefaultDouble(ROUTING_WINDLIMITUPWIND_KEY, wndLimitDbl, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultDouble(ROUTING_WINDLIMITREACHING_KEY, wndLimitDbl, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultDouble(ROUTING_WINDLIMITDOWNWIND_KEY, wndLimitDbl, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            setDefaultDouble(ROUTING_COMFORTSWELLLIMIT_KEY, 3.0, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            // Swell follows the same pattern, reading back the stored general swell limit after
            // its 3.0 default.
            double swlLimitDbl = SettingsManager.getSettingAsDouble(ROUTING_COMFORTSWELLLIMIT_KEY);
            setDefaultDouble(ROUTING_SWELLLIMITUPWIND_KEY, swlLimitDbl, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultDouble(ROUTING_SWELLLIMITREACHING_KEY, swlLimitDbl, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultDouble(ROUTING_SWELLLIMITDOWNWIND_KEY, swlLimitDbl, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            //======================

            setDefaultBoolean(ROUTING_ENABLEMOTORING_KEY, false, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultDouble(ROUTING_DEPTHAVOIDANCE_KEY, 2.0, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultBoolean(ROUTING_ENABLECURRENTS_KEY, true, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            setDefaultDouble(ROUTING_MOTORINGBOATSPEED_KEY, 8.0, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultDouble(ROUTING_MOTORINGTHRESHOLD_KEY, 4.0, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            SettingsManager.removeSetting("Routing_MotoringWindSpeed", "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            // The polar adjustments, TWS scaling and TWD adjustment are written with
            // setDefaultLong, so each starts as a long: 100 for the percentages and 0 for the TWD
            // adjustment.
            setDefaultLong(ROUTING_POLARSPEEDADJUSTMENT_KEY, 100, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            SettingsManager.getSettingAsLongWithConversion(ROUTING_POLARSPEEDADJUSTMENT_KEY);
            setDefaultLong(ROUTING_POLARSPEEDUPWIND_KEY, 100, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultLong(ROUTING_POLARSPEEDDOWNWIND_KEY, 100, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultLong(ROUTING_POLARSPEEDNIGHT_KEY, 100, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultBoolean(ROUTING_WAVEPOLARENABLED_KEY, false, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultBoolean(ROUTING_ADVADJUSTMENTENABLED_KEY, false, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultLong(ROUTING_TWSSCALING_KEY, 100, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultLong(ROUTING_TWDADJUSTMENT_KEY, 0, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            //-----------------------------------------------------
            saveSetting(ROUTING_PARAMETERSTIMESTAMP_KEY, 0);
            //-----------------------------------------------------
            SettingsManager.addSetting2("Routing_TripPlanningMode", null, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            //-----------------------------------------------------
            setDefaultBoolean("App_EnableWebView", false, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);

            // The App_Clear* flags are overwritten with false on each start rather than defaulted,
            // so no clear request carries over into a new launch. The same applies to
            // ROUTING_PARAMETERSTIMESTAMP_KEY, reset to 0, and Routing_TripPlanningMode, set to
            // null, just above.
            saveSetting(APP_CLEARGRIBS_KEY, false);
            saveSetting(APP_CLEAROBSERVATIONS_KEY, false);
            saveSetting(APP_CLEARROUTES_KEY, false);
            saveSetting(APP_CLEARGMDSS_KEY, false);
            saveSetting(APP_CLEARSATIMGRY_KEY, false);
            saveSetting(APP_CLEARTRACKING_KEY, false);
            saveSetting(APP_CLEARAISDATA_KEY, false);

            // Also reset on each start, like the table-shown flag earlier in this method.
            saveSetting(ROUTING_MESSAGESSHOWN_KEY, false);

            setDefaultLong(ROUTING_TACKPENALTY_KEY, 15, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
            setDefaultLong(ROUTING_GYBEPENALTY_KEY, 15, "OSSetnMgr.add_AppDelegate_Defaults -- ", requestSource, null);
        }
        catch(Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "OSSetnMgr.add_AppDelegate_Defaults -- problem: ", e);
        }
    }

    /**
     * Seeds empty strings and 0.0 minutes as defaults. IRIDIUMGO_HASPLAN_KEY is instead written as
     * null through addSetting2 on every call, so any stored plan flag is cleared at each
     * initialisation.
     */
    public static void addIridiumGOUsagePlanDefaults() {
        RequestSource requestSource = RequestSource.NATIVE;

        try
        {
            setDefaultString( IRIDIUMGO_SIMSTATUS_KEY,
                    "", "add_IridiumGOUsagePlan_Defaults", requestSource, null);

            setDefaultDouble( IRIDIUMGO_REMAININGMINUTES_KEY,
                    0.0, "add_IridiumGOUsagePlan_Defaults", requestSource, null);
            setDefaultDouble( IRIDIUMGO_USEDMINUTES_KEY,
                    0.0, "add_IridiumGOUsagePlan_Defaults", requestSource, null);

            setDefaultString( IRIDIUMGO_PLAN_KEY,
                    "", "add_IridiumGOUsagePlan_Defaults", requestSource, null);

            SettingsManager.addSetting2( IRIDIUMGO_HASPLAN_KEY,
                    null, "add_IridiumGOUsagePlan_Defaults", requestSource, null);
            setDefaultString( IRIDIUMGO_ICCID_KEY,
                    "", "add_IridiumGOUsagePlan_Defaults", requestSource, null);
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in add_IridiumGOUsagePlan_Defaults", e);
        }
    }

    /**
     * Writes "--" placeholders for SIM status and plan, integer zeros for the minute counts, and
     * FALSE for the has-plan flag, each through addSetting2 with the NATIVE source. The ICCID is
     * left untouched. There is no exception handling, so a failed write reaches the caller and
     * skips the remaining writes.
     */
    public static void resetIridiumPlanUsage() {
        RequestSource requestSource = RequestSource.NATIVE;

        SettingsManager.addSetting2(IRIDIUMGO_SIMSTATUS_KEY, "--", "resetIridiumPlanUsageSettings", requestSource, null);
        SettingsManager.addSetting2(IRIDIUMGO_REMAININGMINUTES_KEY, 0, "resetIridiumPlanUsageSettings", requestSource, null);
        SettingsManager.addSetting2(IRIDIUMGO_USEDMINUTES_KEY, 0, "resetIridiumPlanUsageSettings", requestSource, null);
        SettingsManager.addSetting2(IRIDIUMGO_PLAN_KEY, "--", "resetIridiumPlanUsageSettings", requestSource, null);
        SettingsManager.addSetting2(IRIDIUMGO_HASPLAN_KEY, Boolean.FALSE, "resetIridiumPlanUsageSettings", requestSource, null);
    }

    /**
     * Raises the general comfort limits to their minimums when a change set contains them, by
     * queueing a corrected value through SMNotifyChanges. A value at or above the minimum is left
     * as it is. Only keys present in changes are checked.
     */
    private void clampComfortLimits(ArrayList<String> changes)
    {
        final String WIND_LIMIT_KEY = "Routing_ComfortWindLimit";
        boolean hadWindKey = changes.contains(WIND_LIMIT_KEY);
        final int MIN_WND_LIMIT = 25; // clamp min rather than restricting range
        // If the read fails, the sentinel stays at Integer.MIN_VALUE, which is below 25, so a
        // failed read also leads to 25 being queued.
        int minRequestedWndLimit = Integer.MIN_VALUE;
        if(hadWindKey) {
            try {
                minRequestedWndLimit = SettingsManager.getSettingAsInteger(WIND_LIMIT_KEY);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "updatedSettings_PreferenceController -- problem getting key: " + WIND_LIMIT_KEY, e);
            }
            // For example, a requested 18 is below 25, so 25 is queued; a requested 30 queues
            // nothing.
            if (MIN_WND_LIMIT > minRequestedWndLimit) {
                SMNotifyChanges.rememberUpdate(WIND_LIMIT_KEY, MIN_WND_LIMIT, this);
            }
        }

        // clamp min rather than restricting range
        final String SWELL_LIMIT_KEY = "Routing_ComfortSwellLimit";
        if(changes.contains(SWELL_LIMIT_KEY)) {
            final double MIN_SWL_LIMIT = 2.5;
            double minRequestedSwlLimit = Integer.MIN_VALUE; // big neg num
            try {
                minRequestedSwlLimit = SettingsManager.getSettingAsDouble(SWELL_LIMIT_KEY);
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "updatedSettings_PreferenceController -- problem getting key: " + SWELL_LIMIT_KEY, e);
            }
            // For example, a requested 1.5 queues 2.5, while 3.0 queues nothing. A failed read
            // keeps the large negative sentinel and therefore also queues 2.5.
            if (MIN_SWL_LIMIT > minRequestedSwlLimit) {
                SMNotifyChanges.rememberUpdate(SWELL_LIMIT_KEY, MIN_SWL_LIMIT, this);
            }
        }
    }

    /**
     * Posts a RefreshActionBar event tagged with this class's simple name, only when the current
     * page is among the changed keys.
     */
    private void broadcastActionBarRefresh(ArrayList<String> changes) {
        if (changes.contains(APP_CURRENTPAGE_KEY)) {
            BusHelper.post(new RefreshActionBar(getClass().getSimpleName()));
        }
    }

    /**
     * Logs the username, a masked password and the address, but only when one of the three
     * connection keys changed. The password shows as "***" when non-empty and as nothing when
     * empty. The "done" line is logged in every case.
     */
    private static void logIridiumExecSettings(ArrayList<String> changes) {
        try {
            if( changes.contains(IRIDIUMEXEC_USERNAME_KEY) ||
                    changes.contains(IRIDIUMEXEC_PASSWORD_KEY) ||
                    changes.contains(IRIDIUMEXEC_IPADDRESS_KEY) ) {
                String username = SettingsManager.getSettingAsStringOrDefault(IRIDIUMEXEC_USERNAME_KEY, "");
                String password = SettingsManager.getSettingAsStringOrDefault(IRIDIUMEXEC_PASSWORD_KEY, "");
                String ipAddress = SettingsManager.getSettingAsStringOrDefault(IRIDIUMEXEC_IPADDRESS_KEY, "");
                CLogger.verbose(TAG, "updatedSettings_IridiumExec -- IridiumExec Settings = " + username + ":"
                        + (TextUtils.isEmpty(password) ? "" : "***") + "@" + ipAddress);
            }
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updatedSettings_IridiumExec -- problem: ", e);
        }
        finally {
            CLogger.verbose(TAG, "updatedSettings_IridiumExec -- done");
        }
    }

    /**
     * Same pattern as logIridiumExecSettings, applied to the IRIDIUMGO_* username, password and
     * address keys.
     */
    private static void logIridiumGoSettings(ArrayList<String> changes) {
        try {
            if( changes.contains(IRIDIUMGO_USERNAME_KEY) ||
                    changes.contains(IRIDIUMGO_PASSWORD_KEY) ||
                    changes.contains(IRIDIUMGO_IPADDRESS_KEY) ) {
                String username = SettingsManager.getSettingAsStringOrDefault(IRIDIUMGO_USERNAME_KEY, "");
                String password = SettingsManager.getSettingAsStringOrDefault(IRIDIUMGO_PASSWORD_KEY, "");
                String ipAddress = SettingsManager.getSettingAsStringOrDefault(IRIDIUMGO_IPADDRESS_KEY, "");
                CLogger.verbose(TAG, "updatedSettings_IridiumGO -- IridiumGO Settings = " + username + ":"
                        + (TextUtils.isEmpty(password) ? "" : "***") + "@" + ipAddress);
            }
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updatedSettings_IridiumGO -- problem: ", e);
        }
        finally {
            CLogger.verbose(TAG, "updatedSettings_IridiumGO -- done");
        }
    }

    /**
     * Seeds host slots, a host index and a count, followed by login, address and port defaults.
     * Failures are logged here, which is why initialiseSettings calls it without its own try
     * block.
     */
    public static void addIridiumExecDefaults() {
        RequestSource requestSource = RequestSource.NATIVE;

        try
        {
            // IridiumExec is not supported on Android
            if(SettingsManager.hasSetting("IridiumExec_Supported"))
                SettingsManager.removeSetting("IridiumExec_Supported", "add_IridiumExec_Defaults", requestSource, null);

            setDefaultString(IRIDIUMEXEC_DWNLDHOST1_KEY, DOWNLOADHOST1_IP, "add_IridiumExec_Defaults", requestSource, null);
            setDefaultString(IRIDIUMEXEC_DWNLDHOST2_KEY, DOWNLOADHOST2_IP, "add_IridiumExec_Defaults", requestSource, null);
            setDefaultString(IRIDIUMEXEC_DWNLDHOST3_KEY, DOWNLOADHOST3_IP, "add_IridiumExec_Defaults", requestSource, null);
            setDefaultString(IRIDIUMEXEC_DWNLDHOST4_KEY, DOWNLOADHOST4_IP, "add_IridiumExec_Defaults", requestSource, null);
            // The starting host index is drawn once through AppUtils.randomInt(1, 4) and stored as
            // a long, next to a host count of 4.
            setDefaultLong(IRIDIUMEXEC_DWNLDHOSTINDEX_KEY, AppUtils.randomInt(1, 4), "add_IridiumExec_Defaults", requestSource, null);
            setDefaultLong(IRIDIUMEXEC_DWNLDHOSTCOUNT_KEY, 4, "add_IridiumExec_Defaults", requestSource, null);

            // The ports are stored as strings ("5058" and "443"), not as numbers.
            setDefaultString(IRIDIUMEXEC_USERNAME_KEY, "admin", "add_IridiumExec_Defaults", requestSource, null);
            setDefaultString(IRIDIUMEXEC_PASSWORD_KEY, "1234", "add_IridiumExec_Defaults", requestSource, null);
            setDefaultString(IRIDIUMEXEC_IPADDRESS_KEY, "192.168.0.1", "add_IridiumExec_Defaults", requestSource, null);
            setDefaultString(IRIDIUMEXEC_PORT_KEY, "5058", "add_IridiumExec_Defaults", requestSource, null);
            setDefaultString(IRIDIUMEXEC_DOWNLOADPORT_KEY, "443", "add_IridiumExec_Defaults", requestSource, null);

        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in add_IridiumExec_Defaults", e);
        }
        finally {
            CLogger.verbose(TAG, "add_IridiumExec_Defaults -- done");
        }
    }

    /**
     * Same layout as addIridiumExecDefaults, but with no host-count default. setDefaultInt widens
     * the random host index to a long.
     */
    public static void addIridiumGODefaults() {
        RequestSource requestSource = RequestSource.NATIVE;

        try
        {
            setDefaultString(IRIDIUMGO_DWNLDHOST1_KEY, DOWNLOADHOST1_IP, "add_IridiumGO_Defaults", requestSource, null);
            setDefaultString(IRIDIUMGO_DWNLDHOST2_KEY, DOWNLOADHOST2_IP, "add_IridiumGO_Defaults", requestSource, null);
            setDefaultString(IRIDIUMGO_DWNLDHOST3_KEY, DOWNLOADHOST3_IP, "add_IridiumGO_Defaults", requestSource, null);
            setDefaultString(IRIDIUMGO_DWNLDHOST4_KEY, DOWNLOADHOST4_IP, "add_IridiumGO_Defaults", requestSource, null);
            setDefaultInt(IRIDIUMGO_DWNLDHOSTINDEX_KEY, AppUtils.randomInt(1, 4), "add_IridiumGO_Defaults", requestSource, null);

            //--
            setDefaultString(IRIDIUMGO_USERNAME_KEY, "guest", "add_IridiumGO_Defaults", requestSource, null);
            setDefaultString(IRIDIUMGO_PASSWORD_KEY, "guest", "add_IridiumGO_Defaults", requestSource, null);
            setDefaultString(IRIDIUMGO_IPADDRESS_KEY, "192.168.0.1", "add_IridiumGO_Defaults", requestSource, null);

            setDefaultBoolean(IRIDIUMGO_SHOWHIDDENPARAMS_KEY, false, "add_IridiumGO_Defaults", requestSource, null);

            // tracking
            setDefaultInt(IRIDIUMGO_GPSSTATE_KEY, 0, "add_IridiumGO_Defaults", requestSource, null);
            setDefaultInt(IRIDIUMGO_TRKOPTION_KEY, 0, "add_IridiumGO_Defaults", requestSource, null);
            setDefaultInt(IRIDIUMGO_TRKFREQ_KEY, 0, "add_IridiumGO_Defaults", requestSource, null);
            setDefaultString(IRIDIUMGO_TRKRECIPIENT_KEY, "", "add_IridiumGO_Defaults", requestSource, null);
            setDefaultBoolean(IRIDIUMGO_TRKACTIVE_KEY, false, "add_IridiumGO_Defaults", requestSource, null);
        }
        catch(Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in add_IridiumGO_Defaults", e);
        }
        finally {
            CLogger.verbose(TAG, "add_IridiumGO_Defaults -- done");
        }
    }

    /**
     * Saves null for the device UID, the token and the server name through saveSetting, which
     * passes a null value through, and then clears the session.
     */
    public static void clearClientIdentity() {
        saveSetting("Client_DeviceUID", null);
        saveSetting("Client_DeviceToken", null);
        saveSetting("Client_ServerName", null);
        SessionHelper.setSession(null);
    }

    /**
     * Clears the user settings and account held by PwSettings, then persists the change through
     * PWSharedSettings.savePrefs.
     */
    private static void clearV1Settings() {
        PwSettings settings = PwSettings.getInstance();
        settings.clearUserSettings();
        settings.clearAccount();

        PWSharedSettings.savePrefs();
        CLogger.verbose(TAG, "OSSetnMgr.clearV1Settings -- " + "cleared settings");
    }

    /**
     * A failure to read the system zone is only logged, so the other defaults are not affected.
     */
    private static void addInternalDefaults() {
        RequestSource requestSource = RequestSource.NOT_SET;

        try
        {
            // local time zone sent with routing requests
            saveSetting(INT_ROUTINGTZ_KEY, DateUtils.systemTimeZoneId());
        }
        catch(Exception e)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "OSSetnMgr.add_Internal_Defaults -- problem: ", e);
        }
    }

    /**
     * Unlike the add*Defaults methods, every write here overwrites with saveSetting. Calling it
     * replaces the user's download selection, enabling the offshore layer with six parameters at a
     * 6-hour step, length 3 and resolution 100, and then records that in
     * XGATE_DEFAULTSAPPLIED_KEY.
     */
    public static void addOffshoreDownloadDefaults() {
        saveSetting( DWNLD_OFFSHOREENABLED_KEY, true );
        saveSetting( DWNLD_HIGHRESOLUTIONENABLED_KEY, false );
        saveSetting( DWNLD_WEATHERROUTINGENABLED_KEY, false );
        saveSetting( DWNLD_GMDSSFORECASTSENABLED_KEY, false );
        saveSetting( DWNLD_GMDSSGRAPHICALENABLED_KEY, false );
        saveSetting( DWNLD_SATIMGRYBWENABLED_KEY, false );
        saveSetting( DWNLD_SATIMGRYCOLOURENABLED_KEY, false );

        saveSetting( DWNLD_OFFSHOREWIND_KEY, true );
        saveSetting( DWNLD_OFFSHORERAIN_KEY, true );
        saveSetting( DWNLD_OFFSHORECLOUD_KEY, true );
        saveSetting( DWNLD_OFFSHORETEMP_KEY, true );
        saveSetting( DWNLD_OFFSHOREPRESSURE_KEY, true );
        saveSetting( DWNLD_OFFSHOREWAVE_KEY, true );
        saveSetting( DWNLD_OFFSHORESST_KEY, false );
        saveSetting( DWNLD_OFFSHORECAPE_KEY, false );
        saveSetting( DWNLD_OFFSHOREGUST_KEY, false );

        saveSetting( DWNLD_OFFSHORETIMESTEP_KEY, 6 );
        saveSetting( DWNLD_OFFSHORELENGTH_KEY, 3 );
        saveSetting( DWNLD_OFFSHORERESOLUTION_KEY, 100 );

        saveSetting( XGATE_DEFAULTSAPPLIED_KEY, true );
    }

    /**
     * Returns the fixed string "OffshoreSettingsManager", taken from the class literal rather than
     * getClass().
     */
    @Override
    public String getName() {
        return OffshoreSettingsManager.class.getSimpleName();
    }

    /**
     * Does nothing when appVersion is null or equals sanitizedAppVersion. Otherwise it parses
     * appVersion into a number and applies threshold-based upgrades inside a labelled block. The
     * store is persisted in a finally block, so a save happens even after an early break or an
     * exception.
     */
    public void applyAppVersionChanges()
    {
        if (SettingsManager.appVersion == null) return;

        if (SettingsManager.appVersion.equals(SettingsManager.sanitizedAppVersion)) {
            CLogger.logAtPriority(TAG, Log.VERBOSE, "OSSetnMgr.applyAppVersionSpecificChanges -- relaunching existing app; version(s) identical");
            return;
        }
        // An unparseable string leaves appVersion at 0. That falls below 4.2 and so takes the
        // cache-clearing branch.
        String versionStr = StringUtils.toSimplestNumberString(SettingsManager.appVersion);
        boolean isVersion = false;
        double appVersion = 0;
        if (versionStr != null) {
            try {
                appVersion = Double.parseDouble(versionStr);
                isVersion = true;
            } catch (Exception e) {
                CLogger.logAtPriority(TAG, Log.ERROR, "OSSetnMgr.applyAppVersionSpecificChanges -- failed to parse 'simplifiedPrevNumber': " + versionStr);
            }
        }
        if (!isVersion)
        {
            CLogger.logAtPriority(TAG, Log.ERROR, "OSSetnMgr.applyAppVersionSpecificChanges -- Version defaulting to 0.0");
        }

        // A break out of this labelled block skips the remaining upgrade steps but still runs the
        // finally block with its log and save.
        Defaults_Updater:
        {
            try
            {
                // upgrading from very old versions clears the caches
                boolean clearCache = appVersion < 4.2;
                if(clearCache)
                {
                    // cleanupCaches already requests a web-cache clear. For example, version 3.9
                    // clears the caches and then skips the device-name removal, the model
                    // migration and the trailing clearWebCache.
                    this.cleanupCaches();
                    break Defaults_Updater;
                }

                // For example, 5.2 removes Client_DeviceFriendlyName and also takes the
                // model-default branch below, while 5.31 or later skips this step.
                if(appVersion < 5.31)
                {
                    SettingsManager.removeSetting("Client_DeviceFriendlyName", "OSSetnMgr.applyAppVersionSpecificChanges -- ", RequestSource.NATIVE, null);
                }

                // offshore model settings saved by older versions become defaults
                boolean version6xxx = appVersion < 5.6;
                if(version6xxx)
                {
                    // A null result and an empty object both give a count of 0, which skips the
                    // loop.
                    JSONObject depModelsSetn = getCurrentKeyValuesWithPrefix(DWNLD_OFFSHOREMODEL_PREFIX);
                    int optCount = depModelsSetn == null ? 0 : depModelsSetn.length();
                    if (optCount != 0)
                    {
                        try
                        {
                            // JSONObject.names() returns null for an empty object, which is
                            // guarded here as a count of 0.
                            JSONArray optionKeys = depModelsSetn.names();
                            int count = optionKeys == null ? 0 : optionKeys.length();
                            for (int i = 0; i < count; ++i)
                            {
                                String key = optionKeys.optString(i);
                                if (key == null) continue;

                                Object setting = depModelsSetn.opt(key);
                                String valStr = setting == null ? "-null-" : setting.toString();
                                // Marks each key's current value as its default. Each key comes
                                // from names(), so the optString null check is only a guard.
                                SettingsBase2.markCurrentSettingAsDefault(key);
                                CLogger.verbose(TAG, "OSSetnMgr.applyAppVersionSpecificChanges -- marked as default >> " + key + " ; value: " + valStr);
                            }
                        }
                        catch (Exception x)
                        {
                            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "OSSetnMgr.applyAppVersionSpecificChanges -- problem applying defaults: ", x);
                        }
                    }
                }
                // Reached by every parsed version from 4.2 upward. Each such upgrade therefore
                // requests a web-cache clear.
                clearWebCache();
            }
            finally
            {
                CLogger.logAtPriority(TAG, Log.INFO, "OSSetnMgr.applyAppVersionSpecificChanges -- new version launched");
                SettingsPrefs.saveCurrentSettingsToStorage("OSSetnMgrOSSetnMgr.applyAppVersionSpecificChanges -- ");
            }
        }
    }

    /**
     * Only records the request by setting INT_CLEARWEBCACHE_KEY to true; no cache is cleared by
     * this method. Errors are logged, never thrown.
     */
    private void clearWebCache() {
        try {
            saveSetting(INT_CLEARWEBCACHE_KEY, true);
            CLogger.logAtPriority(TAG, Log.WARN, "clearWebCache -- request: clear web-cache");
        }
        catch (Exception x) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "clearWebCache -- problem clearing cache: ", x);
        }
    }

    /**
     * Sets both clear-request flags, for the web cache and for the AQuery cache. Any error is only
     * logged.
     */
    private void cleanupCaches() {
        try
        {
            this.clearWebCache();

            // also reset the AQuery cache
            saveSetting(INT_CLEARAQERYCACHE_KEY, true);
        }
        catch (Exception x)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "cleanupCaches -- " + "problem upgrading: ", x);
        }
    }

    /**
     * Pauses updates only if they were not already paused, so a caller that holds its own pause is
     * not resumed early by the finally block.
     */
    public static void clearUserSettings()
    {
        boolean alreadySuspended = SMNotifyChanges.isUpdatesPaused();
        boolean pausedUpdates = ! alreadySuspended;
        try
        {
            if(pausedUpdates) SMNotifyChanges.pauseUpdates("OSSetnMgr.clearUserSettings");
            CLogger.verbose(TAG, "OSSetnMgr.clearUserSettings -- already suspended? " + alreadySuspended + "; pausedUpdates? " + pausedUpdates);

            SettingsManager.clearUserSettings();
            BasicAuthHelper.clearBasicAuthCredentials();
        }
        catch(Exception x)
        {
            CLogger.unconditionalInfoWithThrowable(TAG, "OSSetnMgr.clearUserSettings -- problem: ", x);
        }
        finally
        {
            if(pausedUpdates) SMNotifyChanges.resumeUpdates("OSSetnMgr.clearUserSettings");
        }

        // Runs after updates resume and outside the try, so a failure in clearV1Settings reaches
        // the caller, and its writes are not covered by the pause.
        clearV1Settings();
    }


    /**
     * Writes every default group in a fixed order with updates paused. Each group sits in its own
     * try, so one failing group does not stop the next. Manager paths come first, and the device
     * groups handle their own errors.
     */
    public void initialiseSettings(Object caller)
    {
        CLogger.infoWithTag(TAG, "initialiseSettings -- called by: " + caller.getClass().getSimpleName());
        try
        {
            // Pauses unconditionally, unlike clearUserSettings. The finally block resumes even if
            // an unchecked error escapes one of the unguarded device-default calls.
            SMNotifyChanges.pauseUpdates("OSSetnMgr.initialiseSettings");

            //--------------------------------------
            // must be setup before other dependent defaults
            try
            {
                addManagerSettings();
            }
            catch(DataException x)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "initialiseSettings -- One or more defaults may not have been set! (add_Manager_Settings)", x);
            }
            catch(Exception x)
            {
                CLogger.errorWithThrowable(TAG, "initialiseSettings -- One or more defaults may not have been set! (add_Manager_Settings)", x);
            }

            try
            {
                addPreferenceControllerDefaults();
            }
            catch(DataException x)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "initialiseSettings -- One or more defaults may not have been set! (add_PreferenceController_Defaults)", x);
            }
            catch(Exception x)
            {
                CLogger.errorWithThrowable(TAG, "initialiseSettings -- One or more defaults may not have been set! (add_PreferenceController_Defaults)", x);
            }

            try
            {
                addBasePreferenceControllerDefaults();
            }
            catch(DataException x)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "initialiseSettings -- One or more defaults may not have been set! (add_BasePreferenceController_Defaults)", x);
            }
            catch(Exception x)
            {
                CLogger.errorWithThrowable(TAG, "initialiseSettings -- One or more defaults may not have been set! (add_BasePreferenceController_Defaults)", x);
            }
            try
            {
                addAppDelegateDefaults();
            }
            catch(DataException x)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "initialiseSettings -- One or more defaults may not have been set! (add_AppDelegate_Defaults)", x);
            }
            catch(Exception x)
            {
                CLogger.errorWithThrowable(TAG, "initialiseSettings -- One or more defaults may not have been set! (add_AppDelegate_Defaults)", x);
            }
            try
            {
                // The single satellite-email default is written inline, not through a named
                // add*Defaults method.
                setDefaultBoolean(SATELLITEEMAIL_SHOWHIDDENPARAMS_KEY, false, "initialiseSettings", RequestSource.NATIVE, null);
            }
            catch(Exception x)
            {
                CLogger.errorWithThrowable(TAG, "initialiseSettings -- One or more defaults may not have been set! (add_InternetDevice_Defaults)", x);
            }
            try
            {
                addIridiumGOUsagePlanDefaults();
            }
            catch(DataException x)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "initialiseSettings -- One or more defaults may not have been set! (add_IridiumGOUsagePlan_Defaults) ", x);
            }
            catch(Exception x)
            {
                CLogger.errorWithThrowable(TAG, "initialiseSettings -- One or more defaults may not have been set! (add_IridiumGOUsagePlan_Defaults) ", x);
            }
            // the devices' defaults (each logs its own problems)
            addIridiumGODefaults();
            addIridiumExecDefaults();
            try
            {
                addInternalDefaults();
            }
            catch(DataException x)
            {
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "initialiseSettings -- One or more defaults may not have been set! (add_Internal_Defaults)", x);
            }
            catch(Exception x)
            {
                CLogger.errorWithThrowable(TAG, "initialiseSettings -- One or more defaults may not have been set! (add_Internal_Defaults)", x);
            }
        }
        finally
        {
            SMNotifyChanges.resumeUpdates("OSSetnMgr.initialiseSettings");
        }
    }

    /**
     * Thin static delegate, so callers can check for a key through this class without referring to
     * SettingsManager.
     */
    public static boolean hasSetting(String key)
    {
        return SettingsManager.hasSetting(key);
    }

    /**
     * Boolean defaults are forwarded unchanged to SettingsManager.setDefaultSetting, with the
     * caller's context and request details.
     */
    public static void setDefaultBoolean(String key, boolean defaultValue, String context, RequestSource requestSource, String requestDetailsJSON)
    {
        SettingsManager.setDefaultSetting(key, defaultValue, context, requestSource, requestDetailsJSON);
    }

    /**
     * Widens the value to long before forwarding, so for example 12 is stored as 12L. Integer
     * defaults written through this class never reach the store as Integer.
     */
    public static void setDefaultInt(String key, int defaultValue, String context, RequestSource requestSource, String requestDetailsJSON)
    {
        SettingsManager.setDefaultSetting(key, (long) defaultValue, context, requestSource, requestDetailsJSON);
    }

    /**
     * When the key exists, any stored number or numeric string becomes the default value in double
     * form, and a stored Double is left alone. When the key is missing, the given default is
     * forwarded unchanged.
     */
    public static void setDefaultDouble(String key, double defaultValue, String context, RequestSource requestSource, String requestDetailsJSON)
    {
        if(SettingsManager.hasSetting(key)) {
            // keep an existing value, converting a numeric one to a double
            SettingsBase2 settings = SettingsManager.getInstance();

            Object existingValue;
            try {
                existingValue = settings.getCurrentSettingValue(key);
            } catch (Exception x) {
                CLogger.logAtPriorityWithThrowable(TAG, Log.DEBUG, "setDefaultDouble -- problem getting setting for key: " + key, x);
                existingValue = null;
            }

            // Returns without calling setDefaultSetting at all, so the caller's default is ignored
            // for an existing Double.
            if (existingValue instanceof Double) {
                return;
            }
            // For example, a stored Long 25 or the string "25" becomes 25.0. A non-numeric string
            // such as "abc" fails to parse, is logged, and leaves the caller's default in place.
            if (existingValue instanceof String || existingValue instanceof Number) {
                try {
                    defaultValue = Double.parseDouble(existingValue.toString());
                } catch (Exception x) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in setDefaultDouble; old value (string) is not a number!", x);
                }
            }

            // On this path the caller's context is replaced by "OSSetnMgr.setDefaultDouble".
            SettingsManager.setDefaultSetting(key, defaultValue, "OSSetnMgr.setDefaultDouble", requestSource, requestDetailsJSON);
        }
        else {
            SettingsManager.setDefaultSetting(key, defaultValue, context, requestSource, requestDetailsJSON);
        }
    }

    /**
     * setDefaultLong, setDefaultSize and setDefaultTime are plain forwarders. Size and time share
     * the long and double types respectively and exist only to name the intent at the call site.
     */
    public static void setDefaultLong(String key, long defaultValue, String context, RequestSource requestSource, String requestDetailsJSON)
    {
        SettingsManager.setDefaultSetting(key, defaultValue, context, requestSource, requestDetailsJSON);
    }

    public static void setDefaultSize(String key, long defaultValue, String context, RequestSource requestSource, String requestDetailsJSON)
    {
        SettingsManager.setDefaultSetting(key, defaultValue, context, requestSource, requestDetailsJSON);
    }

    public static void setDefaultString(String key, String defaultValue, String context, RequestSource requestSource, String requestDetailsJSON)
    {
        SettingsManager.setDefaultSetting(key, defaultValue, context, requestSource, requestDetailsJSON);
    }

    public static void setDefaultTime(String key, double defaultValue, String context, RequestSource requestSource, String requestDetailsJSON)
    {
        SettingsManager.setDefaultSetting(key, defaultValue, context, requestSource, requestDetailsJSON);
    }

    /**
     * Returns the instance created by the defaultInstance initialiser before the static block ran.
     */
    public static OffshoreSettingsManager getInstance() {
        return defaultInstance;
    }

    /**
     * Derives follow-on values from a filtered change set and queues them through rememberUpdate,
     * without writing them directly. It covers routing-mode flags, the mode implied by the current
     * page, session and credential refreshes, and waypoint-control enabling.
     */
    private void notifyDependentSettings(ArrayList<String> changes)
    {
        if ( changes.contains(ROUTING_CURRENTMODE_KEY) )
        {
            // A PrefTypeException leaves the mode as "", and a null mode also skips the
            // comparisons, so all three flags are queued as false.
            String cmode = "";
            try { cmode = SettingsManager.getSettingAsString(ROUTING_CURRENTMODE_KEY);}
            catch(PrefTypeException gx)
            {
                CLogger.errorWithThrowable(TAG, "updatedSettings_BasePreferenceController -- problem getting key: " + ROUTING_CURRENTMODE_KEY, gx);
            }

            boolean isRoutingMode = false;
            boolean isPlanningMode = false;
            boolean isForecastMode = false;

            // For example, a mode of "planning" queues true for the planning flag and false for
            // the routing and forecast flags. This reads the stored mode, not a mode queued by the
            // page block below in this same call.
            if (cmode != null)
            {
                isRoutingMode = cmode.equals(ROUTING);
                isPlanningMode = cmode.equals(PLANNING);
                isForecastMode = cmode.equals(FORECAST);
            }
            SMNotifyChanges.rememberUpdate(ROUTING_ISROUTINGMODE_KEY, isRoutingMode, this);
            SMNotifyChanges.rememberUpdate(ROUTING_ISPLANNINGMODE_KEY, isPlanningMode, this);
            SMNotifyChanges.rememberUpdate(ROUTING_ISFCSTMODE_KEY, isForecastMode, this);
        }

        if ( changes.contains(APP_CURRENTPAGE_KEY) )
        {
            String currentPage = SettingsManager.getCurrentPage();
            if (currentPage != null)
            {
                // Only the destination-forecast, weather-routing and trip-planning pages map to a
                // mode. Any other page leaves ROUTING_CURRENTMODE_KEY unchanged.
                switch (currentPage)
                {
                    case DESTINATIONFORECAST:
                        SMNotifyChanges.rememberUpdate(ROUTING_CURRENTMODE_KEY, FORECAST, this);
                        break;
                    case WEATHERROUTING:
                        SMNotifyChanges.rememberUpdate(ROUTING_CURRENTMODE_KEY, ROUTING, this);
                        break;
                    case TRIPPLANNING:
                        SMNotifyChanges.rememberUpdate(ROUTING_CURRENTMODE_KEY, PLANNING, this);
                        break;
                }
            }
        }

        boolean refreshGFXUserCreds_1 = changes.contains(XGATE_USERNAME_KEY);
        boolean refreshGFXUserCreds_2 = changes.contains(XGATE_PASSWORD_KEY);
        // changed user credentials force the session to be refreshed
        boolean refreshUserCreds = changes.contains(USER_USERNAME_KEY) || changes.contains(USER_PASSWORD_KEY);
        // Clearing the session when either user credential changes forces a new session to be
        // created with the new credentials.
        if(refreshUserCreds) SessionHelper.setSession(null);
        boolean credentialsPresent;

        if(refreshGFXUserCreds_1 || refreshGFXUserCreds_2)
        {
            String uname = "";
            try {uname = SettingsManager.getSettingAsString(XGATE_USERNAME_KEY);}
            catch(Exception x) {
                CLogger.error(TAG, "updatedSettings_BasePreferenceController -- problem reading key: " + XGATE_USERNAME_KEY);
            }
            // Only the username decides the flag. For example, an empty username queues false even
            // when a password is stored, and a failed read keeps "" and also queues false.
            credentialsPresent = uname.length() != 0;
            CLogger.infoWithTag(TAG, "updatedSettings_BasePreferenceController -- setting " + XGATE_CREDENTIALSPRESENT_KEY + " to " + credentialsPresent);
            SMNotifyChanges.rememberUpdate(XGATE_CREDENTIALSPRESENT_KEY,
                    credentialsPresent, this);
        }

        //==========================================================================================
        boolean prefAppWRT_Shown = changes.contains(APP_WEATHERROUTINGTABLESHOWN_KEY);
        boolean prefAppMapBtn_Shown = changes.contains(APP_MAPTABLEBUTTONSSHOWN_KEY);
        boolean prefGMDSS_Shown = changes.contains(APP_GMDSSPOPUPSHOWN_KEY);
        boolean prefSat_Shown = changes.contains(APP_SATELLITEIMAGERYSHOWN_KEY);
        boolean prefTouch_Shown = changes.contains(APP_TOUCHMENUSHOWN_KEY);
        // Recomputes only when one of the five shown-flags changed. Each flag that cannot be read
        // counts as not shown. For satellite imagery and the touch menu, a failed read also queues
        // FALSE for that key.
        if(prefAppWRT_Shown || prefAppMapBtn_Shown || prefGMDSS_Shown || prefSat_Shown || prefTouch_Shown)
        {
            boolean routeTable_Shown = false;
            try { routeTable_Shown = SettingsManager.getSettingAsBoolean(APP_WEATHERROUTINGTABLESHOWN_KEY); }
            catch (Exception gx) {
                CLogger.error(TAG, "updatedSettings_BasePreferenceController -- problem getting key: " + APP_WEATHERROUTINGTABLESHOWN_KEY);
            }
            boolean routeMap_Button_Shown = false;
            try { routeMap_Button_Shown = SettingsManager.getSettingAsBoolean(APP_MAPTABLEBUTTONSSHOWN_KEY); }
            catch (Exception gx) {
                CLogger.error(TAG, "updatedSettings_BasePreferenceController -- problem getting key: " + APP_MAPTABLEBUTTONSSHOWN_KEY);
            }
            // Route info counts as hidden unless both the table and the map buttons are shown. For
            // example, a table shown with the buttons hidden gives true.
            boolean routeInfo_Hidden = !(routeTable_Shown && routeMap_Button_Shown);
            //--
            boolean gmdss_Shown = false;
            try { gmdss_Shown = SettingsManager.getSettingAsBoolean(APP_GMDSSPOPUPSHOWN_KEY); }
            catch (Exception gx) {
                if (gx instanceof DataException || gx instanceof PrefTypeException) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, "updatedSettings_BasePreferenceController -- " + gx.getMessage());
                }
                else
                    CLogger.error(TAG, "updatedSettings_BasePreferenceController -- problem getting key: " + APP_GMDSSPOPUPSHOWN_KEY);
            }
            // Annotations count as hidden only when route info is hidden and the GMDSS popup is
            // not shown.
            boolean poly_AnnotationsHidden = routeInfo_Hidden && !gmdss_Shown;
            //--
            boolean satellite_Shown = false;
            try { satellite_Shown = SettingsManager.getSettingAsBoolean(APP_SATELLITEIMAGERYSHOWN_KEY); }
            catch (Exception gx) {
                if (gx instanceof DataException || gx instanceof PrefTypeException) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, "updatedSettings_BasePreferenceController -- " + gx.getMessage());
                }
                else
                    CLogger.error(TAG, "updatedSettings_BasePreferenceController -- problem getting key: " + APP_SATELLITEIMAGERYSHOWN_KEY);
                SMNotifyChanges.rememberUpdate(APP_SATELLITEIMAGERYSHOWN_KEY, Boolean.FALSE, this);
            }
            boolean overlays_Hidden = poly_AnnotationsHidden && !satellite_Shown;
            //--
            boolean touch_Shown = false;
            try { touch_Shown = SettingsManager.getSettingAsBoolean(APP_TOUCHMENUSHOWN_KEY); }
            catch (Exception gx) {
                if (gx instanceof DataException || gx instanceof PrefTypeException) {
                    CLogger.logAtPriority(TAG, Log.DEBUG, "updatedSettings_BasePreferenceController -- " + gx.getMessage());
                }
                else
                    CLogger.error(TAG, "updatedSettings_BasePreferenceController -- problem getting key: " + APP_TOUCHMENUSHOWN_KEY);
                SMNotifyChanges.rememberUpdate(APP_TOUCHMENUSHOWN_KEY, Boolean.FALSE, this);
            }
            // waypoint controls are enabled only while no table, popup, imagery or touch menu is shown
            boolean enable = overlays_Hidden && !touch_Shown;
            CLogger.verbose(TAG, "updatedSettings_BasePreferenceController -- request SM update for setting: " + APP_ENABLEWAYPTCONTROLS_KEY + " to: " + enable);
            // For example, table false, GMDSS false, satellite false and touch false give
            // routeInfo_Hidden true, then poly true, overlays true, and enable true. Table and
            // buttons both shown make enable false, regardless of the other flags.
            SMNotifyChanges.rememberUpdate(APP_ENABLEWAYPTCONTROLS_KEY, enable, this);
            //--
        }
        //==========================================================================================
    }

    /**
     * Entry point for store notifications. Any origin other than SETTING throws a DataException.
     * An empty list returns at once. Otherwise the keys are filtered and passed through the four
     * reaction helpers in a fixed order.
     */
    @Override
    public void onUpdate(SourceType origin, ArrayList<String> changes)
    {
        if( origin != SourceType.SETTING )
            throw new DataException(TAG + ".update -- only know about SETTINGs");

        int count = changes.size();
        if(count == 0) {
            return;
        }

        CLogger.verbose(TAG, "OffshoreSettingsManager settings update received; [SourceType: " + origin + "] -- key count: " + count);

        //----------------------------------
        // a key may carry its notifier after '^'; updates from the '@none' notifier are skipped
        ArrayList<String> 	workingChanges = new ArrayList<>();
        // For example, "App_CurrentPage^ui" becomes "App_CurrentPage", and
        // "Routing_CurrentMode^@none" is dropped. Only the first '^' splits a key, so a notifier
        // may itself contain '^'.
        for(int i = 0; i < count; ++i)
        {
            String key = changes.get(i);
            String notfr = null;
            //--
            int sepIndex = key.indexOf("^");
            if( -1 != sepIndex )
            {
                notfr = key.substring(sepIndex + 1);

                key = key.substring(0, sepIndex);
                CLogger.infoWithTag(TAG, "updatedSettings -- compound key; notifier: " + notfr + " ; key: " + key);
            }
            if( "@none".equals(notfr) )
            {
                CLogger.infoWithTag(TAG, "updatedSettings -- skipping update for notifier: " + "@none");
                continue;
            }
            workingChanges.add( key );
        }

        // Rebinds only the local parameter. The caller's list is neither modified nor read again.
        changes = workingChanges;

        count = changes.size();
        CLogger.infoWithTag(TAG, "OffshoreSettingsManager settings update; 'plain' keys are -- " + changes);
        // All keys may have been dropped as @none updates, in which case none of the reaction
        // helpers run.
        if(count <= 0)
            return;

        // Dependent values are queued first, then logged, then the comfort limits are clamped, and
        // finally the action bar refresh is posted.
        notifyDependentSettings(changes);
        logSettingsUpdates(changes);
        clampComfortLimits(changes);
        broadcastActionBarRefresh(changes);
    }

    /**
     * Each logger checks its own keys in changes and catches its own errors, so neither can stop
     * the other.
     */
    private void logSettingsUpdates(ArrayList<String> changes) {
        logIridiumGoSettings(changes);
        logIridiumExecSettings(changes);
    }

    /**
     * Wraps saveSetting and only logs a runtime failure. saveSetting itself already logs, instead
     * of throwing, when a null key or unsupported value is not saved.
     */
    public void updateSettingSilently(String key, Object value)
    {
        try
        {
            saveSetting(key, value);
        }
        catch(Exception x)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "updateSettingSilently -- problem reseting pref: " + key, x);
        }
    }

}
