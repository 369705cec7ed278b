package com.raltetix.taptolock;

import android.content.Context;
import android.content.pm.PackageManager;

// Paid mode is the key app being installed and signed with this app's certificate

public class PaidMode {
	public static boolean isInPaidMode(Context context) {
		return context.getPackageManager().checkSignatures(context.getPackageName(),
				"com.raltetix.taptolockunlockkey") == PackageManager.SIGNATURE_MATCH;
	}
}
