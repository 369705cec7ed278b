/*
 * Tests MainActivity together with the service: startup with both tabs, the switch adding and
 * removing the overlay button, dragging the button, the settings page changing the service, and
 * rotation. The other test classes reuse these helpers. touch and tap dispatch MotionEvents
 * stamped with the current uptime straight to a view, setSwitch flips the activity's switch and
 * waits out the fades, and prefs opens the "prefs" SharedPreferences the tests read settings from.
 */
package com.raltetix.taptolock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both the current uptime. Gestures that need time between
		// events get it from Thread.sleep or idleFor between calls.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Holds the view past the long-press timeout, then drags it and lets go. */
	static void longPressDrag(AppHost host, View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		// The extra 50 ms takes the main looper safely past the long-press timeout before the move
		// is sent.
		host.idleFor(ViewConfiguration.getLongPressTimeout() + 50);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	/**
	 * setChecked fires the activity's listener, which calls setShouldBeDisplayed on the bound
	 * service. The 600 ms of idling covers the 500 ms fade.
	 */
	static void setSwitch(AppHost host, boolean on) {
		Switch sw = host.activity.findViewById(R.id.swLockButton);
		sw.setChecked(on);
		host.idleFor(600);
	}

	static SharedPreferences prefs(AppHost host) {
		return host.app.getSharedPreferences("prefs", 0);
	}

	@Test
	public void startStartsAndBindsTheServiceAndShowsBothPages() {
		AppHost host = new AppHost();

		// The tabs are added only in onServiceConnected, so two tabs show that the bind reached
		// the activity.
		assertEquals(TapToLockService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		assertEquals(2, host.activity.getActionBar().getTabCount());
		assertEquals("Black list", host.activity.getActionBar().getTabAt(1).getText());
		// The settings page shows the bound service's values.
		SeekBar width = host.activity.findViewById(R.id.skbWidth);
		// The width seek bar should start at the service's width, truncated to an int.
		assertEquals((int) host.service.getWidth(), width.getProgress());
		assertTrue(((CheckBox) host.activity.findViewById(R.id.cbDoubleTap)).isChecked());
	}

	@Test
	public void switchAddsAndRemovesTheButtonAndARestartedServiceRestoresIt() {
		AppHost host = new AppHost();
		Point size = new Point();
		host.activity.getWindowManager().getDefaultDisplay().getSize(size);

		setSwitch(host, true);
		assertNotNull(host.button());
		// The default size is a seventh of the display width by a tenth of its height, placed at
		// 0,0. For example, a 480 by 800 display gives 68 by 80.
		assertEquals(size.x / 7, host.buttonParams().width);
		assertEquals(size.y / 10, host.buttonParams().height);
		assertEquals(0, host.buttonParams().x);
		assertEquals(0, host.buttonParams().y);
		// Showing the button is expected to put the service in the foreground with a notification
		// and to save shouldBeDisplayed as true.
		assertNotNull(shadowOf(host.service).getLastForegroundNotification());
		assertTrue(prefs(host).getBoolean("shouldBeDisplayed", false));

		setSwitch(host, false);
		assertNull(host.button());
		assertFalse(((Switch) host.activity.findViewById(R.id.swLockButton)).isChecked());
		assertTrue(shadowOf(host.service).isForegroundStopped());

		setSwitch(host, true);
		// The service is destroyed while shown, and a new one is started with start id 2. It
		// should read shouldBeDisplayed back and show the button again.
		host.serviceController.destroy();
		host.idleFor(600);
		ServiceController<TapToLockService> restarted = Robolectric.buildService(TapToLockService.class).create().startCommand(0, 2);
		assertTrue(restarted.get().isDisplayed());
	}

	@Test
	public void longPressAndDragMovesTheButtonAndSavesItsPlaceOnlyWhileBound() {
		AppHost host = new AppHost();
		setSwitch(host, true);
		View button = host.button();

		// Dragging from 10,10 to 60,90 moves the button from 0,0 by 50,80, and the new place is
		// stored under the portrait keys.
		longPressDrag(host, button, 10, 10, 60, 90);
		assertEquals(50, host.buttonParams().x);
		assertEquals(80, host.buttonParams().y);
		assertEquals(50, prefs(host).getInt("xPort", 0));
		assertEquals(80, prefs(host).getInt("yPort", 0));

		// Unpaid, the button stays put once MainActivity is gone.
		host.activityController.pause().stop().destroy();
		host.serviceController.unbind();
		longPressDrag(host, button, 60, 90, 100, 100);
		assertEquals(50, host.buttonParams().x);
	}

	@Test
	public void settingsPageChangesTheService() {
		AppHost host = new AppHost();
		setSwitch(host, true);

		CheckBox doubleTap = host.activity.findViewById(R.id.cbDoubleTap);
		// Double tap starts checked, so this click turns it off in the service and changes the
		// label.
		doubleTap.performClick();
		assertFalse(host.service.isDoubleTap());
		assertEquals("Double tap \nOne tap locks the screen", ((TextView) host.activity.findViewById(R.id.tvDoubleTap)).getText().toString());

		// The notification goes with the setting and comes back with it.
		CheckBox notification = host.activity.findViewById(R.id.cbShowNotification);
		// The first click turns the notification off, which stops foreground. The second turns it
		// back on with a content intent.
		notification.performClick();
		assertTrue(shadowOf(host.service).isForegroundStopped());
		notification.performClick();
		assertFalse(shadowOf(host.service).isForegroundStopped());
		assertNotNull(shadowOf(host.service).getLastForegroundNotification().contentIntent);

		Point size = new Point();
		host.activity.getWindowManager().getDefaultDisplay().getSize(size);
		SeekBar height = host.activity.findViewById(R.id.skbHeight);
		// The height seek bar goes up to the display height. A tap at its middle sets a value
		// above the default tenth, and that value is applied to the button and saved as
		// heightPort.
		assertEquals(size.y, height.getMax());
		tap(height, height.getWidth() / 2f, 5);
		assertTrue(height.getProgress() > size.y / 10);
		assertEquals(height.getProgress(), host.buttonParams().height);
		assertEquals(height.getProgress(), prefs(host).getInt("heightPort", 0));

		// Unpaid, the paid settings are disabled and say so.
		assertFalse(host.activity.findViewById(R.id.cbLockPosition).isEnabled());
		assertFalse(host.activity.findViewById(R.id.cbHideWhenFullScreen).isEnabled());
		assertFalse(host.activity.findViewById(R.id.skbTransparency).isEnabled());
		assertEquals(host.activity.getString(R.string.transparency_locked), ((TextView) host.activity.findViewById(R.id.tvTransparency)).getText().toString());

		// Recreated (after a change of font size, say), the activity shows one page, which reaches the service.
		host.activityController.recreate();
		host.idle();
		assertEquals(1, ((ViewGroup) host.activityController.get().findViewById(R.id.flContainer)).getChildCount());
		height = host.activityController.get().findViewById(R.id.skbHeight);
		tap(height, height.getWidth() / 4f, 5);
		assertEquals(height.getProgress(), host.buttonParams().height);
	}

	@Test
	public void rotationReadsTheLandscapePlaceAndRelaysTheList() throws Exception {
		AppHost host = new AppHost();
		// Landscape values are seeded before the button is shown. After the switch to landscape
		// qualifiers, both the activity and the service get the change, and MainActivity relays it
		// as CONFIGURATION_CHANGED.
		prefs(host).edit().putInt("xLand", 30).putInt("widthLand", 200).apply();
		setSwitch(host, true);
		host.selectPage(1);
		RecyclerView list = host.activity.findViewById(R.id.rvAppsSelection);
		host.waitFor(() -> list.getVisibility() == View.VISIBLE);
		// GridLayoutManager extends LinearLayoutManager, so the grid case is ruled out first; the
		// portrait list must be a plain linear one.
		assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
		assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);

		RuntimeEnvironment.setQualifiers("+land");
		host.activityController.configurationChange(host.app.getResources().getConfiguration());
		host.service.onConfigurationChanged(host.app.getResources().getConfiguration());
		host.idleFor(600);

		// Landscape should give a two-column grid and the button the seeded x of 30 and width of
		// 200.
		assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		assertEquals(30, host.buttonParams().x);
		assertEquals(200, host.buttonParams().width);
	}
}
