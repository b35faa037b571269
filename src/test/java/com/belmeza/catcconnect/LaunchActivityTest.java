/*
 * Robolectric checks that the splash screen routes to registration, authentication or the main
 * screen by the saved "state" preference, and that nothing opens if the splash is destroyed before
 * its delay ends.
 */
package com.belmeza.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belmeza.catcconnect.activity.AuthenticationPageActivity;
import com.belmeza.catcconnect.activity.LaunchActivity;
import com.belmeza.catcconnect.activity.MainActivity;
import com.belmeza.catcconnect.activity.RegisterPageActivity;
import com.belmeza.catcconnect.model.Preference;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * A null state saves nothing, so the preference keeps whatever earlier calls or the app left
     * there.
     */
    private Class<?> launch(String state) throws Exception {
        if (state != null) {
            Preference.savePreference(RuntimeEnvironment.getApplication(), "state", state);
        }
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Polls until the splash has started another activity and returns that activity's class.
        return Phone.waitFor(() -> Phone.next(activity));
    }

    @Test
    public void splashOpensTheScreenOfTheSavedState() throws Exception {
        Phone.start(false);
        assertEquals(RegisterPageActivity.class, launch(null));
        // A phone with no saved state is routed to registration, and the state "0" is saved for
        // it.
        assertEquals("0", Preference.loadPreference(RuntimeEnvironment.getApplication(), "state"));
        assertEquals(AuthenticationPageActivity.class, launch("1"));
        assertEquals(MainActivity.class, launch("2"));
    }

    @Test
    public void leavingTheSplashBeforeTheDelayOpensNoScreen() throws Exception {
        Phone.start(false);
        ActivityController<LaunchActivity> splash = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Destroying the splash before the delay runs out must cancel the pending move to the next
        // screen.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The real-time sleep gives work on other threads time to finish, and the idle after it
        // runs anything that work posted back to the main thread.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Phone.next(splash.get()));
    }
}
