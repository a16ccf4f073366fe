/*
 * Loads the raw resource named slap into a SoundPool when built, and plays it on demand at the
 * caller's volume on both channels, once, at normal rate.
 */
package com.pribeza.beatniks;

import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class SFX {
    SoundPool soundPool;
    int slapId;

    public SFX() {
        Resources res = BeatniksActivity.context.getResources();

        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int slapRes = res.getIdentifier("slap", "raw", BeatniksActivity.context.getPackageName());
        // load is asynchronous, so playSlap called before loading ends may play nothing.
        slapId = soundPool.load(BeatniksActivity.context.getApplicationContext(), slapRes, 1);
        Log.d("Unity", "Slap id: " + slapId);
    }

    public void playSlap(float volume) {
        soundPool.play(slapId, volume, volume, 0, 0, 1f);
        Log.d("Unity", "Play slap");
    }
}
