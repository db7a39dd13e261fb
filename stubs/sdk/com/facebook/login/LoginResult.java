/*
 * Stand-in for the Facebook SDK's LoginResult: what a successful login hands to its callback.
 * Its callers read the token through AccessToken.getCurrentAccessToken() instead.
 */
package com.facebook.login;

public class LoginResult {

    LoginResult() {
    }
}
