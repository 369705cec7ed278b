package com.raltetix.taptolock;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CompoundButton;
import android.widget.Switch;

// Starts and binds the service, and shows the lock button switch above the settings and black list pages

public class MainActivity extends Activity {
	private TapToLockService mService;
	private Switch swLockButton;
	private ConfigurationFragment configurationFragment = new ConfigurationFragment();
	private AppsSelectionFragment appsSelectionFragment = new AppsSelectionFragment();
	private LocalBroadcastManager localBroadcastManager;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((TapToLockService.LocalBinder) binder).getService();
			mService.setActivity(MainActivity.this);
			configurationFragment.setService(mService);
			appsSelectionFragment.setService(mService);
			// The pages are shown once they have the service, which the black list needs to load.
			addTab(R.string.settings, configurationFragment);
			addTab(R.string.black_list, appsSelectionFragment);
			setLayout();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	// The service only reads the admin state when started, so it is told when the admin is enabled.
	private BroadcastReceiver adminReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mService != null) {
				mService.checkAdminStatus();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Pages restored by Android would never get the service, so they are built afresh.
		super.onCreate(null);
		setContentView(R.layout.main_activity);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		swLockButton = (Switch) findViewById(R.id.swLockButton);
		swLockButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setLayout sets the switch to the service state, which needs no change.
				if (mService == null || isChecked == mService.isDisplayed()) {
					return;
				}
				ComponentName admin = new ComponentName(MainActivity.this, MyAdminReceiver.class);
				if (isChecked && !((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).isAdminActive(admin)) {
					startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
							.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
				}
				mService.setShouldBeDisplayed(isChecked);
			}
		});

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.registerReceiver(adminReceiver, new IntentFilter(TapToLockService.DEVICE_ADMIN_ENABLED));

		// Started as well as bound, so the sticky service outlives this activity.
		Intent intent = new Intent(this, TapToLockService.class);
		startService(intent);
		bindService(intent, connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(adminReceiver);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		localBroadcastManager.sendBroadcast(new Intent(TapToLockService.CONFIGURATION_CHANGED));
	}

	// Shows the service's current state on the switch
	public void setLayout() {
		if (mService != null) {
			swLockButton.setChecked(mService.isDisplayed());
		}
	}

	private void addTab(int text, final Fragment fragment) {
		ActionBar actionBar = getActionBar();
		actionBar.addTab(actionBar.newTab().setText(text).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				if (fragment.isDetached()) {
					ft.attach(fragment);
				} else {
					ft.add(R.id.flContainer, fragment);
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.detach(fragment);
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}
}
