// Replacement for the downloader library's IDownloaderService (no registry serves the library).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

    void onClientUpdated(Messenger clientMessenger);
}
