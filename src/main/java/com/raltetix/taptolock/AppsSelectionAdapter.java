/*
 * Binds launcher activities to checkbox rows and keeps the checked package names in the "prefs"
 * shared preferences under "selectedApps" as a comma-joined string. The constructor reads that
 * string and then starts a thread that loads icons into an array indexed like the app list; the
 * fragment shows the list only after that thread's broadcast. A touch on a checkbox sets a shared
 * flag, so that only touch-started changes edit the list and start a write on another thread. The
 * static paid flag is set in the constructor, and holders built while it is false get disabled
 * checkboxes.
 */
package com.raltetix.taptolock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Adapter used to create the RecyclerView

public class AppsSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Row order for the adapter; icons and positions index into it the same way.
	 */
	private List<ResolveInfo> installedApps;
	private Context context;
	private LocalBroadcastManager localBroadcastManager;
	private List<String> selectedApps;
	/**
	 * icons[i] is null until the loader thread reaches i, so a row bound earlier shows no image
	 * until it is bound again.
	 */
	private Drawable icons[];
	/**
	 * Static, so it is read by every holder; the constructor sets it before any holder can be
	 * created.
	 */
	private static boolean isPaid = false;

	private PackageManager packageManager;
	/**
	 * One flag for all rows: a touch sets it and the next checked change clears it.
	 */
	private boolean fromUser = false;

	private final static String tag = "ADAPTER";

	/**
	 * Fills icons by index, then sends THREAD_FINISHED so the fragment swaps the progress bar for
	 * the list.
	 */
	public class LoadIconsRunnable implements Runnable {
		@Override
		public void run() {
			if (packageManager != null) {
				for (int i = 0; i < installedApps.size(); i++) {
					icons[i] = installedApps.get(i).loadIcon(packageManager);
				}
			}
			localBroadcastManager.sendBroadcast(new Intent(AppsSelectionFragment.THREAD_FINISHED));
		}
	}

	public static class AppSelectionViewHolder extends RecyclerView.ViewHolder {
		protected TextView appName;
		protected ImageView appIcon;
		protected CheckBox isSelected;

		public AppSelectionViewHolder(View itemView) {
			super(itemView);
			appName = (TextView) itemView.findViewById(R.id.tvAppName);
			appIcon = (ImageView) itemView.findViewById(R.id.ivAppIcon);
			isSelected = (CheckBox) itemView.findViewById(R.id.cbIsAppSelected);

			// check if isPaid and lock the apps
			if (!isPaid){
				// A disabled box cannot be toggled by the user, but binding still shows each app's
				// saved state.
				isSelected.setEnabled(false);
			}
		}
	}

	public AppsSelectionAdapter(List<ResolveInfo> apps, Context context) {
		this.installedApps = apps;
		this.icons = new Drawable[apps.size()];

		this.selectedApps = new ArrayList<>();
		this.context = context;
		this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
		// Must follow the context assignment above, because readSelectedApps reads preferences
		// through context.
		readSelectedApps();
		packageManager = context.getPackageManager();

		// read isPaid from paidMode class
		isPaid = PaidMode.isInPaidMode(context);

		// Started last, because the thread reads packageManager and localBroadcastManager.
		new Thread(new LoadIconsRunnable()).start();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.
				from(viewGroup.getContext()).
				inflate(R.layout.apps_list_item, viewGroup, false);
		return new AppSelectionViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
		final ResolveInfo app = installedApps.get(i);
		AppSelectionViewHolder appSelectionViewHolder = (AppSelectionViewHolder) viewHolder;

		appSelectionViewHolder.appName.setText(app.loadLabel(packageManager));

		appSelectionViewHolder.appIcon.setImageDrawable(icons[i]);
		// A recycled holder still has the listener of the app it showed before.
		appSelectionViewHolder.isSelected.setOnCheckedChangeListener(null);
		// check if the current app is in the selected
		if (selectedApps.contains(app.activityInfo.packageName)) {
			appSelectionViewHolder.isSelected.setChecked(true);
		} else {
			appSelectionViewHolder.isSelected.setChecked(false);
		}
		// set tag
		appSelectionViewHolder.isSelected.setTag(app.activityInfo.packageName);

		appSelectionViewHolder.isSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a change that follows a touch is saved; the flag is cleared afterwards, so
				// the next change needs a new touch.
				if (fromUser) {
					if (isChecked) {
						selectedApps.add(String.valueOf(buttonView.getTag()));
					} else {
						selectedApps.remove(String.valueOf(buttonView.getTag()));
					}
					writeSelectedApps();
				}
				fromUser = false;
			}
		});
		appSelectionViewHolder.isSelected.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				fromUser = true;
				// Returning false lets the checkbox still handle the touch and toggle.
				return false;
			}
		});
	}

	@Override
	public int getItemCount() {
		return installedApps.size();
	}

	public void writeSelectedApps() {
		// A copy, as the list may change on the main thread while the write runs.
		final List<String> apps = new ArrayList<>(selectedApps);
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder selected = new StringBuilder();
				for (String app : apps) {
					// Each name gets a trailing comma, e.g. ["a","b"] becomes "a,b,".
					selected.append(app + ",");
				}
				SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("selectedApps", selected.toString());
				editor.apply();
			}
		}).start();
	}

	public void readSelectedApps() {
		String appsString;
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Null if nothing was ever written; selectedApps then stays the empty list made in the
		// constructor.
		appsString = prefs.getString("selectedApps", null);
		if (appsString != null) {
			// String.split drops trailing empty strings, so "a,b," gives ["a","b"]; an empty saved
			// string gives one empty entry.
			String[] apps = appsString.split(",");
			selectedApps = new ArrayList<>(Arrays.asList(apps));
		}
	}
}
