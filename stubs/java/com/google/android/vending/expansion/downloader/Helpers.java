// Replacement for the downloader library's Helpers (no registry serves the library).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    // Where Google Play delivers the expansion files; File keeps the path normalized
    public static String generateSaveFileName(Context c, String fileName) {
        File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(obbFolder, fileName).getPath();
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal == 0) {
            return "";
        }
        final float megabyte = 1024 * 1024;
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / megabyte, overallTotal / megabyte);
    }

    public static String getDownloadProgressPercent(long overallProgress, long overallTotal) {
        if (overallTotal == 0) {
            return "";
        }
        return (overallProgress * 100 / overallTotal) + "%";
    }

    /**
     * Only three states get their own string in this stub and every other state gives
     * state_unknown, while the library also maps its other states, such as the downloading and
     * paused ones.
     */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            default:
                return R.string.state_unknown;
        }
    }
}
