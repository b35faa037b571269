/*
 * Robolectric checks that opening the launch screen fetches the server's configuration into
 * preferences and into the static Config alert values, and that a fetch is skipped while the saved
 * last_get_config time is recent but runs again once it is two days old.
 */
package com.belmeza.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belmeza.catcconnect.activity.LaunchActivity;
import com.belmeza.catcconnect.model.Config;
import com.belmeza.catcconnect.model.Preference;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void launchTaskStoresTheServersConfiguration() throws Exception {
        // Phone.start points the app at the local server and returns its address, which that
        // server also sends back as service_url.
        String url = Phone.start(false).url();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupActivity(LaunchActivity.class);
        // Advances the main looper three seconds so that work the splash screen posts with a delay
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        // Waits for last_get_config to be saved, so the fetch has finished, then expects the
        // stored service_url to be the server's own address.
        assertEquals(url, Phone.waitFor(() -> Preference.loadPreference(app, "last_get_config") != null
                ? Preference.loadPreference(app, "service_url") : null));
        // The expected minutes are those of the reminders line in the data file that Phone.start
        // copies in before each test.
        assertEquals(120, Config.getAppointmentAlertShort());
        assertEquals(1440, Config.getSampleAlertShort());
        assertEquals(720, Config.getDoseAlertShort());
    }

    @Test
    public void configurationIsFetchedAtMostOnceADay() throws Exception {
        Phone.start(false);
        Application app = RuntimeEnvironment.getApplication();
        // With a fetch time of now saved, getConfig makes no request, so service_url is still
        // unset half a second later.
        Preference.savePreference(app, "last_get_config", DateFormat.getDateTimeInstance().format(new Date()));
        CATCClient.getInstance().getConfig(app);
        Thread.sleep(500);
        assertNull(Preference.loadPreference(app, "service_url"));

        Date twoDaysAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        Preference.savePreference(app, "last_get_config", DateFormat.getDateTimeInstance().format(twoDaysAgo));
        CATCClient.getInstance().getConfig(app);
        Phone.waitFor(() -> Preference.loadPreference(app, "service_url"));
    }
}
