/*
 * Tests how ZipResourcesUtil extracts the expansion zips into the package data folder, using a
 * launched StartActivity whose progress views it updates. setUp writes a patch zip and a main zip
 * of 1000-byte entries where Helpers places delivered files. tearDown deletes everything under
 * /data/data/<package> after each test. The tests cover extracting both zips, the done check,
 * resuming from stored state, skipping an entry that leads outside the folder, and a 300 MB entry.
 */
package com.zalvera.dwarves.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipResourcesUtilTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final File mData = new File("/data/data/" + mApp.getPackageName());
	/**
	 * Index 0 is the patch file and index 1 the main file, both for version code 1; the tests rely
	 * on this order.
	 */
	private final String[] mNames = { Helpers.getExpansionAPKFileName(mApp, false, 1),
			Helpers.getExpansionAPKFileName(mApp, true, 1) };
	private StartActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// Launching first gives ZipResourcesUtil an activity with progress views to update.
		mActivity = StartExample.launch().get();
		writeZip(mNames[0], "patch/a", "patch/b");
		writeZip(mNames[1], "main/a", "main/b");
	}

	@After
	public void tearDown() throws IOException {
		// Reverse order visits children before their folders, so each File.delete finds its folder
		// already empty.
		Files.walk(mData.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	@Test
	public void extractsEveryZipWithOneProgressToTheTotal() throws Exception {
		ZipResourcesUtil util = new ZipResourcesUtil(mActivity);
		// False before extraction; afterwards a new instance reports true, so the done state
		// outlives the instance that extracted.
		assertFalse(util.isDone(mNames));
		util.extractExpansionFiles(mNames);
		assertTrue(new File(mData, "patch/b").exists());
		assertTrue(new File(mData, "main/b").exists());
		assertEquals("100%", StartExample.text(mActivity, R.id.progress_percentage));
		assertTrue(new ZipResourcesUtil(mActivity).isDone(mNames));
		// An empty list of names gives false, not true.
		assertFalse(util.isDone(new String[0]));
	}

	@Test
	public void resumesAfterTheLastFileWithFinishedZipsCounted() throws Exception {
		// State is keyed by each file's full save path: the patch zip is marked finished, and the
		// main zip resumes after its entry main/a.
		JSONObject state = new JSONObject()
				.put(Helpers.generateSaveFileName(mApp, mNames[0]), new JSONObject().put("hasFinished", true))
				.put(Helpers.generateSaveFileName(mApp, mNames[1]), new JSONObject().put("lastFile", "main/a"));
		mActivity.getSharedPreferences("xapk", 0).edit()
				.putString("xapk-file", Base64.encodeToString(state.toString().getBytes(), Base64.DEFAULT)).commit();
		new ZipResourcesUtil(mActivity).extractExpansionFiles(mNames);
		assertFalse(new File(mData, "patch/a").exists());
		assertFalse(new File(mData, "main/a").exists());
		assertTrue(new File(mData, "main/b").exists());
		// Only main/b is extracted, yet progress reaches 100%, so the finished zip and the skipped
		// entry count toward the total.
		assertEquals("100%", StartExample.text(mActivity, R.id.progress_percentage));
	}

	@Test
	public void skipsAnEntryLeadingOutsideTheFolder() throws Exception {
		// Overwrites setUp's main zip; "../escape" would resolve to /data/data/escape, outside the
		// package folder.
		writeZip(mNames[1], "../escape", "main/a");
		new ZipResourcesUtil(mActivity).extractExpansionFiles(new String[] { mNames[1] });
		assertFalse(new File(mData.getParentFile(), "escape").exists());
		assertTrue(new File(mData, "main/a").exists());
	}

	@Test
	public void extractsAnEntryOfAFewHundredMegabytes() throws Exception {
		File file = new File(Helpers.generateSaveFileName(mApp, mNames[1]));
		// No mkdirs is needed here, because setUp's writeZip has already created the obb folder.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("main/video"));
		// One MiB of zeros written 300 times: 300 << 20 = 314,572,800 bytes, all of which must
		// arrive in the extracted file.
		byte[] block = new byte[1 << 20];
		for (int i = 0; i < 300; i++) {
			zip.write(block);
		}
		zip.close();
		new ZipResourcesUtil(mActivity).extractExpansionFiles(new String[] { mNames[1] });
		assertEquals(300L << 20, new File(mData, "main/video").length());
	}

	private void writeZip(String name, String... entries) throws IOException {
		File file = new File(Helpers.generateSaveFileName(mApp, name));
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String entry : entries) {
			zip.putNextEntry(new ZipEntry(entry));
			// Each entry holds 1000 zero bytes, so every zip has a known, non-zero size.
			zip.write(new byte[1000]);
		}
		zip.close();
	}
}
