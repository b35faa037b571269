/*
 * Checks that MainActivity copies the server's items into the app's own calendar once the calendar
 * permissions are granted. The tests change the server data with Phone.edit, refresh through the
 * menu, and read the calendar provider's tables ordered by _id. The timing checks use absolute
 * milliseconds, with reminders taken from the server configuration.
 */
package com.belmeza.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.belmeza.catcconnect.activity.MainActivity;
import com.belmeza.catcconnect.model.Preference;
import com.belmeza.catcconnect.values.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

    /**
     * The server's record for one appointment, in the pipe-separated form that Phone.edit replaces
     * text in.
     */
    private static final String APPOINTMENT = "appointment|A100|2027-02-03T09:30 EST|30|Dr. Okafor|Main clinic, room 12|1|B";

    /** Each row of the calendar provider's table, its columns joined by " | ". */
    private static List<String> table(String table, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                CalendarContract.CONTENT_URI.buildUpon().appendPath(table).build(), columns, null, null, "_id")) {
            while (cursor.moveToNext()) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    values.add(cursor.getString(i));
                }
                rows.add(String.join(" | ", values));
            }
        }
        return rows;
    }

    private static List<String> events() {
        return table("events", "calendar_id", "title", "dtstart", "dtend", "allDay");
    }

    /**
     * The configuration is fetched and awaited through its saved last_get_config time before the
     * screen opens, so the reminders use the server's lead times and not the 60-minute default.
     */
    private static MainActivity openWithConfiguration() throws Exception {
        String token = Phone.register();
        CATCClient.getInstance().getConfig(RuntimeEnvironment.getApplication());
        Phone.waitFor(() -> Preference.loadPreference(RuntimeEnvironment.getApplication(), "last_get_config"));
        return MainActivityTest.open(token);
    }

    /**
     * The pattern includes the zone, so "2027-02-03 14:30 UTC" is an absolute instant whatever the
     * JVM's zone.
     */
    private static long millis(String date) {
        return Globals.convertDateToMillis(date, "yyyy-MM-dd HH:mm z");
    }

    @Test
    public void firstRefreshAfterThePermissionsFillsTheAppsCalendar() throws Exception {
        Phone.start(false);
        MainActivity activity = openWithConfiguration();
        // Nine rows show, yet no calendar is created without the permissions.
        assertEquals(9, MainActivityTest.rows(activity).size());
        assertEquals(0, table("calendars", "_id").size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Code 1 is the activity's calendar request code; the grant above makes
        // hasCalendarPermissions true, which triggers the second refresh.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Phone.waitFor(() -> events().size() == 4);

        assertEquals(Arrays.asList("1 | CATC Connect | LOCAL"), table("calendars", "_id", "name", "account_type"));
        long sample = millis("2027-01-20 00:00 UTC");
        long dose = millis("2027-01-25 00:00 UTC");
        // 09:30 EST is 14:30 UTC, and 30 minutes later gives an end of 15:00. All-day items start
        // at UTC midnight and end 86400000 ms, one day, later.
        assertEquals(Arrays.asList(
                "1 | Dr. Okafor | " + millis("2027-02-03 14:30 UTC") + " | " + millis("2027-02-03 15:00 UTC") + " | 0",
                "1 | Dr. Lindqvist (Missed) | " + millis("2027-01-05 19:00 UTC") + " | " + millis("2027-01-05 19:45 UTC") + " | 0",
                "1 | Next Sample | " + sample + " | " + (sample + 86400000L) + " | 1",
                "1 | Next Dose | " + dose + " | " + (dose + 86400000L) + " | 1"), events());
        // One reminder per event, in event order.
        assertEquals(Arrays.asList("1 | 120", "2 | 120", "3 | 1440", "4 | 720"), table("reminders", "event_id", "minutes"));
    }

    @Test
    public void refreshUpdatesChangedItemsAndDeletesRemovedOnes() throws Exception {
        Phone.start(true);
        MainActivity activity = openWithConfiguration();
        Phone.waitFor(() -> events().size() == 4);

        // The appointment moves from 09:30 to 10:00 EST, and its field before B changes from 1 to
        // 2.
        String changed = APPOINTMENT.replace("09:30", "10:00").replace("|1|B", "|2|B");
        Phone.edit(APPOINTMENT, changed + "\nappointment|A102|2027-02-10T08:00 EST|30|Dr. Moreau|Main clinic, room 5|1|B");
        MainActivityTest.menu(activity, R.id.action_refresh);
        String moved = "1 | Dr. Okafor | " + millis("2027-02-03 15:00 UTC") + " | " + millis("2027-02-03 15:30 UTC") + " | 0";
        // The added A102 makes five events, while the changed A100 is updated in place and keeps
        // the first row.
        Phone.waitFor(() -> events().size() == 5);
        assertEquals(moved, events().get(0));
        // With _id order this holds Next Sample, Next Dose and the A102 Dr. Moreau event.
        List<String> kept = events().subList(2, 5);

        // Two appointments of the section go in one refresh and a new one comes; the others stay.
        String added = "appointment|A103|2027-02-17T08:00 EST|30|Dr. Moreau|Main clinic, room 5|1|B";
        Phone.edit(changed + "\n", "");
        Phone.edit("appointment|A101|2027-01-05T14:00 EST|45|Dr. Lindqvist|Main clinic, room 3|2|X", added);
        MainActivityTest.menu(activity, R.id.action_refresh);
        Phone.waitFor(() -> events().size() == 4);
        assertEquals(kept, events().subList(0, 3));
        assertEquals("1 | Dr. Moreau", events().get(2).substring(0, 14));

        // The section comes back empty: both stored appointments go.
        Phone.edit("appointment|A102|2027-02-10T08:00 EST|30|Dr. Moreau|Main clinic, room 5|1|B\n" + added + "\n", "");
        MainActivityTest.menu(activity, R.id.action_refresh);
        Phone.waitFor(() -> events().size() == 2);
        assertEquals(kept.subList(0, 2), events());

        // Deregistering deletes the calendar, and with it every event and reminder.
        MainActivityTest.menu(activity, R.id.action_deregister);
        Phone.waitFor(() -> table("calendars", "_id").isEmpty());
        assertEquals(Arrays.asList(), table("events", "_id"));
        assertEquals(Arrays.asList(), table("reminders", "_id"));
    }
}
