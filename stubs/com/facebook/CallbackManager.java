// A stand-in of the Facebook SDK's CallbackManager, written for this project.
// Login and the dialogs register here for their request code; a result handed to onActivityResult
// goes to what registered for its code: RESULT_CANCELED gives onCancel, RESULT_OK without an "error"
// extra gives onSuccess (with what the registrant makes of the data), anything else onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager
{
    private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

    public static class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager();
        }
    }

    /** result turns the data of a RESULT_OK into the success value; it may throw FacebookException. */
    public <T> void register(int requestCode, FacebookCallback<T> callback, Function<Intent, T> result)
    {
        handlers.put(requestCode, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra("error");
            if (resultCode == Activity.RESULT_CANCELED && error == null)
            {
                callback.onCancel();
                return;
            }
            T value;
            try
            {
                if (resultCode != Activity.RESULT_OK || error != null)
                    throw new FacebookException(error != null ? error : "result code " + resultCode);
                value = result.apply(data);
            }
            catch (FacebookException e)
            {
                callback.onError(e);
                return;
            }
            callback.onSuccess(value);
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
        if (handler != null)
            handler.accept(resultCode, data);
    }
}
