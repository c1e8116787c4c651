/*
 * Toggles keep-awake each time it is started, whether by a widget tap, a notification tap or a
 * screen-off event. It reads the shared status, starts or stops KeepAwakeService, flips the
 * status, redraws the widget button and rebinds its click. Then it stops itself. A status other
 * than 0 or 1 only shows a toast and rebinds the click.
 */
package com.bk;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

public class KeepAwakeServiceControl extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		RemoteViews remote = new RemoteViews(getPackageName(), R.layout.widget_layout);
		Intent svc = new Intent(this, KeepAwakeService.class);
		
		// The state sits in a static field, so it returns to 0 whenever the process is recreated,
		// until a recreated KeepAwakeService sets it back to 1.
		if (KeepAwakeWidget.mKeepAwakeStatus == 0) {
			startService(svc);
			// Set at once, without waiting for the service, so a quick second tap already sees 1
			// and stops it.
			KeepAwakeWidget.mKeepAwakeStatus = 1;
			remote.setImageViewResource(R.id.widget_button01, R.drawable.widget_button_on);
		} else if (KeepAwakeWidget.mKeepAwakeStatus == 1) {
			stopService(svc);
			KeepAwakeWidget.mKeepAwakeStatus = 0;
			remote.setImageViewResource(R.id.widget_button01, R.drawable.widget_button_off);
		} else {
			Toast.makeText(this, "something wrong ...", Toast.LENGTH_SHORT).show();
		}
		
		// Update the widget button and its click intent
		Intent svc_ctl = new Intent(this, KeepAwakeServiceControl.class);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so the
		// widget receives a newly created one.
		PendingIntent pInt = PendingIntent.getService(this, 0, svc_ctl,
								PendingIntent.FLAG_CANCEL_CURRENT);
		
		remote.setOnClickPendingIntent(R.id.widget_button01, pInt);
		
		ComponentName thisWidget = new ComponentName(this, KeepAwakeWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		appWidgetManager.updateAppWidget(thisWidget, remote);
		
		// All the work finishes synchronously in onStart, so one update ends the service.
		stopSelf();
	}
	
}
