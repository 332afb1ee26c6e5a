package com.zalvera.android.dwarves.util;

import android.util.Log;

/**
 * Work handed to another thread: whatever it throws is logged instead of ending that thread.
 */
public abstract class SafeTask implements Runnable {

	private static final String TAG = "SafeTask";

	/**
	 * Final, so subclasses cannot skip the catch; Errors are caught too, not only exceptions.
	 */
	@Override
	public final void run() {
		try {
			runSafe();
		} catch (Throwable error) {
			Log.e(TAG, "Task failed", error);
		}
	}

	protected abstract void runSafe() throws Throwable;
}
