// Stand-in for the phone's calendar provider (authority com.android.calendar), part of the device,
// which Robolectric lacks: the calendars, events and reminders tables on SQLite, with the
// CalendarContract columns the app writes and reads. Runs and tests register it with
// Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
// The database lives in memory, or in the file that the system property calendar.db names.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/**
 * The phone's own calendar provider refuses callers that lack READ_CALENDAR or WRITE_CALENDAR, but
 * no method here checks any permission, so granting or withholding them changes nothing at this
 * level.
 */
public class CalendarProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        String file = System.getProperty("calendar.db");
        db = file == null ? SQLiteDatabase.create(null) : SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.NAME + " TEXT, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_COLOR + " INTEGER, "
                + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, " + Calendars.OWNER_ACCOUNT + " TEXT, "
                + Calendars.SYNC_EVENTS + " INTEGER, " + Calendars.IS_PRIMARY + " INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                + Events.EVENT_LOCATION + " TEXT, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                + Events.ALL_DAY + " INTEGER, " + Events.HAS_ALARM + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT, "
                + Events.DELETED + " INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, " + Reminders.METHOD + " INTEGER)");
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        // A deleted calendar takes its events with it, and a deleted event its reminders.
        db.delete("events", Events.CALENDAR_ID + " NOT IN (SELECT _id FROM calendars)", null);
        db.delete("reminders", Reminders.EVENT_ID + " NOT IN (SELECT _id FROM events)", null);
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the phone's calendar provider returns MIME types for
        // its event and reminder URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    // content://com.android.calendar/<table>[/<row id>]
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }
}
