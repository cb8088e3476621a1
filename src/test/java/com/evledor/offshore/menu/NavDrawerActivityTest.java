package com.evledor.offshore.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.evledor.mobile.android.menu.MenuRow;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.gui.DevOptionsSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** On a phone in portrait whose drawer shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class NavDrawerActivityTest {
    private Application app;

    @Before
    public void startProviders() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // granted at install, as INTERNET is a normal permission
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    /** The labels of the drawer's rows as laid out on the screen. */
    private static List<String> rowLabels(ListView drawer) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView label = drawer.getChildAt(i).findViewById(R.id.mr_label);
            labels.add(label.getText().toString());
        }
        return labels;
    }

    @Test
    public void theDrawerListsTheMainMenuRows() {
        NavDrawerActivity menu = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> labels = rowLabels(menu.findViewById(R.id.left_drawer));
        assertEquals(Arrays.asList("GRIB", "Weather Routing", "GMDSS Forecasts", "Observations", "Ocean Data",
                "Departure Planning", "Destination Forecast", "Satellite Imagery", "GPS Tracking", "YB Events",
                "Download", "Preferences", "Help Centre"), labels.subList(0, 13));
        assertEquals(15, labels.size());
    }

    @Test
    public void fiveVersionTapsWithinTheWindowOpenTheDeveloperOptions() {
        NavDrawerActivity menu = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        ListView drawer = menu.findViewById(R.id.left_drawer);
        int version = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Version".equals(((MenuRow) drawer.getAdapter().getItem(i)).getMenuId())) version = i;
        }
        TextView row = drawer.getChildAt(version).findViewById(R.id.mr_label);

        for (int i = 0; i < 4; i++) {
            row.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        // the window closes: the count starts again, so one more tap opens nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        for (int i = 0; i < 4; i++) {
            row.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(DevOptionsSettings.class.getName(), opened.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
