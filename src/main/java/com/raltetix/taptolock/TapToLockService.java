/*
 * Keeps a small draggable button floating above other apps and locks the device through
 * DevicePolicyManager when it is tapped or double-tapped. onStartCommand measures the display and
 * checks device-admin status, then reads the paid or free settings; both readers end in
 * setShouldBeDisplayed, which adds or removes the overlay and starts or stops the foreground
 * notification. In paid mode each display starts a thread that polls the foreground app and sends
 * NEW_APP_LAUNCHED local broadcasts. The receiver built in onCreate uses them to hide the button
 * over apps saved under "selectedApps". Size, position and flags persist in the "prefs"
 * SharedPreferences, and a bound MainActivity is told to refresh through setLayout.
 */
package com.raltetix.taptolock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TapToLockService extends Service {

    /**
     * Assigned only in onStartCommand, so it is null until that has run; every add, update and
     * remove of the overlay goes through it.
     */
    private WindowManager manager;
    /**
     * Window layout of the button. Width, height, x and y are saved and restored separately for
     * portrait and landscape.
     */
    private WindowManager.LayoutParams params;
    private View.OnTouchListener onTouchListener;
    private View lockView;
    private Point size;
    /**
     * Fallback button size from the display size: a tenth of the height and a seventh of the
     * width, so a 1080x1920 screen gives 154 wide by 192 high.
     */
    private int defaultHeight, defaultWidth;
    private SharedPreferences prefs;
    /**
     * Set by setActivity and cleared in onUnbind. While it is set, the button fades to full
     * opacity, and in free mode dragging is allowed.
     */
    private MainActivity mainActivity;
    /**
     * Kept as a fraction from 0 to 1. The public getter and setter work in percent.
     */
    private float  transparency;
    /**
     * True when this app is an active device admin. lockNow is only called while it holds, and the
     * poller only broadcasts while it holds.
     */
    private boolean isActive;
    private DevicePolicyManager devicePolicyManager;
    /**
     * Package names over which the button is hidden, parsed by readSelectedApps.
     */
    private List<String> selectedApps;
    /**
     * Tracks whether startForeground is in effect, so setShowNotification can tell when a change
     * is needed.
     */
    private boolean isForeground;
    private boolean isPaid;
    /**
     * Polling thread for the foreground app. It is replaced on each display and interrupted on
     * hide and destroy.
     */
    private Thread runningApps;

    /**
     * Last raw touch position; each drag step moves the window by the difference from it.
     */
    private float prevX = 0f, prevY = 0f;

    private IntentFilter filter;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver receiver;

    private View fullScreenView;
    private WindowManager.LayoutParams fullScreenParams;
    private ViewTreeObserver.OnGlobalLayoutListener fullScreenListener;

    private IBinder mBinder = new LocalBinder();

    /**
     * isDisplayed says whether the button is attached now. shouldBeDisplayed is the user's choice,
     * which stays set while the button is hidden over selected apps or in full screen.
     */
    private boolean isDisplayed = false;
    private boolean shouldBeDisplayed = false;
    private boolean isRunning = false;
    private boolean isDoubleTap = true;

    private boolean isPositionLocked = false;
    private boolean hideWhenFullScreen = false;

    private boolean showNotification = true;

    /**
     * Actions sent and received only through LocalBroadcastManager inside this process.
     */
    public static final String CONFIGURATION_CHANGED = "com.example.taptotlock.configuration_changed";
    public static final String DEVICE_ADMIN_DISABLED = "com.example.taptolock.admin_disabled";
    public static final String NEW_APP_LAUNCHED = "com.example.taptolock.new_app_launched";
    public static final String DEVICE_ADMIN_ENABLED = "com.example.taptolock.admin_enabled";

    private final String tag = "TAPTOLOCK";

    /**
     * Returns the LocalBinder, through which a bound activity reaches this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(tag, "Bind");
        return mBinder;
    }

    /**
     * Dropping the activity switches the touch and fade logic to its no-activity behaviour.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(tag, "Unbind");
        mainActivity = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(tag, "Rebind");
        super.onRebind(intent);
    }

    /**
     * Builds the views and receiver but attaches nothing. Attaching needs the WindowManager, which
     * onStartCommand obtains.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        lockView = new View(this);
        lockView.setBackgroundColor(Color.BLUE);

        // The size comes from the default fields, which onStartCommand fills in later; the
        // settings readers then overwrite height and width. Not focusable and not touch-modal lets
        // touches outside the button reach the app below, and FLAG_WATCH_OUTSIDE_TOUCH delivers
        // them to the listener as ACTION_OUTSIDE.
        params = new WindowManager.LayoutParams(
                defaultWidth,
                defaultHeight,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the screen corner, so raw touch deltas
        // can be added to them directly.
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 0;
        params.y = 0;

        // Zero-size overlay whose on-screen position reveals whether a full-screen app is shown
        fullScreenView = new View(this);
        fullScreenParams = new WindowManager.LayoutParams(
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        // The global-layout listener in displayLockView reads this view's on-screen y and treats 0
        // as an app being in full screen.
        fullScreenParams.gravity = Gravity.RIGHT | Gravity.TOP;


        filter = new IntentFilter(DEVICE_ADMIN_DISABLED);
        filter.addAction(NEW_APP_LAUNCHED);
        // frontApp holds the last package handled, so repeated reports of the same app are
        // ignored. This matters because each redisplay restarts the poller, which starts from an
        // empty name and reports the current app again.
        receiver = new BroadcastReceiver() {
            String frontApp = "";
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(DEVICE_ADMIN_DISABLED)){
                    // Without device admin the button cannot lock, so it is taken down and the
                    // choice is cleared.
                    setShouldBeDisplayed(false);
                } else if (intent.getAction().equals(NEW_APP_LAUNCHED)){
                    if(!intent.getStringExtra("appPackage").equals(frontApp)) {
                        // Reread on every app switch, so changes made in settings apply without a
                        // restart.
                        readSelectedApps();
                        if (selectedApps != null) {
                            if (selectedApps.contains(intent.getStringExtra("appPackage"))) {
                                // Hides the button and the full-screen probe but leaves
                                // shouldBeDisplayed set, so the next app that is not selected
                                // brings the button back.
                                hideLockView(true);
                            } else if (shouldBeDisplayed){
                                // Re-adds the button if it was hidden. If it is already shown,
                                // only the layout is refreshed.
                                setShouldBeDisplayed(true);
                                // When this app's own screen comes to the front, the button is
                                // shown fully opaque.
                                if (intent.getStringExtra("appPackage").equals(getPackageName())){
                                    animateView(1);
                                }
                            }
                        }
                        frontApp = intent.getStringExtra("appPackage");
                    }
                }
            }
        };

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Defaults must be computed before the settings are read, because they are the fallbacks for
     * missing sizes. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        defaultHeight = size.y/10;
        defaultWidth = size.x/7;

        // Free mode reads only the size, position, tap mode and notification setting, and forces
        // the paid options off.
        isPaid = PaidMode.isInPaidMode(this);
        checkAdminStatus();
        if (isPaid) {
            readPreferences();
        } else {
            readFreeVersionPreferences();
        }
        Log.d(tag, "onStart!");
        isRunning = true;

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(tag, "onDestroy!");
        // Unregistering first stops late broadcasts from the poller from reaching a destroyed
        // service.
        localBroadcastManager.unregisterReceiver(receiver);
        if (runningApps != null) {
            runningApps.interrupt();
        }
        hideLockView(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(tag, "onTaskRemoved");
        // When not in the foreground, only isDisplayed is stored as false. shouldBeDisplayed stays
        // saved, so a restart shows the button again.
        if (!isForeground) {
            isDisplayed = false;
            writePreferences();
        }
    }

    /**
     * Rereads the settings so the size and position saved for the new orientation take effect. The
     * reader resets isDisplayed, and displayLockView handles the view still being attached.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        readPreferences();
    }

    public void checkAdminStatus() {
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName deviceAdminComponentName = new ComponentName(this, MyAdminReceiver.class);
        isActive = devicePolicyManager.isAdminActive(deviceAdminComponentName);
    }

    public void setActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * Fades the button in from alpha 0 over 500 ms: to full opacity with an activity bound,
     * otherwise to the saved transparency. The listener is rebuilt on each display, which resets
     * the tap history.
     */
    public void displayLockView() {
        isDisplayed = true;
        configureTouchListener();
        lockView.setOnTouchListener(onTouchListener);
        lockView.setAlpha(0f);
        // addView throws if the view is already attached, for example after a settings reread. The
        // fallback removes it and adds it again.
        try {
            manager.addView(lockView, params);
        } catch (Exception e) {
            e.printStackTrace();
            manager.removeView(lockView);
            manager.addView(lockView, params);
        }
        if (mainActivity != null) {
            lockView.animate().alpha(1f).setDuration(500).setListener(null);
        } else {
            lockView.animate().alpha(transparency).setDuration(500).setListener(null);
        }
        // The probe is reattached on each display; if it is still attached, addView throws and the
        // error is only logged.
        try {
            if (isPaid) {
                ViewTreeObserver vtoFullScreen = fullScreenView.getViewTreeObserver();
                // A probe still attached keeps the listener of the last display, which is replaced.
                vtoFullScreen.removeOnGlobalLayoutListener(fullScreenListener);
                // Only acts when hiding in full screen is on. At y 0 the button is hidden but the
                // probe is kept, so the listener keeps watching; otherwise the button is re-shown
                // if it was hidden.
                fullScreenListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (hideWhenFullScreen) {
                            int[] loc = new int[2];
                            fullScreenView.getLocationOnScreen(loc);
                            if (loc[1] == 0) {
                                hideLockView(false);
                            } else if (!isDisplayed)
                                displayLockView();
                        }
                    }
                };
                vtoFullScreen.addOnGlobalLayoutListener(fullScreenListener);
            }
            manager.addView(fullScreenView, fullScreenParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restarting the poller on each display makes it report the current app again.
        if (isPaid) {
            if (runningApps != null) {
                runningApps.interrupt();
            }
            runningApps = new Thread(new ForegroundAppRunnable());
            runningApps.start();
        }
        // Saves isDisplayed as true, with the current geometry.
        writePreferences();
    }

    /**
     * The touch listener goes first, so taps during the fade cannot lock or drag. The window is
     * removed only when the 500 ms fade ends, and isDisplayed stays true until then.
     * removeFullScreen is false only from the probe's own listener, which must stay attached.
     */
    public void hideLockView(final boolean removeFullScreen) {
        lockView.setOnTouchListener(null);
        lockView.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isDisplayed) {
                    try {
                        manager.removeView(lockView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isDisplayed = false;

                if (mainActivity != null) {
                    mainActivity.setLayout();
                }
                writePreferences();
            }
        });
        if (removeFullScreen) {
            try {
                manager.removeView(fullScreenView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only when the choice differs from the current state. The notification follows
     * showNotification when showing and is always stopped when hiding.
     */
    public void setShouldBeDisplayed(boolean shouldBeDisplayed) {
        this.shouldBeDisplayed = shouldBeDisplayed;
        if (shouldBeDisplayed != isDisplayed) {
            if (shouldBeDisplayed) {
                displayLockView();
                setIsForeground(showNotification);
            } else {
                hideLockView(true);
                setIsForeground(false);
                if (isPaid) {
                    if (runningApps != null) {
                        runningApps.interrupt();
                    }
                }
            }
        }
        // Applies any geometry change to an attached button. If the button is not attached, the
        // exception is logged.
        try {
            manager.updateViewLayout(lockView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDisplayed() {
        return isDisplayed;
    }

    /**
     * Geometry goes under the current orientation's keys only. An orientation that is neither
     * portrait nor landscape saves no geometry.
     */
    public void writePreferences() {
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if(params != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                editor.putInt("heightPort", params.height);
                editor.putInt("widthPort", params.width);
                editor.putInt("xPort", params.x);
                editor.putInt("yPort", params.y);

            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                editor.putInt("heightLand", params.height);
                editor.putInt("widthLand", params.width);
                editor.putInt("xLand", params.x);
                editor.putInt("yLand", params.y);
            }
        }
        editor.putFloat("transparency", transparency);
        editor.putBoolean("isDisplayed", isDisplayed);
        editor.putBoolean("shouldBeDisplayed", shouldBeDisplayed);
        editor.putBoolean("isDoubleTap", isDoubleTap);
        editor.putBoolean("isPositionLocked", isPositionLocked);
        editor.putBoolean("hideWhenFullScreen", hideWhenFullScreen);
        editor.putBoolean("showNotification", showNotification);
        editor.apply();
    }

    /**
     * Landscape falls back to the portrait values. If only portrait was saved, at x 100 for
     * example, landscape also starts at x 100.
     */
    public void readPreferences() {
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.height = prefs.getInt("heightPort", defaultHeight);
            params.width = prefs.getInt("widthPort", defaultWidth);
            params.x = prefs.getInt("xPort", 0);
            params.y = prefs.getInt("yPort", 0);

        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            params.height = prefs.getInt("heightLand", prefs.getInt("heightPort", defaultHeight));
            params.width = prefs.getInt("widthLand", prefs.getInt("widthPort", defaultWidth));
            params.x = prefs.getInt("xLand", prefs.getInt("xPort", 0));
            params.y = prefs.getInt("yLand", prefs.getInt("yPort", 0));
        }
        // Reset so that setShouldBeDisplayed sees a mismatch and adds the view again when it
        // should be shown.
        isDisplayed = false;
        isForeground = false;

        transparency = prefs.getFloat("transparency", 0.0f);
        isDoubleTap = prefs.getBoolean("isDoubleTap", true);
        isPositionLocked = prefs.getBoolean("isPositionLocked", false);
        hideWhenFullScreen = prefs.getBoolean("hideWhenFullScreen", false);
        // isDisplayed is still false here, so this can only stop the notification. It is started
        // from setShouldBeDisplayed once the button is attached.
        setShowNotification(prefs.getBoolean("showNotification", true));

        setShouldBeDisplayed(prefs.getBoolean("shouldBeDisplayed", false));

        if (mainActivity != null) {
            mainActivity.setLayout();
        }
    }

    /**
     * Same geometry logic as readPreferences. Transparency, position lock and full-screen hiding
     * are forced off in memory and reach storage only on the next writePreferences.
     */
    public void readFreeVersionPreferences() {
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.height = prefs.getInt("heightPort", defaultHeight);
            params.width = prefs.getInt("widthPort", defaultWidth);
            params.x = prefs.getInt("xPort", 0);
            params.y = prefs.getInt("yPort", 0);
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.height = prefs.getInt("heightLand", prefs.getInt("heightPort", defaultHeight));
            params.width = prefs.getInt("widthLand", prefs.getInt("widthPort", defaultWidth));
            params.x = prefs.getInt("xLand", prefs.getInt("xPort", 0));
            params.y = prefs.getInt("yLand", prefs.getInt("yPort", 0));
        }
        isDisplayed = false;
        isForeground = false;

        transparency = 0;
        isDoubleTap = prefs.getBoolean("isDoubleTap", true);
        isPositionLocked = false;
        hideWhenFullScreen = false;
        setShowNotification(prefs.getBoolean("showNotification", true));

        setShouldBeDisplayed(prefs.getBoolean("shouldBeDisplayed", false));

        if(mainActivity != null) {
            mainActivity.setLayout();
        }
    }

    public float getHeight() {
        return params.height;
    }

    /**
     * Applies at once to an attached button. The new height is saved at the next writePreferences.
     */
    public void setHeight(int height) {
        params.height = height;
        try {
            manager.updateViewLayout(lockView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getWidth() {
        return params.width;
    }

    public void setWidth(int width) {
        params.width = width;
        try {
            manager.updateViewLayout(lockView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the stored fraction to percent: 0.35 gives 35.
     */
    public float getTransparency() {
        return transparency*100;
    }

    /**
     * Expects a percent: 35 gives 0.35. The view only picks up the new value at its next fade or
     * display.
     */
    public void setTransparency(float transparency) {
        this.transparency = transparency/100;
    }

    public boolean isDoubleTap() {
        return isDoubleTap;
    }

    public void setIsDoubleTap(boolean isDoubleTap) {
        this.isDoubleTap = isDoubleTap;
    }

    /**
     * From Lollipop on, the view's alpha is animated over 500 ms. On older versions the window
     * alpha is set at once through the layout.
     */
    public void animateView(float alpha) {
        if (lockView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lockView.animate().alpha(alpha).setDuration(500).setListener(null);
            } else {
                try {
                    params.alpha = alpha;
                    manager.updateViewLayout(lockView, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isPositionLocked() {
        return isPositionLocked;
    }

    public void setIsPositionLocked(boolean isPositionLocked) {
        this.isPositionLocked = isPositionLocked;
    }

    public boolean isHideWhenFullScreen() {
        return hideWhenFullScreen;
    }

    public void setHideWhenFullScreen(boolean hideWhenFullScreen) {
        this.hideWhenFullScreen = hideWhenFullScreen;
    }

    /**
     * The notification starts only while the button is attached. Any other request stops
     * foreground mode and removes the notification. Tapping the notification opens MainActivity.
     */
    public void setIsForeground(boolean isForeground) {
        if (isForeground && isDisplayed) {
            this.isForeground = isForeground;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setPriority(Notification.PRIORITY_MIN);
            builder.setContentTitle("Tap to Lock running");
            builder.setContentText("Click to open settings");
            builder.setSmallIcon(R.drawable.ic_stat_t);
            Intent i = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
            Notification n = builder.build();
            startForeground(101, n);
        } else {
            this.isForeground = false;
            stopForeground(true);
        }
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    /**
     * Unlike the other setters, this one saves to preferences at once.
     */
    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        if (showNotification != isForeground) {
            setIsForeground(showNotification);
        }
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        prefs.edit().putBoolean("showNotification", showNotification).apply();
    }

    /**
     * Polls the foreground app every 50 ms, but only while the saved selectedApps string ends in a
     * comma. It broadcasts each change to a launcher app while device admin is active.
     */
    public class ForegroundAppRunnable implements Runnable {

        private List<ResolveInfo> pkgAppsList;

        @Override
        public void run() {
            String topPackageName = "";

            // Launcher activities are listed once per thread. isInstalled checks against this
            // list, so packages without a launcher entry are never reported.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);

            while (true) {
                String apps = getSharedPreferences("prefs", MODE_PRIVATE).getString("selectedApps", null);
                if (apps != null && apps.length() > 0 && apps.charAt(apps.length() - 1) == ',') {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService("usagestats");
                        long time = System.currentTimeMillis();

                        // Looks at usage over the last ten seconds. Sorting by last-used time puts
                        // the most recent package last; entries with equal times replace each
                        // other in the map.
                        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
                        if (stats != null) {
                            SortedMap<Long, UsageStats> statsByLastUse = new TreeMap<>();
                            for (UsageStats usageStats : stats) {
                                statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                            if (statsByLastUse != null && !statsByLastUse.isEmpty()) {
                                if (!topPackageName.equals(statsByLastUse.get(statsByLastUse.lastKey()).getPackageName())){
                                    topPackageName = statsByLastUse.get(statsByLastUse.lastKey()).getPackageName();
                                    if (isActive && isInstalled(topPackageName)) {
                                        Intent intent = new Intent(NEW_APP_LAUNCHED);
                                        intent.putExtra("appPackage", topPackageName);
                                        localBroadcastManager.sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    } else {
                        // Before Lollipop, each running process name is compared with the package
                        // of the top task.
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();

                        for (int i = 0; i < runningAppProcessInfo.size(); ++i) {
                            if (isForeground(runningAppProcessInfo.get(i).processName)) {
                                if (!topPackageName.equals(runningAppProcessInfo.get(i).processName)) {
                                    topPackageName = runningAppProcessInfo.get(i).processName;
                                    if (isActive && isInstalled(topPackageName)) {
                                        Intent intent = new Intent(NEW_APP_LAUNCHED);
                                        intent.putExtra("appPackage", topPackageName);
                                        localBroadcastManager.sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    }
                }
                // An interrupt during the sleep ends the thread. An interrupt that arrives while
                // it is working stays pending until the next sleep.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Compares with the top activity of the single most recent task.
         */
        public boolean isForeground(String packageName) {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ComponentName componentInfo = manager.getRunningTasks(1).get(0).topActivity;
            return componentInfo.getPackageName().equals(packageName);
        }

        public boolean isInstalled(String packageName) {
            for (ResolveInfo ri : pkgAppsList) {
                if (ri.activityInfo.packageName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }

    }

    public class LocalBinder extends Binder {
        TapToLockService getService() { return TapToLockService.this; }
    }

    /**
     * Holds the tap timing and drag state for one display. DOWN arms a long-press check, MOVE
     * drags or cancels it, UP decides between single and double tap, and an outside touch cancels.
     */
    public void configureTouchListener() {
        onTouchListener = new View.OnTouchListener() {
            long firstTap, secondTap, time;
            float downX, downY;
            boolean isLong, interrupted, isHandlerRunning, doubleTapDetected;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isConsumed = false;
                // Only DOWN returns true, so the view keeps receiving MOVE and UP for the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = prevX = event.getRawX();
                    downY = prevY = event.getRawY();
                    time = System.currentTimeMillis();
                    interrupted = false;
                    isLong = false;

                    // The first DOWN sets firstTap; later DOWNs set secondTap, which UP then
                    // shifts into firstTap.
                    if (firstTap == 0) firstTap = System.currentTimeMillis();
                    else secondTap = System.currentTimeMillis();

                    Handler handler = new Handler();
                    // After the long-press timeout, unless a movement, release or outside touch
                    // has interrupted it, dragging starts if allowed. That is paid mode with the
                    // position unlocked, or free mode with the activity bound.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (!interrupted)
                                if ((!isPositionLocked && isPaid) || (!isPaid && mainActivity != null)) {
                                    ((Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE)).vibrate(100);
                                    isLong = true;
                                    animateView(1);
                                }
                        }
                    };
                    handler.postDelayed(r, ViewConfiguration.getLongPressTimeout());
                    isConsumed = true;

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Moves by the change since the last event: prevX 200 and raw x 215 add 15 to
                    // params.x. Any movement before a long press is recognised cancels the long
                    // press instead.
                    if (isLong && !interrupted && (!isPositionLocked || (!isPaid && mainActivity != null))) {
                        float moveX = event.getRawX() - prevX;
                        float moveY = event.getRawY() - prevY;

                        params.x += moveX;
                        params.y += moveY;
                        manager.updateViewLayout(v, params);
                        prevX = event.getRawX();
                        prevY = event.getRawY();
                    } else if (prevX != event.getRawX() || prevY != event.getRawY()) {
                        interrupted = true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    long cTime = System.currentTimeMillis();
                    // Compares the times of the last two DOWNs. With a 300 ms timeout, downs at
                    // 1000 and 1200 are 200 apart and count as a double tap, which locks in
                    // double-tap mode.
                    if (secondTap > firstTap && (secondTap - firstTap) <= ViewConfiguration.getDoubleTapTimeout()) {
                        if (isDoubleTap && isActive) {
                            devicePolicyManager.lockNow();
                        }
                        doubleTapDetected = true;
                    } else if (event.getRawX() == downX && event.getRawY() == downY && (cTime - time) < ViewConfiguration.getLongPressTimeout()) {
                        if (!isDoubleTap && isActive && !isHandlerRunning) {
                            Handler h = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    if (!doubleTapDetected) devicePolicyManager.lockNow();
                                    isHandlerRunning = false;
                                }
                            };
                            h.postDelayed(r, ViewConfiguration.getDoubleTapTimeout());
                            isHandlerRunning = true;
                        }
                        doubleTapDetected = false;
                    }
                    // The next DOWN is then compared with this one.
                    if (secondTap != 0) firstTap = secondTap;
                    interrupted = true;
                    if (mainActivity == null) animateView(transparency);
                    // A dragged button's place is saved when it is dropped.
                    if (isLong) writePreferences();
                } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    // A touch outside the button cancels a pending long press.
                    interrupted = true;
                }
                return isConsumed;
            }
        };
    }

    /**
     * Split drops trailing empty strings, so "a,b," gives a and b. An empty setting gives one
     * empty entry, which no package name matches.
     */
    public void readSelectedApps() {
        SharedPreferences prefs = getSharedPreferences("prefs",MODE_PRIVATE);
        String apps = prefs.getString("selectedApps", "");
        String[] appsArray = apps.split(",");
        selectedApps = new ArrayList<>(Arrays.asList(appsArray));
    }

}
