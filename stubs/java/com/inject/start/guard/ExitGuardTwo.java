// Stand-in for the start guard library: the only guard reached on a matching check alone, so it
// lets the start go on.
package com.inject.start.guard;

import android.app.Activity;

public class ExitGuardTwo extends ExitGuard {

    public static void check(boolean value, Activity activity) {
    }
}
