/*
 * Robolectric checks of the registration screen against the local server: matching details show
 * the server's message in a dialog and move on to authentication, while empty fields, details the
 * server rejects and a missing network each show their own error.
 */
package com.belmeza.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.belmeza.catcconnect.activity.AuthenticationPageActivity;
import com.belmeza.catcconnect.activity.RegisterPageActivity;
import com.belmeza.catcconnect.model.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterPageActivityTest {

    private RegisterPageActivity activity;

    private void register() {
        activity.findViewById(R.id.buttonRegister).performClick();
    }

    @Before
    public void setUp() throws Exception {
        Phone.start(false);
        activity = Robolectric.setupActivity(RegisterPageActivity.class);
    }

    @Test
    public void matchingDetailsShowTheServersMessageAndContinueToAuthentication() throws Exception {
        // These are the details of the data file's first patient, as Phone.register sends them,
        // with the birth date chosen from the year, month and day spinners.
        Phone.fill(activity, "Marie", "Tremblay", "1234567890", "1985", "April", "9");
        register();

        AlertDialog dialog = Phone.waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Your security token has been sent to you. Enter it on the next screen.",
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        // Confirming the dialog saves the state "1" and starts the authentication screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", Preference.loadPreference(activity, "state"));
        assertEquals(AuthenticationPageActivity.class, Phone.next(activity));
    }

    @Test
    public void emptyFieldsOfflineAndUnknownDetailsShowTheirErrors() throws Exception {
        register();
        assertEquals("Enter your first name", Phone.error(activity, R.id.textLayout1));
        // The last name is empty too, but only the first missing field gets an error on each tap.
        assertNull(Phone.error(activity, R.id.textLayout2));

        Phone.fill(activity, "Marie", "Tremblay", "", "1985", "April", "9");
        register();
        // The earlier first-name error is cleared once that field is filled.
        assertNull(Phone.error(activity, R.id.textLayout1));
        assertEquals("Enter health card number", Phone.error(activity, R.id.textLayout3));

        // A wrong birth month makes the server answer 00301. Its message appears as a snackbar and
        // no dialog opens.
        Phone.fill(activity, "Marie", "Tremblay", "1234567890", "1985", "May", "9");
        register();
        assertEquals("Registration information does not match our records", Phone.waitFor(() -> Phone.snackbar(activity)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the new screen shows the offline message after a single idle,
        // without waiting for any server reply.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.setupActivity(RegisterPageActivity.class);
        Phone.fill(activity, "Marie", "Tremblay", "1234567890", "1985", "April", "9");
        register();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your device is offline, please check Wi-Fi and mobile data", Phone.snackbar(activity));
    }
}
