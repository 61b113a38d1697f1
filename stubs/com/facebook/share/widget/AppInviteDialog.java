// A stand-in of the Facebook SDK's AppInviteDialog, written for this project.
// show starts the invite screen for a result (action com.facebook.APP_INVITE, the content as
// extras); its answer comes back through the CallbackManager (see there).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog
{
    private static final int REQUEST_CODE = 0xface + 1;

    private final Activity activity;

    public static final class Result
    {
    }

    public AppInviteDialog(Activity activity)
    {
        this.activity = activity;
    }

    public static boolean canShow()
    {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback)
    {
        callbackManager.register(REQUEST_CODE, callback, data -> new Result());
    }

    public void show(AppInviteContent content)
    {
        activity.startActivityForResult(new Intent("com.facebook.APP_INVITE").putExtras(content.getExtras()), REQUEST_CODE);
    }
}
