// A stand-in of the Facebook SDK's GraphResponse, written for this project.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
    private final JSONObject json;
    private final FacebookException error;

    GraphResponse(JSONObject json, FacebookException error)
    {
        this.json = json;
        this.error = error;
    }

    /** The parsed body (null when the request failed before one could be read). */
    public JSONObject getJSONObject()
    {
        return json;
    }

    /** Set on an HTTP error, an IO failure, a body that is not a JSON object, or an "error" member. */
    public FacebookException getError()
    {
        return error;
    }
}
