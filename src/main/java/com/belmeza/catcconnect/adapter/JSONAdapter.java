/*
 * Turns the server's schedule JSON into a flat display list of section headers and entries, and
 * keeps the device calendar and a stored record for each category in step with it. For
 * appointments, samples and doses, JSON compares each item with the record saved on the previous
 * run, which holds id, version and calendar event id for each item. It adds or updates calendar
 * events through CalendarAdapter, deletes events whose ids have left the response, and then
 * rewrites the record with makeJsonObject; checkIfExists, getSavedLocalEvents and
 * findObsoleteLocalEvents only read that record. Stored records are consulted and kept only while
 * WRITE_CALENDAR is granted. The remaining static methods read error codes, messages and key/value
 * maps out of server response strings.
 */
package com.belmeza.catcconnect.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.belmeza.catcconnect.model.Entry;
import com.belmeza.catcconnect.model.Item;
import com.belmeza.catcconnect.model.Preference;
import com.belmeza.catcconnect.model.Section;
import com.belmeza.catcconnect.values.Globals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAdapter {


    /*
    * JSON parser for the app
    * */
    public static ArrayList<Item> JSON(Activity activity, String json) {
        // The list interleaves Section headers and Entry rows in a fixed order: APPOINTMENTS,
        // SAMPLES, DOSES, NOTICES. Any JSONException returns null instead, but calendar and
        // preference changes made before the failure stay in place.
        ArrayList<Item> entries = new ArrayList<>();
        String errorCode;
        JSONArray appointments;
        JSONArray samples;
        JSONArray doses;
        JSONArray notices;
        JSONObject jsonobject;
        JSONObject appt;
        JSONObject sam;
        JSONObject dos;
        JSONObject msg;

        // These lists collect entries only when WRITE_CALENDAR is granted. Each becomes the new
        // stored record for its category and also the set of ids still in use when obsolete
        // calendar events are looked for.
        ArrayList<Item> cal_appointments = new ArrayList<>();
        ArrayList<Item> cal_samples = new ArrayList<>();
        ArrayList<Item> cal_doses = new ArrayList<>();

        // The index matches the category: 0 appointments, 1 samples, 2 doses, the same number
        // passed as Entry's seventh argument.
        String[] types = {"Next Appointment", "Next Sample", "Next Dose"};

        // Retrieve JSON objects
        try {
            String id, duration, datetime, careProvider, version, status, location, current_data;
            jsonobject = new JSONObject(json);
            // All four arrays are read before any work starts, so a response lacking any one of
            // these keys throws here and returns null with no calendar or preference change yet
            // made.
            appointments = jsonobject.getJSONArray("appointments");
            samples = jsonobject.getJSONArray("sample");
            doses = jsonobject.getJSONArray("doses");
            notices = jsonobject.getJSONArray("notices");

            // Populate the Appointment data
            entries.add(new Section("APPOINTMENTS"));
            // current_data is the record saved by the previous run, a JSON array of {id, version,
            // event} objects, or null. It must be read before savePreference below overwrites it,
            // because findObsoleteLocalEvents needs the old ids.
            current_data = Preference.loadPreference(activity.getApplicationContext(),"appointments");

            for (int i = 0; i < appointments.length(); i++) {
                appt = appointments.getJSONObject(i);
                errorCode = null;

                // An item carrying "errorCode" stands for an empty category: its fields are not
                // read and a placeholder row with a null id is listed instead.
                if(appt.has("errorCode")) {
                    errorCode = appt.getString("errorCode");
                }

                if(errorCode == null) {
                    // Each field read with getString or getInt is mandatory. A missing one throws,
                    // and the whole parse returns null even after earlier items have already
                    // changed the calendar.
                    id = appt.getString("appointmentId");
                    datetime = appt.getString("datetime");
                    // getInt also accepts numeric strings. The value is turned into a String here
                    // and parsed back to an int when the Entry is built.
                    duration = appt.getInt("duration") + "";
                    careProvider = appt.getString("careProvider");
                    location = appt.getString("location");
                    version = appt.getString("version");
                    status = appt.getString("status");

                    // Only appointments are reformatted: the server value is parsed with a 'T'
                    // separator and a zone, then shown with a space instead. Samples and doses,
                    // and an appointment value in another form, keep the raw string.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
                    Date date = Globals.convertDate(datetime, "yyyy-MM-dd'T'HH:mm z");
                    String date_string = date == null ? datetime : sdf.format(date);

                    // The event id starts at -1L and is replaced below, either by the stored event
                    // id or by the id of a newly added calendar event.
                    Entry entry = new Entry(id, types[0], careProvider, date_string, Integer.parseInt(duration), location, 0, version, -1L, status);

                    //Store the local appointments if one doesn't exist
                    if (checkIfExists(activity, id, current_data)) {
                        List<String> values = getSavedLocalEvents(id, current_data);

                        // Because the id was found, values holds [version, event]. The event comes
                        // back as a String because getString converts the stored number.
                        if(values.get(1) != null) {
                            entry.setEventId(Long.parseLong(values.get(1)));
                        }

                        // A differing version means the server changed the item. The calendar
                        // event is updated only when CalendarAdapter.getEvent reports a positive
                        // id for it. The entry is listed whether or not the version changed.
                        if(!version.equals(values.get(0))) {
                            if(!appt.has("errorCode")) {
                                entries.add(entry);
                            }
                            long _id = CalendarAdapter.getEvent(activity, entry.getEventId());
                            if(_id > 0) {
                                CalendarAdapter.updateEvent(activity, entry);
                            }
                        } else {
                            entries.add(entry);
                        }
                    } else {

                        // A new id gets a calendar event. A negative result leaves the event id at
                        // -1L, and any id of 0 or less makes makeJsonObject write an empty object
                        // for this entry.
                        long eve_id = CalendarAdapter.addEvent(activity, entry, true);
                        if(eve_id > -1) {
                            entry.setEventId(eve_id);
                        }

                        entries.add(entry);
                    }

                    // Only with the permission does the entry join cal_appointments. Without it
                    // the list stays empty and the stored record is removed below.
                    if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED){
                        cal_appointments.add(entry);
                    }
                } else {

                    entries.add(new Entry(null, "No appointments booked", null, null, 0, null, 0, null, -1, null));
                }
            }

            //Delete the local event before updating in case of appointments unused any more
            List<String> events = findObsoleteLocalEvents(activity, cal_appointments, current_data);
            // For example, if the stored record holds ids A1 and A2 and the response now lists
            // only A1, A2's event id is returned and deleted. With no current entries, every
            // stored event is deleted.
            if(events.size() > 0) {
                CalendarAdapter.deleteEvents(activity, events);
            }

            //Clear the appointments record if no items in the array
            if(cal_appointments.size() > 0) {
                // The record is rebuilt only from this response's entries, so ids that have left
                // the response are dropped after their events were deleted above.
                Preference.savePreference(activity, "appointments", makeJsonObject(cal_appointments));
            } else {
                Preference.removePreference(activity, "appointments");
            }

            // Populate the Sample data
            entries.add(new Section("SAMPLES"));
            // Samples use the key "sample" both in the response and in the preference store.
            current_data = Preference.loadPreference(activity.getApplicationContext(),"sample");

            for (int i = 0; i < samples.length(); i++) {
                errorCode = null;
                sam = samples.getJSONObject(i);

                if(sam.has("errorCode")) {
                    errorCode = sam.getString("errorCode");
                }

                if(errorCode == null) {
                    id = sam.getString("sampleId");
                    datetime = sam.getString("datetime");
                    duration = sam.getInt("duration") + "";
                    location = sam.getString("location");
                    version = sam.getString("version");

                    // Samples keep the raw datetime string and have no care provider or status.
                    // Otherwise they follow the appointment flow exactly.
                    Entry entry = new Entry(id, types[1], null, datetime, Integer.parseInt(duration), location, 1, version, -1L, null);

                    //Store the local samples if one doesn't exist
                    if (checkIfExists(activity, id, current_data)) {
                        List<String> values = getSavedLocalEvents(id, current_data);
                        if(values.get(1) != null) {
                            entry.setEventId(Long.parseLong(values.get(1)));
                        }

                        if(!version.equals(values.get(0))) {
                            if(!sam.has("errorCode")) {
                                entries.add(entry);
                            }
                            long _id = CalendarAdapter.getEvent(activity, entry.getEventId());
                            if(_id > 0) {
                                CalendarAdapter.updateEvent(activity, entry);
                            }
                        } else {
                            entries.add(entry);
                        }
                    } else {
                        long eve_id = CalendarAdapter.addEvent(activity, entry, true);
                        if(eve_id > -1) {
                            entry.setEventId(eve_id);
                        }

                        entries.add(entry);
                    }

                    if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED){
                        cal_samples.add(entry);
                    }
                } else {
                    entries.add(new Entry(null, "No samples scheduled", null, null, 0, null, 1, null, -1, null));
                }
            }

            //Delete the local event before updating in case of samples unused any more
            events = findObsoleteLocalEvents(activity, cal_samples, current_data);
            if(events.size() > 0) {
                CalendarAdapter.deleteEvents(activity, events);
            }

            //Clear the samples record if no items in the array
            if(cal_samples.size() > 0) {
                Preference.savePreference(activity, "sample", makeJsonObject(cal_samples));
            } else {
                Preference.removePreference(activity, "sample");
            }

            // Populate the Doses data
            entries.add(new Section("DOSES"));
            // Doses repeat the same steps under the "doses" preference key.
            current_data = Preference.loadPreference(activity.getApplicationContext(),"doses");

            for (int i = 0; i < doses.length(); i++) {
                dos = doses.getJSONObject(i);
                errorCode = null;
                if(dos.has("errorCode")) {
                    errorCode = dos.getString("errorCode");
                }

                if(errorCode == null) {
                    id = dos.getString("doseId");
                    datetime = dos.getString("datetime");
                    duration = dos.getInt("duration") + "";
                    location = dos.getString("location");
                    version = dos.getString("version");
                    // Doses, like samples, keep the raw datetime string and use type index 2.
                    Entry entry = new Entry(id, types[2], null, datetime, Integer.parseInt(duration), location, 2, version, -1L, null);

                    //Store the local doses if one doesn't exist
                    if (checkIfExists(activity, id, current_data)) {
                        List<String> values = getSavedLocalEvents(id, current_data);
                        if(values.get(1) != null) {
                            entry.setEventId(Long.parseLong(values.get(1)));
                        }

                        if(!version.equals(values.get(0))) {
                            if(!dos.has("errorCode")) {
                                entries.add(entry);
                            }
                            long _id = CalendarAdapter.getEvent(activity, entry.getEventId());
                            if(_id > 0) {
                                CalendarAdapter.updateEvent(activity, entry);
                            }
                        } else {
                            entries.add(entry);
                        }
                    } else {
                        long eve_id = CalendarAdapter.addEvent(activity, entry, true);
                        if(eve_id > -1) {
                            entry.setEventId(eve_id);
                        }

                        entries.add(entry);
                    }

                    if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED){
                        cal_doses.add(entry);
                    }
                } else {
                    entries.add(new Entry(null, "No doses pending", null, null, 0, null, 2, null, -1, null));
                }
            }

            //Delete the local event before updating in case of doses unused any more
            events = findObsoleteLocalEvents(activity, cal_doses, current_data);
            if(events.size() > 0) {
                CalendarAdapter.deleteEvents(activity, events);
            }

            //Clear the doses record if no items in the array
            if(cal_doses.size() > 0) {
                Preference.savePreference(activity, "doses", makeJsonObject(cal_doses));
            } else {
                Preference.removePreference(activity, "doses");
            }

            String msg_text;

            // Populate the Notices data
            entries.add(new Section("NOTICES"));
            // Notices are for display only. They touch neither the calendar nor the preference
            // store, and each message becomes one row with type 3.
            for (int i = 0; i < notices.length(); i++) {
                msg = notices.getJSONObject(i);
                errorCode = null;
                if(msg.has("errorCode")) {
                    errorCode = msg.getString("errorCode");
                }

                if(errorCode == null) {
                    msg_text = msg.getString("message");
                    entries.add(new Entry(null, msg_text, null, null, 0, null, 3, null, -1, null));
                } else {
                    entries.add(new Entry(null, "No messages available", null, null, 0, null, 3, null, -1, null));
                }
            }

            return entries;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
    * Record Id, Version and Device's Calendar Event. All the validation information is tracked here.
    * */
    public static String appendLocalEvent(String jsonString, Entry entry) throws JSONException {

        // A null entry returns null before jsonString is parsed.
        if(entry == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            // Only an entry with a positive event id fills the object. Otherwise an empty object
            // is still appended to the array.
            if(entry.getEventId() > 0) {
                jsonObject.put("id", entry.getId());
                jsonObject.put("version", entry.getVersion());
                jsonObject.put("event", entry.getEventId());
            }

            // jsonString must be JSON array text. Any exception while parsing or appending returns
            // null rather than the original string.
            JSONArray jsonArray = new JSONArray(jsonString);
            jsonArray.put(jsonObject);

            return jsonArray.toString();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static boolean checkIfExists(Activity activity, String entryId, String jsonStringCurrent) throws JSONException {
        // Without the permission, or without a stored record, the answer is false, which sends the
        // caller down the add-new-event path.
        if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
            return false;
        }

        if(jsonStringCurrent == null) {
            return false;
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonStringCurrent);
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // getString throws for a record without "id". The catch then ends the scan and the
                // method returns false.
                if(jsonObject.getString("id").equals(entryId)) {
                    return true;
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the calendar event id of every stored record whose id is not among the current
     * entries, or of every stored record when there are no current entries. The list is empty
     * without WRITE_CALENDAR or a stored record. A record lacking "id" or "event" throws inside
     * the try, and the list then holds only the event ids found before it.
     */
    private static List findObsoleteLocalEvents(Activity activity, ArrayList<Item> entries_ary, String jsonStringCurrent) throws JSONException {
        List<String> unused_events = new ArrayList<>();

        if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
            return unused_events;
        }

        if(jsonStringCurrent == null) {
            return unused_events;
        }

        try {
            List<String> current_ids = new ArrayList<>();
            for (int i = 0; i < entries_ary.size(); i++) {
                // The cast relies on the list holding only Entry objects. JSON adds only Entry
                // instances to its calendar lists.
                Entry entry = (Entry) entries_ary.get(i);
                current_ids.add(entry.getId());
            }

            JSONArray jsonArray = new JSONArray(jsonStringCurrent);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // contains compares with equals, so an id matches only when the strings are
                // exactly the same.
                if (!current_ids.contains(jsonObject.getString("id"))) {
                    unused_events.add(jsonObject.getString("event"));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return unused_events;
    }


    /**
     * Returns [version, event] from the first stored record whose id matches. The list is empty
     * for a null record, no match, or a parse failure before both values are read.
     */
    private static List getSavedLocalEvents(String entryId, String jsonStringCurrent) throws JSONException {

        List<String> items = new ArrayList<>();

        if(jsonStringCurrent == null) {
            return items;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonStringCurrent);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(jsonObject.getString("id").equals(entryId)) {
                    items.add(jsonObject.getString("version"));
                    items.add(jsonObject.getString("event"));
                    return items;
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return items;
    }


    /**
     * Sets "event" on every record whose id matches, not just the first one. Unmatched ids leave
     * the array text unchanged. A null entry or a parse failure returns null.
     */
    public static String updateLocalEvent(String jsonString, Entry entry) throws JSONException {
        if(entry == null) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(jsonObject.getString("id").equals(entry.getId())) {
                    jsonObject.put("event", entry.getEventId());
                }
            }

            return jsonArray.toString();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Writes the record format read by checkIfExists, getSavedLocalEvents and
     * findObsoleteLocalEvents. There is one array element per entry, so the array length always
     * equals the list size, and an entry without a positive event id becomes an empty object.
     */
    private static String makeJsonObject(ArrayList<Item> entries_ary) throws JSONException {
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();

        for(int i=0; i<entries_ary.size(); i++) {
            jsonObject = new JSONObject();
            Entry entry = (Entry) entries_ary.get(i);

            try {
                if(entry.getEventId() > 0) {
                    jsonObject.put("id", entry.getId());
                    jsonObject.put("version", entry.getVersion());
                    jsonObject.put("event", entry.getEventId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    /*
    * Utility to extract the error code from the raw response String
    * */
    public static String getErrorCode(String response) {
        // The code is located by plain text search rather than by JSON parsing, so it works on any
        // response string containing the key.
        int pos = response.indexOf("errorCode");
        if(pos == -1) {
            return null;
        }

        // The code is taken as the five characters that start three characters after the key,
        // skipping the closing quote, colon and opening quote. For example, errorCode":"AB123"
        // yields AB123. A shorter remainder makes substring throw.
        int pos_end = pos + "errorCode".length() + 8;
        return response.substring(pos + "errorCode".length() + 3, pos_end);
    }

    public static String getErrorMessage(String response) {
        // The regex splits at either errorMessage":" or ",\"email, and element 1 is the text after
        // the first delimiter found. That text is then cut at its first quote. A response with
        // neither delimiter throws ArrayIndexOutOfBoundsException.
        String msg = response.split("errorMessage\":\"|\",\"email")[1].split("\"")[0];

        return msg;
    }

    /**
     * Handles two response shapes. In the first, "response" is an object holding "error" or
     * "result". In the second, "response" is an array, which makes getJSONObject throw and moves
     * control to the catch.
     */
    public static String getResponse(String jsonResponse) throws JSONException {
        JSONObject serverResponse;

        String errorCode = null;
        serverResponse = new JSONObject(jsonResponse);
        try {
            JSONObject error = serverResponse.getJSONObject("response").optJSONObject("error");
            // JSONObject.NULL.equals returns true for null, so a missing "error" object skips
            // straight to the "result" lookup.
            if(!JSONObject.NULL.equals(error)) {
                errorCode = error.getString("errorCode");
            }
            if(errorCode == null) {
                errorCode = serverResponse.getJSONObject("response").optJSONObject("result").getString("errorCode");
            }

        } catch(JSONException e) {
            // In the array form, every element is read and the last element's errorCode wins. An
            // element without "errorCode" throws out of the method, and an empty array leaves the
            // result null.
            JSONArray serverResponseAry = serverResponse.getJSONArray("response");

            for(int i=0; i<serverResponseAry.length(); i++) {
                JSONObject responseObj = serverResponseAry.getJSONObject(i);
                errorCode = responseObj.getString("errorCode");
            }
            if(errorCode == null) {
                for (int i = 0; i < serverResponseAry.length(); i++) {
                    JSONObject responseObj = serverResponseAry.getJSONObject(i);
                    errorCode = responseObj.getString("result");
                }
            }
        }

        return errorCode;
    }

    /*
    * Bind JSONObject result to map object and return
    * */
    public static Map<String, Object> getMap(String jsonString) throws JSONException {

        // Null input gives an empty map. Any other string is parsed by toMap, which may throw.
        Map<String, Object> retMap = new HashMap<>();

        if(jsonString != null) {
            retMap = toMap(jsonString);
        }
        return retMap;
    }

    /**
     * Flattens the response into a map. For an object "response", it copies the keys of "error",
     * or of "result" when "error" is absent. For an array "response", it merges the keys of all
     * elements.
     */
    private static Map<String, Object> toMap(String jsonString) throws JSONException {

        JSONObject jsonObject = new JSONObject(jsonString);
        try {

            Map<String, Object> map = new HashMap<String, Object>();
            // optJSONObject returns null when "error" is missing, and NULL.equals treats that as
            // absent, so "result" is used instead.
            JSONObject serverResponse = jsonObject.getJSONObject("response").optJSONObject("error");
            if (JSONObject.NULL.equals(serverResponse)) {
                serverResponse = jsonObject.getJSONObject("response").optJSONObject("result");
            }
            Iterator<String> keysItr = serverResponse.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = serverResponse.get(key);

                map.put(key, value);
            }
            return map;

        } catch(JSONException e) {
            Map<String, Object> map = new HashMap<String, Object>();
            // In the array form, values are stored as strings, and a key repeated in a later
            // element overwrites the earlier one. For example, [{"a":"1"},{"a":"2"}] maps a to 2.
            JSONArray serverResponseAry = jsonObject.getJSONArray("response");

            for(int i=0; i<serverResponseAry.length(); i++) {
                JSONObject responseObj = serverResponseAry.optJSONObject(i);

                Iterator<String> keysItr = responseObj.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = responseObj.getString(key);

                    map.put(key, value);
                }
            }

            return map;
        }
    }
}
