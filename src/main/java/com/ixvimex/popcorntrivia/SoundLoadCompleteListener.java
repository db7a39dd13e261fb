/*
 * Sets MainActivity's loaded flag whenever any SoundPool sample finishes loading, whatever its id
 * or status.
 */
package com.ixvimex.popcorntrivia;

import android.media.SoundPool;

class SoundLoadCompleteListener implements SoundPool.OnLoadCompleteListener {
    final MainActivity mainActivity;

    SoundLoadCompleteListener(MainActivity mainActivity) {

        this.mainActivity = mainActivity;

    }

    @Override

    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

        mainActivity.loaded = true;
    }
}
