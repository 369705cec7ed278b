/*
 * Tests the paid features, each turned on through AppHost.makePaid. They cover the signature
 * check, locking the button's position, the transparency range, hiding the button while a black
 * listed app is in front (found through usage stats), and hiding it over full screen apps (found
 * through an overlay probe). Several tests end by destroying the service controller.
 */
package com.raltetix.taptolock;

import static com.raltetix.taptolock.MainActivityTest.longPressDrag;
import static com.raltetix.taptolock.MainActivityTest.setSwitch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaidModeTest {

	@Test
	public void paidOnlyWithTheKeyAppSignedLikeThisApp() {
		// Unpaid by default, still unpaid when the key app has a different signature, and paid
		// only when it is signed like this app.
		assertFalse(PaidMode.isInPaidMode(RuntimeEnvironment.getApplication()));
		AppHost.makePaid("0a0b0c0d");
		assertFalse(PaidMode.isInPaidMode(RuntimeEnvironment.getApplication()));
		AppHost.makePaid(null);
		assertTrue(PaidMode.isInPaidMode(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void paidSettingsLockThePositionAndSetTheTransparency() {
		AppHost.makePaid(null);
		AppHost host = new AppHost();
		setSwitch(host, true);

		CheckBox lockPosition = host.activity.findViewById(R.id.cbLockPosition);
		// With the position locked, a long-press drag must leave the button at x 0.
		lockPosition.performClick();
		assertTrue(host.service.isPositionLocked());
		assertEquals(host.activity.getString(R.string.lock_position_enabled), ((TextView) host.activity.findViewById(R.id.tvLockPosition)).getText().toString());
		longPressDrag(host, host.button(), 10, 10, 60, 90);
		assertEquals(0, host.buttonParams().x);

		// When paid, the transparency seek bar is enabled and runs from 0 to 100.
		assertEquals(100, ((SeekBar) host.activity.findViewById(R.id.skbTransparency)).getMax());
		assertTrue(host.activity.findViewById(R.id.skbTransparency).isEnabled());
		host.serviceController.destroy();
	}

	@Test
	public void blackListedAppInFrontHidesTheButton() throws Exception {
		DeviceAdminTest.activateAdmin();
		AppHost.makePaid(null);
		AppHost.addLauncherApp("com.example.a", "Alpha");
		AppHost.addLauncherApp("com.example.b", "Beta");
		AppHost host = new AppHost();
		// commit writes the black list synchronously, before the button is shown, in the same
		// comma-terminated form the list page stores.
		MainActivityTest.prefs(host).edit().putString("selectedApps", "com.example.b,").commit();
		setSwitch(host, true);

		// Each call adds a usage entry with a higher last-used time, so the newest entry reads as
		// the app in front. The service should hide the button while Beta, which is black listed,
		// is in front.
		bringToFront("com.example.b", 1);
		host.waitFor(() -> host.button() == null);
		assertFalse(host.service.isDisplayed());

		// Without MainActivity, the button fades to its transparency, and is opaque over this app.
		host.activityController.pause().stop().destroy();
		host.serviceController.unbind();
		// Once unbound, a non black listed app in front brings the button back, expected at alpha
		// 0 after the fade.
		bringToFront("com.example.a", 2);
		host.waitFor(() -> host.button() != null);
		host.idleFor(600);
		assertTrue(host.service.isDisplayed());
		assertEquals(0f, host.button().getAlpha(), 0f);

		// With this app in front the button should become opaque. Each check idles 100 ms so the
		// fade can progress.
		bringToFront(host.app.getPackageName(), 3);
		host.waitFor(() -> {
			host.idleFor(100);
			return host.button().getAlpha() == 1f;
		});
		host.serviceController.destroy();
	}

	/**
	 * Each entry spans 0 to Long.MAX_VALUE so any queried interval covers it, and lastUsed alone
	 * decides the order.
	 */
	static void bringToFront(String packageName, long lastUsed) {
		ShadowUsageStatsManager usageStats = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class));
		usageStats.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE)
				.setLastTimeUsed(lastUsed).build());
	}

	@Test
	public void fullScreenAppHidesTheButtonUntilTheStatusBarIsBack() throws Exception {
		AppHost.makePaid(null);
		AppHost host = new AppHost();
		((CheckBox) host.activity.findViewById(R.id.cbHideWhenFullScreen)).performClick();
		setSwitch(host, true);

		// The probe sits at the top of the screen, as no status bar shows here.
		View probe = host.overlay(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
		assertNotNull(probe);
		host.idleFor(600);
		assertFalse(host.service.isDisplayed());
		assertNull(host.button());

		probe.setTranslationY(24);
		probe.getViewTreeObserver().dispatchOnGlobalLayout();
		host.idleFor(600);
		assertTrue(host.service.isDisplayed());
		assertNotNull(host.button());

		// One polling thread runs, and a further layout leaves the shown button as it is.
		host.waitFor(() -> pollingThreads() == 1);
		probe.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(1f, host.button().getAlpha(), 0f);
		// Shown again after a rotation, the probe keeps one layout listener.
		host.service.onConfigurationChanged(host.app.getResources().getConfiguration());
		assertEquals(1, layoutListeners(probe));
		host.serviceController.destroy();
	}

	/**
	 * Reads the ViewTreeObserver's private list of global layout listeners by reflection and calls
	 * its size method.
	 */
	static int layoutListeners(View view) throws ReflectiveOperationException {
		Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
		field.setAccessible(true);
		Object listeners = field.get(view.getViewTreeObserver());
		Method size = listeners.getClass().getDeclaredMethod("size");
		size.setAccessible(true);
		return (int) size.invoke(listeners);
	}

	/**
	 * Counts live threads whose stack has a frame from a class whose name ends in
	 * $ForegroundAppRunnable.
	 */
	static long pollingThreads() {
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("$ForegroundAppRunnable")))
				.count();
	}
}
