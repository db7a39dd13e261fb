/*
 * Stand-in for the Facebook SDK's AppInviteDialog. It can always show; an invite is sent at once.
 * Its callers register no callback for it, so there is no one to report to, and the local
 * account of the stand-in sign-in service has no friends to receive the invite.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.Fragment;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
    }

    public static void show(Fragment fragment, AppInviteContent content) {
    }
}
