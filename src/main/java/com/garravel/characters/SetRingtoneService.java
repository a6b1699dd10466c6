package com.garravel.characters;

import android.app.IntentService;
import android.content.Intent;

/** Sets a track as the ringtone, notification or alarm sound. Only what compiles: its work comes with its own issue. */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
