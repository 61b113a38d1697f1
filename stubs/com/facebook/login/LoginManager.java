// A stand-in of the Facebook SDK's LoginManager, written for this project.
// logInWithReadPermissions starts the login screen for a result: an Intent with the action
// com.facebook.LOGIN and the permissions asked (string array list extra "permissions"). Its answer,
// handed to the CallbackManager: RESULT_OK with the signed-in user's extras "user_id", "name" and
// "token" sets the current AccessToken (with the permissions asked) and Profile, then onSuccess;
// RESULT_CANCELED gives onCancel; an "error" extra or no "user_id" gives onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager
{
    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();

    private ArrayList<String> permissions = new ArrayList<>();

    public static LoginManager getInstance()
    {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
    {
        callbackManager.register(REQUEST_CODE, callback, data -> {
            String userId = data == null ? null : data.getStringExtra("user_id");
            if (userId == null)
                throw new FacebookException("no signed-in user");
            AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("token"), userId, permissions));
            Profile.setCurrentProfile(new Profile(data.getStringExtra("name")));
            return new LoginResult();
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        this.permissions = new ArrayList<>(permissions);
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", this.permissions), REQUEST_CODE);
    }

    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
