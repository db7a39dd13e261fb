/*
 * Stand-in for the Facebook SDK's LoginManager, the sign-in service. It signs in one local
 * account, made on the first login and kept in the app's shared preferences: the login sets the
 * current AccessToken (carrying the account's id) and reports success, on the main thread, to
 * the callback registered last (the screen that shows the login button). No login activity
 * runs, so nothing comes back through CallbackManager.onActivityResult. logOut clears the token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        SharedPreferences account = FacebookSdk.getApplicationContext()
                .getSharedPreferences("com.facebook.login.account", Context.MODE_PRIVATE);
        String userId = account.getString("id", null);
        if (userId == null) {
            userId = Long.toString(System.currentTimeMillis());
            account.edit().putString("id", userId).commit();
        }
        AccessToken.setCurrentAccessToken(new AccessToken("local-" + userId, userId));
        final FacebookCallback<LoginResult> target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onSuccess(new LoginResult());
                }
            });
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
