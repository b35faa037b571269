package com.belmeza.catcconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import clinic.ClinicServer;
import device.CalendarProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the clinic server replacement, started once and pointed at before CATCClient is
 * first used, with a fresh copy of its data file for each test; a phone with an id and the
 * calendar provider stand-in; and the main looper driven until the app has done its work.
 */
public class Phone {

    public static final String DEVICE_ID = "test-phone";
    public static Path data;
    private static ClinicServer server;

    public static ClinicServer start(boolean calendarPermissions) throws IOException {
        if (server == null) {
            data = Files.createTempFile("patients", ".txt");
            server = ClinicServer.start(0, data);
            System.setProperty("catcconnect.end_point", server.url());
        }
        Files.copy(Paths.get("stubs/server/patients.txt"), data, StandardCopyOption.REPLACE_EXISTING);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        if (calendarPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        }
        return server;
    }

    /** Replaces text in the server's data file, as a clinic editing it would. */
    public static void edit(String from, String to) throws IOException {
        Files.writeString(data, Files.readString(data).replace(from, to));
    }

    public static String error(Activity activity, int textLayout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(textLayout)).getError();
        return error == null ? null : error.toString();
    }

    /** Types the details into the registration screen. */
    public static void fill(Activity activity, String firstName, String lastName, String healthCard,
                            String year, String month, String day) {
        ((EditText) activity.findViewById(R.id.editTextFirstName)).setText(firstName);
        ((EditText) activity.findViewById(R.id.editTextLastName)).setText(lastName);
        ((EditText) activity.findViewById(R.id.editTextHealthCard)).setText(healthCard);
        select(activity, R.id.spinnerYear, year);
        select(activity, R.id.spinnerMonth, month);
        select(activity, R.id.spinnerDay, day);
    }

    public static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    /**
     * Registers the data file's first patient on this phone with the server and returns the
     * security token the server printed on its console.
     */
    public static String register() {
        Map<String, String> map = new HashMap<>();
        map.put("deviceId", DEVICE_ID);
        map.put("firstName", "Marie");
        map.put("lastName", "Tremblay");
        map.put("healthCard", "1234567890");
        map.put("dateofBirth", "1985-4-9");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CATCClient.getInstance().register(map).blockingFirst();
        } finally {
            System.setOut(console);
        }
        return printed.toString().trim().replaceAll("(?s).*: ", "");
    }

    public static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void select(Activity activity, int spinnerId, String text) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
            }
        }
    }

    /** Runs the main looper until the condition holds, while the app's requests are answered. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("The app did not get there in time");
    }
}
