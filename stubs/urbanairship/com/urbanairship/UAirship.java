// Stand-in for the Urban Airship push SDK, which no registry here serves: only the members the
// app calls, answering as a phone that has no push channel yet.
package com.urbanairship;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static final UAirship instance = new UAirship();
    private final PushManager pushManager = new PushManager();

    public static UAirship shared() {
        return instance;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
