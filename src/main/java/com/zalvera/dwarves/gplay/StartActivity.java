/*
 * Launch screen that decides when the game may start. It loads native modules, starts a background
 * signature check, then reads xapk_info.json from assets to learn the expected expansion file
 * versions and sizes. If the files are missing, it starts the downloader service and keeps a
 * client stub; that stub is connected in onResume and disconnected in onStop, and it sends state
 * and progress callbacks back here. Once the files are present, any old assets folder is deleted
 * on a worker thread, and then MainActivity is opened with the expansion file paths as an extra.
 */
package com.zalvera.dwarves.gplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.inject.start.guard.ExitGuardFourteen;
import com.inject.start.guard.ExitGuardEight;
import com.inject.start.guard.ExitGuardEleven;
import com.inject.start.guard.ExitGuardFive;
import com.inject.start.guard.ExitGuardFour;
import com.inject.start.guard.ExitGuardNine;
import com.inject.start.guard.ExitGuardOne;
import com.inject.start.guard.ExitGuardSeven;
import com.inject.start.guard.ExitGuardSix;
import com.inject.start.guard.ExitGuardTen;
import com.inject.start.guard.ExitGuardThree;
import com.inject.start.guard.ExitGuardThirteen;
import com.inject.start.guard.ExitGuardTwelve;
import com.inject.start.guard.ExitGuardTwo;
import com.zalvera.android.dwarves.IntroActivity;
import com.zalvera.android.dwarves.util.NativeLibrariesManager;
import com.zalvera.android.dwarves.util.StringStreamReader;
import com.zalvera.breakpadintergation.CrashHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing IDownloaderClient is what lets the downloader stub deliver onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress to this activity.
 */
public class StartActivity extends IntroActivity implements IDownloaderClient {

	private static final String TAG = "StartActivity";

	static {
		// The static block loads the native modules once, when the class is loaded, which happens
		// before any instance's onCreate.
		NativeLibrariesManager.loadModules();
	}

	// Compares the hash of the app's signature with the value passed in the intent
	private static void runIntegrityCheck(final Activity activity) {
		// The check runs on its own thread, so the reflective lookups never block onCreate, and
		// nothing in the activity waits for its result.
		Thread th = new Thread() {
			public void run() {
				super.run();
				try {
					final String INTENT_PMCLASS = "pmClassName";
					final String INTENT_TOCLASS = "s";
					final String INTENT_GETPINFO = "pi";
					final String INTENT_SIGNATURES = "z";
					final String INTENT_SIGTOSTR = "to";
					final String INTENT_CHECKVALUE = "d";
					final int FCONST = 987654321;

					// Every class, method and field name used below comes from the launching
					// intent's extras. A missing extra yields null, and Class.forName(null) then
					// throws, which sends control to the catch block.
					final String pmClassName = activity.getIntent().getStringExtra(INTENT_PMCLASS);
					final String toStringClassName = activity.getIntent().getStringExtra(INTENT_TOCLASS);
					final String getPackageInfoName = activity.getIntent().getStringExtra(INTENT_GETPINFO);
					final String signaturesClassName = activity.getIntent().getStringExtra(INTENT_SIGNATURES);
					final String signToStringName = activity.getIntent().getStringExtra(INTENT_SIGTOSTR);
					// If no such extra is present, the value defaults to 0.
					final int checkValue = activity.getIntent().getIntExtra(INTENT_CHECKVALUE, 0);
					final int[] checkValues = { checkValue, FCONST };

					final Class<?> pmClass = Class.forName(pmClassName);
					final Class<?> toStringClass = Class.forName(toStringClassName);
					// Looks up a method that takes a String and an int on the named class, then
					// invokes it on the package manager with this package's name and the
					// GET_SIGNATURES flag.
					final Method getPackageInfo = pmClass.getMethod(getPackageInfoName, String.class, int.class);
					final Object pi = getPackageInfo.invoke(activity.getPackageManager(), activity.getPackageName(),
							PackageManager.GET_SIGNATURES);
					final Field sig = pi.getClass().getField(signaturesClassName);
					final Method signToString = toStringClass.getMethod(signToStringName);
					// Reads the named field from the returned object and takes element 0 of its
					// array; an empty array throws, and the catch below handles it.
					Object signature = Array.get(sig.get(pi), 0);
					// Calls the named no-argument method on that element and casts the result to
					// String; a non-String result throws ClassCastException.
					final String myResult = (String) signToString.invoke(signature);

					// The hash code of that string selects a case. In each case, one guard class
					// receives whether the intent's check value equals that case's label, and a
					// different guard receives the opposite outcome.
					switch (myResult.hashCode()) {
					case -1767222880:
						if (checkValue == -1767222880)
							ExitGuardTwelve.check(checkValue == -1767222880, activity);
						else
							ExitGuardNine.check(checkValue != -1767222880, activity);
						break;
					case -1767222879:
						if (checkValue == -1767222879)
							ExitGuardTen.check(checkValue == -1767222879, activity);
						else
							ExitGuardThree.check(checkValue != -1767222879, activity);
						break;
					case -1767222876:
						if (checkValue == -1767222876)
							ExitGuardThree.check(checkValue == -1767222876, activity);
						else
							ExitGuardFourteen.check(checkValue != -1767222876, activity);
						break;

					case -1767222869:
						if (checkValue == -1767222869)
							ExitGuardTwo.check(checkValue == -1767222869, activity);
						else
							ExitGuardFive.check(checkValue != -1767222869, activity);
						break;
					case -1767222867:
						if (checkValue == -1767222867)
							ExitGuardSix.check(checkValue == -1767222867, activity);
						else
							ExitGuardSeven.check(checkValue != -1767222867, activity);
						break;
					case -1767222863:
						if (checkValue == -1767222863)
							ExitGuardOne.check(checkValue == -1767222863, activity);
						else
							ExitGuardThirteen.check(checkValue != -1767222863, activity);
						break;
					case -1767222862:
						if (checkValue == -1767222862)
							ExitGuardSeven.check(checkValue == -1767222862, activity);
						else
							ExitGuardTen.check(checkValue != -1767222862, activity);
						break;
					case -1767222855:
						if (checkValue == -1767222855)
							ExitGuardEleven.check(checkValue == -1767222855, activity);
						else
							ExitGuardTwelve.check(checkValue != -1767222855, activity);
						break;
					case -1767222848:
						if (checkValue == -1767222848)
							ExitGuardSeven.check(checkValue == -1767222848, activity);
						else
							ExitGuardEight.check(checkValue != -1767222848, activity);
						break;
					case -1767222845:
						if (checkValue == -1767222845)
							ExitGuardEight.check(checkValue == -1767222845, activity);
						else
							ExitGuardFourteen.check(checkValue != -1767222845, activity);
						break;
					case -1767222840:
						if (checkValue == -1767222840)
							ExitGuardNine.check(checkValue == -1767222840, activity);
						else
							ExitGuardEleven.check(checkValue != -1767222840, activity);
						break;
					case -1767222839:
						if (checkValue == -1767222839)
							ExitGuardEight.check(checkValue == -1767222839, activity);
						else
							ExitGuardFourteen.check(checkValue != -1767222839, activity);
						break;
					case -1767222838:
						if (checkValue == -1767222838)
							ExitGuardTen.check(checkValue == -1767222838, activity);
						else
							ExitGuardTen.check(checkValue != -1767222838, activity);
						break;
					case -1767222833:
						if (checkValue == -1767222833)
							ExitGuardNine.check(checkValue == -1767222833, activity);
						else
							ExitGuardOne.check(checkValue != -1767222833, activity);
						break;
					case -1767222828:
						if (checkValue == -1767222828)
							ExitGuardOne.check(checkValue == -1767222828, activity);
						else
							ExitGuardThree.check(checkValue != -1767222828, activity);
						break;
					case -1767222820:
						if (checkValue == -1767222820)
							ExitGuardSix.check(checkValue == -1767222820, activity);
						else
							ExitGuardTen.check(checkValue != -1767222820, activity);
						break;
					case -1767222812:
						if (checkValue == -1767222812)
							ExitGuardEleven.check(checkValue == -1767222812, activity);
						else
							ExitGuardSix.check(checkValue != -1767222812, activity);
						break;
					// Any hash not listed above lands here, and the check value is compared
					// against this branch's own constant.
					default:
						if (checkValue == -1767222768)
							ExitGuardFour.check(checkValue == -1767222768, activity);
						else
							ExitGuardTen.check(checkValue != -1767222768, activity);
						break;
					}
				} catch (Exception e) {
					// Any failure along the way, whether a missing extra, a reflection error or a
					// bad cast, is passed to ExitGuardFour as true.
					ExitGuardFour.check(true, activity);
				}
			}
		};
		// The thread is started but never joined, so onCreate goes straight on to the
		// expansion-file setup while the check is still running.
		th.start();
	}

	/**
	 * This is non-null only while a download is pending, which is why onResume and onStop test it
	 * before use.
	 */
	private IStub mDownloaderClientStub;

	private IDownloaderService mRemoteService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CrashHandler.init(this);
		super.onCreate(savedInstanceState);
		// The check starts after the base class is set up and before any expansion work.
		runIntegrityCheck(this);
		initializeExpansionFiles();
	}

	@Override
	protected void onResume() {
		if (mDownloaderClientStub != null) {
			// The stub is connected when the activity resumes and disconnected in onStop, so
			// downloader callbacks arrive only between those two points.
			mDownloaderClientStub.connect(this);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	private void initializeExpansionFiles()  {
		try {
			// If a download has to run first, validateExpansionFiles returns false, and
			// prepareGame is reached later through onDownloadStateChanged on completion.
			if (validateExpansionFiles()) {
				prepareGame();
			}
		}catch (Exception e) {
			Log.e(TAG, "Failed to start the game", e);
			// Failures such as a missing asset or malformed JSON show a dialog, and the game is
			// not launched.
			showFatalAlert(e.getLocalizedMessage());
		}
	}

	/**
	 * Turns each name into the full path the downloader saves it under, keeping the order of
	 * getExpansionFileNames.
	 */
	private String[] getExpansionFileFullPath() throws IOException, JSONException {
		final String[] fileList = getExpansionFileNames();
		final String[] ret = new String[fileList.length];
		for (int index = 0; index < fileList.length; ++index) {
			ret[index] = Helpers.generateSaveFileName(this, fileList[index]);
		}
		return ret;
	}

	private void prepareGame() {
		// When deprecated assets exist, the deletion thread calls showGameScreen itself, so it
		// must not be called here as well.
		if(!deleteDeprecatedAssets()) {
			showGameScreen();
		}
	}
	
	/**
	 * This can be called from the deletion worker thread, which is why all the UI work and the
	 * launch are posted to the UI thread.
	 */
	protected void showGameScreen() {
		final Intent intent = new Intent(this, MainActivity.class);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showStartingUI();
				Log.i(TAG, "Put tapjoy:true");
				intent.putExtra("com.zalvera.android.dwarves.AllowTapjoyConnect", true);
				boolean isSandboxEnabled = false; 
				try{
					intent.putExtra("com.zalvera.android.dwarves.PixAPI_sasndbox_enabled", isSandboxEnabled);
					if (isSandboxEnabled){
						intent.putExtra("com.zalvera.android.dwarves.PixAPI_token", "YOUR_PIXAPI_SANDBOX_TOKEN");
					}else{
						intent.putExtra("com.zalvera.android.dwarves.PixAPI_token", "YOUR_PIXAPI_TOKEN");
					}
				}catch(Throwable e){
					Log.e(TAG, "Failed to setup PixAPI.", e);
				}
				try {
					// If building the paths fails, the extra is left out and the game still
					// starts.
					intent.putExtra("com.zalvera.android.dwarves.vfs_files", getExpansionFileFullPath());
				}catch (Throwable e ) {
					Log.e(TAG, "Failed to initialize virtual file system.", e);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.game_fade_in, R.anim.intro_fade_out);
				// Finishing removes this screen from the back stack once the game activity has
				// been started.
				finish();
			}
		});
	}
	
	protected boolean expansionFilesDelivered() throws IOException, JSONException {
		final XAPKData xapkInfo = getXAPKInfo();
		// The file name is derived from the versionCode in the JSON. The final true asks the
		// helper to delete a file whose size does not match the expected size.
		final String mainPack = Helpers.getExpansionAPKFileName(this, true, xapkInfo.main.versionCode);		
		boolean ret = Helpers.doesFileExist(this, mainPack, xapkInfo.main.size, true);
		// The patch file is checked only when the main file is present and the JSON describes a
		// patch.
		if (ret && (xapkInfo.patch != null)) {
			final String patchPack = Helpers.getExpansionAPKFileName(this, false, xapkInfo.patch.versionCode);
			ret &= Helpers.doesFileExist(this, patchPack, xapkInfo.patch.size, true);
		}
		return ret;
	}

	private boolean validateExpansionFiles() throws Exception {
		Boolean filesReady = expansionFilesDelivered();
		if (!filesReady) {
			// This pending intent reopens this activity from the downloader's notification,
			// clearing any activities above it.
			Intent intent = new Intent(this, getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
					DwarvesDownloaderService.class);
			// Any result other than NO_DOWNLOAD_REQUIRED means the service has taken over, so the
			// files are treated as not ready.
			filesReady = (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED);
		}
		if (!filesReady) {
			// This is the only place the stub is created. onResume, which runs after onCreate,
			// then connects it.
			mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
					DwarvesDownloaderService.class);
			showDownloadUI();
		}
		return filesReady;
	}

	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Registering the stub's messenger is what makes the service start sending state and
		// progress updates. The stub is non-null here because this callback only arrives through
		// it.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		String stateDescription = getString(Helpers.getDownloaderStringResourceIDFromState(newState));
		mProgressStatus.setText(stateDescription);
		// The percentage is hidden on every state change and shown again by the next progress
		// update.
		mProgressPersentage.setVisibility(View.INVISIBLE);
		switch (newState) {
		case IDownloaderClient.STATE_COMPLETED:
			Log.d(TAG, "Downlaod complete");
			// Completion goes through prepareGame, so deprecated assets are still deleted before
			// the game opens.
			prepareGame();
			break;
		default:
			Log.i(TAG, "Download state changed: " + stateDescription);
			break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Byte counts are scaled down so they fit into an int
		mDownloaderProgressBar.setMax((int) (progress.mOverallTotal >> 8));
		mDownloaderProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
		// The text and percentage use the unshifted byte counts.
		mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
		mProgressPersentage.setText(Helpers
				.getDownloadProgressPercent(progress.mOverallProgress, progress.mOverallTotal));
		mProgressPersentage.setVisibility(View.VISIBLE);
	}

	private String[] getExpansionFileNames() throws IOException, JSONException {
		final XAPKData xapkInfo = getXAPKInfo();
		final boolean hasPatchFile = xapkInfo.patch != null;
		// The array has one entry, or two when a patch exists. The patch comes first: main version
		// 12 with patch version 13 gives the patch name for 13, then the main name for 12.
		String[] ret = new String[hasPatchFile ? 2 : 1];
		final String mainPack = Helpers.getExpansionAPKFileName(this, true, xapkInfo.main.versionCode);
		if (hasPatchFile) {
			ret[0] = Helpers.getExpansionAPKFileName(this, false, xapkInfo.patch.versionCode);
			ret[1] = mainPack;
		} else {
			ret[0] = mainPack;
		}
		return ret;
	}

	private XAPKData getXAPKInfo() throws IOException, JSONException {
		JSONObject root = new JSONObject(getFileData("xapk_info.json"));
		// XAPKMain is required, and getJSONObject throws if it is missing. XAPKPatch is optional,
		// and when it is absent optJSONObject returns null.
		return new XAPKData(root.getJSONObject("XAPKMain"), root.optJSONObject("XAPKPatch"));
	}

	private String getFileData(String fileName) throws IOException {
		// The JSON file is read from the APK's bundled assets, not from external storage.
		return new StringStreamReader(getAssets().open(fileName)).toString();
	}

	private class XAPKData {
		public XAPKData(JSONObject mainFileInfo, JSONObject patchFileInfo) throws JSONException {
			// Both size and versionCode must be present, or a JSONException is thrown.
			main = new XAPKInfo(mainFileInfo.getLong("size"), mainFileInfo.getInt("versionCode"));
			patch = patchFileInfo != null ? new XAPKInfo(patchFileInfo.getLong("size"),
					patchFileInfo.getInt("versionCode")) : null;
		}

		public class XAPKInfo {
			public XAPKInfo(long fileSize, int version) {
				size = fileSize;
				versionCode = version;
			}

			public final long size;

			public final int versionCode;

		};

		public final XAPKInfo main;

		public final XAPKInfo patch;

	};

	/**
	 * The dialog is posted to the UI thread, so this method can be called from any thread.
	 */
	private void showFatalAlert(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(StartActivity.this).create();
				alert.setTitle(R.string.fatal_error_title);
				alert.setMessage(message);
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.show();
			}
		});
	}

	private boolean deleteDeprecatedAssets() {
		// The old assets folder is looked for under the app's private data directory, built from
		// the package name.
		final String writeablePath = "/data/data/" + getApplication().getPackageName();
		final File assets = new File(writeablePath + "/assets");
		boolean deprecated = false;
		if(assets.exists()) {
			deprecated = true;
			// The download progress UI is reused to show how far deletion has got.
			showDownloadUI();
			mProgressStatus.setText("Deleting deprecated files...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The total counts every file and directory, including the root, and
						// progress starts at 0.
						DownloadProgressInfo progress = new DownloadProgressInfo(getNumFilesRecursive(assets), 0, 0, 0);
						deleteRecursive(assets, progress);
					} catch (Throwable throwable) {
						Log.e(TAG, "Failed to delete deprecated resources", throwable);
					}
					// The game screen opens whether or not deletion threw.
					showGameScreen();
				}				
			}).start();
		}
		return deprecated;
	}
	
	private static int getNumFilesRecursive(File file) {
		// Each entry counts itself, and a directory adds its children's counts: a directory
		// holding two files and one empty subdirectory gives 4.
		int ret = 1;
		if(file.isDirectory()) {
			for(File child : file.listFiles()) {
				ret += getNumFilesRecursive(child);
			}
		}
		return ret;
	}
	
	private void deleteRecursive(File file, DownloadProgressInfo progress) {
		if(file.isDirectory()) {
			for(File child : file.listFiles()) {
				deleteRecursive(child, progress);
			}
		}
		// Children are deleted before their parent because deleting a non-empty directory fails.
		file.delete();
		++progress.mOverallProgress;
		// The UI is refreshed on every 20th deletion: with 45 entries, updates post at 20 and 40,
		// and none for the final 5.
		if(progress.mOverallProgress % 20 == 0) {
			final DownloadProgressInfo updatedProgress = progress;
			runOnUiThread(new Runnable() {
				@Override
				public void run() { 
					try {
						onDownloadProgress(updatedProgress);
					} catch (Throwable throwable) {
						Log.e(TAG, "Failed to update downloading progress",throwable);
					}					
				}			
			});
		}
	}

}
