/*
 * Robolectric checks of calls the app offers but does not use: the help request against the local
 * server, the JSONAdapter readers of error codes and reply maps, the local event records kept as a
 * JSON array, and CalendarAdapter.readAccounts, which prints the phone's accounts to standard
 * output.
 */
package com.belmeza.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.belmeza.catcconnect.adapter.CalendarAdapter;
import com.belmeza.catcconnect.adapter.JSONAdapter;
import com.belmeza.catcconnect.model.Entry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The public calls that nothing in the app calls yet.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Test
    public void helpReturnsTheClinicsHelpText() throws Exception {
        Phone.start(false);
        // Help needs no device id or token, and the server puts the clinic's help text in
        // errorMessage with code 00000.
        String reply = CATCClient.getInstance().help(new HashMap<String, String>()).blockingFirst();
        assertEquals("00000", JSONAdapter.getErrorCode(reply));
        assertEquals("Call the clinic at 555-0100 on weekdays from 8 to 4 for help with this app.", JSONAdapter.getErrorMessage(reply));
    }

    @Test
    public void responseAndMapReadTheErrorThenTheResultOrEveryElement() throws Exception {
        String error = "{\"response\":{\"error\":{\"errorCode\":\"00405\",\"errorMessage\":\"Not valid\"}}}";
        String result = "{\"response\":{\"result\":{\"errorCode\":\"00000\"}}}";
        String array = "{\"response\":[{\"errorCode\":\"00300\",\"a\":1},{\"errorCode\":\"00000\",\"b\":2}]}";
        // getResponse takes the error's code when there is one and otherwise the result's.
        assertEquals("00405", JSONAdapter.getResponse(error));
        assertEquals("00000", JSONAdapter.getResponse(result));
        // Of the array elements' codes, 00300 and 00000, the second is the one returned.
        assertEquals("00000", JSONAdapter.getResponse(array));

        assertEquals("Not valid", JSONAdapter.getMap(error).get("errorMessage"));
        Map<String, Object> merged = JSONAdapter.getMap(array);
        // Keys of later elements replace earlier ones, so errorCode is 00000. Keys found in only
        // one element are kept, and the number 1 comes back as the string "1".
        assertEquals("00000", merged.get("errorCode"));
        assertEquals("1", merged.get("a"));
        // A null reply gives an empty map, not an exception.
        assertTrue(JSONAdapter.getMap(null).isEmpty());
    }

    @Test
    public void localEventRecordsAreAppendedAndUpdated() throws Exception {
        Entry entry = new Entry("A100", "Next Appointment", null, null, 30, null, 0, "3", 7, null);
        String records = JSONAdapter.appendLocalEvent("[]", entry);
        // The record keeps only the entry's id, its version "3" and the calendar event id 7.
        assertEquals("[{\"id\":\"A100\",\"version\":\"3\",\"event\":7}]", records);

        entry.setEventId(9);
        // The record with the same id has its event id replaced in place, not appended as a second
        // record.
        assertEquals("[{\"id\":\"A100\",\"version\":\"3\",\"event\":9}]", JSONAdapter.updateLocalEvent(records, entry));
    }

    @Test
    public void readAccountsPrintsThePhonesAccounts() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        shadowOf(AccountManager.get(activity)).addAccount(new Account("patient@example.org", "com.example"));
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // readAccounts writes to System.out, so the output is captured and the console restored
        // even if the call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CalendarAdapter.readAccounts(activity);
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("key = patient@example.org"));
    }
}
