/*
 * Robolectric tests for the black list page. Each test builds an AppHost, which starts the service
 * and launches MainActivity, then selects the second tab and waits for the app list to load off
 * the main thread. The unpaid test expects sorted rows with disabled boxes and an offer that leads
 * to the market. The paid test expects checked apps to be stored, a prompt for usage access, and a
 * single configuration receiver after the page is shown twice.
 */
package com.raltetix.taptolock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsSelectionTest {

	@Before
	public void addLauncherApps() {
		// Beta is added before Alpha, so seeing Alpha first shows the list sorts by label rather
		// than keeping the package manager's order.
		AppHost.addLauncherApp("com.example.b", "Beta");
		AppHost.addLauncherApp("com.example.a", "Alpha");
	}

	/**
	 * Tab 1 is the black list, because MainActivity adds settings first once the service binds.
	 * waitFor polls for up to about five seconds until the list is visible. The list is then laid
	 * out 800 pixels tall so its rows exist as children.
	 */
	static RecyclerView showList(AppHost host) throws InterruptedException {
		host.selectPage(1);
		RecyclerView list = host.activity.findViewById(R.id.rvAppsSelection);
		host.waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, host.activity.findViewById(R.id.pbLoading).getVisibility());
		layOut(list, 800);
		return list;
	}

	/**
	 * RecyclerView only creates child rows after measure and layout. The width is fixed at 480,
	 * and the height decides how many rows fit; the paid test shrinks it to one row to force
	 * recycling.
	 */
	static void layOut(RecyclerView list, int height) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
	}

	/**
	 * Sets the usage stats app op for this app's uid in the shadow AppOpsManager, so the page's
	 * check for usage access sees the given mode.
	 */
	static void setUsageAccess(AppHost host, int mode) {
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void unpaidListShowsTheLauncherAppsSortedWithDisabledBoxesAndOffersTheUnlocker() throws Exception {
		AppHost host = new AppHost();
		RecyclerView list = showList(host);

		assertEquals(2, list.getAdapter().getItemCount());
		View first = list.getChildAt(0);
		assertEquals("Alpha", ((TextView) first.findViewById(R.id.tvAppName)).getText().toString());
		assertEquals("Beta", ((TextView) list.getChildAt(1).findViewById(R.id.tvAppName)).getText().toString());
		assertNotNull(((ImageView) first.findViewById(R.id.ivAppIcon)).getDrawable());
		assertFalse(first.findViewById(R.id.cbIsAppSelected).isEnabled());

		// The unlock offer is expected as the newest dialog. Its positive button should open the
		// market page of the same key package that PaidMode checks.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlocked version feature", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent market = shadowOf(host.activity).getNextStartedActivity();
		assertEquals("market://details?id=com.raltetix.taptolockunlockkey", market.getDataString());
	}

	@Test
	public void paidListStoresTheCheckedAppsAndAsksForUsageAccess() throws Exception {
		// makePaid(null) signs the key app like this app, which is the condition PaidMode checks.
		// Gamma is added so that scrolling has a row beyond the first two.
		AppHost.makePaid(null);
		AppHost.addLauncherApp("com.example.c", "Gamma");
		AppHost host = new AppHost();
		// MODE_IGNORED makes usage access look denied, so opening the page should prompt for it.
		setUsageAccess(host, AppOpsManager.MODE_IGNORED);
		RecyclerView list = showList(host);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Allow usage statistics access", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());

		// Each box is touched before it is clicked, as a finger would. The stored value lists the
		// checked packages, each followed by a comma, and waitFor allows it to be written by
		// background work.
		for (int i = 0; i < 2; i++) {
			CheckBox box = list.getChildAt(i).findViewById(R.id.cbIsAppSelected);
			assertTrue(box.isEnabled());
			MainActivityTest.touch(box, MotionEvent.ACTION_DOWN, 1, 1);
			box.performClick();
		}
		host.waitFor(() -> "com.example.a,com.example.b,".equals(MainActivityTest.prefs(host).getString("selectedApps", "")));

		// A box touched but not toggled changes nothing when its row is shown again for another app.
		MainActivityTest.touch(list.getChildAt(0).findViewById(R.id.cbIsAppSelected), MotionEvent.ACTION_DOWN, 1, 1);
		// With the list one row tall, no view cache, and a scroll of two rows, the first row is
		// rebound to Gamma. Its box, found by its package tag, must not be checked by the leftover
		// touch.
		int rowHeight = list.getChildAt(0).getHeight();
		list.setItemViewCacheSize(0);
		layOut(list, rowHeight);
		list.scrollBy(0, 2 * rowHeight);
		assertFalse(((CheckBox) list.findViewWithTag("com.example.c")).isChecked());

		// With usage access, the page asks for nothing.
		setUsageAccess(host, AppOpsManager.MODE_ALLOWED);
		// Once access is allowed, leaving and returning to the page must leave the dismissed
		// dialog as the latest one, so no new prompt was shown.
		dialog.dismiss();
		host.selectPage(0);
		host.selectPage(1);
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// Shown again, the page still has one receiver for configuration changes.
		Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		assertEquals(1, ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(host.app))).get(TapToLockService.CONFIGURATION_CHANGED).size());
	}
}
