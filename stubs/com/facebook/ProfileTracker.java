// A stand-in of the Facebook SDK's ProfileTracker, written for this project.
// Tracks from when it is made until stopTracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker
{
    static final List<ProfileTracker> TRACKING = new ArrayList<>();

    public ProfileTracker()
    {
        TRACKING.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking()
    {
        TRACKING.remove(this);
    }
}
