package com.raltetix.taptolock;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

// Tells the service, which listens through LocalBroadcastManager, when device admin is enabled or disabled

public class MyAdminReceiver extends DeviceAdminReceiver {
	@Override
	public void onEnabled(Context context, Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(TapToLockService.DEVICE_ADMIN_ENABLED));
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(TapToLockService.DEVICE_ADMIN_DISABLED));
	}
}
