/*
 * Builds the intro screen from the intro layout and keeps its progress bar and three text views in
 * fields for subclasses. showDownloadUI reveals the bar with its fraction and percentage texts,
 * and showStartingUI hides them again and sets the status line to the starting-game text.
 */
package com.zalvera.android.dwarves;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvera.dwarves.gplay.R;

/**
 * The intro screen: a status line with the download progress below it.
 */
public abstract class IntroActivity extends Activity {

	protected ProgressBar mDownloaderProgressBar;

	protected TextView mProgressStatus;

	protected TextView mProgressFraction;

	protected TextView mProgressPersentage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate must run before either show method, because both use the views looked up here;
		// the status view is never hidden by setProgressVisibility.
		setContentView(R.layout.intro);
		mDownloaderProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressStatus = (TextView) findViewById(R.id.progress_status);
		mProgressFraction = (TextView) findViewById(R.id.progress_fraction);
		mProgressPersentage = (TextView) findViewById(R.id.progress_percentage);
	}

	protected void showDownloadUI() {
		setProgressVisibility(View.VISIBLE);
	}

	protected void showStartingUI() {
		setProgressVisibility(View.INVISIBLE);
		mProgressStatus.setText(R.string.starting_game);
	}

	private void setProgressVisibility(int visibility) {
		mDownloaderProgressBar.setVisibility(visibility);
		mProgressFraction.setVisibility(visibility);
		mProgressPersentage.setVisibility(visibility);
	}
}
