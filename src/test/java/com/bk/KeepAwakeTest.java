/*
 * Checks the keep-awake widget end to end: its manifest registration, the tap that toggles a
 * shared status between 0 and 1, the service's full wake lock and notification, and each way it is
 * turned off. Every test gets a fresh WidgetHost and widget. Taps and broadcasts go through
 * WidgetHost so that queued service starts and stops take effect before the asserts.
 */
package com.bk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.AppWidgetShadow.class)
public class KeepAwakeTest {
	private WidgetHost host;
	private int widget;

	@Before
	public void placeWidget() {
		// The status is a static field that outlives each test, so it is reset to off first;
		// otherwise a test left on would flip the next test's first tap.
		KeepAwakeWidget.mKeepAwakeStatus = 0;
		host = new WidgetHost();
		widget = host.place();
	}

	/**
	 * Pops the next queued startService intent, so each call sees a later request; null means none
	 * is queued.
	 */
	private String nextStarted() {
		Intent started = shadowOf(host.app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	/**
	 * One receiver exists while the service runs and none after it stops, as the on and off tests
	 * check.
	 */
	private int screenReceivers() {
		return shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size();
	}

	@Test
	public void placedWidgetShowsOffAndItsButtonStartsTheControl() {
		// Finds the package's widget-update receiver with its meta-data, proving the manifest
		// declares KeepAwakeWidget, its provider xml and its label.
		ActivityInfo receiver = host.app.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage("com.bk"),
				PackageManager.GET_META_DATA).get(0).activityInfo;
		assertEquals(KeepAwakeWidget.class.getName(), receiver.name);
		assertEquals(R.xml.widget_provider, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		assertEquals("Keep Awake", receiver.loadLabel(host.app.getPackageManager()));
		assertEquals(R.drawable.widget_button_off, host.image(widget));
		host.button(widget).performClick();
		assertEquals(KeepAwakeServiceControl.class.getName(), nextStarted());
	}

	@Test
	public void tapWhileOffTurnsKeepAwakeOn() {
		host.tap(widget);
		assertEquals(1, KeepAwakeWidget.mKeepAwakeStatus);
		assertEquals(R.drawable.widget_button_on, host.image(widget));
		assertTrue(host.screenKeptOn());
		assertEquals(Set.of(KeepAwakeService.class.getName()), host.running.keySet());
		// The update recreates the widget's views, so this checks that the new button is still
		// bound to the control service.
		host.button(widget).performClick();
		assertEquals(KeepAwakeServiceControl.class.getName(), nextStarted());
	}

	@Test
	public void runningServiceHoldsTheScreenOnAndShowsItsNotification() {
		// Started directly, without widget or control, so these asserts cover only the service's
		// own create and start.
		KeepAwakeService service = Robolectric.buildService(KeepAwakeService.class).create().startCommand(0, 1).get();
		assertEquals("Keep awake on", ShadowToast.getTextOfLatestToast());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The level is read by reflection and must be FULL_WAKE_LOCK, which keeps the screen on
		// rather than only the CPU.
		assertEquals(PowerManager.FULL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
		assertEquals(1, screenReceivers());

		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.drawable.icon_bw_24, shown.icon);
		assertEquals("Keep awake is on|Keep Awake|The screen stays on. Tap to turn off.", shown.tickerText + "|"
				+ shown.extras.get(Notification.EXTRA_TITLE) + "|" + shown.extras.get(Notification.EXTRA_TEXT));
		// Tapping the notification starts KeepAwakeServiceControl as a service, the same target as
		// the widget button.
		assertTrue(shadowOf(shown.contentIntent).isServiceIntent());
		assertEquals(new ComponentName(host.app, KeepAwakeServiceControl.class),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void tapWhileOnTurnsKeepAwakeOff() {
		host.tap(widget);
		host.tap(widget);
		// The second tap toggles 1 back to 0, and everything the first tap set up must be undone.
		assertEquals(0, KeepAwakeWidget.mKeepAwakeStatus);
		assertEquals(R.drawable.widget_button_off, host.image(widget));
		assertEquals("Keep awake off", ShadowToast.getTextOfLatestToast());
		assertFalse(host.screenKeptOn());
		assertEquals(0, screenReceivers());
		assertTrue(host.running.isEmpty());
	}

	@Test
	public void screenOffTurnsKeepAwakeOffAndScreenOnDoesNothing() {
		host.tap(widget);
		// Screen-on leaves the status at 1; only screen-off turns keep-awake off.
		host.screen(Intent.ACTION_SCREEN_ON);
		assertEquals(1, KeepAwakeWidget.mKeepAwakeStatus);
		host.screen(Intent.ACTION_SCREEN_OFF);
		assertEquals(0, KeepAwakeWidget.mKeepAwakeStatus);
		assertEquals(R.drawable.widget_button_off, host.image(widget));
		assertFalse(host.screenKeptOn());
	}

	@Test
	public void removingTheLastWidgetStopsTheService() {
		host.tap(widget);
		// The disabled broadcast goes straight to the provider instance, as when the last widget
		// is removed; run() then carries out the stop it queues.
		host.widgets.getAppWidgetProviderFor(widget).onReceive(host.app,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		host.run();
		assertFalse(host.screenKeptOn());
		assertTrue(host.running.isEmpty());
	}

	@Test
	public void bindingGivesTheRunningService() {
		KeepAwakeService service = Robolectric.buildService(KeepAwakeService.class).create().get();
		assertSame(service, ((KeepAwakeService.LocalBinder) service.onBind(new Intent())).getService());
	}

	@Test
	public void badStatusStartsAndStopsNothing() {
		// A status other than 0 or 1 makes the control service toast an error and queue neither
		// start nor stop, leaving the status as it was.
		KeepAwakeWidget.mKeepAwakeStatus = 2;
		host.button(widget).performClick();
		assertEquals(KeepAwakeServiceControl.class.getName(), nextStarted());
		Robolectric.buildService(KeepAwakeServiceControl.class).create().startCommand(0, 1);
		assertEquals("something wrong ...", ShadowToast.getTextOfLatestToast());
		assertEquals(2, KeepAwakeWidget.mKeepAwakeStatus);
		assertNull(nextStarted());
		assertNull(shadowOf(host.app).getNextStoppedService());
	}
}
