/*
 * Keeps the device awake while the service runs. onCreate acquires a full wake lock and registers
 * a ScreenReceiver for screen on and off broadcasts. onStartCommand puts the service in the
 * foreground with a notification; tapping it starts KeepAwakeServiceControl. onDestroy releases
 * the lock and unregisters the receiver, so both live exactly from creation to destruction. Every
 * start command sets the shared status on KeepAwakeWidget to 1.
 */
package com.bk;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

public class KeepAwakeService extends Service {
    private static final int KEEP_AWAKE_NOTIFICATION_ID = 1;

    private final IBinder mBinder = new LocalBinder();
    private PowerManager pm;
    /**
     * Created and acquired in onCreate; onDestroy releases it unconditionally, so it is never null
     * there.
     */
    private PowerManager.WakeLock wl;
    private ScreenReceiver mScreenReceiver;
    
    public class LocalBinder extends Binder {
        /**
         * Gives clients bound through onBind the running instance directly, which works only
         * within the same process.
         */
        KeepAwakeService getService() {
            return KeepAwakeService.this;
        }
    }
    
    @Override
    public void onCreate() {
    	Toast.makeText(this, R.string.keep_awake_service_started, Toast.LENGTH_SHORT).show();
    	
    	/*
    	 *  Power Manager
    	 */
    	if (pm == null) {
    		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	}
    	if (wl == null) {
    		// FULL_WAKE_LOCK keeps the screen on at full brightness, not just the CPU.
    		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "BKKeepAwake");
    	}
    	wl.acquire();
    	
    	/*
    	 *  Register broadcast 
    	 */
    	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    	// A screen-off broadcast makes ScreenReceiver start KeepAwakeServiceControl, which, with
    	// the status at 1, stops this service.
    	filter.addAction(Intent.ACTION_SCREEN_OFF);
    	mScreenReceiver = new ScreenReceiver();
    	registerReceiver(mScreenReceiver, filter);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = new Notification(
						R.drawable.icon_bw_24, 
						getText(R.string.keep_awake_ticker_text), 
						System.currentTimeMillis());
		
		Intent notificationIntent = new Intent(this, KeepAwakeServiceControl.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
		
		notification.setLatestEventInfo(this, 
				getText(R.string.keep_awake_notification_title),
				getText(R.string.keep_awake_notification_message), 
				pendingIntent);
		
		// Foreground status keeps the notification shown for as long as the service runs.
		startForeground(KEEP_AWAKE_NOTIFICATION_ID, notification);
		
	    // After a kill, START_STICKY lets the system recreate the service, onCreate then
	    // re-acquires the lock and the status is set back to on here.
	    KeepAwakeWidget.mKeepAwakeStatus = 1;
	    return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Toast.makeText(this, R.string.keep_awake_service_stopped, Toast.LENGTH_SHORT).show();
		wl.release();
		// Matches the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(mScreenReceiver);
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	
}
