/*
 * Hands ImportAttachmentData an ACTION_VIEW intent for a content: URI, the way a mail app passes
 * on an attachment, and checks what the app stores and which screen it opens next.
 * AttachmentProvider answers the display-name query, and the shadow content resolver supplies the
 * bytes from a local file, so the activity gets both through ordinary resolver calls. The GRIB
 * test expects the sample file stored under the Email path and listed in OpenGribs with its bounds
 * and fields. The PWU test builds a gzipped, length-prefixed JSON file and expects its key in
 * DataManager. Both tests end with the activity finishing and starting the main screen with the
 * ImportData caller name.
 */
package com.evledor.offshore.email;

import static com.evledor.offshore.AppStartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.menu.NavDrawerActivity;
import com.evledor.offshore.pref.mgr.DataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

/** Attachments a mail app hands to the app (VIEW of a content: URI). */
@RunWith(RobolectricTestRunner.class)
public class ImportAttachmentDataTest {

    /** A mail app's attachment provider: one attachment, its display name and its bytes. */
    public static class AttachmentProvider extends ContentProvider {
        /**
         * Static so that attachment can set it before Robolectric creates the provider; every
         * query returns this name as the single row, whatever URI, projection or selection is
         * asked for.
         */
        static String name;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[] { name });
            return c;
        }
        /**
         * Every URI reports the generic binary MIME type, so the two tests differ only in the name
         * and the bytes they supply.
         */
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        /**
         * Insert, delete and update are not served: they return null or 0 and change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void ownDataFolder() {
        // settings and the data manager's path are per process, and Robolectric runs the tests in one
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Both paths are placed under the app's files folder, so an imported GRIB lands in a
        // folder named Email, which the GRIB test checks.
        SettingsManager.addSettingNative("App_ManagersPath", new File(files, "Managers").getAbsolutePath(), "test");
        SettingsManager.addSettingNative("App_EmailPath", new File(files, "Email").getAbsolutePath(), "test");
        DataManager.getDataManagerRoot();
    }

    /** A mail app's VIEW of its attachment: a content: URI that gives the name and the file's bytes. */
    public static Intent attachment(String name, File content) {
        AttachmentProvider.name = name;
        // The provider is registered under the authority mail.attachments, which the URI below
        // uses.
        Robolectric.setupContentProvider(AttachmentProvider.class, "mail.attachments");
        Uri uri = Uri.parse("content://mail.attachments/1");
        // Each open of the URI gets a new stream on the file; the FileNotFoundException is wrapped
        // because the supplier lambda cannot throw a checked exception.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> { try { return new FileInputStream(content); } catch (IOException e) { throw new RuntimeException(e); } });
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private ActivityController<ImportAttachmentData> viewAttachment(String name, File content) {
        // setup takes the activity through create, start and resume, so the import has begun by
        // the time the controller is returned.
        return Robolectric.buildActivity(ImportAttachmentData.class, attachment(name, content)).setup();
    }

    @Test
    public void aGribAttachmentIsStoredOpenedWithItsBoundsAndTheMainScreenShown() throws Exception {
        File grib = new File(RuntimeEnvironment.getApplication().getCacheDir(), "att");
        Files.copy(Paths.get("src/main/assets/grib/Sample_Imported_20171017_0600.grb"), grib.toPath());

        // the first run's sample GRIB may already be open
        int openBefore = Math.max(0, DataManager.getDataLength("OpenGribs"));
        ActivityController<ImportAttachmentData> controller = viewAttachment("forecast.grb", grib);

        assertTrue("grib opened", waitFor(() -> DataManager.getDataLength("OpenGribs") > openBefore));
        JSONArray open = DataManager.getDataAsJSONArray("OpenGribs");
        // The newest entry is the last one in OpenGribs, and its name holds the stored file's full
        // path.
        JSONObject opened = open.getJSONObject(open.length() - 1);
        File stored = new File(opened.getString("name"));
        assertEquals("forecast.grb", stored.getName());
        assertTrue(stored.getParent().endsWith("Email"));
        // The stored file must be 88 bytes, and its bounds must be n -30, s -31, w 170 and e 171,
        // a one-degree box.
        assertEquals(88, stored.length());
        assertEquals(-30.0, opened.getDouble("n"), 1e-9);
        assertEquals(-31.0, opened.getDouble("s"), 1e-9);
        assertEquals(170.0, opened.getDouble("w"), 1e-9);
        assertEquals(171.0, opened.getDouble("e"), 1e-9);
        assertEquals("UGRD", opened.getJSONArray("fields").getJSONObject(0).getString("param"));

        assertTrue(waitFor(() -> controller.get().isFinishing()));
        Intent main = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull("main screen started", main);
        assertEquals(NavDrawerActivity.getActivityClass().getName(), main.getComponent().getClassName());
        // This extra tells the main screen that the import started it.
        assertEquals("ImportData", main.getStringExtra("com.evledor.offshore.EXTRA_CALLERNAME"));
    }

    @Test
    public void aPwuAttachmentPutsItsKeysInDataManagerAndShowsTheMainScreen() throws Exception {
        // The request has V 2 and a single R item of type DataManager whose data and dataT objects
        // are both keyed by Track-boat.
        byte[] json = ("{\"V\":2,\"R\":[{\"T\":\"DataManager\",\"data\":{\"Track-boat\":{\"lat\":-31.5}},"
                + "\"dataT\":{\"Track-boat\":1700000000}}]}").getBytes("UTF-8");
        File pwu = new File(RuntimeEnvironment.getApplication().getCacheDir(), "att.pwu");
        // The file is gzip over a 4-byte big-endian length, the JSON bytes, then a zero int;
        // DataOutputStream writes ints big-endian.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(pwu)))) {
            out.writeInt(json.length);
            out.write(json);
            out.writeInt(0);
        }

        ActivityController<ImportAttachmentData> controller = viewAttachment("20260101-120000.pwu", pwu);

        // The imported key is expected under the name Download-Track-boat, which is Track-boat
        // with a Download- prefix.
        assertTrue("keys imported", waitFor(() -> DataManager.isKnownKey("Download-Track-boat")));
        assertEquals(-31.5, DataManager.getDataAsJSONObject("Download-Track-boat").getDouble("lat"), 1e-9);
        assertTrue(waitFor(() -> controller.get().isFinishing()));
        Intent main = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull("main screen started", main);
        assertEquals("ImportData", main.getStringExtra("com.evledor.offshore.EXTRA_CALLERNAME"));
    }
}
