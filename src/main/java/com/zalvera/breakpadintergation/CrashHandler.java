/*
 * Records each uncaught Java exception as a text file under the app's files folder, and on a later
 * init asks whether to send the files waiting there. init installs a process-wide handler once; it
 * writes the report into the folder held in msReportsFolder, then passes the error on to the
 * handler that was there before. Sending runs on a background thread that posts each file's text
 * to the address in the manifest meta-data and deletes only those answered with 200; cancelling
 * deletes them all unsent.
 */
package com.zalvera.breakpadintergation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zalvera.android.dwarves.util.SafeTask;
import com.zalvera.android.dwarves.util.StringStreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps a report of each uncaught crash, and at a later start offers to send the waiting reports
 * to the crash server. Native crash dumps are the engine's native library's own.
 */
public final class CrashHandler {

    private static final String TAG = "CrashHandler";

    // Manifest meta-data of the application: the address the reports are posted to
    private static final String CRASH_SERVER_URL = "com.zalvera.breakpadintergation.CRASH_SERVER_URL";

    private static final String REPORTS_FOLDER = "crash_reports";

    /**
     * Null until the first init and non-null afterwards, which is how init knows the handler is
     * already installed.
     */
    private static File msReportsFolder;

    public static synchronized void init(final Activity activity) {
        if (msReportsFolder == null) {
            // Captured so the error still reaches the earlier handler after the report is written;
            // if there was none, only the report is kept.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable error) {
                    writeReport(thread, error);
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, error);
                    }
                }
            });
        }
        // Reassigned on each call; the installed handler reads this field at crash time rather
        // than a copy.
        msReportsFolder = new File(activity.getFilesDir(), REPORTS_FOLDER);
        final File[] reports = msReportsFolder.listFiles();
        // listFiles gives null when the folder does not exist yet, as before the first crash, so
        // both null and empty mean no prompt.
        if ((reports != null) && (reports.length > 0)) {
            askToSend(activity, reports);
        }
    }

    /**
     * synchronized so two threads crashing at once write their files one after the other; each
     * name carries the current time in milliseconds.
     */
    private static synchronized void writeReport(Thread thread, Throwable error) {
        try {
            // The folder is made on demand here, since init only lists it.
            msReportsFolder.mkdirs();
            PrintWriter writer = new PrintWriter(new FileWriter(new File(msReportsFolder,
                    "crash-" + System.currentTimeMillis() + ".txt")));
            writer.println("Thread: " + thread.getName());
            error.printStackTrace(writer);
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to write the crash report", e);
        }
    }

    /**
     * Both buttons act on the array init listed, so a report written after that listing is neither
     * sent nor deleted by this dialog.
     */
    private static void askToSend(final Activity activity, final File[] reports) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.promt_title)
                .setMessage(R.string.promt_message)
                .setPositiveButton(R.string.button_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendReports(activity, reports);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (File report : reports) {
                            report.delete();
                        }
                    }
                })
                .show();
    }

    private static void sendReports(final Activity activity, final File[] reports) {
        // Indeterminate and not cancelable; it stays until the worker's finally block dismisses it
        // on the UI thread.
        final ProgressDialog progress = ProgressDialog.show(activity, null,
                activity.getText(R.string.sending_crash_report), true);
        new Thread(new SafeTask() {
            @Override
            protected void runSafe() throws Throwable {
                try {
                    final String serverUrl = activity.getPackageManager().getApplicationInfo(
                            activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(CRASH_SERVER_URL);
                    for (File report : reports) {
                        // A report that failed to send stays in the folder and is offered again at
                        // the next init.
                        if (postReport(serverUrl, report)) {
                            report.delete();
                        }
                    }
                } finally {
                    activity.runOnUiThread(new SafeTask() {
                        @Override
                        protected void runSafe() throws Throwable {
                            progress.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    private static boolean postReport(String serverUrl, File report) {
        try {
            byte[] body = new StringStreamReader(new FileInputStream(report)).toString().getBytes("UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // Sends the body with a Content-Length of body.length instead of buffering it first.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Only 200 counts as delivered; any other status, such as 201 or 500, keeps the report
            // for a later attempt.
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "Failed to send the crash report " + report.getName(), e);
            return false;
        }
    }
}
