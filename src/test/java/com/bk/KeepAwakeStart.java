/*
 * Drives the widget through a short session under Robolectric. It places the widget, taps it three
 * times and then sends screen-off. After each step it prints the button image's resource name, any
 * new toast, whether the latest wake lock is held and the foreground notification of the running
 * service, all read through WidgetHost.
 */
package com.bk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The start: places the widget, taps it and turns the screen off, printing what a user sees. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.AppWidgetShadow.class)
public class KeepAwakeStart {
	private final WidgetHost host = new WidgetHost();
	/**
	 * Toast count already reported, so show prints a toast only when the count has grown since the
	 * previous step.
	 */
	private int toasts;

	@Test
	public void start() {
		int widget = host.place();
		show("Widget placed", widget);
		// Three taps toggle on, off and on, so the screen-off step starts with keep-awake on.
		for (int tap = 1; tap <= 3; tap++) {
			host.tap(widget);
			show("Widget tapped", widget);
		}
		host.screen(Intent.ACTION_SCREEN_OFF);
		show("Screen turned off", widget);
	}

	private void show(String step, int widget) {
		System.out.println("== " + step + "\n   button: "
				+ host.app.getResources().getResourceEntryName(host.image(widget)));
		if (ShadowToast.shownToastCount() > toasts) {
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		toasts = ShadowToast.shownToastCount();
		System.out.println("   screen kept on (wake lock held): " + host.screenKeptOn());
		var service = host.running.get(KeepAwakeService.class.getName());
		Notification shown = service == null ? null : shadowOf(service.get()).getLastForegroundNotification();
		System.out.println("   notification: " + (shown == null ? "none"
				: shown.extras.get(Notification.EXTRA_TITLE) + " - " + shown.extras.get(Notification.EXTRA_TEXT)));
	}
}
