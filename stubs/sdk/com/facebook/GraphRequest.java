/*
 * Stand-in for the Facebook SDK's GraphRequest, for the "me" request only. It answers for the
 * signed-in local account of the stand-in sign-in service: its "id" (the token's user id) and
 * "name", its "friends" (a few Facebook accounts, each {"id","name"}; the stand-in game server's
 * players 100003-100005 carry their ids) and its "apprequests", an empty list since the local
 * account has no invites. Lists come as {"data":[...]}. The answer arrives on the main thread, as
 * the SDK delivers it; without a token the object is null.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    static final String LOCAL_ACCOUNT_NAME = "Local Player";
    static final String[][] LOCAL_ACCOUNT_FRIENDS = {{"100003", "Alice Brandt"}, {"100004", "Bob Okafor"}, {"100005", "Carmen Ruiz"}};

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject answer() {
        if (accessToken == null) {
            return null;
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", accessToken.getUserId());
            me.put("name", LOCAL_ACCOUNT_NAME);
            String fields = parameters.getString("fields", "");
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("friends") || field.equals("apprequests")) {
                    JSONArray data = new JSONArray();
                    for (int i = 0; field.equals("friends") && i < LOCAL_ACCOUNT_FRIENDS.length; i++) {
                        data.put(new JSONObject().put("id", LOCAL_ACCOUNT_FRIENDS[i][0]).put("name", LOCAL_ACCOUNT_FRIENDS[i][1]));
                    }
                    me.put(field, new JSONObject().put("data", data));
                }
            }
            return me;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
