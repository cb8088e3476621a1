package com.evledor.offshore.pref.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.startup.InitializationProvider;

import java.io.File;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.pref.mgr.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Opens settings screens and enters values the way their dialogs hand them on. */
final class ScreenHarness {
    private ScreenHarness() { }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // this test's app gets its own data folder, as a new install would (the path is per process)
        SettingsManager.addSettingNative("App_ManagersPath", new File(app.getFilesDir(), "Managers").getAbsolutePath(), "test");
        DataManager.getDataManagerRoot();
        return app;
    }

    /** Call after each test: the next test's Application starts up as a new process would. */
    static void endProcess() throws Exception {
        java.lang.reflect.Field started = com.evledor.offshore.OffshoreApp.class.getDeclaredField("mStartupRun");
        started.setAccessible(true);
        started.setBoolean(null, false);
        DataManager.getInstance().shutdown();
    }

    @SuppressWarnings("unchecked")
    static <T extends SettingsBase> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The activity the app started last, opened in turn. */
    static <T extends SettingsBase> T openStarted() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return open(next);
    }

    static <P extends Preference> P pref(SettingsBase screen, String key) {
        return screen.getFragment().findPreference(key);
    }

    /** What the list dialog does on a choice. */
    static void choose(ListPreference list, String value) {
        if (list.callChangeListener(value)) list.setValue(value);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the preference's dialog, types the value and presses OK. */
    static void enter(EditTextPreference text, String value) {
        text.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
