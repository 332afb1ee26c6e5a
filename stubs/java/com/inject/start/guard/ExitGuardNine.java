// Stand-in for the start guard library: ends the app, as ExitGuard does.
package com.inject.start.guard;

public class ExitGuardNine extends ExitGuard {
}
