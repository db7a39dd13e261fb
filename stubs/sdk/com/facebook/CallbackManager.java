/*
 * Stand-in for the Facebook SDK's CallbackManager. The stand-in login and share dialogs run no
 * activity of their own and report to their callbacks directly (see LoginManager, ShareDialog),
 * so no activity result is ever meant for it: onActivityResult handles nothing.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
