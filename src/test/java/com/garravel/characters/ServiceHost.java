package com.garravel.characters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services, which Robolectric only records: it runs each service the app
 * starts (an IntentService's work on its own thread, waited for), binds the screens to the one AudioService,
 * and tells MediaPlayer the length of the bundled clips. The device has mounted shared storage and a MediaStore,
 * and its MediaMetadataRetriever reads a WAV clip's RIFF INFO tags.
 */
final class ServiceHost {

	/** The bundled clips are this long. */
	static final int CLIP_MILLIS = 3000;

	/**
	 * One controller per service class, reused by every start, as Android keeps a running service.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	/** A fresh host for the app that is starting. */
	static void install() {
		// Controllers of an earlier app are dropped, not destroyed.
		services.clear();
		// Every clip reports 3000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0));
		// Data sources given as a file descriptor are named, and their tags registered, by
		// readTags.
		DataSource.setFileDescriptorTransform(ServiceHost::readTags);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStoreHost.install();
		Application app = RuntimeEnvironment.getApplication();
		// AudioService is created first, so both its START and PLAY binds return this one
		// instance's binder.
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
		// Work already posted runs first, so the services it starts are queued for the loop below.
		ShadowLooper.idleMainLooper();
		// Each delivered service may start more, and the loop ends only when none is left.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			deliver(intent);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The RIFF INFO tags that MediaMetadataRetriever reads, and its keys for them. */
	private static final String[] INFO_TAGS = {"INAM", "IART", "IPRD", "ICRD"};
	private static final int[] METADATA_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
			MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};

	/** Names the file at fd, from offset on, for MediaMetadataRetriever, and tells it the file's tags if it is a tagged WAV. */
	private static String readTags(FileDescriptor fd, long offset) {
		// Unique per descriptor and offset. The metadata is keyed by this name.
		String name = fd + "@" + offset;
		try {
			// read where the app's descriptor points, and left open: it is the app's to close
			FileChannel file = new FileInputStream(fd).getChannel();
			ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
			file.read(head, offset);
			if (!"RIFFWAVE".equals(ascii(head, 0) + ascii(head, 8))) {
				return name;
			}
			// The RIFF size counts from byte 8, so a size of 36 at offset 0 ends the file at 44.
			long end = offset + 8 + head.getInt(4);
			// A chunk needs 12 bytes: its id, its size, and a LIST's 4-byte type.
			for (long at = offset + 12; at + 12 <= end; ) {
				ByteBuffer chunk = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
				file.read(chunk, at);
				int size = chunk.getInt(4);
				if ("LISTINFO".equals(ascii(chunk, 0) + ascii(chunk, 8))) {
					// A LIST's size includes its 4-byte INFO type, so its subchunks are size - 4
					// bytes from at + 12.
					ByteBuffer info = ByteBuffer.allocate(size - 4).order(ByteOrder.LITTLE_ENDIAN);
					file.read(info, at + 12);
					// Each subchunk is an id, a size and its data padded to even length, so size 5
					// steps 8 + 6 bytes.
					for (int tag = 0; tag + 8 <= info.limit(); tag += 8 + ((info.getInt(tag + 4) + 1) & ~1)) {
						for (int k = 0; k < INFO_TAGS.length; k++) {
							if (INFO_TAGS[k].equals(ascii(info, tag))) {
								String value = new String(info.array(), tag + 8, info.getInt(tag + 4), StandardCharsets.UTF_8);
								ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(name), METADATA_KEYS[k], value.replace("\0", ""));
							}
						}
					}
				}
				// Chunk data is padded to even length, so size 7 moves on 8 + 8 bytes.
				at += 8 + ((size + 1) & ~1);
			}
		} catch (IOException e) {
			// not a file it can read
		}
		return name;
	}

	private static String ascii(ByteBuffer buffer, int at) {
		return new String(buffer.array(), at, 4, StandardCharsets.US_ASCII);
	}

	private static void deliver(Intent intent) {
		Class<?> type;
		try {
			type = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ServiceController<? extends Service> controller = services.get(type);
		// Only a self-stopped IntentService is recreated. Other services keep their instance
		// across starts.
		if (controller != null && controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
			// Android has destroyed an IntentService that finished its work
			controller.destroy();
			services.remove(type);
		}
		controller = controller(type);
		controller.withIntent(intent).startCommand(0, ++startId);
		if (controller.get() instanceof IntentService) {
			Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			// Its queued work runs now, so settle returns with that work done.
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
