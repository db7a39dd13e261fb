package com.ixvimex.popcorntrivia.Utilities;

import android.util.Log;

/** The app's debug log: hands on to android.util.Log. */
public class MyLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
