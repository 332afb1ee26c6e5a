// Stand-in for the start guard library that StartActivity.runIntegrityCheck calls (outside code
// that no registry serves). A guard reached on a failed check ends the app.
package com.inject.start.guard;

import android.app.Activity;
import android.os.Process;

public class ExitGuard {

    public static void check(boolean value, Activity activity) {
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}
