// A stand-in of the Facebook SDK's AccessToken, written for this project.
// The current token (set by login, cleared by logout); every change is told to the trackers.
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken
{
    private static AccessToken current;

    final String token;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, Collection<String> permissions)
    {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken()
    {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token)
    {
        AccessToken old = current;
        current = token;
        if (old != token)
            for (AccessTokenTracker tracker : new ArrayList<>(AccessTokenTracker.TRACKING))
                tracker.onCurrentAccessTokenChanged(old, token);
    }

    public String getUserId()
    {
        return userId;
    }

    public Set<String> getPermissions()
    {
        return permissions;
    }
}
