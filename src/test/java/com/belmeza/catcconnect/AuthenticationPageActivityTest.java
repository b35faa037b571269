/*
 * Checks the security-token log-in on AuthenticationPageActivity. Before each test the phone is
 * started with Phone.start(false), a token is taken from Phone.register and the screen is built.
 * The tests fill the token field, click Log In and read the snackbar, the field error and the
 * saved preferences.
 */
package com.belmeza.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.belmeza.catcconnect.activity.AuthenticationPageActivity;
import com.belmeza.catcconnect.activity.MainActivity;
import com.belmeza.catcconnect.model.Preference;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationPageActivityTest {

    private AuthenticationPageActivity activity;
    private String token;

    /**
     * Sets the field and clicks, as a user would; any reply comes back later, so callers wait on
     * Phone.
     */
    private void logIn(String securityToken) {
        ((EditText) activity.findViewById(R.id.editTextSecurityToken)).setText(securityToken);
        activity.findViewById(R.id.buttonLogIn).performClick();
    }

    @Before
    public void setUp() throws Exception {
        Phone.start(false);
        token = Phone.register();
        activity = Robolectric.setupActivity(AuthenticationPageActivity.class);
    }

    @Test
    public void tokenFromTheConsoleLogsIn() throws Exception {
        logIn(token);

        // Waits for the snackbar because the reply comes from a background request.
        assertEquals("Thank you for registration", Phone.waitFor(() -> Phone.snackbar(activity)));
        assertEquals("2", Preference.loadPreference(activity, "state"));
        assertEquals(token, Preference.loadPreference(activity, "token"));
        // The next screen opens only after some looper time, so two seconds pass before Phone.next
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(MainActivity.class, Phone.next(activity));
    }

    @Test
    public void emptyAndWrongTokensShowTheirErrors() throws Exception {
        // Two spaces count as no token, so the field's own error shows.
        logIn("  ");
        assertEquals("Enter the security token", Phone.error(activity, R.id.textLayout));

        logIn("WRONG1");
        assertEquals("The Security Token is not valid", Phone.waitFor(() -> Phone.snackbar(activity)));
        // A rejected token saves no state at all, so the preference is still null.
        assertEquals(null, Preference.loadPreference(activity, "state"));
    }
}
