/*
 * Tests that the lock button locks the screen only once the service has heard of an enabled device
 * admin, and that disabling the admin hides the button. They also check how double taps, single
 * taps and long touches are told apart. Taps are real dispatched touch events, and the shadow
 * KeyguardManager's locked state shows whether a lock happened.
 */
package com.raltetix.taptolock;

import static com.raltetix.taptolock.MainActivityTest.setSwitch;
import static com.raltetix.taptolock.MainActivityTest.tap;
import static com.raltetix.taptolock.MainActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

	/**
	 * Two taps on the same spot, 50 ms apart by the wall clock, which is well inside the double
	 * tap timeout.
	 */
	static void doubleTap(View button) throws InterruptedException {
		tap(button, 5, 5);
		Thread.sleep(50);
		tap(button, 5, 5);
	}

	static KeyguardManager keyguard(AppHost host) {
		return host.app.getSystemService(KeyguardManager.class);
	}

	/**
	 * Only marks MyAdminReceiver active in the shadow DevicePolicyManager. No broadcast is sent,
	 * so a service that is already running is not told.
	 */
	static void activateAdmin() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)).setActiveAdmin(AppHost.admin());
	}

	@Test
	public void enablingTheAdminLetsTapsLockAndDisablingItHidesTheButton() throws Exception {
		AppHost host = new AppHost();
		setSwitch(host, true);
		Intent request = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(AppHost.admin(), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		// The admin is active but unannounced, so the double tap is expected to leave the screen
		// unlocked.
		activateAdmin();
		doubleTap(host.button());
		assertFalse(keyguard(host).isKeyguardLocked());

		// The platform broadcast reaches MyAdminReceiver, which relays DEVICE_ADMIN_ENABLED
		// locally. MainActivity passes that on to the service through checkAdminStatus.
		host.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(AppHost.admin()));
		host.idle();
		doubleTap(host.button());
		assertTrue(keyguard(host).isKeyguardLocked());

		// idleFor(600) lets the fade finish before the test checks that the button is gone and the
		// service reports it hidden.
		host.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(AppHost.admin()));
		host.idleFor(600);
		assertNull(host.button());
		assertFalse(host.service.isDisplayed());
	}

	@Test
	public void doubleTapLocksAndSingleTapLocksAfterTheDoubleTapTimeout() throws Exception {
		// The admin is active before the service starts, so turning the switch on must not start
		// the activation screen.
		activateAdmin();
		AppHost host = new AppHost();
		setSwitch(host, true);
		assertNull(shadowOf(host.activity).getNextStartedActivity());

		doubleTap(host.button());
		assertTrue(keyguard(host).isKeyguardLocked());

		shadowOf(keyguard(host)).setKeyguardLocked(false);
		// The taps are timed by the wall clock.
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 10);
		((CheckBox) host.activity.findViewById(R.id.cbDoubleTap)).performClick();
		// Clicking the box turned double tap off. A single tap now locks only after the double tap
		// timeout elapses on the main looper, so the screen stays unlocked until idleFor runs that
		// delay.
		tap(host.button(), 5, 5);
		assertFalse(keyguard(host).isKeyguardLocked());
		host.idleFor(ViewConfiguration.getDoubleTapTimeout() + 10);
		assertTrue(keyguard(host).isKeyguardLocked());

		// A long touch is no tap.
		shadowOf(keyguard(host)).setKeyguardLocked(false);
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 10);
		// A touch held past the long-press timeout must not count as a tap, even after the double
		// tap delay has passed.
		touch(host.button(), MotionEvent.ACTION_DOWN, 5, 5);
		Thread.sleep(ViewConfiguration.getLongPressTimeout() + 10);
		touch(host.button(), MotionEvent.ACTION_UP, 5, 5);
		host.idleFor(ViewConfiguration.getDoubleTapTimeout() + 10);
		assertFalse(keyguard(host).isKeyguardLocked());
	}
}
