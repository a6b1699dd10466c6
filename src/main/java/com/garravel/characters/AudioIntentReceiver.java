/*
 * Accepts broadcasts in onReceive but takes no action on any intent or context it receives.
 */
package com.garravel.characters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
