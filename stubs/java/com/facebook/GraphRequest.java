/*
 * Stand-in for the Facebook SDK's GraphRequest (see FacebookSdk). Requests are answered from the
 * test account's settings, on the main thread as the SDK answers: /me, /me/friends and
 * /me/invitable_friends, with the fields asked for and the limit; email only with the email
 * permission, friends only with user_friends. A token that is not the current one, a path set to
 * fail and an unknown path answer with an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, response -> callback.onCompleted(
                response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data"), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing and answers from the settings after one main-looper turn, where the SDK
     * returns a GraphRequestAsyncTask and fetches over HTTP.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer()));
    }

    private GraphResponse answer() {
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        JSONObject settings = FacebookSdk.settings();
        AccessToken current = AccessToken.getCurrentAccessToken();
        // Only the current token is accepted, where the Graph API accepts any valid token.
        if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken())) {
            return failure("the access token is not valid");
        }
        JSONArray failing = settings.optJSONArray("failing_graph_paths");
        for (int i = 0; failing != null && i < failing.length(); i++) {
            if (path.equals(failing.optString(i))) {
                return failure("the request to /" + path + " failed");
            }
        }
        try {
            String[] fields = parameters.getString("fields", "id,name").split(",");
            switch (path) {
                case "me":
                    return new GraphResponse(select(settings.getJSONObject("user"), fields), null);
                case "me/friends":
                    JSONArray friends = new JSONArray();
                    if (accessToken.getPermissions().contains("user_friends")) {
                        JSONArray all = settings.optJSONArray("friends");
                        for (int i = 0; all != null && i < all.length(); i++) {
                            friends.put(select(all.getJSONObject(i), fields));
                        }
                    }
                    return new GraphResponse(page(friends), null);
                case "me/invitable_friends":
                    return new GraphResponse(page(settings.optJSONArray("invitable_friends")), null);
                default:
                    return failure("unknown path /" + path);
            }
        } catch (JSONException e) {
            return failure(e.getMessage());
        }
    }

    /** The fields asked for that the person has; the picture as {data: {url}}. */
    private JSONObject select(JSONObject person, String[] fields) throws JSONException {
        JSONObject out = new JSONObject();
        for (String field : fields) {
            field = field.trim();
            if (!person.has(field) || (field.equals("email") && !accessToken.getPermissions().contains("email"))) {
                continue;
            }
            // The picture carries only its url, without the height, width and silhouette flag the
            // Graph API adds.
            out.put(field, field.equals("picture")
                    ? new JSONObject().put("data", new JSONObject().put("url", person.getString("picture")))
                    : person.get(field));
        }
        return out;
    }

    /** One page of a list, cut at the limit asked for. */
    private JSONObject page(JSONArray all) throws JSONException {
        int limit = Integer.parseInt(parameters.getString("limit", "25"));
        JSONArray data = new JSONArray();
        for (int i = 0; all != null && i < all.length() && i < limit; i++) {
            data.put(all.get(i));
        }
        // Holds only data, without the paging cursors the Graph API sends with lists.
        return new JSONObject().put("data", data);
    }

    private static GraphResponse failure(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
