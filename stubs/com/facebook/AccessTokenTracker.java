// A stand-in of the Facebook SDK's AccessTokenTracker, written for this project.
// Tracks from when it is made until stopTracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker
{
    static final List<AccessTokenTracker> TRACKING = new ArrayList<>();

    public AccessTokenTracker()
    {
        TRACKING.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken currentToken);

    public void stopTracking()
    {
        TRACKING.remove(this);
    }
}
