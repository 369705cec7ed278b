package com.raltetix.taptolock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Android does and Robolectric leaves out: it starts TapToLockService
 * (onCreate, onStartCommand) and hands its binder to bindService, then launches MainActivity.
 */
class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<TapToLockService> serviceController;
	final ActivityController<MainActivity> activityController;
	final TapToLockService service;
	final MainActivity activity;

	AppHost() {
		// Each test is a new app process: no receiver of an earlier test stays registered.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Intent intent = new Intent(app, TapToLockService.class);
		serviceController = Robolectric.buildService(TapToLockService.class, intent).create().startCommand(0, 1);
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		activityController = Robolectric.buildActivity(MainActivity.class).setup();
		activity = activityController.get();
		idle();
	}

	/** Gives the package manager the key app, signed like this app: the tests' only way to paid mode. */
	static void makePaid(String keySignature) {
		Application app = RuntimeEnvironment.getApplication();
		Signature own = new Signature("01020304");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{own};
		PackageInfo key = new PackageInfo();
		key.packageName = "com.raltetix.taptolockunlockkey";
		key.signatures = new Signature[]{keySignature == null ? own : new Signature(keySignature)};
		shadowOf(app.getPackageManager()).installPackage(key);
	}

	/** Adds a launcher app to the package manager. */
	static void addLauncherApp(String packageName, String label) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper, e.g. for the 500 ms fades. */
	void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for work of background threads that reaches the main looper. */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	List<View> overlays() {
		ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(WindowManager.class));
		return wm.getViews();
	}

	/** The lock button: the overlay window of type TYPE_SYSTEM_ERROR, or null. */
	View button() {
		return overlay(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
	}

	View overlay(int type) {
		for (View view : overlays()) {
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == type) {
				return view;
			}
		}
		return null;
	}

	WindowManager.LayoutParams buttonParams() {
		return (WindowManager.LayoutParams) button().getLayoutParams();
	}

	void selectPage(int position) {
		activity.getActionBar().setSelectedNavigationItem(position);
		idle();
	}

	static ComponentName admin() {
		return new ComponentName(RuntimeEnvironment.getApplication(), MyAdminReceiver.class);
	}
}
