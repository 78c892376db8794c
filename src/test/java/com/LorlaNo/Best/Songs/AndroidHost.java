package com.LorlaNo.Best.Songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the example and the tests: external storage is mounted, each
 * service start goes to its running service (created first when it has none), an IntentService is
 * destroyed once it has stopped itself with its last start, and the main looper is idled. Every
 * local broadcast of AudioCacheService is recorded.
 */
final class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private final Map<ServiceController<?>, Integer> lastStartIds = new HashMap<>();
	private int startId;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	AndroidHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DELETED", "CANCELLED", "LOADED", "DOWNLOADING",
				"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED"}) {
			filter.addAction("com.LorlaNo.Best.Songs.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	/**
	 * Starts AudioCacheService with the intent, as the app does, and runs until nothing is left.
	 */
	void start(Intent intent) throws Exception {
		app.startService(intent.setClass(app, AudioCacheService.class));
		run();
	}

	AudioCacheApi bind() {
		Service service = services.get(AudioCacheService.class).get();
		return ((AudioCacheBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	void run() throws Exception {
		await(() -> true);
	}

	/**
	 * Runs until nothing is left and the condition holds, for 20 s at most.
	 */
	void await(BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				deliver(intent);
				continue;
			}
			boolean busy = false;
			for (Iterator<ServiceController<?>> it = services.values().iterator(); it.hasNext(); ) {
				ServiceController<?> controller = it.next();
				ShadowService shadow = shadowOf(controller.get());
				if (!(controller.get() instanceof IntentService)) {
					continue;
				} else if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(controller)) {
					controller.destroy();
					it.remove();
				} else {
					busy = true;
				}
			}
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && condition.getAsBoolean()) {
				return;
			} else if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("still running after 20 s");
			}
			Thread.sleep(5);
		}
	}

	private void deliver(Intent intent) throws Exception {
		Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<?> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, intent).create();
			services.put(serviceClass, controller);
		}
		lastStartIds.put(controller, ++startId);
		controller.withIntent(intent).startCommand(0, startId);
	}

	/**
	 * The last broadcast of AudioCacheService with that action's last part, or null.
	 */
	Intent broadcast(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; --i) {
			if (broadcasts.get(i).getAction().endsWith("." + action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	void close() {
		for (ServiceController<?> controller : services.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}
}
