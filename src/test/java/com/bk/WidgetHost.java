/*
 * Plays the home screen and the system's service handling for the tests. A widget is placed
 * through Robolectric's widget manager and then tapped or sent broadcasts. After each of these,
 * run() drains the queued start and stop requests, building, starting and destroying service
 * controllers. The running map, keyed by class name, shows tests which services are alive.
 */
package com.bk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the home screen and the system's service handling, which Robolectric leaves out:
 * AppWidgetShadow completes its widget manager, run() creates, starts and destroys services.
 */
public class WidgetHost {

	/** Adds the host's updateAppWidget(ComponentName, RemoteViews), which Robolectric lacks. */
	@Implements(AppWidgetManager.class)
	public static class AppWidgetShadow extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends the provider-wide update to every widget id of that provider, so the per-id
			// path does the redraw.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * One controller per service class, so a repeated start reuses the created instance instead of
	 * creating a second one.
	 */
	final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

	WidgetHost() {
		// A home screen applies each update anew, so a click that is not rebound is lost.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
	}

	int place() {
		return widgets.createWidget(KeepAwakeWidget.class, R.layout.widget_layout);
	}

	ImageButton button(int widget) {
		return (ImageButton) widgets.getViewFor(widget);
	}

	int image(int widget) {
		// Resource id the button's drawable was created from, for comparison with R.drawable
		// values.
		return shadowOf(button(widget).getDrawable()).getCreatedFromResId();
	}

	boolean screenKeptOn() {
		// Reads the most recently created wake lock; false when none was ever created.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld();
	}

	void tap(int widget) {
		button(widget).performClick();
		run();
	}

	void screen(String action) {
		app.sendBroadcast(new Intent(action));
		// The broadcast is delivered on the main looper, so it is idled before running any start
		// or stop its receiver queued.
		shadowOf(Looper.getMainLooper()).idle();
		run();
	}

	@SuppressWarnings("unchecked")
	void run() {
		// The non-short-circuit | polls both queues each pass, taking a stop and a start together;
		// the loop ends only when both are empty, including requests queued by services while they
		// start.
		for (Intent stop, start; (stop = shadowOf(app).getNextStoppedService()) != null
				| (start = shadowOf(app).getNextStartedService()) != null; ) {
			if (stop != null && running.containsKey(stop.getComponent().getClassName())) {
				running.remove(stop.getComponent().getClassName()).destroy();
			}
			if (start != null) {
				String name = start.getComponent().getClassName();
				if (!running.containsKey(name)) {
					Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
					running.put(name, Robolectric.buildService((Class<? extends Service>) type, start).create());
				}
				// A service that stopped itself during its start command is destroyed at once and
				// leaves the running map.
				if (shadowOf(running.get(name).startCommand(0, 1).get()).isStoppedBySelf()) {
					running.remove(name).destroy();
				}
			}
		}
	}
}
