package com.zalvera.android.dwarves.util;

import android.util.Log;

/**
 * Loads the game's native library (the cocos2d-x engine and the game) once per process.
 */
public final class NativeLibrariesManager {

	private static final String TAG = "NativeLibrariesManager";

	private static final String GAME_LIBRARY = "game";

	private static boolean msLoaded = false;

	public static synchronized void loadModules() {
		if (!msLoaded) {
			// Set before loading, so a failed load is logged once and never retried in this
			// process.
			msLoaded = true;
			try {
				System.loadLibrary(GAME_LIBRARY);
			} catch (Throwable error) {
				Log.e(TAG, "Failed to load the native library " + GAME_LIBRARY, error);
			}
		}
	}
}
