/*
 * When the downloader library's alarm fires, this receiver asks the library whether an
 * expansion-file download still needs to run and, if so, restarts DwarvesDownloaderService. A
 * missing package entry is logged and otherwise ignored.
 */
package com.zalvera.dwarves.gplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public final class DownloaderAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloaderAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The library decides from the broadcast intent and its own stored download state
            // whether a start is needed, so this receiver carries no state of its own.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, DwarvesDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to start dowload service", e);
        }
    }
}
