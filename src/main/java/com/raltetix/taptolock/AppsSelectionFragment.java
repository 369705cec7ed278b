/*
 * Shows the list of apps to pick. On resume it registers two local receivers: one reruns setLayout
 * when the service reports a configuration change, the other ends first-time loading and shows the
 * list when THREAD_FINISHED arrives. On the first run, setLayout queries launcher activities on a
 * background thread, sorts them by label, drops this app and builds the adapter, whose icon thread
 * then sends THREAD_FINISHED. setService must run before setLayout or the access check, since both
 * use mService. showDialogIfNeeded picks a dialog from paid mode, usage-access state and platform
 * version.
 */
package com.raltetix.taptolock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// This fragment is used to create the list of apps that can be locked

public class AppsSelectionFragment extends Fragment {
	private RecyclerView recyclerView;
	private TapToLockService mService;
	private List<ResolveInfo> pkgAppsList;
	private AppsSelectionAdapter adapter;
	/**
	 * While true, showList does nothing and setLayout starts the load; once THREAD_FINISHED has
	 * arrived, setLayout only refreshes the adapter.
	 */
	private boolean isFirstTime = true;
	private LocalBroadcastManager localBroadcastManager;
	private BroadcastReceiver receiver;
	private BroadcastReceiver configReceiver;
	private IntentFilter filter;
	private IntentFilter configFilter;
	private ProgressBar pbLoading;
	private Context context;
	/**
	 * Action sent by the adapter's icon thread when loading ends.
	 */
	public static final String THREAD_FINISHED = "com.raltetix.taptolock.thread_finished";
	private AlertDialog alertDialog;
	private final static String tag = "FRAGMENT";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.apps_selection_fragment, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the preference and paid-mode reads in showDialogIfNeeded.
		context = activity;
		localBroadcastManager = LocalBroadcastManager.getInstance(activity);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");

		// listen for configuration changed broadcasts
		configFilter = new IntentFilter(TapToLockService.CONFIGURATION_CHANGED);
		// New receiver objects each resume; onPause unregisters these same instances.
		configReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				setLayout();
			}
		};
		localBroadcastManager.registerReceiver(configReceiver, configFilter);

		filter = new IntentFilter(THREAD_FINISHED);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				isFirstTime = false;
				showList();
			}
		};
		if (localBroadcastManager != null) {
			localBroadcastManager.registerReceiver(receiver, filter);
		} else {
			localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
			localBroadcastManager.registerReceiver(receiver, filter);
		}

		pbLoading = (ProgressBar) getView().findViewById(R.id.pbLoading);

		// The guard only skips the call; setLayout checks visibility again itself.
		if (isVisible()) {
			setLayout();
		}
		// Does nothing on the first resume; later resumes reattach the adapter through the
		// recyclerView found by an earlier setLayout.
		showList();

		// show alert if needed
		if (alertDialog == null || !alertDialog.isShowing()) {
			showDialogIfNeeded();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// onResume registers both receivers again; any exception is printed and ignored.
			localBroadcastManager.unregisterReceiver(receiver);
			localBroadcastManager.unregisterReceiver(configReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void setLayout() {
		if (isVisible()) {
			recyclerView = (RecyclerView) getView().findViewById(R.id.rvAppsSelection);

			// Keeps only the size class, so both large and xlarge screens pass the checks below.
			int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

			// Large portrait uses a 2-column grid and smaller portrait a plain list; large
			// landscape uses 3 columns and smaller landscape 2. Any other orientation value keeps
			// the current layout manager.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					// The service serves as the Context for the layout managers.
					recyclerView.setLayoutManager(new GridLayoutManager(mService, 2));
				} else {
					recyclerView.setLayoutManager(new LinearLayoutManager(mService));
				}
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					recyclerView.setLayoutManager(new GridLayoutManager(mService, 3));
				} else {
					recyclerView.setLayoutManager(new GridLayoutManager(mService, 2));
				}
			}


			if (isFirstTime) {
				// Query and label sort run off the main thread; the adapter built at the end
				// starts the icon thread that ends loading.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
						mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						pkgAppsList = mService.getPackageManager().queryIntentActivities(mainIntent, 0);

						// sort apps
						Collections.sort(pkgAppsList, new Comparator<ResolveInfo>() {
							@Override
							public int compare(ResolveInfo lhs, ResolveInfo rhs) {
								return lhs.loadLabel(mService.getPackageManager()).
										toString().compareTo(rhs.loadLabel(mService.getPackageManager()).
										toString());
							}

							@Override
							public boolean equals(Object object) {
								return false;
							}
						});

						// make sure that we don't show this app itself
						for (int i = 0; i < pkgAppsList.size(); i++) {
							if (pkgAppsList.get(i).activityInfo.packageName.equals(mService.getPackageName())) {
								pkgAppsList.remove(i);
								break;
							}
						}

						adapter = new AppsSelectionAdapter(pkgAppsList, mService);
					}
				}).start();
			} else {
				// After loading, the same adapter only rebinds its rows.
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void showList() {
		if (!isFirstTime) {
			// Stops the spinner animation before hiding it and showing the list.
			pbLoading.setIndeterminate(false);
			pbLoading.setVisibility(View.GONE);
			recyclerView.setAdapter(adapter);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only on Lollipop and later when the usage-stats op mode is MODE_ALLOWED. It
	 * is always false below Lollipop or if this package is not found.
	 */
	public boolean checkIfAccessIsEnabled() {
		boolean hasGranted = false;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PackageManager packageManager = mService.getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mService.getPackageName(), 0);
				AppOpsManager appOpsManager = (AppOpsManager) mService.getSystemService("appops");
				// checkOpNoThrow returns a mode rather than throwing; any mode other than
				// MODE_ALLOWED leaves the result false.
				int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);

				if (mode == AppOpsManager.MODE_ALLOWED) {
					hasGranted = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) { }
		return hasGranted;
	}

	/**
	 * Called once the service is available; the service-backed calls in setLayout and the access
	 * check depend on it.
	 */
	public void setService(TapToLockService service) {
		this.mService = service;

		try {
			// Any exception from this registration is printed and ignored; onResume registers the
			// receiver again.
			localBroadcastManager.registerReceiver(receiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showDialogIfNeeded() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Paid without usage access gets a settings dialog on Lollipop and later, or a notice
		// shown until dismissed on older versions; paid with access gets no dialog; unpaid gets
		// the purchase dialog.
		if (PaidMode.isInPaidMode(context)) {
			if (!checkIfAccessIsEnabled()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setTitle("Allow usage statistics access");
					builder.setMessage(R.string.black_list_unlocked_version);
					builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
						}
					});
					builder.setNegativeButton("Cancel", null);
				} else {
					if (context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("showDialogPreLollipop", true)) {
						builder.setTitle("Black list");
						builder.setMessage(R.string.black_list_unlocked_version_pre_lollipop);
						builder.setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
								// Stored false, so later calls return early at the else branch
								// below.
								prefs.edit().putBoolean("showDialogPreLollipop", false).apply();
							}
						});
					} else {
						return;
					}
				}
			} else return;
		} else {
			builder.setTitle("Unlocked version feature");
			builder.setMessage(R.string.black_list_locked_version);
			builder.setPositiveButton("Buy Unlocker", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens a market: URI for the unlock key package.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.raltetix.taptolockunlockkey")));
				}
			});
			builder.setNegativeButton("Cancel", null);
		}
		alertDialog = builder.create();
		alertDialog.show();
	}
}
