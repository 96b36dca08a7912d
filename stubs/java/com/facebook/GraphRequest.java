/*
 * Stand-in for the Facebook SDK's GraphRequest: the stand-in graph answers GET "/me/friends" from
 * the friends of the install's account (those who use the app, as the graph lists them), with the
 * asked fields (id, name, picture with .width(n).height(n)). executeAsync answers on the main
 * looper; a request without a current token, or for another path, answers with an error.
 */
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request keeps its token, path, parameters, method and callback. executeAsync posts execute to
 * the main looper. execute checks that the request's token is still the current one and accepts
 * only GET me/friends, with slashes at either end of the path ignored. It then builds a data array
 * from the stored friends who use the app, using the asked fields (id,name by default). Unlike the
 * SDK, which sends any graph request to the service, every other path, method or unknown field
 * ends in an error response here.
 */
public class GraphRequest
{
    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }

    private static final Pattern MODIFIER = Pattern.compile("\\.(\\w+)\\((\\d+)\\)");

    private final AccessToken m_token;
    private final String m_path;
    private final Bundle m_params;
    private final HttpMethod m_method;
    private final Callback m_callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback)
    {
        m_token = accessToken;
        m_path = graphPath;
        m_params = parameters != null ? new Bundle(parameters) : new Bundle();
        m_method = httpMethod != null ? httpMethod : HttpMethod.GET;
        m_callback = callback;
    }

    public void executeAsync()
    {
        StandInStore.context();
        StandInStore.postToMain(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (m_callback != null) {
                    m_callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute()
    {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (m_token == null || current == null || !current.tokenString().equals(m_token.tokenString())) {
            return error("An active access token must be used to query information about the current user.");
        }
        String path = m_path == null ? "" : m_path.replaceAll("^/+|/+$", "");
        if (m_method != HttpMethod.GET || !path.equals("me/friends")) {
            return error("Unsupported " + m_method + " request: /" + path);
        }
        String fields = m_params.getString("fields");
        if (fields == null || fields.trim().isEmpty()) {
            fields = "id,name";
        }
        try {
            JSONArray data = new JSONArray();
            JSONArray friends = StandInStore.friends(StandInStore.context());
            for (int i = 0; i < friends.length(); ++i) {
                JSONObject f = friends.getJSONObject(i);
                if (!f.optBoolean("uses_app")) {
                    continue;
                }
                JSONObject item = new JSONObject();
                for (String field : split(fields)) {
                    if (!addField(item, f, field)) {
                        return error("Tried accessing nonexisting field (" + field + ") on node type (User)");
                    }
                }
                data.put(item);
            }
            JSONObject body = new JSONObject();
            body.put("data", data);
            return new GraphResponse(body, null);
        } catch (JSONException e) {
            return error("Malformed friends data: " + e.getMessage());
        }
    }

    private static boolean addField(JSONObject dst, JSONObject friend, String field) throws JSONException
    {
        int cut = field.indexOf('.');
        String name = cut < 0 ? field : field.substring(0, cut);
        if (name.equals("id") || name.equals("name")) {
            dst.put(name, friend.getString(name));
            return true;
        }
        if (name.equals("picture")) {
            int width = 50;
            int height = 50;
            Matcher m = MODIFIER.matcher(field.substring(name.length()));
            while (m.find()) {
                if (m.group(1).equals("width")) {
                    width = Integer.parseInt(m.group(2));
                } else if (m.group(1).equals("height")) {
                    height = Integer.parseInt(m.group(2));
                }
            }
            JSONObject pic = new JSONObject();
            pic.put("url", StandInStore.pictureUri(friend.getString("id"), width, height).toString());
            pic.put("width", width);
            pic.put("height", height);
            dst.put("picture", new JSONObject().put("data", pic));
            return true;
        }
        return false;
    }

    private static List<String> split(String fields)
    {
        List<String> out = new ArrayList<String>();
        for (String s : fields.split(",")) {
            s = s.trim();
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    private static GraphResponse error(String message)
    {
        return new GraphResponse(null, new FacebookException(message));
    }
}
