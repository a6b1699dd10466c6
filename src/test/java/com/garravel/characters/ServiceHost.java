package com.garravel.characters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services, which Robolectric only records: it runs each service the app
 * starts (an IntentService's work on its own thread, waited for), binds the screens to the one AudioService,
 * and tells MediaPlayer the length of the bundled clips.
 */
final class ServiceHost {

	/** The bundled clips are this long. */
	static final int CLIP_MILLIS = 3000;

	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	/** A fresh host for the app that is starting. */
	static void install() {
		services.clear();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0));
		Application app = RuntimeEnvironment.getApplication();
		Service player = controller(AudioService.class).get();
		ComponentName name = new ComponentName(app, AudioService.class);
		for (String action : new String[] {"com.garravel.characters.audio.action.START", "com.garravel.characters.audio.action.PLAY"}) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action, null, app, AudioService.class), name, player.onBind(null));
		}
	}

	static AudioService audioService() {
		return (AudioService) controller(AudioService.class).get();
	}

	/** Runs the services started so far, and what they start, until the app has nothing left to do now. */
	static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLooper.idleMainLooper();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			deliver(intent);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void deliver(Intent intent) {
		Class<?> type;
		try {
			type = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ServiceController<? extends Service> controller = services.get(type);
		if (controller != null && controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
			// Android has destroyed an IntentService that finished its work
			controller.destroy();
			services.remove(type);
		}
		controller = controller(type);
		controller.withIntent(intent).startCommand(0, ++startId);
		if (controller.get() instanceof IntentService) {
			Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			shadowOf(worker).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> controller(Class<?> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService((Class<? extends Service>) type).create();
			services.put(type, controller);
		}
		return controller;
	}
}
