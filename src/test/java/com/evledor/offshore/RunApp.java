package com.evledor.offshore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;

import com.evledor.mobile.android.locn.DeviceLocation;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.dwnld.DownloadEmailFragmentTest;
import com.evledor.offshore.email.ImportAttachmentDataTest;
import com.evledor.offshore.pref.gui.DownloadOptionsSettingsTest;
import com.evledor.offshore.pref.mgr.DataManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.json.JSONArray;
import com.evledor.offshore.dwnld.DownloadWebFragment;
import com.evledor.offshore.ported.BaseDownloader;
import com.evledor.offshore.ported.ForecastStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

/**
 * The start command: runs the app as a user would, with Robolectric as its host. It creates the
 * Application from the manifest, starts the manifest's launcher activity, follows each activity
 * the app starts next, and prints every screen (activity, view tree with ids and texts). The
 * optional system property "taps" lists texts to tap in turn, separated by commas; each tap is a
 * click on the view showing that text (or on the options-menu item with that title), and the
 * screen is printed after it.
 *
 * Not matched by surefire's default includes; run it with
 * mvn -B -o test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false [-Dtaps="GRIB,Download"]
 *
 * The screen is a phone's in portrait, tall enough for the whole menu. Views that are not shown
 * (a closed drawer) are printed too, marked "(hidden)"; tapping a text in a closed drawer first
 * opens the drawer, as the user's swipe would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class RunApp {
    /** Wall-clock limit for the app to settle after a start or a tap. */
    private static final long SETTLE_MS = 8000;
    /** Wall-clock limit while a download list has downloads running or queued. */
    private static final long DOWNLOAD_MS = 60000;

    /** The manifest's permissions of protection level "normal", which the system grants at install. */
    private static final List<String> INSTALL_TIME = Arrays.asList(Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Location gpsFix;
    private ShadowLocationManager locations;
    private final Canvas screen = new Canvas(Bitmap.createBitmap(411, 891, Bitmap.Config.ARGB_8888));
    private boolean pageLoaded;
    /** -Dregions="XIV": the satellite image regions the user chooses on map.html's Satellite Imagery section. */
    private String regions = System.getProperty("regions", "");

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric starts no manifest providers; this one starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        System.out.println("application: " + app.getClass().getName());
        for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (INSTALL_TIME.contains(p)) shadowOf(app).grantPermissions(p);
        }

        // the device is online, over WiFi with validated internet access
        ForecastStandIn.goOnline();

        // the satellite devices and their download hosts: the stand-ins on this machine (-Dsettings may change them)
        pointDevicesAt("127.0.0.1", Integer.getInteger("satport", 8080));

        // -Dsettings="key=value;...": settings stored before the start, as an earlier session left them
        for (String pair : System.getProperty("settings", "").split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) SettingsManager.addSettingNative(kv[0].trim(), "true".equals(kv[1]) || "false".equals(kv[1])
                    ? (Object) Boolean.valueOf(kv[1]) : kv[1].trim(), "RunApp");
        }

        String gps = System.getProperty("gps", "");
        if (!gps.isEmpty()) giveGpsFix(app, gps);

        // -Dmail=<file>: the satellite mail app XGate is installed and its local SMTP service (GreenMail on
        // port 8025) runs; after the taps it hands <file> to the app as a mail's attachment
        String mail = System.getProperty("mail", "");
        GreenMail smtp = null;
        if (!mail.isEmpty()) {
            DownloadEmailFragmentTest.installXGate();
            smtp = new GreenMail(new ServerSetup(8025, "localhost", ServerSetup.PROTOCOL_SMTP));
            smtp.start();
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        settleAndFollow(app);

        String taps = System.getProperty("taps", "");
        for (String text : taps.split(",")) {
            text = text.trim();
            if (text.isEmpty()) continue;
            Activity current = current();
            System.out.println("\n>>> tap \"" + text + "\"");
            // "hint=text" types the text into the field showing that hint (or text), then presses the keyboard's Done
            String[] typed = text.split("=", 2);
            if (typed.length == 2 ? !type(dialog() != null ? dialog() : current.getWindow().getDecorView(), typed[0], typed[1]) : !tap(current, text)) {
                System.out.println("(nothing on " + current.getClass().getSimpleName() + " shows \"" + text + "\")");
                continue;
            }
            settleAndFollow(app);
        }

        if (smtp != null) {
            for (MimeMessage m : smtp.getReceivedMessages()) {
                print("\n--> XGate's SMTP service got \"" + m.getSubject() + "\" from " + m.getFrom()[0] + " to " + m.getAllRecipients()[0]);
            }
            smtp.stop();
            File file = new File(mail);
            Intent view = ImportAttachmentDataTest.attachment(file.getName(), file);
            view.setDataAndType(view.getData(), "application/octet-stream");
            ResolveInfo opener = app.getPackageManager().resolveActivity(view, 0);
            print("\n--> XGate opens the attachment " + file.getName() + ": the app starts " + opener.activityInfo.name);
            start(view.setClassName(app, opener.activityInfo.name));
            settleAndFollow(app);
        }
    }

    /** The dialog in front of the activity, if one shows. */
    private static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing()) ? d.getWindow().getDecorView() : null;
    }

    /**
     * The device's GPS receiver is on and reports the position "lat,lon"; the user has allowed the
     * app location access and switched on "Use the device GPS" (Device GPS options), which is
     * where a user of the device would have done both.
     */
    private void giveGpsFix(Application app, String latLon) {
        String[] parts = latLon.split(",");
        gpsFix = new Location(LocationManager.GPS_PROVIDER);
        gpsFix.setLatitude(Double.parseDouble(parts[0].trim()));
        gpsFix.setLongitude(Double.parseDouble(parts[1].trim()));
        gpsFix.setAccuracy(5f);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsManager.addSettingNative(DeviceLocation.DEVICELOCN_ENABLED_KEY, true, "RunApp");
        print("GPS: the device reports " + gpsFix.getLatitude() + "," + gpsFix.getLongitude());
    }

    /**
     * Points every satellite device (stubs/pw-native) and its download hosts at host, where the
     * forecast stand-in answers plain HTTP on port, instead of the fixed addresses of the app's
     * defaults. The satellite method adds no port to its host: a host setting given with its port
     * (-Dsettings="IridiumGO_DownloadHost1=127.0.0.1:8080") reaches the stand-in.
     */
    public static void pointDevicesAt(String host, int port) {
        for (String key : new String[] {"IridiumGO_IPAddress", "IridiumExec_IPAddress", "Optimizer_Host", "SatFi_Host", "XGate_Host",
                "IridiumGO_DownloadHost1", "IridiumGO_DownloadHost2", "IridiumGO_DownloadHost3", "IridiumGO_DownloadHost4",
                "XGate_DownloadHost1", "XGate_DownloadHost2", "XGate_DownloadHost3"}) {
            SettingsManager.addSettingNative(key, host, "RunApp");
        }
        for (String key : new String[] {"IridiumGO_DownloadPort", "IridiumExec_DownloadPort", "XGate_DownloadPort"}) {
            SettingsManager.addSettingNative(key, String.valueOf(port), "RunApp");
        }
        SettingsManager.addSettingNative("IridiumGO_DownloadHostIndex", 1L, "RunApp");
        SettingsManager.addSettingNative("XGate_DownloadHostIndex", 1L, "RunApp");
    }

    private Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            top.pause().stop();
            if (top.get().isFinishing()) {
                top.destroy();
                stack.remove(stack.size() - 1);
            }
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /**
     * Runs the main looper (and the app's own threads, in real time) until nothing more is
     * started or pending, starting each activity the app asks for; then prints the screen.
     */
    private void settleAndFollow(Application app) throws Exception {
        long start = System.currentTimeMillis(), limit = SETTLE_MS;
        int quiet = 0;
        while (System.currentTimeMillis() < start + limit) {
            // the main looper's clock follows the wall clock; each frame is drawn, as the
            // device's screen draws it (animations such as the drawer's slide advance as drawn)
            for (int frame = 0; frame < 3; frame++) {
                ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
                current().getWindow().getDecorView().draw(screen);
            }
            runPageScript(current().getWindow().getDecorView());
            if (gpsFix != null) {
                // the receiver's fix reaches whoever asked the host for positions
                gpsFix.setTime(System.currentTimeMillis());
                locations.simulateLocation(new Location(gpsFix));
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // the screen the user saw until now, then the next one
                printScreen(current());
                print("\n--> the app starts " + next.getComponent().getClassName());
                start(next);
                quiet = 0;
                continue;
            }
            Activity top = current();
            if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                print("\n--> " + top.getClass().getName() + " finishes");
                done.pause().stop().destroy();
                try {
                    // its result goes to the screen that started it for one
                    shadowOf(current()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                } catch (RuntimeException notForResult) { }
                stack.get(stack.size() - 1).restart().resume();
                quiet = 0;
                continue;
            }
            // The splash screen waits for its start-up task and a short delay on other threads; a
            // download list, for its downloads (a moment between a transfer's end and its import's
            // first event, which the main looper hands on at its next turn, does not end that wait).
            boolean downloads = downloading();
            if (downloads) limit = DOWNLOAD_MS;
            boolean waiting = top.getClass().getSimpleName().startsWith("Splash") && !top.isFinishing() || downloads;
            if (waiting) quiet = 0;
            if (!waiting && ++quiet >= 6) break;
            Thread.sleep(50);
        }
        printScreen(current());
    }

    /**
     * What map.html's script does as the page first loads, which the host's WebView does not run:
     * with no GRIB configuration in the app, it hands the app the page's own (GribConfiguration.json
     * beside it) through the bridge's setData. On its Satellite Imagery section, the regions of -Dregions.
     */
    private void runPageScript(View v) throws Exception {
        boolean map = v instanceof WebView && String.valueOf(((WebView) v).getUrl()).endsWith("/static/map.html");
        if (!pageLoaded && map) {
            pageLoaded = true;
            if (DataManager.getDataAsJSONObject("GribConfiguration") == null) DownloadOptionsSettingsTest.handGribConfiguration((WebView) v);
        }
        // the user types the regions into that section's field and taps Choose regions
        if (!regions.isEmpty() && map && "SatelliteImagery".equals(SettingsManager.getCurrentPage())) {
            DownloadOptionsSettingsTest.setData((WebView) v, "SelectedSatImageRegions", new JSONArray(Arrays.asList(regions.split(","))));
            regions = "";
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) runPageScript(((ViewGroup) v).getChildAt(i));
    }

    /**
     * The downloader has downloads pending or active, or the download list on screen has rows
     * queued or running (a route's poll for its answer, an import).
     */
    private boolean downloading() {
        BaseDownloader downloader = BaseDownloader.getInstance();
        if (downloader != null && downloader.hasActiveOrPendingDownloads()) return true;
        Activity top = current();
        Fragment list = top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.dwnldlist_fragment) : null;
        return list instanceof DownloadWebFragment && ((DownloadWebFragment) list).hasPendingDownloads();
    }

    private boolean tap(Activity activity, String text) throws Exception {
        View view = (dialog() != null) ? find(dialog(), text) : null;
        if (view == null) view = find(activity.getWindow().getDecorView(), text);
        // a row further down a list: the user swipes to it
        for (int swipe = 0; view == null && swipe < 20 && scrollDown(activity.getWindow().getDecorView()); swipe++) {
            ShadowLooper.idleMainLooper();
            view = find(activity.getWindow().getDecorView(), text);
        }
        if (view != null) {
            // a text in a closed drawer: swipe the drawer open first
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof DrawerLayout && !((DrawerLayout) v.getParent()).isDrawerOpen(v)) {
                    print("(opens the drawer)");
                    ((DrawerLayout) v.getParent()).openDrawer(v, false);
                    ShadowLooper.idleMainLooper();
                    break;
                }
            }
            // A row of a list without its own listener is clicked through its list.
            for (View v = view; v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.hasOnClickListeners()) return v.performClick();
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int pos = list.getPositionForView(v);
                    return list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                }
            }
            if (view.performClick()) return true;
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getTitle() != null && text.equals(item.getTitle().toString())) {
                return activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
        return false;
    }

    private static boolean type(View v, String hint, String text) {
        if (v instanceof EditText && v.isShown() && (hint.equals(String.valueOf(((EditText) v).getHint())) || hint.equals(((EditText) v).getText().toString()))) {
            ((EditText) v).setText(text);
            ((EditText) v).onEditorAction(EditorInfo.IME_ACTION_DONE);
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (type(((ViewGroup) v).getChildAt(i), hint, text)) return true;
        }
        return false;
    }

    /** Scrolls the innermost shown list that can go further down by half its height; false when none can. */
    private static boolean scrollDown(View v) {
        if (!v.isShown()) return false;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (scrollDown(g.getChildAt(i))) return true;
            }
        }
        if (!v.canScrollVertically(1)) return false;
        v.scrollBy(0, v.getHeight() / 2);
        return true;
    }

    /**
     * The view showing the text that a touch would act on: shown views first, then those of a
     * closed drawer.
     */
    private static View find(View root, String text) {
        List<View> found = new ArrayList<>();
        find(root, text, false, found);
        find(root, text, true, found);
        for (View v : found) {
            for (View a = v; a != null; a = a.getParent() instanceof View ? (View) a.getParent() : null) {
                if (a.hasOnClickListeners() || a.getParent() instanceof AdapterView) return v;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void find(View v, String text, boolean hidden, List<View> found) {
        if (v.getVisibility() == View.GONE || (!hidden && v.getVisibility() != View.VISIBLE)) return;
        if (!found.contains(v) && (hidden || v.isShown())) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString().replace('\u00a0', ' ').trim())) found.add(v);
            else if (text.equals(String.valueOf(v.getContentDescription()))) found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), text, hidden, found);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }

    private static void printScreen(Activity a) {
        print("\n=== screen: " + a.getClass().getName() + " \"" + a.getTitle() + "\"");
        dump(a.getWindow().getDecorView(), 0);
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) print("menu item: \"" + item.getTitle() + "\"");
        }
        if (dialog() != null) {
            print("--- dialog:");
            dump(dialog(), 0);
        }
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() == View.GONE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (Exception ignored) { }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        else if (v instanceof WebView) {
            // The host's WebView runs no script: what map.html's script shows is printed from the
            // settings it reads (the section from App_CurrentPage; on GPS Tracking the position).
            String section = SettingsManager.getCurrentPage();
            sb.append(" url=").append(((WebView) v).getUrl()).append(" (page section: ").append(section);
            if ("GPSTracking".equals(section) && SettingsManager.hasSetting("GPS_Lat")) {
                sb.append("; device position: ").append(SettingsManager.getSettingAsStringOrDefault("GPS_Lat", ""))
                        .append(", ").append(SettingsManager.getSettingAsStringOrDefault("GPS_Lon", ""));
            }
            if ("GRIBOffshore".equals(section) && DataManager.getDataAsJSONArray("OpenGribs") != null) {
                JSONArray open = DataManager.getDataAsJSONArray("OpenGribs");
                sb.append("; open GRIBs:");
                java.util.Set<String> names = new java.util.LinkedHashSet<>();
                // paths (the GRIB library's) and an import's opened GRIBs
                for (int i = 0; i < open.length(); i++) names.add(new File(open.optJSONObject(i) != null ? open.optJSONObject(i).optString("name") : open.optString(i)).getName());
                for (String name : names) sb.append(' ').append(name);
            }
            org.json.JSONObject index = "GRIBOffshore".equals(section) ? DataManager.getDataAsJSONObject("GRIBIndex") : null;
            if (index != null && index.names() != null) {
                sb.append("; GRIB index:");
                for (int i = 0; i < index.names().length(); i++) sb.append(' ').append(new File(index.optJSONObject(index.names().optString(i)).optString("name")).getName());
            }
            sb.append(')');
        }
        else if (v.getContentDescription() != null) sb.append(" (").append(v.getContentDescription()).append(')');
        if (v instanceof android.widget.Checkable && ((android.widget.Checkable) v).isChecked()) sb.append(" (checked)");
        if (v.getWindowToken() != null ? !v.isShown() : v.getVisibility() != View.VISIBLE) sb.append(" (hidden)");
        print(sb.toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
        if (v instanceof ListView && ((ListView) v).getLastVisiblePosition() < ((ListView) v).getCount() - 1) {
            // the rows below the screen, which a swipe brings into view
            ListView list = (ListView) v;
            print("  ".repeat(depth + 1) + "(below the screen)");
            for (int i = list.getLastVisiblePosition() + 1; i < list.getCount(); i++) dump(list.getAdapter().getView(i, null, list), depth + 1);
        }
    }
}
