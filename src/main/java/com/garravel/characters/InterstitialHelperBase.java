/*
 * Tracks audio playback through a receiver for AudioService STATE_CHANGED broadcasts. The static
 * fields are shared by every user of the class: setting captureOnPause arms a one-time capture,
 * and the next Paused state stores the broadcast's CURRENT_ITEM in currentItem and disarms it.
 */
package com.garravel.characters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {

    static LocalBroadcastManager broadcastManager;
    static AudioServiceReceiver audioServiceReceiver;
    static AudioItem currentItem;
    static boolean captureOnPause;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && "com.garravel.characters.broadcast.STATE_CHANGED".equals(intent.getAction())) {

                String action = intent.getStringExtra("com.garravel.characters.extra.STATE");
                // Enum.valueOf throws on a null or unknown name, so the STATE extra must be an
                // exact PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(action);

                switch (state) {

                    case Preparing:
                        break;

                    case Paused:
                        // Capture happens once per arming; later pauses leave currentItem
                        // unchanged until captureOnPause is set again.
                        if (captureOnPause) {
                            currentItem = intent.getParcelableExtra("com.garravel.characters.extra.CURRENT_ITEM");
                            captureOnPause = false;
                        }
                        break;

                    case Stopped:
                    case Playing:
                        break;
                }
            }
        }
    }
}
