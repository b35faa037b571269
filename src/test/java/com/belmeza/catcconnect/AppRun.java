/*
 * Plays the app from LaunchActivity to the screen it reaches and prints that screen, then takes at
 * most one step chosen by system properties and prints again. The saved preferences are loaded
 * from a file before the launch and written back after the step. follow waits on Phone.next for
 * the activity that was started and sets it up fresh. print first settles the main looper, so the
 * queued replies are shown. On the main screen print also reads the rows, the refresh label and
 * the calendar events.
 */
package com.belmeza.catcconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belmeza.catcconnect.activity.AuthenticationPageActivity;
import com.belmeza.catcconnect.activity.LaunchActivity;
import com.belmeza.catcconnect.activity.MainActivity;
import com.belmeza.catcconnect.activity.RegisterPageActivity;
import com.belmeza.catcconnect.model.Preference;

import device.CalendarProvider;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric as a user would, from LaunchActivity, and prints what each screen
 * shows. A run takes at most one step on the screen it opens: -Dregister=first,last,card,year,month,day
 * on registration, -Dtoken=... on authentication, -Dtap=row or -Dmenu=Refresh|Help|About|Deregister
 * on the main screen. The phone, its saved preferences and its calendar, stays in target/phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /**
     * Kept between runs, so a later run starts from the state the last one left.
     */
    private static final File PHONE = new File("target/phone");
    /**
     * A Properties file holding every saved preference as a string.
     */
    private static final File PREFERENCES = new File(PHONE, "preferences.properties");

    /**
     * Waits until the activity has started another one, then builds that one with setupActivity,
     * since Robolectric does not start it on its own.
     */
    private static Activity follow(Activity activity) throws Exception {
        Class<?> next = Phone.waitFor(() -> Phone.next(activity));
        return Robolectric.setupActivity(next.asSubclass(Activity.class));
    }

    /**
     * Prints a snackbar message only when there is one; on the main screen it also prints each
     * row, the refresh label and the calendar events ordered by start time.
     */
    private static void print(Activity screen) throws Exception {
        settle();
        System.out.println("== " + screen.getClass().getSimpleName());
        if (Phone.snackbar(screen) != null) {
            System.out.println("Message: " + Phone.snackbar(screen));
        }
        if (screen instanceof MainActivity) {
            for (String row : MainActivityTest.rows((MainActivity) screen)) {
                System.out.println("  " + row);
            }
            System.out.println(((TextView) screen.findViewById(R.id.lastRefresh)).getText());
            Cursor events = screen.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{"title", "dtstart", "allDay"}, null, null, "dtstart");
            while (events.moveToNext()) {
                System.out.println("Calendar: " + events.getString(0) + " on " + new Date(events.getLong(1))
                        + (events.getInt(2) == 1 ? " (all day)" : ""));
            }
            events.close();
        }
    }

    /** Lets the app finish its requests. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of running the main looper with a 40 ms pause between them give replies
        // from background threads about two seconds to arrive and run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    @Test
    public void run() throws Exception {
        PHONE.mkdirs();
        // Set before the calendar provider is registered below.
        System.setProperty("calendar.db", new File(PHONE, "calendar.db").getAbsolutePath());
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so each run sends the same deviceId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "run-phone");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Granted before any screen opens, so MainActivity asks nothing and its first refresh can
        // write to the calendar.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Properties saved = new Properties();
        if (PREFERENCES.exists()) {
            try (FileReader reader = new FileReader(PREFERENCES)) {
                saved.load(reader);
            }
        }
        // Restored before LaunchActivity starts, so it sees the last run's token and state.
        for (String key : saved.stringPropertyNames()) {
            Preference.savePreference(app, key, saved.getProperty(key));
        }

        System.out.println("App server: " + BuildConfig.END_POINT);
        Activity screen = Robolectric.setupActivity(LaunchActivity.class);
        // Three seconds of looper time let the launch screen move on before follow waits for the
        // next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        screen = follow(screen);
        print(screen);

        if (screen instanceof RegisterPageActivity && System.getProperty("register") != null) {
            // Six comma-separated values in the order the class comment gives; fewer than six
            // throws at the index.
            String[] details = System.getProperty("register").split(",");
            Phone.fill(screen, details[0], details[1], details[2], details[3], details[4], details[5]);
            screen.findViewById(R.id.buttonRegister).performClick();
            print(screen);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                // The dialog's text is read from its textView1 view before its positive button is
                // pressed.
                System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.textView1)).getText());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                print(follow(screen));
            }
        } else if (screen instanceof AuthenticationPageActivity && System.getProperty("token") != null) {
            ((EditText) screen.findViewById(R.id.editTextSecurityToken)).setText(System.getProperty("token"));
            screen.findViewById(R.id.buttonLogIn).performClick();
            print(screen);
            // Two seconds of looper time, then the next screen is followed only if the log-in
            // saved state "2".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            if ("2".equals(Preference.loadPreference(app, "state"))) {
                print(follow(screen));
            }
        } else if (screen instanceof MainActivity && System.getProperty("tap") != null) {
            ListView listView = screen.findViewById(R.id.listView);
            int row = Integer.parseInt(System.getProperty("tap"));
            // The row number counts section headers too, and is passed as both the position and
            // the id.
            listView.performItemClick(null, row, row);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Details of " + shadowOf(dialog).getTitle() + ":\n" + shadowOf(dialog).getMessage());
        } else if (screen instanceof MainActivity && System.getProperty("menu") != null) {
            // The menu name is lower-cased into an id name, so Refresh looks up action_refresh; an
            // unknown name gives 0.
            int item = screen.getResources().getIdentifier("action_" + System.getProperty("menu").toLowerCase(), "id", screen.getPackageName());
            MainActivityTest.menu((MainActivity) screen, item);
            settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            }
            // When no other activity was started, as with Refresh or About, the same screen is
            // printed again.
            Class<?> next = Phone.next(screen);
            print(next == null ? screen : Robolectric.setupActivity(next.asSubclass(Activity.class)));
        }

        saved.clear();
        // Every preference the run left, including ones it added or changed, replaces the old file
        // contents.
        for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(app).getAll().entrySet()) {
            saved.setProperty(entry.getKey(), entry.getValue().toString());
        }
        try (FileWriter writer = new FileWriter(PREFERENCES)) {
            saved.store(writer, "The phone's saved preferences");
        }
    }
}
