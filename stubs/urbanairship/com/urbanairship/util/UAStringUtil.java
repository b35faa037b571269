// Stand-in for the Urban Airship push SDK's string helper.
package com.urbanairship.util;

public class UAStringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
