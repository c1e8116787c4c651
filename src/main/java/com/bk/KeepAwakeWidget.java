package com.bk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

/*
 * AppWidgetProvider is subclass of Broadcast Receiver handle the broadcasts
 * like APPWIDGET_UPDATE, APPWIDGET_DELETED, APPWIDGET_ENABLED ...
 */
public class KeepAwakeWidget extends AppWidgetProvider {

	/**
	 * Shared toggle state that KeepAwakeServiceControl reads and flips: 0 means off, 1 means on.
	 */
	public static int mKeepAwakeStatus = 0; // keep awake off
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i("KeepAwake", "onupdate");

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Each update rebinds the click intent and reapplies the on/off image.
		updateWidget(context, appWidgetManager);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		/* Just stop the serive*/
		Intent svc = new Intent(context, KeepAwakeService.class);
		// Runs when the last widget instance is removed. Stopping the service releases its wake
		// lock, and the status goes back to off.
		context.stopService(svc);
		mKeepAwakeStatus = 0;
	}
	
	/*
	 * Update on click pending intent always.
	 */
	private void updateWidget(Context context, AppWidgetManager awm) {
		// getPackageName() 获取当前包名
		// R.layout.widget_layout 对应的是res/layout/文件下一个组建的xml文件
		RemoteViews remote = new RemoteViews(context.getPackageName(),R.layout.widget_layout);

		Intent svc_ctl = new Intent(context, KeepAwakeServiceControl.class);
		PendingIntent pInt = PendingIntent.getService(context, 0, svc_ctl,PendingIntent.FLAG_UPDATE_CURRENT);
		remote.setOnClickPendingIntent(R.id.widget_button01, pInt);
		remote.setImageViewResource(R.id.widget_button01,
				mKeepAwakeStatus == 1 ? R.drawable.widget_button_on : R.drawable.widget_button_off);

		// 通过以上的操作已能正常加载到应用程序窗中。之间的联系需要ComponentName来关联
		ComponentName thisWidget = new ComponentName(context,KeepAwakeWidget.class);
		// 通过AppWidgetManager来更新应用程序窗
		awm.updateAppWidget(thisWidget, remote);
	}
}
