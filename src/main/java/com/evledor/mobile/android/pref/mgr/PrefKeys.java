/*
 * Maps each preference to its storage key by resolving a string resource through the application
 * Context, so the key text lives in resources rather than in code. Every accessor is a static
 * one-liner that calls contextOrWarn and then getString on the result. Nothing is cached, so each
 * call resolves the resource again. contextOrWarn only logs when OffshoreApp has no context and
 * still returns null, so the application context must be available before the first accessor is
 * used. The accessors return key names, never stored values.
 */
package com.evledor.mobile.android.pref.mgr;

import android.content.Context;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;

/**
 * Accessors to the preference keys of interest although not necessarily their
 * associated values. 
 * <p>
 * Be careful here as {@link OffshoreApp#getContext()} is used in the
 * retrieval of the keys; it may return null, in which case a warning is logged.
 */
public class PrefKeys
{	//-- Class constants --
	/**
	 * Log tag passed to CLogger by contextOrWarn, the only place in this class that logs.
	 */
	private static final String TAG = "e";

	/**
	 * Resolves R.string.user_username__key. The xgate and optimizer groups below read their own
	 * username or password resources, so these keys are not shared with them.
	 */
	public static String userUsernameKey()
	{	return contextOrWarn().getString(R.string.user_username__key);
	}
	public static String userPasswordKey()
	{	return contextOrWarn().getString(R.string.user_password__key);
	}
	
	/**
	 * Keys ending in CategoryKey follow the same pattern as the other keys: one getString call on
	 * the matching __key resource, with no distinction made in code.
	 */
	public static String xgateAccountCategoryKey()
	{	return contextOrWarn().getString(R.string.xgate_account_category__key);
	}
	public static String xgateCredentialsNoteKey()
	{	return contextOrWarn().getString(R.string.xgate_credentials_note__key);
	}
	/**
	 * Returns only the key text from R.string.xgate_credentials_present__key, so the stored state
	 * must be read from the preferences with this key.
	 */
	public static String xgateCredentialsPresentKey()
	{	return contextOrWarn().getString(R.string.xgate_credentials_present__key);
	}
	/**
	 * The xgate username and password keys come from xgate_* resources, distinct from the user_*
	 * keys at the top of the class.
	 */
	public static String xgateUsernameKey()
	{	return contextOrWarn().getString(R.string.xgate_username__key);
	}
	public static String xgatePasswordKey()
	{	return contextOrWarn().getString(R.string.xgate_password__key);
	}
	public static String xgateServersettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.xgate_serversettings_category__key);
	}
	
	/**
	 * Resolves R.string.evledor_account_category__key, the only evledor accessor in the class.
	 */
	public static String evledorAccountCategoryKey()
	{	return contextOrWarn().getString(R.string.evledor_account_category__key);
	}
	
	/**
	 * Resolves R.string.routing_advanced_category__key, the same resource that
	 * routingAdvancedSectionKey reads, so both methods return identical strings.
	 */
	public static String routingAdvancedCategoryKey()
	{	return contextOrWarn().getString(R.string.routing_advanced_category__key);
	}
	/**
	 * Method names in the routing group follow their resource names, with the first letter after
	 * the prefix raised; this one reads routing_advancedadjustmentsenabled__key.
	 */
	public static String routingAdvancedadjustmentsenabledKey()
	{	return contextOrWarn().getString(R.string.routing_advancedadjustmentsenabled__key);
	}
	public static String routingAdvancedsettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.routing_advancedsettings_category__key);
	}
	/**
	 * The string comes from the resources of whatever context OffshoreApp returns at the time of
	 * the call.
	 */
	public static String routingTwdadjustmentKey()
	{	return contextOrWarn().getString(R.string.routing_twdadjustment__key);
	}
	public static String routingTwsscalingKey()
	{	return contextOrWarn().getString(R.string.routing_twsscaling__key);
	}
	/**
	 * Resolves R.string.routing_gybepenalty__key. Its tack counterpart, routingTackpenaltyKey,
	 * sits after the category accessor below and reads its own resource.
	 */
	public static String routingGybepenaltyKey()
	{	return contextOrWarn().getString(R.string.routing_gybepenalty__key);
	}
	public static String routingTackgybepenaltiesCategoryKey()
	{	return contextOrWarn().getString(R.string.routing_tackgybepenalties_category__key);
	}
	public static String routingTackpenaltyKey()
	{	return contextOrWarn().getString(R.string.routing_tackpenalty__key);
	}
	public static String routingPolarspeedadjustmentCategoryKey()
	{	return contextOrWarn().getString(R.string.routing_polarspeedadjustment_category__key);
	}
	/**
	 * First of the power and sail accessors for reaching, upwind and downwind. Each reads its own
	 * resource, and only power has a nowind variant, routingPowernowindKey.
	 */
	public static String routingPowerreachingKey()
	{	return contextOrWarn().getString(R.string.routing_powerreaching__key);
	}
	public static String routingSailreachingKey()
	{	return contextOrWarn().getString(R.string.routing_sailreaching__key);
	}
	public static String routingPowerupwindKey()
	{	return contextOrWarn().getString(R.string.routing_powerupwind__key);
	}
	public static String routingSailupwindKey()
	{	return contextOrWarn().getString(R.string.routing_sailupwind__key);
	}
	public static String routingPowerdownwindKey()
	{	return contextOrWarn().getString(R.string.routing_powerdownwind__key);
	}
	public static String routingSaildownwindKey()
	{	return contextOrWarn().getString(R.string.routing_saildownwind__key);
	}
	public static String routingPowernowindKey()
	{	return contextOrWarn().getString(R.string.routing_powernowind__key);
	}
	/**
	 * Three polarscaling accessors follow, for night, upwind and downwind, each on its own
	 * routing_polarscaling resource.
	 */
	public static String routingPolarscalingnightKey()
	{	return contextOrWarn().getString(R.string.routing_polarscalingnight__key);
	}
	public static String routingPolarscalingupwindKey()
	{	return contextOrWarn().getString(R.string.routing_polarscalingupwind__key);
	}
	public static String routingPolarscalingdownwindKey()
	{	return contextOrWarn().getString(R.string.routing_polarscalingdownwind__key);
	}
	/**
	 * The comfort accessors come in two sets of three, tws and waveheight, each for reaching,
	 * upwind and downwind: six resources in all.
	 */
	public static String routingComforttwsreachingKey()
	{	return contextOrWarn().getString(R.string.routing_comforttwsreaching__key);
	}
	public static String routingComforttwsupwindKey()
	{	return contextOrWarn().getString(R.string.routing_comforttwsupwind__key);
	}
	public static String routingComforttwsdownwindKey()
	{	return contextOrWarn().getString(R.string.routing_comforttwsdownwind__key);
	}
	public static String routingComfortwaveheightreachingKey()
	{	return contextOrWarn().getString(R.string.routing_comfortwaveheightreaching__key);
	}
	public static String routingComfortwaveheightupwindKey()
	{	return contextOrWarn().getString(R.string.routing_comfortwaveheightupwind__key);
	}
	public static String routingComfortwaveheightdownwindKey()
	{	return contextOrWarn().getString(R.string.routing_comfortwaveheightdownwind__key);
	}
	/**
	 * Distinct from routingBoatpolartypeKey below, which reads routing_boatpolartype__key instead
	 * of routing_predefinedboatpolar__key.
	 */
	public static String routingPredefinedboatpolarKey()
	{	return contextOrWarn().getString(R.string.routing_predefinedboatpolar__key);
	}
	public static String routingEnablewavepolarKey()
	{	return contextOrWarn().getString(R.string.routing_enablewavepolar__key);
	}
	public static String routingWavepolarnoteKey()
	{	return contextOrWarn().getString(R.string.routing_wavepolarnote__key);
	}
	public static String routingBoatpolartypeKey()
	{	return contextOrWarn().getString(R.string.routing_boatpolartype__key);
	}
	/**
	 * routingPower1CategoryKey and routingPower2CategoryKey differ only in their resource ids,
	 * routing_power1_category__key and routing_power2_category__key.
	 */
	public static String routingPower1CategoryKey()
	{	return contextOrWarn().getString(R.string.routing_power1_category__key);
	}
	public static String routingPower2CategoryKey()
	{	return contextOrWarn().getString(R.string.routing_power2_category__key);
	}
	/**
	 * Reads R.string.routing_advanced_category__key rather than a resource of its own, so it
	 * always equals routingAdvancedCategoryKey; changing that resource changes both.
	 */
	public static String routingAdvancedSectionKey()
	{	return contextOrWarn().getString(R.string.routing_advanced_category__key);
	}
	
	/**
	 * The dp_fcstmodel group reads dp_fcstmodel_* resources, separate from the grib_fcstmodel_*
	 * resources used by the gribFcstmodel accessors further down. A dp key and a grib key with the
	 * same model suffix therefore come from different strings.
	 */
	public static String dpFcstmodelCategoryKey()
	{	return contextOrWarn().getString(R.string.dp_fcstmodel_category__key);
	}
	public static String dpFcstmodelEcmwfKey()
	{	return contextOrWarn().getString(R.string.dp_fcstmodel_ecmwf__key);
	}
	public static String dpFcstmodelGfsKey()
	{	return contextOrWarn().getString(R.string.dp_fcstmodel_gfs__key);
	}
	public static String dpFcstmodelPweKey()
	{	return contextOrWarn().getString(R.string.dp_fcstmodel_pwe__key);
	}
	public static String dpFcstmodelPwgKey()
	{	return contextOrWarn().getString(R.string.dp_fcstmodel_pwg__key);
	}
	public static String dpFcstmodelSpireKey()
	{	return contextOrWarn().getString(R.string.dp_fcstmodel_spire__key);
	}
	public static String dpFcstmodelUkmoKey()
	{	return contextOrWarn().getString(R.string.dp_fcstmodel_ukmo__key);
	}
	/**
	 * Apart from the category key, this is the only dp accessor without a model suffix; it reads
	 * dp_fcstmodel_modelcountnote__key.
	 */
	public static String dpFcstmodelModelcountnoteKey()
	{	return contextOrWarn().getString(R.string.dp_fcstmodel_modelcountnote__key);
	}
	
	/**
	 * The general group has two keys: general_info_category__key here and
	 * general_appcoordformat__key next.
	 */
	public static String generalInfoCategoryKey()
	{	return contextOrWarn().getString(R.string.general_info_category__key);
	}
	/**
	 * Returns the key only; a caller reads the chosen format from the preferences with it.
	 */
	public static String generalAppcoordformatKey()
	{	return contextOrWarn().getString(R.string.general_appcoordformat__key);
	}
	
	public static String dynamicCategoryKey()
	{	return contextOrWarn().getString(R.string.dynamic_category__key);
	}
	
	/**
	 * The two routetime debug accessors read routetime_*_debug__key resources, which are unrelated
	 * to the dwnld start-time accessors further down.
	 */
	public static String routetimeStartdateDebugKey()
	{	return contextOrWarn().getString(R.string.routetime_startdate_debug__key);
	}
	public static String routetimeStarttimeDebugKey()
	{	return contextOrWarn().getString(R.string.routetime_starttime_debug__key);
	}
	
	/**
	 * The optimise category keys here are separate from the optimizer accessors below; method
	 * names follow the resource names exactly.
	 */
	public static String optimiseWaveheightCategoryKey()
	{	return contextOrWarn().getString(R.string.optimise_waveheight_category__key);
	}
	public static String optimiseWindspeedCategoryKey()
	{	return contextOrWarn().getString(R.string.optimise_windspeed_category__key);
	}
	
	/**
	 * Three childpane category accessors, for boattype, comfortsettings and motoring, each on its
	 * own resource.
	 */
	public static String childpaneBoattypeCategoryKey()
	{	return contextOrWarn().getString(R.string.childpane_boattype_category__key);
	}
	public static String childpaneComfortsettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.childpane_comfortsettings_category__key);
	}
	public static String childpaneMotoringCategoryKey()
	{	return contextOrWarn().getString(R.string.childpane_motoring_category__key);
	}
	
	/**
	 * The optimizer and satfi groups mirror each other, with connectiontype, host, password and
	 * settings-category keys, each reading its own resource.
	 */
	public static String optimizerConnectiontypeKey()
	{	return contextOrWarn().getString(R.string.optimizer_connectiontype__key);
	}
	public static String optimizerHostKey()
	{	return contextOrWarn().getString(R.string.optimizer_host__key);
	}
	/**
	 * Gives the key name from optimizer_password__key; the stored value stays in the preferences
	 * under it.
	 */
	public static String optimizerPasswordKey()
	{	return contextOrWarn().getString(R.string.optimizer_password__key);
	}
	public static String optimizerSettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.optimizer_settings_category__key);
	}
	
	/**
	 * Command keys such as this one, and the dwnld and dev commands below, resolve like any other
	 * key; nothing in this class treats them differently.
	 */
	public static String prefsCommandToggleallKey()
	{	return contextOrWarn().getString(R.string.prefs_command_toggleall__key);
	}
	
	/**
	 * The satfi accessors match the optimizer ones one for one but read satfi_* resources, so the
	 * two groups can return different key strings.
	 */
	public static String  satfiConnectiontypeKey()
	{	return contextOrWarn().getString(R.string.satfi_connectiontype__key);
	}

	public static String  satfiHostKey()
	{	return contextOrWarn().getString(R.string.satfi_host__key);
	}

	public static String  satfiPasswordKey()
	{	return contextOrWarn().getString(R.string.satfi_password__key);
	}

	public static String  satfiSettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.satfi_settings_category__key);
	}

	/**
	 * Seven cleardata accessors follow, one each for observations, satimgry, routes, aisdata,
	 * gribs, tracking and gmdss, then the settings category.
	 */
	public static String cleardataClearobservationsKey()
	{	return contextOrWarn().getString(R.string.cleardata_clearobservations__key);
	}
	public static String cleardataClearsatimgryKey()
	{	return contextOrWarn().getString(R.string.cleardata_clearsatimgry__key);
	}
	public static String cleardataClearroutesKey()
	{	return contextOrWarn().getString(R.string.cleardata_clearroutes__key);
	}
	public static String cleardataClearaisdataKey()
	{	return contextOrWarn().getString(R.string.cleardata_clearaisdata__key);
	}
	public static String cleardataCleargribsKey()
	{	return contextOrWarn().getString(R.string.cleardata_cleargribs__key);
	}
	public static String cleardataCleartrackingKey()
	{	return contextOrWarn().getString(R.string.cleardata_cleartracking__key);
	}
	public static String cleardataCleargmdssKey()
	{	return contextOrWarn().getString(R.string.cleardata_cleargmdss__key);
	}
	public static String cleardataSettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.cleardata_settings_category__key);
	}

	/**
	 * Oceandata keys: the grib oceandata category with currents and seatemp sub-categories, plus a
	 * noselection note key whose resource drops the grib prefix.
	 */
	public static String dwnldGribOceandataCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_grib_oceandata_category__key);
	}
	public static String dwnldGribOceandataCurrentsCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_grib_oceandata_currents_category__key);
	}
	public static String dwnldGribOceandataSeatempCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_grib_oceandata_seatemp_category__key);
	}
	public static String dwnldOceandataNoselectionnoteKey()
	{	return contextOrWarn().getString(R.string.dwnld_oceandata_noselectionnote__key);
	}

	/**
	 * The offshore keys are split: category, note and enabled keys here, and the per-field keys
	 * (cape, cloud, gust and the rest) after dwnldStartAlternativeKey.
	 */
	public static String dwnldGribOffshoreCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_grib_offshore_category__key);
	}
	public static String dwnldGribOffshoreWeatherfcastCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_grib_offshore_weatherfcast_category__key);
	}
	public static  String dwnldOffshoreNoselectionnoteKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_noselectionnote__key);
	}
	public static String dwnldOffshoreEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_enabled__key);
	}

	public static String dwnldGmdssCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_gmdss_category__key);
	}

	public static String dwnldGpsTrackingCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_gps_tracking_category__key);
	}
	public static String dwnldGpsTrackingEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_gps_tracking_enabled__key);
	}

	/**
	 * Route download accessors start here. The motoring keys cover edit, boatspeed, enabled,
	 * threshold and a note, while dwnldRouteMotoringCategoryKey sits near the end of the download
	 * group.
	 */
	public static String dwnldRouteModeKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_mode__key);
	}
	public static String dwnldRouteFirstgroupCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_firstgroup_category__key);
	}
	public static String dwnldRouteChildpaneKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_childpane__key);
	}
	public static String dwnldRouteMotoringEditKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_motoring_edit__key);
	}
	public static String dwnldRouteMotoringBoatspeedKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_motoring_boatspeed__key);
	}
	
	public static String dwnldRouteMotoringEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_motoring_enabled__key);
	}
	
	public static String dwnldRouteMotoringThresholdKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_motoring_threshold__key);
	}
	public static String dwnldRouteMotoringnoteKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_motoringnote__key);
	}
	public static String dwnldRouteRoutesettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_routesettings_category__key);
	}
	public static String dwnldRouteOptimizerouteCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_optimizeroute_category__key);
	}
	public static String dwnldRouteCurrentsCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_currents_category__key);
	}
	public static String dwnldRouteOptimiseforKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_optimisefor__key);
	}
	public static String  dwnldRouteDepthavoidanceKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_depthavoidance__key);
	}
	
	public static String dwnldRouteDeparturesSpacingKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_departures_spacing__key);
	}
	
	public static String dwnldRouteComfortsettingsEditKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_comfortsettings_edit__key);
	}
	public static String dwnldRouteStarttimeCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_starttime_category__key);
	}
	/**
	 * dwnldStarttimeFutureroute and dwnldStartdateFutureroute return keys despite lacking the Key
	 * suffix; they read dwnld_starttime_futureroute__key and dwnld_startdate_futureroute__key.
	 */
	public static String dwnldStarttimeFutureroute()
	{	return contextOrWarn().getString(R.string.dwnld_starttime_futureroute__key);
	}
	public static String dwnldStartdateFutureroute()
	{	return contextOrWarn().getString(R.string.dwnld_startdate_futureroute__key);
	}
	/**
	 * Resolves R.string.dwnld_startnow_enabled__key. The future-route start date and time keys
	 * above read their own resources.
	 */
	public static String dwnldStartnowEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_startnow_enabled__key);
	}
	
	public static String dwnldRoutePlanCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_plan_category__key);
	}
	
	/**
	 * Delegates to dwnldStartAlternativeKey, so the fallback key is always the
	 * dwnld_start_alternative__key string, obtained through a single contextOrWarn call.
	 */
	public static String  startAlternativeFallbackKey()
	{	return dwnldStartAlternativeKey();
	}
	
	/**
	 * Also returned by startAlternativeFallbackKey, so changing this resource changes both
	 * accessors.
	 */
	public static String dwnldStartAlternativeKey()
	{	return contextOrWarn().getString(R.string.dwnld_start_alternative__key);
	}
	public static String dwnldOffshoreCapeKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_cape__key);
	}
	public static String dwnldOffshoreCloudKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_cloud__key);
	}
	public static String dwnldOffshoreGustKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_gust__key);
	}
	public static String dwnldOffshoreLengthKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_length__key);
	}
	public static String dwnldOffshorePressKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_press__key);
	}
	public static String dwnldOffshoreRainKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_rain__key);
	}
	/**
	 * Named without the Key suffix, like dwnldHiresResln, yet it returns the key from
	 * dwnld_offshore_resln__key.
	 */
	public static String dwnldOffshoreResln()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_resln__key);
	}
	public static String dwnldOffshoreSwellKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_swell__key);
	}
	public static String dwnldOffshoreTempKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_temp__key);
	}
	public static String dwnldOffshoreTimestepKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_timestep__key);
	}
	public static String dwnldOffshoreWindKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_wind__key);
	}

	/**
	 * The grib_fcstmodel accessors use the same six model suffixes as the dp_fcstmodel group, in a
	 * different order, each on its own grib_fcstmodel_* resource.
	 */
	public static String gribFcstmodelEcmwfKey()
	{	return contextOrWarn().getString(R.string.grib_fcstmodel_ecmwf__key);
	}
	public static String gribFcstmodelGfsKey()
	{	return contextOrWarn().getString(R.string.grib_fcstmodel_gfs__key);
	}
	public static String gribFcstmodelSpireKey()
	{	return contextOrWarn().getString(R.string.grib_fcstmodel_spire__key);
	}
	public static String gribFcstmodelPwgKey()
	{	return contextOrWarn().getString(R.string.grib_fcstmodel_pwg__key);
	}
	public static String gribFcstmodelUkmoKey()
	{	return contextOrWarn().getString(R.string.grib_fcstmodel_ukmo__key);
	}
	public static String gribFcstmodelPweKey()
	{	return contextOrWarn().getString(R.string.grib_fcstmodel_pwe__key);
	}
	
	/**
	 * Resolves R.string.dev_usetestserver__key; devTestserverindexKey further down reads a
	 * separate resource.
	 */
	public static String devUsetestserverKey()
	{	return contextOrWarn().getString(R.string.dev_usetestserver__key);
	}
	
	/**
	 * The mercator and hycom currents accessors are here; the tidetech one,
	 * dwnldCurrentsTidetechKey, is among the accessors after contextOrWarn.
	 */
	public static String dwnldCurrentsMercatorKey()
	{	return contextOrWarn().getString(R.string.dwnld_currents_mercator__key);
	}
	
	public static String dwnldCurrentsHycomKey()
	{	return contextOrWarn().getString(R.string.dwnld_currents_hycom__key);
	}
	
	/**
	 * GMDSS keys: forecast enabled, its noselection note and graphicalforecast enabled. The
	 * category key is dwnldGmdssCategoryKey above.
	 */
	public static String dwnldGmdssForecastEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_gmdss_forecast_enabled__key);
	}
	public static String dwnldGmdssForecastNoselectionnoteKey()
	{	return contextOrWarn().getString(R.string.dwnld_gmdss_forecast_noselectionnote__key);
	}
	public static String dwnldGmdssGraphicalforecastEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_gmdss_graphicalforecast_enabled__key);
	}
	public static String dwnldObservationsCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_observations_category__key);
	}
	/**
	 * The matching clear key is cleardataClearobservationsKey, which uses its own resource, so the
	 * two never return the same string unless the resources hold it.
	 */
	public static String dwnldObservationsEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_observations_enabled__key);
	}
	public static String dwnldSeaSurfaceTempKey()
	{	return contextOrWarn().getString(R.string.dwnld_sea_surface_temp__key);
	}
	/**
	 * dwnld_ais_data_enabled__key here and dwnld_yb_tracking_enabled__key next are separate from
	 * dwnldGpsTrackingEnabledKey above.
	 */
	public static String dwnldAisDataEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_ais_data_enabled__key);
	}
	public static String dwnldYbTrackingEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_yb_tracking_enabled__key);
	}
	/**
	 * The sat_imgry keys are spread out: the category is here, and the noselection note plus the
	 * bw and color enabled keys come after dwnldRouteEnabledKey.
	 */
	public static String dwnldSatImgryCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_sat_imgry_category__key);
	}
	/**
	 * Hires accessors: model, gribtype and resln, the last without a Key suffix.
	 * hiresGribareasEnabledKey reads hires_gribareas_enabled__key, without the dwnld prefix.
	 */
	public static String dwnldHiresModelKey()
	{	return contextOrWarn().getString(R.string.dwnld_hires_model__key);
	}
	public static String dwnldHiresGribtypeKey()
	{	return contextOrWarn().getString(R.string.dwnld_hires_gribtype__key);
	}
	public static String dwnldHiresResln()
	{	return contextOrWarn().getString(R.string.dwnld_hires_resln__key);
	}
	public static String hiresGribareasEnabledKey()
	{	return contextOrWarn().getString(R.string.hires_gribareas_enabled__key);
	}
	public static String dwnldOceandataEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_oceandata_enabled__key);
	}
	public static String dwnldOceandataChildpaneKey()
	{	return contextOrWarn().getString(R.string.dwnld_oceandata_childpane__key);
	}
	
	/**
	 * Resolves R.string.dwnld_route_enabled__key, kept apart from the other route download
	 * accessors in the list.
	 */
	public static String dwnldRouteEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_enabled__key);
	}
		
	public static String dwnldSatImgryForecastNoselectionnoteKey()

	{	return contextOrWarn().getString(R.string.dwnld_sat_imgry_forecast_noselectionnote__key);
	}

	public static String dwnldSatImgryBwEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_sat_imgry_bw_enabled__key);
	}

	public static String dwnldSatImgryColorEnabledKey()
	{	return contextOrWarn().getString(R.string.dwnld_sat_imgry_color_enabled__key);
	}
	
	/**
	 * Returns the command's key text in the same way as the value keys.
	 */
	public static String dwnldCommandDownloadKey()
	{	return contextOrWarn().getString(R.string.dwnld_command_download__key);
	}
	
	public static String dwnldButtonCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_button_category__key);
	}

	public static String dwnldRouteMotoringCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_motoring_category__key);
	}
	
	/**
	 * The iridiumgo and iridiumexec groups each have a datanumber key plus server and settings
	 * categories, on separate resources. Only iridiumgo has command, gpsstate, iccid and tracking
	 * keys.
	 */
	public static String iridiumgoCommandKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_command__key);
	}
	public static String iridiumgoDatanumberKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_datanumber__key);
	}
	public static String iridiumgoGpsstateKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_gpsstate__key);
	}
	public static String iridiumgoIccidKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_iccid__key);
	}
	public static String iridiumgoServersettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_serversettings_category__key);
	}
	public static String iridiumexecDatanumberKey()
	{	return contextOrWarn().getString(R.string.iridiumexec_datanumber__key);
	}
	public static String iridiumexecServersettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.iridiumexec_serversettings_category__key);
	}
	public static String iridiumexecSettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.iridiumexec_settings_category__key);
	}
	public static String iridiumgoSettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_settings_category__key);
	}
	public static String iridiumgoTrackinggpsNoteKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_trackinggps_note__key);
	}
	public static String iridiumgoTrackingoptionKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_trackingoption__key);
	}
	
	/**
	 * Six vector accessors, for places, roads, buildings, terrainshading, marine and country.
	 * vectorMapsCategoryKey, at the end of the class, reads vector_maps_category__key.
	 */
	public static String vectorPlacesKey()
	{	return contextOrWarn().getString(R.string.vector_places__key);
	}
	public static String vectorRoadsKey()
	{	return contextOrWarn().getString(R.string.vector_roads__key);
	}
	public static String  vectorBuildingsKey()
	{	return contextOrWarn().getString(R.string.vector_buildings__key);
	}
	public static String vectorTerrainshadingKey()
	{	return contextOrWarn().getString(R.string.vector_terrainshading__key);
	}
	public static String vectorMarineKey()
	{	return contextOrWarn().getString(R.string.vector_marine__key);
	}
	public static String vectorCountryKey()
	{	return contextOrWarn().getString(R.string.vector_country__key);
	}

	/**
	 * Device GPS keys: a settings category, an enabled key and a gpsfrequency key.
	 */
	public static String devicegpsSettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.devicegps_settings_category__key);
	}
	public static String devicegpsDevicegpsenabledKey()
	{	return contextOrWarn().getString(R.string.devicegps_devicegpsenabled__key);
	}
	public static String devicegpsGpsfrequencyKey()
	{	return contextOrWarn().getString(R.string.devicegps_gpsfrequency__key);
	}
	
	/**
	 * Resolves R.string.route_display_animfollowsboat__key, the only route_display resource read
	 * here.
	 */
	public static String routeDisplayAnimfollowsboatKey()
	{	return contextOrWarn().getString(R.string.route_display_animfollowsboat__key);
	}

	public static String devTestserverindexKey()
	{	return contextOrWarn().getString(R.string.dev_testserverindex__key);
	}
	
	//-----------------------------------------------------------------------------
	// Debug options...
	//-----------------------------------------------------------------------------

	public static String devDevicefriendlynameKey()
	{	return contextOrWarn().getString(R.string.dev_devicefriendlyname__key);
	}
	
	/**
	 * Dev app info keys: category, versioncode and versionname, each on its own dev_* resource.
	 */
	public static String devAppinfoCategoryKey()
	{	return contextOrWarn().getString(R.string.dev_appinfo_category__key);
	}
	
	public static String devAppversioncodeKey()
	{	return contextOrWarn().getString(R.string.dev_appversioncode__key);
	}
	
	public static String devAppversionnameKey()
	{	return contextOrWarn().getString(R.string.dev_appversionname__key);
	}
	
	public static String devServersettingsCategoryKey()
	{	return contextOrWarn().getString(R.string.dev_serversettings_category__key);
	}
	
	/**
	 * The two devShowhidden accessors read dev_showhiddensatelliteemailparams__key and
	 * dev_showhiddeniridiumparams__key.
	 */
	public static String devShowhiddensatelliteemailparamsKey()
	{	return contextOrWarn().getString(R.string.dev_showhiddensatelliteemailparams__key);
	}
	
	public static String devShowhiddeniridiumparamsKey()
	{	return contextOrWarn().getString(R.string.dev_showhiddeniridiumparams__key);

	}
	
	/**
	 * The debug logging keys for webview, jslogs, webviewrefresh, native logs, native network
	 * logs, native bridge and webview client each map to their own dev_* resource.
	 */
	public static String devDebugWebviewKey()
	{	return contextOrWarn().getString(R.string.dev_debug_webview__key);
	}
	
	public static String devDebugJslogsKey()
	{	return contextOrWarn().getString(R.string.dev_debug_jslogs__key);
	}
	
	public static String devDebugWebviewrefreshKey()
	{	return contextOrWarn().getString(R.string.dev_debug_webviewrefresh__key);
	}

	/**
	 * The resource here is dev_debug_nativelogs__key, with no underscore between native and logs,
	 * unlike the method name's split.
	 */
	public static String devDebugNativeLogsKey()
	{	return contextOrWarn().getString(R.string.dev_debug_nativelogs__key);
	}

	public static String devDebugNativenetworklogsKey()
	{	return contextOrWarn().getString(R.string.dev_debug_nativenetworklogs__key);
	}
	public static String devEnableNativebridgelogsKey()
	{	return contextOrWarn().getString(R.string.dev_enable_nativebridgelogs__key);
	}
	public static String devEnableWebviewclientlogsKey()
	{	return contextOrWarn().getString(R.string.dev_enable_webviewclientlogs__key);
	}
	/**
	 * Dev command keys: resettoweb, logout, clearsession, clearalldata, dumpdata, dumpprefs and
	 * dumpsetn, seven in all.
	 */
	public static String devCommandResettowebKey()
	{	return contextOrWarn().getString(R.string.dev_command_resettoweb__key);
	}
	public static String devCommandLogoutKey()
	{	return contextOrWarn().getString(R.string.dev_command_logout__key);
	}
	public static String devCommandClearsessionKey()
	{	return contextOrWarn().getString(R.string.dev_command_clearsession__key);
	}
	public static String devCommandClearalldataKey()
	{	return contextOrWarn().getString(R.string.dev_command_clearalldata__key);
	}
	public static String devCommandDumpdataKey()
	{	return contextOrWarn().getString(R.string.dev_command_dumpdata__key);
	}
	public static String devCommandDumpprefsKey()
	{	return contextOrWarn().getString(R.string.dev_command_dumpprefs__key);
	}
	public static String devCommandDumpsetnKey()
	{	return contextOrWarn().getString(R.string.dev_command_dumpsetn__key);
	}
	
	//==========================================================================

	/**
	 * Helper to grab the context that is needed for {@link Context#getString(int)}.
	 * The context is obtained via {@link OffshoreApp#getContext()} and may be null.
	 * @return Context of interest or null if not present.
	 */
	private static Context contextOrWarn()
	{	//-- Obtain the context ...
		// Read on every call rather than once, so a context that becomes available later is picked
		// up by the next accessor call.
		Context context = OffshoreApp.getContext();
		// A null only triggers a log line at Log.ERROR priority, despite the WARNING text;
		// execution continues.
		if (context == null)
			CLogger.logAtPriority(TAG,Log.ERROR,"WARNING: Context is null! Affects returned setting keys!");
		// Returned unchanged, null included; the accessors call getString on it directly.
		return context;
	}


	/**
	 * The accessors from here to the end sit after contextOrWarn. Java resolves static methods
	 * regardless of their order, so this placement has no effect.
	 */
	public static String devDebugCategoryKey()
	{	return contextOrWarn().getString(R.string.dev_debug_category__key);
	}
	public static String devEnableMaptiledownloadKey()
	{	return contextOrWarn().getString(R.string.dev_enable_maptiledownload__key);
	}
	public static String devOptionsKey()
	{	return contextOrWarn().getString(R.string.dev_options__key);
	}
	public static String dwnldBlogCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_blog_category__key);
	}
	public static String dwnldBlogUploadKey()
	{	return contextOrWarn().getString(R.string.dwnld_blog_upload__key);
	}
	public static String dwnldCurrentsTidetechKey()
	{	return contextOrWarn().getString(R.string.dwnld_currents_tidetech__key);
	}
	public static String dwnldHiresCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_hires_category__key);
	}
	public static String dwnldOffshoreChildpaneKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_childpane__key);
	}
	public static String dwnldOffshoreModelKey()
	{	return contextOrWarn().getString(R.string.dwnld_offshore_model__key);
	}
	public static String dwnldRootCategoryKey()
	{	return contextOrWarn().getString(R.string.dwnld_root_category__key);
	}
	/**
	 * The route comfort limit keys for swell and wind read dwnld_route_* resources, distinct from
	 * the routing comfort keys above.
	 */
	public static String dwnldRouteComfortswelllimitKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_comfortswelllimit__key);
	}
	public static String dwnldRouteComfortwindlimitKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_comfortwindlimit__key);
	}
	public static String dwnldRoutePolarSpeedadjustmentKey()
	{	return contextOrWarn().getString(R.string.dwnld_route_polar_speedadjustment__key);
	}
	/**
	 * The iridiumgo wifi category and wifiinfo keys are separate from the iridiumgo server and
	 * settings keys above.
	 */
	public static String iridiumgoWifiCategoryKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_wifi_category__key);
	}
	public static String iridiumgoWifiinfoKey()
	{	return contextOrWarn().getString(R.string.iridiumgo_wifiinfo__key);
	}
	public static String routingSailCategoryKey()
	{	return contextOrWarn().getString(R.string.routing_sail_category__key);
	}
	public static String unitsCategoryKey()
	{	return contextOrWarn().getString(R.string.units_category__key);
	}
	/**
	 * Six units_prefN accessors, for N from 1 to 6, each resolving units_prefN__key;
	 * unitsCategoryKey above reads units_category__key.
	 */
	public static String unitsPref1Key()
	{	return contextOrWarn().getString(R.string.units_pref1__key);
	}
	public static String unitsPref2Key()
	{	return contextOrWarn().getString(R.string.units_pref2__key);
	}
	public static String unitsPref3Key()
	{	return contextOrWarn().getString(R.string.units_pref3__key);
	}
	public static String unitsPref4Key()
	{	return contextOrWarn().getString(R.string.units_pref4__key);
	}
	public static String unitsPref5Key()
	{	return contextOrWarn().getString(R.string.units_pref5__key);
	}
	public static String unitsPref6Key()
	{	return contextOrWarn().getString(R.string.units_pref6__key);
	}
	/**
	 * Reads vector_maps_category__key, separate from the six vector_* keys above.
	 */
	public static String vectorMapsCategoryKey()
	{	return contextOrWarn().getString(R.string.vector_maps_category__key);
	}
}	// END class PrefKeys
