/*
 * Unpacks a set of expansion zip archives into the app's data directory, reports progress to the
 * starting activity, and records per-archive state so that a later run can resume.
 * extractExpansionFiles opens every archive under a wake lock. The multi-archive extractZipFile
 * then skips archives already marked finished, and the single-archive overload copies each entry
 * to disk. The shared JSON configuration is Base64-encoded into shared preferences after each
 * written entry and after each finished archive, so hasFinished and lastFile survive a restart.
 * isDone reads that same configuration.
 */
package com.zalvera.dwarves.gplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extracts expansion zip files into the application's data directory and keeps
 * the extraction state in shared preferences so an interrupted run can resume.
 */

class ZipResourcesUtil {
    private static final String TAG = "ZipResourcesUtil";
    private final String mResourceDestinationPath;
    private StartActivity mParentActivity;

    /**
     * Maps each archive path, as returned by ZipFile.getName, to an object holding hasFinished and
     * lastFile. It is loaded once in the constructor and changed in place before each flush.
     */
    private final JSONObject mConfiguration;
    private final SharedPreferences mPreferences;

    private static final String HAS_FINISHED = "hasFinished";
    private static final String LAST_FILE = "lastFile";

    public ZipResourcesUtil(final StartActivity parentActivity) {
        mParentActivity = parentActivity;
        String packageName = mParentActivity.getApplication().getPackageName();
        mResourceDestinationPath = "/data/data/" + packageName;
        mPreferences = parentActivity.getSharedPreferences("xapk", Context.MODE_PRIVATE);
        mConfiguration = loadConfiruration();
    }

    /**
     * Replaces the activity used for system services, save paths and progress callbacks. The
     * preferences and configuration stay the ones read at construction.
     */
    public void setParentActivy(StartActivity parentActivity) {
        mParentActivity = parentActivity;
    }

    /**
     * Returns an empty object when nothing is stored or when the stored value fails to decode or
     * parse, so every archive is then extracted from the start.
     */
    private JSONObject loadConfiruration() {
        try {
            final String value = mPreferences.getString("xapk-file", "");
            if (value.length() > 0) {
                return new JSONObject(new String(Base64.decode(value, Base64.DEFAULT)));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to load xapk save.", ex);
        }
        return new JSONObject();
    }

    /**
     * Uses commit, which writes synchronously, so the recorded state is persisted before the next
     * entry is extracted. A failure is only logged.
     */
    private void flush() {
        try {
            String value = Base64.encodeToString(mConfiguration.toString().getBytes(), Base64.DEFAULT);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("xapk-file", value);
            editor.commit();
        } catch(Exception ex) {
            Log.e(TAG, "Failed to save xapk", ex);
        }
    }

    /**
     * Unpack zip files from the given filename list
     * @param fileNameList
     * @throws ZipException
     * @throws IOException
     */
    public void extractExpansionFiles(final String[] fileNameList) throws ZipException, IOException, JSONException {
        // The partial wake lock keeps the CPU running through a long extraction. The finally block
        // releases it even if opening or extracting throws.
        final PowerManager powerManager = (PowerManager) mParentActivity.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZipResourcesUtil");
        wakeLock.acquire();
        ZipFile[] zipFileList = new ZipFile[fileNameList.length];
        try {
            // Every archive is opened before any is extracted, so a missing or unreadable file
            // throws before anything is written. The finally block closes only the archives that
            // did open.
            for (int i = 0; i < fileNameList.length; i++) {
                String filePath = Helpers.generateSaveFileName(mParentActivity, fileNameList[i]);
                zipFileList[i] = new ZipFile(new File(filePath));
            }
            extractZipFile(zipFileList);
        } finally {
            wakeLock.release();
            for (ZipFile zip : zipFileList) {
                if (zip != null) {
                    zip.close();
                }
            }
        }
    }

    private void extractZipFile(ZipFile[] zipFileList) throws ZipException, IOException, JSONException {
        // The total covers all archives, so a single progress bar spans the whole set.
        final long totalSize = getTotalSize(zipFileList);
        final DownloadProgressInfo progress = new DownloadProgressInfo(totalSize, 0, 0, 0.f);
        for (ZipFile zip : zipFileList) {
            final String fileName = zip.getName();

            JSONObject zipConfig = mConfiguration.optJSONObject(fileName);
            // The per-archive object is stored right away, so the first flush of this archive
            // already saves it under its path.
            if (zipConfig == null) {
                zipConfig = new JSONObject();
                mConfiguration.put(fileName, zipConfig);
            }

            // Zips marked finished are skipped entirely on later runs. Their size counts as
            // progress, so the bar goes on from where the earlier zips end.
            final boolean hasFinished = zipConfig.optBoolean(HAS_FINISHED);
            if (!hasFinished) {
                extractZipFile(zip, mResourceDestinationPath, progress, zipConfig);
                zipConfig.put(HAS_FINISHED, true);
                flush();
            } else {
                progress.mOverallProgress += getTotalSize(new ZipFile[] { zip });
            }
            zip.close();
        }
    }

    /**
     * Sums the uncompressed sizes of entries that pass validateName. Directories are included, but
     * only if their names pass.
     */
    private static long getTotalSize(ZipFile[] zipFileList) {
        long ret = 0;
        for (ZipFile zip : zipFileList) {
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = zipFileEntries.nextElement();
                if (validateName(entry.getName())) {
                    ret += entry.getSize();
                }
            }
        }
        return ret;
    }

    private void extractZipFile(ZipFile zip, String destinationPath, final DownloadProgressInfo progress, JSONObject zipConfig) throws ZipException, IOException, JSONException {
        // A read buffer of just under 1 MiB, shared by every entry of this archive.
        byte[] data = new byte[1048575];
        Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

        // Posts the current progress once before any entry is copied, so a resumed run shows the
        // size already skipped.
        updateExtractionProgress(progress);

        String lastFile = zipConfig.optString(LAST_FILE);
        boolean isInSeek = lastFile.length() > 0;
        // Process each entry
        while (zipFileEntries.hasMoreElements()) {
            // grab a zip file entry
            ZipEntry entry = zipFileEntries.nextElement();
            String currentEntry = entry.getName();

            // skip entries up to and including the last one extracted in a previous run
            //TODO: perhaps validation methods can be generalized
            if (isInSeek) {
                // Seeking stops at the entry equal to lastFile, and that entry is skipped too.
                // With lastFile "b" and entries a, b, c, the entries a and b only add their sizes
                // to progress, and c is extracted. If no entry matches, every entry is skipped.
                isInSeek = currentEntry.compareTo(lastFile) != 0;

                progress.mOverallProgress += entry.getSize();
                continue;
            }

            if (!entry.isDirectory() && validateName(currentEntry)) {
                File destFile = new File(destinationPath, currentEntry);
                // Both paths are made canonical, so a name such as "../x" that resolves outside
                // the destination is not written.
                if (!isInsideDirectory(new File(destinationPath), destFile)) {
                    Log.w(TAG, "Skipping zip entry outside destination: " + currentEntry);
                    continue;
                }
                    // An existing file may be a partial write from an interrupted run, so it is
                    // removed and written again. Parent directories are only created when the file
                    // did not exist.
                    if (destFile.exists()) { //delete corrupted file
                        destFile.delete();
                    } else {
                        File parentDirectory = destFile.getParentFile();
                        parentDirectory.mkdirs();
                    }

                    // The buffer is at least 2 KiB and otherwise the entry size, up to the size of
                    // the read buffer. For a 500 KiB entry the buffer is 512000 bytes. An unknown
                    // size of -1 falls back to 2048.
                    int preferedSize = Math.max(2 * 1024, (int)Math.min(entry.getSize(), data.length));
                    BufferedInputStream inputStream = new BufferedInputStream(zip.getInputStream(entry), preferedSize);
                    FileOutputStream fos = null;
                    try {
                    fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, preferedSize);
                    // write the current file to disk
                    int currentByte;
                    // read and write until last byte is encountered
                    while ((currentByte = inputStream.read(data)) != -1) {
                        dest.write(data, 0, currentByte);

                        //track more accurate
                        progress.mOverallProgress += currentByte;
                        // Posts one UI update per buffer read, so large entries report progress as
                        // they are copied.
                        updateExtractionProgress(progress);
                    }

                    dest.flush();
                    dest.close();
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                        inputStream.close();
                    }

                    // remember the last extracted entry so extraction can resume from here
                    zipConfig.put(LAST_FILE, currentEntry);
                    // lastFile is saved only after the entry is fully written and closed, so a
                    // crash mid-entry causes that entry to be written again.
                    flush();
           }
        }
    }

    /**
     * Runs the callback on the UI thread with the shared progress object, so the UI reads whatever
     * total it holds when the runnable executes.
     */
    private void updateExtractionProgress(final DownloadProgressInfo progress) {
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mParentActivity.onDownloadProgress(progress);
            }
        });
    }

    private static boolean validateName(String name) {
        // Excludes hidden names such as ".DS_Store" and anything under a folder beginning with
        // "__MACOS", for example "__MACOSX/a.png".
        return !(name.startsWith(".") || name.startsWith("__MACOS"));
    }

    private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
        String basePath = baseDirectory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling from matching. With base "/data/data/pkg", the
        // prefix is "/data/data/pkg/", so "/data/data/pkg2/f" fails while "/data/data/pkg/f"
        // passes.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(basePrefix);
    }

    /**
     * Returns true only when every listed archive is recorded as finished. It stops at the first
     * one that is not, and an empty list returns false.
     */
    public boolean isDone(final String[] fileNameList) {
        boolean ret = false;
        for (String fileName : fileNameList) {
            String filePath = Helpers.generateSaveFileName(mParentActivity, fileName);
            // The key is the generated save path, which matches the name that extraction recorded
            // through ZipFile.getName.
            JSONObject fileConf = mConfiguration.optJSONObject(filePath);
            if (fileConf != null && fileConf.optBoolean(HAS_FINISHED)) {
                ret = true;
            } else {
                ret = false;
                break;
            }
        }
        return ret;
    }
}
