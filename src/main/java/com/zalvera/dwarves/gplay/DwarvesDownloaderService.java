/*
 * Connects the generic expansion downloader service to this app by supplying the licensing public
 * key, the salt byte array and the name of the receiver that the library's alarms should wake.
 */
package com.zalvera.dwarves.gplay;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.zalvera.android.dwarves.util.DwarvesPreferences;

public final class DwarvesDownloaderService extends DownloaderService {
    // Placeholder; set the app's own salt here
    private static final byte SALT[] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0 };

    @Override
    public String getPublicKey() {
        // The key is read through DwarvesPreferences rather than kept in this class, so every
        // component that reads it gets the same value.
        return DwarvesPreferences.getBase64PublicKey();
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Returning this class name makes the library's retry alarms come back to
        // DownloaderAlarmReceiver, which in turn restarts this service.
        return DownloaderAlarmReceiver.class.getName();
    }
}
