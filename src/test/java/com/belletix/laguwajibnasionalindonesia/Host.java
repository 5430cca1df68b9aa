package com.belletix.laguwajibnasionalindonesia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, and nothing more: it starts the
 * manifest's LAUNCHER activity, delivers each started service's intent to the real service,
 * hands a bound service's real binder to the binder, and gives MediaPlayer a media info provider.
 */
public final class Host {
	/** What every track is to the player: 10 s long, prepared after 100 ms. */
	static final int TRACK_MILLIS = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Service, Integer> lastStartIds = new HashMap<>();
	/** Robolectric lists bindService intents with the started ones: these are only ever bound. */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

	public Host() {
		// A new process: no broadcast manager of an earlier run's application is left over.
		try {
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
		bindable(new Intent(app, AudioCacheService.class), true);
		bindable(new Intent(AudioService.ACTION_PREFIX + "START", null, app, AudioService.class), true);
		// The screens both start and bind with a play intent.
		bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), false);
	}

	/** Lets a bindService call with this intent reach the real service's binder. */
	private void bindable(Intent intent, boolean onlyBound) {
		Service service = service(intent.getComponent().getClassName());
		if (onlyBound) bindIntents.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** Starts the LAUNCHER activity as the launcher would, and lets it settle. */
	public ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return launch(intent);
	}

	public ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
		settle();
		return controller;
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return (T) controller.get();
	}

	/** Delivers the intents of startService calls; true when there was any. */
	private boolean deliverStartedServices() {
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
			delivered = true;
			Service service = service(intent.getComponent().getClassName());
			int startId = lastStartIds.getOrDefault(service, 0) + 1;
			lastStartIds.put(service, startId);
			service.onStartCommand(intent, 0, startId);
		}
		return delivered;
	}

	/** An IntentService that handled all its intents stops, as the system would stop it. */
	private boolean runningIntentServices() {
		boolean running = false;
		for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
			Service service = entry.getValue().get();
			if (!(service instanceof IntentService) || !lastStartIds.containsKey(service)) continue;
			if (shadowOf(service).getStopSelfId() >= lastStartIds.get(service)) {
				entry.getValue().destroy();
				services.remove(entry.getKey());
				lastStartIds.remove(service);
			} else {
				running = true;
			}
		}
		return running;
	}

	/**
	 * Runs the main thread's due work, the started services and their workers until nothing is
	 * left to do, for at most ten seconds.
	 */
	public void settle() {
		settleUntil(() -> false);
	}

	/** Settles, but stops as soon as the condition holds; returns whether it holds. */
	private boolean settleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		int quietRounds = 0;
		while (quietRounds < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			boolean busy = deliverStartedServices();
			busy |= runningIntentServices();
			quietRounds = busy ? 0 : quietRounds + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return condition.getAsBoolean();
	}

	/** Settles until the condition holds; false when it never did within ten seconds. */
	public boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!settleUntil(condition)) {
			if (System.currentTimeMillis() > end) return false;
		}
		return true;
	}
}
