/*
 * Shows the server's appointments, samples, doses and notices as a list, and lets the user refresh
 * it, read an entry's details or deregister. onCreate wires the list's click listener, shows the
 * saved refresh time, asks for the calendar permissions when they are missing and calls refresh.
 * refresh and deregister send getRequestMap's parameters through CATCClient on the io scheduler
 * and deliver the replies on the main thread. Their subscriptions are held in compositeDisposable
 * until onDestroy. handleResult replaces the shared items list and the adapter together, so list
 * positions always index items.
 */
package com.belmeza.catcconnect.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belmeza.catcconnect.BuildConfig;
import com.belmeza.catcconnect.CATCClient;
import com.belmeza.catcconnect.R;
import com.belmeza.catcconnect.adapter.CalendarAdapter;
import com.belmeza.catcconnect.adapter.EntryAdapter;
import com.belmeza.catcconnect.adapter.JSONAdapter;
import com.belmeza.catcconnect.model.Device;
import com.belmeza.catcconnect.model.Entry;
import com.belmeza.catcconnect.model.Item;
import com.belmeza.catcconnect.model.Preference;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.HttpException;

/**
 * Main screen. It lists the appointments, samples, doses and notices from the server, which
 * JSONAdapter also writes into the app's calendar. The Menu button of the toolbar opens a menu of
 * Refresh, Help, About and Deregister.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Matched in onRequestPermissionsResult, so only the answer to this request triggers a second
     * refresh.
     */
    private static final int CALENDAR_PERMISSION_REQUEST = 1;
    /**
     * Both permissions must be granted; hasCalendarPermissions checks each, and one missing counts
     * as not granted.
     */
    private static final String[] CALENDAR_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR
    };

    /**
     * Always this activity; the preference calls use its application context.
     */
    private Context c = this;
    /**
     * Created in onCreate before the first refresh, since refresh and deregister add to it;
     * onDestroy clears it so the subscriptions are disposed with the screen.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * The content frame that every snackbar is attached to; set in onCreate before anything can
     * call showSnackbar.
     */
    private View rootView;
    /**
     * Rows in display order, section headers included; the click listener looks rows up by
     * position here, so it must be the same list the adapter shows.
     */
    private ArrayList<Item> items = new ArrayList<>();

    /**
     * Does nothing but warn while offline; otherwise the saved data is cleared only after the
     * server answers with a success code.
     */
    private void deregister() {
        if (!Device.isConnected(c)) {
            showSnackbar("Your device is offline, please check Wi-Fi and mobile data", R.color.error);
            return;
        }

        // The request runs on the io scheduler and the reply is handled on the main thread,
        // because the handler touches views and starts an activity.
        compositeDisposable.add(CATCClient.getInstance().deregister(getRequestMap())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String response) {
                        // Any other code, including a null one, since "00000".equals(null) is
                        // false, keeps the token, the calendar and the screen as they are.
                        if (!"00000".equals(JSONAdapter.getErrorCode(response))) {
                            showSnackbar("Unknown Error", R.color.error);
                            return;
                        }

                        // The personal data goes with the registration: the calendar, the token
                        // and the records of the calendar events.
                        CalendarAdapter.deleteCATCCalendar(MainActivity.this);
                        // Removing last_refresh means a later registration starts without the old
                        // refresh time.
                        for (String key : new String[]{"token", "appointments", "sample", "doses", "last_refresh"}) {
                            Preference.removePreference(c.getApplicationContext(), key);
                        }
                        // state is kept as a string like every other preference.
                        Preference.savePreference(c.getApplicationContext(), "state", "0");
                        Intent intent = new Intent(MainActivity.this, RegisterPageActivity.class);
                        startActivity(intent);
                        // Finishing keeps Back from returning to a list whose token has just been
                        // removed.
                        finish();
                    }
                }, new MainActivityErrorConsumer(this)));
    }

    /**
     * Shared by getAlerts and deregister; loadPreference gives null when no token is saved, and
     * that null goes into the map as is.
     */
    private Map<String, String> getRequestMap() {
        Map<String, String> map = new HashMap<>();
        map.put("appVersion", BuildConfig.APP_VERSION);
        map.put("deviceId", Device.getAndroidID(getApplicationContext()));
        map.put("securityToken", Preference.loadPreference(c.getApplicationContext(), "token"));
        return map;
    }

    /**
     * Shows the same messages as the other screens' onError.
     */
    public void handleError(Throwable e) {
        // The stack trace and log line are written for every failure, before the message is
        // chosen.
        e.printStackTrace();
        Log.d(TAG, "In handleError()");

        // HttpException is tested first and shows the HTTP status, for example a 500 reply gives
        // "HttpException:  500", with two spaces as written.
        if (e instanceof HttpException) {
            showSnackbar("HttpException:  " + ((HttpException) e).code(), R.color.error);
        } else if (e instanceof SocketTimeoutException) {
            showSnackbar("Timed out", R.color.error);
        } else {
            showSnackbar("Network error", R.color.error);
        }
    }

    /**
     * JSONAdapter.JSON turns the reply into rows; a null result leaves the old list and the old
     * refresh time on screen.
     */
    public void handleResult(String result) {
        ArrayList<Item> entries = JSONAdapter.JSON(this, result);
        if (entries == null) {
            showSnackbar("Unknown Error", R.color.error);
            return;
        }

        // items is replaced before the new adapter is set, so a click always indexes the list
        // being shown.
        items = entries;
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new EntryAdapter(this, items));

        // The time is saved only after a reply that parsed, and it is formatted with the device's
        // default date-time style.
        Preference.savePreference(c.getApplicationContext(), "last_refresh",
                DateFormat.getDateTimeInstance().format(new Date()));
        showLastRefresh();
    }

    /**
     * Returns false at the first permission not granted and true only when every permission is
     * granted.
     */
    private boolean hasCalendarPermissions() {
        for (String permission : CALENDAR_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for the four handled items and false for any other id, telling PopupMenu the
     * click was not handled.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                return true;
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.action_about:
                // The dialog shows VERSION_NAME, while the requests send APP_VERSION.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage("Version " + BuildConfig.VERSION_NAME)
                        .setPositiveButton("OK", null)
                        .show();
                return true;
            case R.id.action_deregister:
                deregister();
                return true;
            default:
                return false;
        }
    }

    /**
     * Called from onCreate, from the Refresh item and after the calendar permissions are granted;
     * offline, it only shows the warning.
     */
    private void refresh() {
        if (!Device.isConnected(c)) {
            showSnackbar("Your device is offline, please check Wi-Fi and mobile data", R.color.error);
            return;
        }

        compositeDisposable.add(CATCClient.getInstance().getAlerts(getRequestMap())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MainActivityStringConsumer(this), new MainActivityErrorConsumer(this)));
    }

    /**
     * The details an entry has, one per line, under its item name.
     */
    private void showDetails(Entry entry) {
        // Each pair is a label and a value, and a null value drops the line. A duration of 45
        // gives "Duration: 45 minutes", while 0 or less gives no line. Status "X" gives Missed,
        // "C" gives Cancelled, and any other status gives no line. trim removes the last newline.
        StringBuilder details = new StringBuilder();
        String[][] lines = {
                {"Provider", entry.getProvider()},
                {"Date and time", entry.getDatetime()},
                {"Duration", entry.getDuration() > 0 ? entry.getDuration() + " minutes" : null},
                {"Place", entry.getPlace()},
                {"Status", "X".equals(entry.getStatus()) ? "Missed" : "C".equals(entry.getStatus()) ? "Cancelled" : null}
        };
        for (String[] line : lines) {
            if (line[1] != null) {
                details.append(line[0]).append(": ").append(line[1]).append('\n');
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(entry.getItem())
                .setMessage(details.toString().trim())
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * The preference is null before the first successful refresh and after deregistering; the
     * label then keeps its layout text.
     */
    private void showLastRefresh() {
        String lastRefresh = Preference.loadPreference(c.getApplicationContext(), "last_refresh");
        if (lastRefresh != null) {
            ((TextView) findViewById(R.id.lastRefresh)).setText("Last refreshed: " + lastRefresh);
        }
    }

    /**
     * Builds a new popup beside the given view each time it is called.
     */
    public void showMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.inflate(R.menu.menu_main);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItemSelected(item);
            }
        });
        popupMenu.show();
    }

    /**
     * color is a resource id, resolved against this context; "Action" has no listener, so tapping
     * it only dismisses.
     */
    private void showSnackbar(String text, int color) {
        Snackbar snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).setAction("Action", null);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(c, color));
        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before refresh, because an offline refresh shows a snackbar right away.
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        compositeDisposable = new CompositeDisposable();

        ListView listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Section headers do nothing; any other row is cast to Entry, so every non-section
                // row in items must be an Entry.
                Item item = items.get(position);
                if (!item.isSection()) {
                    showDetails((Entry) item);
                }
            }
        });

        // Shows the saved time before the new refresh finishes.
        showLastRefresh();

        // The list shows without the calendar permissions; once they are granted the refresh
        // runs again and fills the calendar.
        if (!hasCalendarPermissions()) {
            // The request does not block; refresh below runs either way, and the list can load
            // without calendar access.
            ActivityCompat.requestPermissions(this, CALENDAR_PERMISSIONS, CALENDAR_PERMISSION_REQUEST);
        }
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes every pending request, so no callback reaches views after the screen is
        // gone.
        compositeDisposable.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or a different request code, leaves the list as it was.
        if (requestCode == CALENDAR_PERMISSION_REQUEST && hasCalendarPermissions()) {
            refresh();
        }
    }
}
