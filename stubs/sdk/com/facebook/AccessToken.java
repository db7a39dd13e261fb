/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the signed-in account, which carries
 * its user id. LoginManager sets it on sign-in and clears it on sign-out. It is kept in the app's
 * shared preferences, as the SDK keeps it across restarts.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {

    private static final String PREFS = "com.facebook.AccessToken";

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        return token == null ? null : new AccessToken(token, prefs.getString("userId", null));
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        if (accessToken == null) {
            prefs().edit().clear().commit();
        } else {
            prefs().edit().putString("token", accessToken.token).putString("userId", accessToken.userId).commit();
        }
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
