/*
 * Robolectric checks of the main screen against the local server: before each test a patient is
 * registered, and the screen opens with the saved token. The list is read as text rows, menu items
 * are chosen through the popup's listener, and results are read from dialogs, snackbars and the
 * next started activity. The static helpers open, menu and rows are public, so other tests can
 * drive the screen the same way.
 */
package com.belmeza.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belmeza.catcconnect.activity.HelpActivity;
import com.belmeza.catcconnect.activity.MainActivity;
import com.belmeza.catcconnect.activity.RegisterPageActivity;
import com.belmeza.catcconnect.model.Preference;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private String token;

    /** Opens the main screen of a phone registered and logged in with the server. */
    public static MainActivity open(String token) throws Exception {
        Preference.savePreference(RuntimeEnvironment.getApplication(), "state", "2");
        Preference.savePreference(RuntimeEnvironment.getApplication(), "token", token);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Phone.waitFor(() -> rows(activity).size() > 0);
        return activity;
    }

    /** Taps the toolbar's Menu button and then the menu item. */
    public static void menu(MainActivity activity, int item) {
        // The toolbar's menu button is found by its text, so renaming that label breaks every test
        // that uses this helper.
        ArrayList<View> menuButton = new ArrayList<>();
        activity.findViewById(R.id.toolbar).findViewsWithText(menuButton, "Menu", View.FIND_VIEWS_WITH_TEXT);
        menuButton.get(0).performClick();
        PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the chosen item, and the idle runs whatever the
        // handler posts to the main looper.
        shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of each row of the list. */
    public static List<String> rows(MainActivity activity) {
        ListView listView = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet gives an empty result, which open and waitFor read as not
        // loaded.
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row each time.
            View row = listView.getAdapter().getView(i, null, listView);
            List<String> texts = new ArrayList<>();
            for (int id : new int[]{R.id.title, R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5}) {
                // A section header row may itself be the title TextView, so its id is checked
                // before searching inside it.
                TextView text = row.getId() == id ? (TextView) row : row.findViewById(id);
                if (text != null && text.getVisibility() == View.VISIBLE) {
                    texts.add(text.getText().toString());
                }
            }
            // Hidden texts are skipped, so an appointment row gives, for example, "Dr. Okafor |
            // 2027-02-03 | 02:30 PM UTC".
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    @Before
    public void setUp() throws Exception {
        Phone.start(false);
        // Registers the data file's first patient, whose lists fill the screen in every test here.
        token = Phone.register();
        activity = open(token);
    }

    @Test
    public void listsThePatientsItemsUnderTheFourSections() {
        // Four section headers, each followed by its items. Times show in UTC because Phone.start
        // sets that as the default time zone.
        assertEquals(Arrays.asList(
                "APPOINTMENTS",
                "Dr. Okafor | 2027-02-03 | 02:30 PM UTC",
                "2027-01-05 | 07:00 PM UTC | Dr. Lindqvist | Missed",
                "SAMPLES",
                "Next Sample | 2027-01-20",
                "DOSES",
                "Next Dose | 2027-01-25",
                "NOTICES",
                "Please bring your health card to every appointment."), rows(activity));
        assertTrue(((TextView) activity.findViewById(R.id.lastRefresh)).getText().toString().startsWith("Last refreshed: "));
    }

    @Test
    public void refreshShowsAnEditOfTheServersData() throws Exception {
        // Both edits change the server's data file, so the refresh reply carries the new notice
        // text and an appointment time with no zone.
        Phone.edit("notice|Please bring", "notice|Do not forget");
        Phone.edit("2027-02-03T09:30 EST", "2027-02-03 09:30");
        menu(activity, R.id.action_refresh);
        Phone.waitFor(() -> rows(activity).contains("Do not forget your health card to every appointment."));
        // An appointment time in another form shows as the server sent it.
        assertEquals("Dr. Okafor | 2027-02-03 09:30 | ", rows(activity).get(1));
    }

    @Test
    public void tapOnAnEntryShowsItsDetails() {
        ListView listView = activity.findViewById(R.id.listView);
        // Position 2 is the second appointment, after the header at 0 and the first appointment at
        // 1.
        listView.performItemClick(null, 2, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Next Appointment", shadowOf(dialog).getTitle().toString());
        assertEquals("Provider: Dr. Lindqvist\nDate and time: 2027-01-05 19:00 UTC\nDuration: 45 minutes\n"
                + "Place: Main clinic, room 3\nStatus: Missed", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void menuOpensHelpAndAbout() {
        menu(activity, R.id.action_help);
        assertEquals(HelpActivity.class, Phone.next(activity));
        menu(activity, R.id.action_about);
        assertEquals("Version 1.0.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deregisterForgetsThePhoneAndReturnsToRegistration() throws Exception {
        menu(activity, R.id.action_deregister);

        // Deregistering clears the saved state and token and opens registration again.
        assertEquals(RegisterPageActivity.class, Phone.waitFor(() -> Phone.next(activity)));
        assertEquals("0", Preference.loadPreference(activity, "state"));
        assertEquals(null, Preference.loadPreference(activity, "token"));
        Map<String, String> map = new HashMap<>();
        map.put("deviceId", Phone.DEVICE_ID);
        map.put("securityToken", token);
        // The server has forgotten this device, so authorizing with the old token now fails with
        // 00405.
        assertTrue(CATCClient.getInstance().authorize(map).blockingFirst().contains("\"errorCode\":\"00405\""));
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        // A 00405 reply to this call is shown as the generic "Unknown Error", not as the server's
        // message.
        activity.handleResult("{\"errorCode\":\"00405\",\"errorMessage\":\"Unknown device or security token\"}");
        assertEquals("Unknown Error", Phone.waitFor(() -> Phone.snackbar(activity)));

        // Each failure gets a fresh activity so that the snackbar read is the one this failure
        // raised.
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.handleError(new HttpException(Response.error(503, ResponseBody.create(MediaType.get("text/plain"), ""))));
        assertEquals("HttpException:  503", Phone.waitFor(() -> Phone.snackbar(activity)));

        activity = Robolectric.setupActivity(MainActivity.class);
        activity.handleError(new SocketTimeoutException());
        assertEquals("Timed out", Phone.waitFor(() -> Phone.snackbar(activity)));
    }
}
