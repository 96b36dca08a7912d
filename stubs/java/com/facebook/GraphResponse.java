/*
 * Stand-in for the Facebook SDK's GraphResponse: the JSON body of a stand-in graph answer, or the
 * error that stopped it.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
    private final JSONObject m_json;
    private final FacebookException m_error;

    GraphResponse(JSONObject json, FacebookException error)
    {
        m_json = json;
        m_error = error;
    }

    /** Null when the request succeeded. */
    public final FacebookException getError()
    {
        return m_error;
    }

    public final JSONObject getJSONObject()
    {
        return m_json;
    }

    @Override
    public String toString()
    {
        return "{Response: " + (m_error != null ? "error: " + m_error.getMessage() : m_json) + "}";
    }
}
