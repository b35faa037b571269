/*
 * Holds the three reminder lead times in static fields, so every reader sees the last
 * configuration set. setConfig replaces them from a JSON object.
 */
package com.belmeza.catcconnect.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reminder lead times, in minutes before an event, from the server's configuration. Each keeps
 * DEFAULT_ALERT_SHORT until a configuration arrives.
 */
public class Config {

    /**
     * In minutes, so the default is one hour before the event.
     */
    private static final int DEFAULT_ALERT_SHORT = 60;

    private static int appointmentAlertShort = DEFAULT_ALERT_SHORT;
    private static int sampleAlertShort = DEFAULT_ALERT_SHORT;
    private static int doseAlertShort = DEFAULT_ALERT_SHORT;

    public static int getAppointmentAlertShort() {
        return appointmentAlertShort;
    }

    public static int getDoseAlertShort() {
        return doseAlertShort;
    }

    public static int getSampleAlertShort() {
        return sampleAlertShort;
    }

    /**
     * getInt throws on a missing or non-numeric key, and the fields are set in order: a bad sample
     * key leaves the new appointment time in place and the old sample and dose times.
     */
    public static void setConfig(JSONObject config) throws JSONException {
        appointmentAlertShort = config.getInt("appointment_alert_short");
        sampleAlertShort = config.getInt("sample_alert_short");
        doseAlertShort = config.getInt("dose_alert_short");
    }
}
