/*
 * On each screen-off broadcast, starts KeepAwakeServiceControl to toggle keep-awake; screen-on
 * broadcasts are ignored.
 */
package com.bk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent svc = new Intent(context, KeepAwakeServiceControl.class);
		
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			context.startService(svc);
		}
	}
	
}
