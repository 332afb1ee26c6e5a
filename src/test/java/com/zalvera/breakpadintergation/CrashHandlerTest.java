/*
 * Robolectric tests of the crash-report cycle. Setup crashes a thread once so that exactly one
 * report file exists, then each test calls init again to raise the send prompt and presses one of
 * its buttons. Send must leave the folder empty with the crash message in the server object's
 * mReports, and cancel must delete the report unsent.
 */
package com.zalvera.breakpadintergation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private Activity mActivity;
    private File mReports;

    @Before
    public void crashOnce() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mReports = new File(mActivity.getFilesDir(), "crash_reports");
        // init must come before the crash so that the installed default handler writes the report;
        // join waits until it is written.
        CrashHandler.init(mActivity);
        Thread crashing = new Thread() {
            @Override
            public void run() {
                throw new IllegalStateException("The mine collapsed");
            }
        };
        crashing.start();
        crashing.join();
        assertEquals(1, mReports.listFiles().length);
    }

    // The next start asks to send the waiting report
    private AlertDialog restart() {
        CrashHandler.init(mActivity);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.promt_title), shadowOf(ask).getTitle());
        return ask;
    }

    @Test
    public void sendDeliversTheReportAndRemovesIt() throws Exception {
        CrashServerStandIn server = new CrashServerStandIn(mActivity);
        try {
            restart().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The upload runs on its own thread, so this polls up to 500 times 10 ms, five seconds
            // in all, for the folder to empty.
            for (int i = 0; (i < 500) && (mReports.listFiles().length > 0); ++i) {
                Thread.sleep(10);
            }
            // Idled again so the UI-thread task that dismisses the progress dialog runs.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, mReports.listFiles().length);
            assertTrue(server.mReports.get(0).contains("The mine collapsed"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelRemovesTheReportUnsent() {
        restart().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mReports.listFiles().length);
    }
}
