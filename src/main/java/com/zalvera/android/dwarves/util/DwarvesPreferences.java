package com.zalvera.android.dwarves.util;

public final class DwarvesPreferences {

	// Placeholder; set the app's own Google Play public key here
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Every caller gets the constant above; replace the key there.
	 */
	public static String getBase64PublicKey() {
		return BASE64_PUBLIC_KEY;
	}
}
