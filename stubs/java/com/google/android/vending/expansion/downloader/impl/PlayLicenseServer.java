// Stand-in for Google Play's licence server, which the download service asks for the expansion
// files. A licence server is not rebuilt: this one refuses every request.
package com.google.android.vending.expansion.downloader.impl;

final class PlayLicenseServer {

    static boolean allowsAccess(String packageName, String publicKey, byte[] salt) {
        return false;
    }
}
