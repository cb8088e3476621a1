/*
 * Shows a red toast from BetterToast carrying the app_name string and, through Robolectric's
 * ShadowToast, checks that it shows the expected name. The config uses a plain Application, so the
 * app's own Application class is not started.
 */
package com.evledor.mobile.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.evledor.offshore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BetterToastTest {
    @Test
    public void redToastShowsTheAppNameFromTheProjectResources() {
        Application app = RuntimeEnvironment.getApplication();
        Toast toast = BetterToast.makeRedText(app, app.getString(R.string.app_name), Toast.LENGTH_SHORT);
        toast.show();
        CharSequence shown = ShadowToast.getTextOfLatestToast();
        assertEquals("Offshore", shown.toString());
    }
}
