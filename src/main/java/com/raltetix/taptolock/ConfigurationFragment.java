/*
 * Settings screen for the lock button that wires checkboxes and seek bars to setters on
 * TapToLockService and fills them from its getters. setLayoutItems runs on resume, when the page
 * becomes visible, and when the service is set; each run finds the views, attaches listeners, and
 * then calls setLayout to copy the service's current values into the widgets and refresh the
 * labels. Paid mode, read once at attach, decides whether the lock-position, hide-when-full-screen
 * and transparency controls get listeners or are disabled. Seek bars push values only on user
 * drags and ask the service to persist when a drag ends.
 */
package com.raltetix.taptolock;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

// This fragment is used to display the lock button configurations menu

public class ConfigurationFragment extends Fragment {
	private SeekBar skbHeight;
	private SeekBar skbWidth;
	private SeekBar skbTransparency;
	private CheckBox cbDoubleTap;
	private CheckBox cbLockPosition;
	private CheckBox cbShowNotification;
	private CheckBox cbHideWhenFullScreen;
	private TapToLockService mService;
	private TextView tvDoubleTap;
	private TextView tvLockPosition;
	private TextView tvHideWhenFullScreen;
	private TextView tvTransparency;
	private MainActivity mainActivity;
	/**
	 * Read once in onAttach and fixed for the fragment's life after that.
	 */
	private boolean isPaid = false;

	private final static String tag = "FRAGMENT";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.configuration_fragment, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainActivity; it is used for the display size.
		mainActivity = (MainActivity) activity;

		// read isPaid from paidMode class
		isPaid = PaidMode.isInPaidMode(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		setLayoutItems();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This hint can arrive before the view exists; setLayoutItems then does nothing.
		if (isVisibleToUser) {
			setLayoutItems();
		}
	}

	// this sets the mService and calls other method
	public void setService(TapToLockService service) {
		this.mService = service;
		setLayoutItems();
	}

	// this sets a listener for the layout items and calls set layout method
	public void setLayoutItems() {
		// Null before onCreateView or after the view is destroyed, in which case nothing is bound.
		if (getView() != null) {
			cbDoubleTap = (CheckBox) getView().findViewById(R.id.cbDoubleTap);
			cbDoubleTap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// change mService is double tap variable
					if (mService != null) {
						mService.setIsDoubleTap(isChecked);
					}
					// sets this checkbox text
					setDoubleTapText();
				}
			});
			tvDoubleTap = (TextView) getView().findViewById(R.id.tvDoubleTap);

			cbLockPosition = (CheckBox) getView().findViewById(R.id.cbLockPosition);
			if (isPaid) {
				cbLockPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// change mService is lock position variable
						if (mService != null) {
							mService.setIsPositionLocked(isChecked);
						}
						// sets this checkbox text
						setLockPositionText();
					}
				});
			} else {
				// Locked controls get no listener, but setLayout still sets their state from the
				// service.
				cbLockPosition.setEnabled(false);
			}
			tvLockPosition = (TextView) getView().findViewById(R.id.tvLockPosition);

			cbHideWhenFullScreen = (CheckBox) getView().findViewById(R.id.cbHideWhenFullScreen);
			if (isPaid) {
				cbHideWhenFullScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// change mService is hide when full screen variable
						if (mService != null) {
							mService.setHideWhenFullScreen(isChecked);
						}
						// sets this checkbox text
						setHideWhenFullScreenText();
					}
				});
			} else {
				cbHideWhenFullScreen.setEnabled(false);
			}
			tvHideWhenFullScreen = (TextView) getView().findViewById(R.id.tvHideWhenFullScreen);

			cbShowNotification = (CheckBox) getView().findViewById(R.id.cbShowNotification);
			cbShowNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (mService != null) {
						mService.setShowNotification(isChecked);
					}
				}
			});

			// Display size in pixels sets the bar ranges, e.g. 1080x1920 gives width 0..1080 and
			// height 0..1920.
			Display display = mainActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;

			skbHeight = (SeekBar) getView().findViewById(R.id.skbHeight);
			skbHeight.setMax(height);
			skbHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// setProgress in setLayout reports fromUser false, so filling the bars does
					// not push values back. These calls use mService directly and rely on
					// setService having run.
					if (fromUser) {
						mService.setHeight(progress <= 0 ? 0 : progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Saves once per drag instead of on every step.
					mService.writePreferences();
				}
			});

			skbWidth = (SeekBar) getView().findViewById(R.id.skbWidth);
			skbWidth.setMax(width);
			skbWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						// A drag to 0 sends width 1; any other value is passed unchanged.
						mService.setWidth(progress <= 0 ? 1 : progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					mService.writePreferences();
				}
			});

			skbTransparency = (SeekBar) getView().findViewById(R.id.skbTransparency);
			if (isPaid) {
				// Transparency range is 0..100.
				skbTransparency.setMax(100);
				skbTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							mService.setTransparency(progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						mService.writePreferences();
					}
				});
			} else {
				skbTransparency.setEnabled(false);
			}
			tvTransparency = (TextView) getView().findViewById(R.id.tvTransparency);

			setLayout();
		}
	}

	// this manages the components in the layout
	public void setLayout() {
		// Without a service, widgets keep their layout defaults. Any exception while filling them
		// is printed and ignored.
		if (mService != null) {
			try {
				// setChecked fires the listeners above, which send the same value back to the
				// service and update the texts.
				cbDoubleTap.setChecked(mService.isDoubleTap());
				cbLockPosition.setChecked(mService.isPositionLocked());
				cbHideWhenFullScreen.setChecked(mService.isHideWhenFullScreen());
				cbShowNotification.setChecked(mService.isShowNotification());

				// Getter values are truncated to int; a value above a bar's max is shown at the
				// max.
				skbHeight.setProgress((int) mService.getHeight());
				skbWidth.setProgress((int) mService.getWidth());
				skbTransparency.setProgress((int) mService.getTransparency());

				// Called explicitly because locked checkboxes have no listener to refresh their
				// text.
				setDoubleTapText();
				setLockPositionText();
				setHideWhenFullScreenText();
				setTransparencyText();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// set the text of the double tap checkbox
	public void setDoubleTapText() {
		String doubleTap = getResources().getString(R.string.double_tap_default);
		if (cbDoubleTap.isChecked()) {
			// The default text is followed by a newline and the enabled or disabled text.
			doubleTap +=" \n" + getResources().getString(R.string.double_tap_enabled);

		} else {
			doubleTap +=" \n"+ getResources().getString(R.string.double_tap_disabled);
		}
		tvDoubleTap.setText(doubleTap);
	}

	// set the text of the lock position checkbox
	public void setLockPositionText() {
		String lockPosition;
		if (isPaid) {
			if (cbLockPosition.isChecked()) {
				lockPosition = getResources().getString(R.string.lock_position_enabled);
			} else {
				lockPosition = getResources().getString(R.string.lock_position_disabled);
			}
		} else {
			lockPosition = getResources().getString(R.string.lock_position_locked_version);
		}
		tvLockPosition.setText(lockPosition);
	}

	// set the text of the hide when full screen checkbox
	public void setHideWhenFullScreenText() {
		String hideWhenFullScreen;
		if (isPaid) {
			if (cbHideWhenFullScreen.isChecked()) {
				hideWhenFullScreen = getResources().getString(R.string.hide_when_full_screen_enabled);
			} else {
				hideWhenFullScreen = getResources().getString(R.string.hide_when_full_screen_disabled);
			}
		} else {
			hideWhenFullScreen = getResources().getString(R.string.hide_when_full_screen_locked_version);
		}
		tvHideWhenFullScreen.setText(hideWhenFullScreen);
	}

	// set the text of the transparency label
	public void setTransparencyText() {
		String transparency;
		if (isPaid) {
			transparency = getResources().getString(R.string.transparency_unlocked);
			// Full-strength text when unlocked; 0.54 dims the locked label.
			tvTransparency.setAlpha(0.87f);
		} else {
			transparency = getString(R.string.transparency_locked);
			tvTransparency.setAlpha(0.54f);
		}
		tvTransparency.setText(transparency);
	}
}
