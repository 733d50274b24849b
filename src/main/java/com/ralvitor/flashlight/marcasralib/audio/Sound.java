package com.ralvitor.flashlight.marcasralib.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.ralvitor.flashlight.R;

/**
 * Plays short sounds through one MediaPlayer field. Each play call releases the previous player
 * first, so only one sound runs at a time.
 */
public class Sound {

    MediaPlayer mp;



    public Sound(Context context){
        // This first player is never started. The first play call releases it and creates its own.
        mp = MediaPlayer.create(context, R.raw.zapsplat_button);
    }

    public void playSound_toggle(Context context){
        //if already playing, then stop and 'reset' the mp
        if (mp != null) {
            if(mp.isPlaying()) {
                mp.stop();
            }
            // The old player is reset and released before the field is reassigned, so its native
            // resources are not left held.
            mp.reset();
            mp.release();
        }
        mp = MediaPlayer.create(context, R.raw.zapsplat_button);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.release();
                // a released player must not be used again
                if (mp == player) {
                    mp = null;
                }
            }
        });
        mp.start();

    }

    /**
     * Same replace-then-play cycle as playSound_toggle, using the adjustment sound.
     */
    public void playSound_adjustment_move(Context context){
        //if already playing, then stop and 'reset' the mp
        if (mp != null) {
            if(mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            mp.release();
        }
        mp = MediaPlayer.create(context, R.raw.adjustment_move);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.release();
                // a released player must not be used again
                if (mp == player) {
                    mp = null;
                }
            }
        });
        mp.start();

    }

    /**
     * Same replace-then-play cycle as playSound_toggle, using the fast plastic click sound.
     */
    public void playSound_button2_pressed(Context context){
        //if already playing, then stop and 'reset' the mp
        if (mp != null) {
            if(mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            mp.release();
        }
        mp = MediaPlayer.create(context, R.raw.zapsplat_button_click_fast_plastic);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.release();
                // a released player must not be used again
                if (mp == player) {
                    mp = null;
                }
            }
        });
        mp.start();

    }
}
