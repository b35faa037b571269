/*
 * Manages one local calendar for the app in the Android calendar provider and mirrors the app's
 * appointment, sample and dose entries into it as events. Every event method first resolves the
 * calendar through getCATCCalendar, which looks it up by account name and type and creates it when
 * absent, so callers never handle calendar IDs themselves. addEvent and updateEvent build the same
 * event fields from an Entry; addEvent can also add one alert reminder, and updateEvent rewrites
 * an existing event by its stored ID. Failure, missing permission or no match is reported as -1
 * instead of an exception.
 */
package com.belmeza.catcconnect.adapter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.belmeza.catcconnect.model.Config;
import com.belmeza.catcconnect.model.Entry;
import com.belmeza.catcconnect.values.Globals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarAdapter {
    private static final String MY_ACCOUNT_NAME = "CATC Connect";
    private static final String TAG = CalendarAdapter.class.getSimpleName();

    public static final String CALENDAR_URI = getCalendarUri();
    public static final String EVENTS_URI = CALENDAR_URI+"events";
    public static final String REMINDERS_URI = CALENDAR_URI +"reminders";

     private static String getCalendarUri() {
        Uri calendars = Uri.parse("content://calendar/");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            calendars = Uri.parse("content://com.android.calendar/");
        }

        return calendars.toString();
    }

    /**
     * Needs WRITE_CALENDAR and returns the new calendar's ID or -1; the name, display name and
     * owner all use MY_ACCOUNT_NAME, which is what getCalendarId later matches on.
     */
    private static long addCATCCalendar(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) return -1;
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put( CalendarContract.Calendars.ACCOUNT_NAME, MY_ACCOUNT_NAME );
            contentValues.put( CalendarContract.Calendars.ACCOUNT_TYPE,  CalendarContract.ACCOUNT_TYPE_LOCAL);
            contentValues.put( CalendarContract.Calendars.NAME,  MY_ACCOUNT_NAME );
            contentValues.put( CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,  MY_ACCOUNT_NAME );
            contentValues.put( CalendarContract.Calendars.CALENDAR_COLOR, Color.RED );
            contentValues.put( CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER );
            contentValues.put( CalendarContract.Calendars.OWNER_ACCOUNT, MY_ACCOUNT_NAME );
            contentValues.put( CalendarContract.Calendars.SYNC_EVENTS, 1);

            // Calendars can only be created by a sync adapter, so the insert is made as one
            Uri targetUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter( CalendarContract.Calendars.ACCOUNT_NAME, MY_ACCOUNT_NAME )
                    .appendQueryParameter( CalendarContract.Calendars.ACCOUNT_TYPE,  CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();

            Uri result = activity.getContentResolver().insert(targetUri, contentValues);


            // The provider returns the new row's URI, whose last segment is the numeric ID; a null
            // result makes this line throw, and the catch below turns that into -1.
            return Long.parseLong(result.getLastPathSegment());
        } catch ( Exception ex ) {
           System.out.println("add calendar exception: "+ex);
        }

        return -1;
    }

    /**
     * Returns the new event ID, or -1 when READ_CALENDAR is missing or the calendar cannot be
     * found or created; the field-building steps are repeated in updateEvent, so a change to one
     * must be made in both.
     */
    public static long addEvent(Activity activity, Entry m, boolean isAddReminder ) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) return -1;

        long calId = CalendarAdapter.getCATCCalendar(activity);
        if(calId == -1){
            return -1;
        }

        String []messages =  new String[]{
                "Your Next Appointment is with %s",
                "You are required to submit a Sample",
                "Your next Dose"
        };
        String title = m.getProvider();
        String description = String.format(messages[0],  m.getProvider());
        // Appointments carry a time and zone, so they are parsed with the full pattern; every
        // other item type is re-parsed below from the date alone.
        long startTime = Globals.convertDateToMillis(m.getDatetime(), "yyyy-MM-dd HH:mm z");
        // Items other than Next Sample and Next Dose take the item name as title but keep the
        // appointment description with the provider filled in.
        if(!"Next Appointment".equals(m.getItem())){
            title = m.getItem();
            startTime = Globals.convertDateToMillis(m.getDatetime(), "yyyy-MM-dd");

            if("Next Sample".equals(m.getItem())){
                description = String.format(messages[1]);
            }
            else if("Next Dose".equals(m.getItem())){
                description = String.format(messages[2]);
            }
        }

        // The current-time value is always overwritten by one of the two branches below.
        long endTime = System.currentTimeMillis();
        if(m.getDuration() > 0){
            endTime = Globals.addMinutesToMillis(m.getDuration(),startTime);
        }
        else{
            // With no positive duration the event spans one day, for example start plus 86,400,000
            // ms, and ALL_DAY is set to 1 below to match.
            endTime = startTime + TimeUnit.DAYS.toMillis(1);
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID,calId);
        // Status "X" marks a missed entry, so its title gets the " (Missed)" suffix.
        values.put(CalendarContract.Events.TITLE, "X".equals(m.getStatus()) ? title + " (Missed)" : title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, m.getPlace());
        values.put(CalendarContract.Events.DTSTART,startTime);
        values.put(CalendarContract.Events.DTEND,endTime);
        values.put(CalendarContract.Events.ALL_DAY, m.getDuration() > 0 ? 0 : 1); // 0 for false, 1 for true
        values.put(CalendarContract.Events.HAS_ALARM,1); // 0 for false, 1 for true
        String timeZone = TimeZone.getDefault().getID();
        values.put(CalendarContract.Events.EVENT_TIMEZONE,timeZone);

        Uri resultUri = activity.getApplicationContext().getContentResolver().insert(Uri.parse(EVENTS_URI), values);

        // The inserted event's URI ends in its ID, which the reminder row needs and which is
        // returned to the caller for later updates and deletes.
        long eventId = Long.parseLong(resultUri.getLastPathSegment());

       if(isAddReminder) {
            ContentValues eventReminders = new ContentValues();

            eventReminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
            // The reminder lead time defaults to the appointment setting and is replaced for
            // samples and doses; it is given in minutes before the event start.
            int minutes = Config.getAppointmentAlertShort();
            if ("Next Sample".equals(m.getItem())) {
                minutes = Config.getSampleAlertShort();
            } else if ("Next Dose".equals(m.getItem())) {
                minutes = Config.getDoseAlertShort();
            }

            eventReminders.put(CalendarContract.Reminders.MINUTES, minutes);
            eventReminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

            activity.getApplicationContext().getContentResolver().insert(Uri.parse(REMINDERS_URI), eventReminders);
        }
            return eventId;
    }

    /**
     * Returns the _ID of the first calendar whose account name and type match this app's local
     * account, or -1 when none matches or READ_CALENDAR is missing; _ID is column 0 because it
     * comes first in the projection.
     */
    public static long getCalendarId(Activity activity) {
        String[] projection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.IS_PRIMARY
        };

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("TODO:","Consider calling");
            return -1;
        }
        String[] whereCalendarArgs = {MY_ACCOUNT_NAME,  CalendarContract.ACCOUNT_TYPE_LOCAL};
        Cursor c = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                projection,
                CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ",
                whereCalendarArgs,
                null);

         if (c.moveToFirst()) {
             long calId = c.getLong(0);
             c.close();
             return calId;
        }

        if(c != null) c.close();
        return -1;
    }

    /**
     * Find-or-create entry point: an existing calendar ID is reused, otherwise addCATCCalendar
     * makes one, which also needs WRITE_CALENDAR; an ID of 0 is treated like no match and leads to
     * creation.
     */
    public static long getCATCCalendar(Activity activity){

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {

            return -1;
        }

        long calId = getCalendarId(activity);

        if ( calId > 0) return calId;

        return  addCATCCalendar(activity);
    }

    /**
     * Returns 1 after the delete call, -1 on missing WRITE_CALENDAR or failure; because the ID
     * comes from getCATCCalendar, a calendar that does not exist yet is created and then deleted.
     */
    public static long deleteCATCCalendar(Activity activity){

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {

            return -1;
        }

        long calId = getCATCCalendar(activity);
        if(calId == -1) return calId;

        try {
            Uri calUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calId);
            activity.getContentResolver().delete(calUri, null, null);

            return 1;

        } catch (Exception e) {
            Log.d(TAG,e.toString());
        }

        return -1;
    }

    /**
     * Returns the given ID only when exactly one event with that ID exists in this app's calendar
     * and it is not flagged deleted; otherwise -1, which lets callers tell whether a stored event
     * is still present.
     */
    public static long getEvent(Activity activity,long id) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) return -1;

        long calId = CalendarAdapter.getCATCCalendar(activity);
        if(calId == -1){
            return -1;
        }

        Cursor cursor = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
         null,CalendarContract.Events.CALENDAR_ID +"=? and "+CalendarContract.Events._ID+"=?",
                new String[]{String.valueOf(calId),String.valueOf(id)}, null);

        if(cursor != null && cursor.getCount() ==1 ) {
            if (cursor.moveToFirst()) {
                // The provider can keep rows flagged DELETED until they are synced, so such rows
                // are counted as absent.
                String isDeleted = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DELETED));
                if(!TextUtils.equals(isDeleted,"1")) {
                    long eventId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));
                    cursor.close();
                    return eventId;
                }
            }
        }
        if(cursor != null) cursor.close();

        return -1;
    }


    /**
     * Rewrites the event whose ID is stored in the Entry with freshly built fields and returns the
     * number of rows changed, or -1 on missing permission or calendar.
     */
    public static int updateEvent(Activity activity,Entry m) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) return -1;

        long calId = CalendarAdapter.getCATCCalendar(activity);
        if(calId == -1){
            return -1;
        }

        String []messages =  new String[]{
                "Your Next Appointment is with %s",
                "You are required to submit a Sample",
                "Your next Dose"
        };
        String title = m.getProvider();
        String description = String.format(messages[0],  m.getProvider());
        long startTime = Globals.convertDateToMillis(m.getDatetime(), "yyyy-MM-dd HH:mm z");
        if(!"Next Appointment".equals(m.getItem())){
            title = m.getItem();
            startTime = Globals.convertDateToMillis(m.getDatetime(), "yyyy-MM-dd");

            if("Next Sample".equals(m.getItem())){
                description = String.format(messages[1]);
            }
            else if("Next Dose".equals(m.getItem())){
                description = String.format(messages[2]);
            }
        }

        long endTime = System.currentTimeMillis();
        if(m.getDuration() > 0){
            endTime = Globals.addMinutesToMillis(m.getDuration(),startTime);
        }
        else{
            endTime = startTime + TimeUnit.DAYS.toMillis(1);
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID,calId);
        values.put(CalendarContract.Events.TITLE, "X".equals(m.getStatus()) ? title + " (Missed)" : title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, m.getPlace());
        values.put(CalendarContract.Events.DTSTART,startTime);
        values.put(CalendarContract.Events.DTEND,endTime);
        values.put(CalendarContract.Events.ALL_DAY, m.getDuration() > 0 ? 0 : 1); // 0 for false, 1 for true
        // Unlike addEvent, a missed entry turns its alarm flag off so no reminder fires for it.
        values.put(CalendarContract.Events.HAS_ALARM, "X".equals(m.getStatus()) ? 0 : 1); // 0 for false, 1 for true
        String timeZone = TimeZone.getDefault().getID();
        values.put(CalendarContract.Events.EVENT_TIMEZONE,timeZone);

        // Only the event ID is matched here, while deleteEvent also matches the calendar ID.
        String SELECTION = "_id =? ";
        String[] SELECTION_ARGS = {Long.toString(m.getEventId())};

        return activity.getApplicationContext().getContentResolver().update(Uri.parse(EVENTS_URI), values,  SELECTION, SELECTION_ARGS);
    }


    /**
     * Deletes at most the event with this ID inside the app's calendar, so events in other
     * calendars are left alone; the ID is turned to text with String.valueOf, so any element type
     * whose text form is the numeric ID works. Returns rows deleted or -1.
     */
    private static long deleteEvent(Activity activity, Object id ) {
        long calId = CalendarAdapter.getCATCCalendar(activity);
        if(calId == -1){
            return -1;
        }

        return activity.getApplicationContext().getContentResolver().delete(Uri.parse(EVENTS_URI), "calendar_id =? and _id =?",
                new String[]{String.valueOf(calId),String.valueOf(id)});
    }

    /**
     * A null list does nothing; each element is deleted in turn and the per-event results are
     * discarded.
     */
    public static void deleteEvents(Activity activity,List list) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) return;

        if(list == null) return;
        for (Object id : list) {
            deleteEvent(activity,id);
        }
    }

    /**
     * Collects the device accounts keyed by account name, so accounts sharing a name keep only the
     * last one seen, and prints each pair to standard output.
     */
    public static void readAccounts(Activity activity){
        AccountManager accountManager = AccountManager.get(activity);

        Map<String, Account> emails = new HashMap<String, Account>();
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            emails.put(account.name, account);
        }
        // output key:value pairs to console
        for (Map.Entry<String, Account> entry : emails.entrySet()) {
            System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
        }
    }

}
