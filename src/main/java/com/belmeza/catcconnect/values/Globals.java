package com.belmeza.catcconnect.values;

import android.content.Context;

import com.belmeza.catcconnect.BuildConfig;
import com.belmeza.catcconnect.model.Preference;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Globals {

    public static long addMinutesToMillis(int minutes, long millis) {
        return millis + TimeUnit.MINUTES.toMillis(minutes);
    }

    /**
     * Parses date with the SimpleDateFormat pattern. Returns null when it does not match.
     */
    public static Date convertDate(String date, String pattern) {
        return new SimpleDateFormat(pattern).parse(date, new ParsePosition(0));
    }

    /**
     * Returns 0 when date does not match: CalendarAdapter tries the appointment pattern on every
     * item before the date-only one.
     */
    public static long convertDateToMillis(String date, String pattern) {
        Date parsed = convertDate(date, pattern);
        return parsed == null ? 0 : parsed.getTime();
    }

    /**
     * The service_url saved from the server's configuration, else the built-in END_POINT.
     */
    public static String getEndPoint(Context context) {
        String serviceUrl = Preference.loadPreference(context, "service_url");
        return serviceUrl != null ? serviceUrl : BuildConfig.END_POINT;
    }
}
