// A stand-in of the Facebook SDK's Profile, written for this project.
// The current profile (set by login, cleared by logout); every change is told to the trackers.
package com.facebook;

import java.util.ArrayList;

public final class Profile
{
    private static Profile current;

    private final String name;

    public Profile(String name)
    {
        this.name = name;
    }

    public static Profile getCurrentProfile()
    {
        return current;
    }

    public static void setCurrentProfile(Profile profile)
    {
        Profile old = current;
        current = profile;
        if (old != profile)
            for (ProfileTracker tracker : new ArrayList<>(ProfileTracker.TRACKING))
                tracker.onCurrentProfileChanged(old, profile);
    }

    public String getName()
    {
        return name;
    }
}
