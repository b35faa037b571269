// Stand-in for the Urban Airship push SDK's PushManager: this phone has no push channel yet.
package com.urbanairship.push;

public class PushManager {

    public String getChannelId() {
        return null;
    }
}
