// A stand-in of the Facebook SDK's GraphRequest, written for this project.
// executeAsync does an HTTP request of the Graph address (FacebookSdk) + path, with the params and
// the token as access_token in the query, on a thread of its own, then calls the callback on the
// main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the request itself over HttpURLConnection, with every param and the token in the query,
 * and reports each failure as a FacebookException, where the SDK's GraphResponse gives a
 * FacebookRequestError.
 */
public class GraphRequest
{
    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String path;
    private final Bundle params;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String path, Bundle params, HttpMethod method, Callback callback)
    {
        this.accessToken = accessToken;
        this.path = path;
        this.params = params == null ? new Bundle() : new Bundle(params);
        this.method = method;
        this.callback = callback;
        if (accessToken != null)
            this.params.putString("access_token", accessToken.token);
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which returns a GraphRequestAsyncTask.
     */
    public void executeAsync()
    {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            GraphResponse response = execute();
            main.post(() -> callback.onCompleted(response));
        }).start();
    }

    private GraphResponse execute()
    {
        String body;
        int code;
        try
        {
            StringBuilder query = new StringBuilder();
            for (String key : params.keySet())
                query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(FacebookSdk.graphUrl + path + query).openConnection();
            connection.setRequestMethod(method.name());
            code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null)
                try (InputStream input = in)
                {
                    input.transferTo(bytes);
                }
            body = bytes.toString("UTF-8");
        }
        catch (IOException e)
        {
            return new GraphResponse(null, new FacebookException(e.toString()));
        }
        JSONObject json;
        try
        {
            json = new JSONObject(body);
        }
        catch (JSONException e)
        {
            return new GraphResponse(null, new FacebookException("HTTP " + code + ", not a JSON object"));
        }
        FacebookException error = null;
        if (code >= 400)
            error = new FacebookException("HTTP " + code);
        else if (json.has("error"))
            error = new FacebookException(String.valueOf(json.opt("error")));
        return new GraphResponse(json, error);
    }
}
