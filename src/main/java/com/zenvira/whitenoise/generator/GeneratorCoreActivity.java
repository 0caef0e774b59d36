/*
 * Hosts a generator fragment and drives preview generation and playback through the shared
 * GeneratorEngine. While the activity exists, media-session play, stop and toggle commands are
 * routed to its own preview methods. Between onStart and onStop it listens for engine events and
 * refreshes its views when a job completes. Preview requests come from the fragment's
 * createRequest and are redirected to a hidden preview file in the data directory; with no
 * fragment attached, no request is built and generation is skipped. Subclasses call attachFragment
 * and setupControls after the layout exists, since both look up views by id.
 */
package com.zenvira.whitenoise.generator;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.Log;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;
import com.zenvira.whitenoise.library.audio.view.AudioView;

import generation.GeneratorRequest;

import java.io.File;

public abstract class GeneratorCoreActivity extends CoreActivity implements GeneratorEngine.GeneratorListener {
	private static final String TAG = "GeneratorCoreActivity";

	// Displays the generator fragment
	protected GeneratorCoreFragment fragment;

	/**
	 * Selects what refreshView updates: the media bar when true, otherwise the text of the preview
	 * button.
	 */
	protected boolean useMediaBar = true;

	/**
	 * Stays null until setupControls runs; onTouchEvent skips it while null.
	 */
	private GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each callback delegates to this activity's play, stop or toggle logic and returns true.
		WhiteNoiseService.setSessionControlInterceptor(new WhiteNoiseService.SessionControlInterceptor() {
			@Override
			public boolean onSessionPlay() {
				playFromSession(GeneratorCoreActivity.this);
				return true;
			}

			@Override
			public boolean onSessionStop() {
				stopFromSession(GeneratorCoreActivity.this);
				return true;
			}

			@Override
			public boolean onSessionTogglePlay() {
				togglePlayFromSession(GeneratorCoreActivity.this);
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Session commands reach the engine again once this screen is gone.
		WhiteNoiseService.setSessionControlInterceptor(null);
		super.onDestroy();
	}

	static void playFromSession(GeneratorCoreActivity activity) {
		activity.playPreview();
	}

	static void togglePlayFromSession(GeneratorCoreActivity activity) {
		activity.togglePlayback();
	}

	static void stopFromSession(GeneratorCoreActivity activity) {
		activity.stopPlayback();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A running job is stopped before the fragment resets, so it does not keep going while the
		// base reset restores balance and deletes the preview file. The preview is then rebuilt
		// without playing.
		if (item.getItemId() == R.id.Menu_Reset) {
			GeneratorEngine engine = GeneratorEngine.getInstance(this);
			if (engine.isRunning()) {
				engine.setStopped(true);
			}

			if (fragment != null) {
				fragment.resetGenerator(engine);
			}

			generatePreview(false);
			refreshView();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		GeneratorEngine.getInstance(this).addListener(this);
		// Generates the preview before the first refresh, so the audio view can find a file once
		// generation finishes.
		generateInitialSound();
		refreshView();
	}

	@Override
	public void onStop() {
		GeneratorEngine.getInstance(this).removeListener(this);
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}

		return super.onTouchEvent(event);
	}

	private void generateInitialSound() {
		// Skips generation when the preview file is already on disk, so a restart reuses it.
		if (!previewFileExists()) {
			Log.d(TAG, "Generating initial sound.");
			generatePreview(false);
		}
	}

	private void playPreview() {
		final GeneratorEngine engine = GeneratorEngine.getInstance(this);
		// Does nothing while a job is running. An existing preview file is handed to the engine
		// through setRequest instead of being regenerated. Otherwise the preview is generated with
		// play set to true.
		if (engine.isRunning()) {
			return;
		}

		if (previewFileExists()) {
			GeneratorRequest request = createPreviewRequest(false);
			engine.setRequest(request);
		} else {
			generatePreview(true);
		}
	}

	private void togglePlayback() {
		final GeneratorEngine engine = GeneratorEngine.getInstance(this);
		if (engine.isRunning()) {
			stopPlayback();
		} else {
			playPreview();
		}
	}

	private void stopPlayback() {
		final GeneratorEngine engine = GeneratorEngine.getInstance(this);
		if (engine.isRunning()) {
			engine.setStopped(true);
		}
	}

	private boolean previewFileExists() {
		return Utils.fileExists(getPreviewFilePath());
	}

	@SuppressWarnings("UnusedParameters")
	private void onPlayButtonClicked(View v) {
		togglePlayback();
		refreshView();
	}

	/**
	 * Acts only when the view is visible and the file exists. The path is dataDir plus fileName
	 * plus ".wnd", so ".generator_preview" becomes ".generator_preview.wnd", the same file
	 * getPreviewFilePath names.
	 */
	private void updateAudioView(GeneratorRequest request) {
		AudioView audioView = findViewById(R.id.audioView);
		if (audioView != null && audioView.getVisibility() == View.VISIBLE) {
			audioView.setTintColor(request.getTintColor());
			String dir = request.getDataDir();
			String file = request.getFileName() + ".wnd";
			File fTest = new File(dir, file);
			if (fTest.exists()) {
				audioView.setAudioFilePath(fTest.getAbsolutePath());
			}
		}
	}

	protected void generatePreview(boolean play) {
		GeneratorRequest request = createPreviewRequest(play);
		if (request != null) {
			GeneratorEngine engine = GeneratorEngine.getInstance(this);
			engine.generate(request);
		}
	}

	/**
	 * Asks the fragment for a preview request (preview true, save false). It then overrides the
	 * directory and file name so the output always lands on the preview path.
	 */
	protected GeneratorRequest createPreviewRequest(boolean play) {
		GeneratorRequest request = null;
		if (fragment != null) {
			request = fragment.createRequest(true, false, play);

			String dataDir = Utils.getDataDir(this);
			request.setDataDir(dataDir);
			request.setFileName(".generator_preview");
		}
		return request;
	}

	protected String getPreviewFilePath() {
		return Utils.getDataDirWithFile(this, ".generator_preview.wnd");
	}

	@Override
	public void onGenerationCompleted(GeneratorEngine engine, GeneratorRequest request) {
		Log.d(TAG, "Generator completed.");
		refreshView();
	}

	/**
	 * The fragment sees the request first. The preview is then rebuilt from a fresh fragment
	 * request; only the play flag is taken from the given request.
	 */
	public void savePreview(GeneratorRequest request) {
		if (fragment != null) {
			fragment.onRequestPrepared(request);
		}

		generatePreview(request.shouldPlay());
	}

	protected void attachFragment(GeneratorCoreFragment generatorFragment) {
		if (generatorFragment == null) return;

		fragment = generatorFragment;
		// The flags are read through the fragment's getters, where fragment arguments take
		// precedence over the fragment's own defaults.
		boolean showAudioView = fragment.isShowAudioView();
		boolean showTipsView = fragment.isShowTipsView();

		final FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		tr.replace(R.id.fragmentContainer, fragment, "GeneratorCoreFragment");
		tr.commit();

		AudioView audioView = findViewById(R.id.audioView);
		AutoResizeTextView tipLabel = findViewById(R.id.tipLabel);

		// Both views are used without null checks, so the layout must contain audioView and
		// tipLabel.
		audioView.setVisibility(showAudioView ? View.VISIBLE : View.GONE);
		tipLabel.setVisibility(showTipsView ? View.VISIBLE : View.GONE);

		audioView.setBackgroundColor(ColorUtils.hexToColor("#151515"));
		tipLabel.setMinTextSize(Utils.getPixelFontSizeForDensitySize(this, 12.0f));

		generatePreview(false);
	}

	@Override
	public void onGenerationStarted(GeneratorEngine engine, GeneratorRequest request) {
		Log.d(TAG, "Generator started.");
	}

	/**
	 * Becomes a no-op when the layout has no media bar.
	 */
	protected void setBalanceEnabled(boolean enabled) {
		MediaBarLayout mediaBar = findViewById(R.id.mediaBar);
		if (mediaBar != null) {
			mediaBar.setBalanceEnabled(enabled);
		}
	}

	protected void setMediaBarLocked(boolean locked) {
		MediaBarLayout mediaBar = findViewById(R.id.mediaBar);
		if (mediaBar != null) {
			mediaBar.setMediaBarLocked(locked);
		}
	}

	/**
	 * Switches to the media bar, hides the in-app bar, wires the play button and installs the
	 * fling detector.
	 */
	protected void setupControls() {
		// Make media bar visible
		useMediaBar = true;
		findViewById(R.id.mediaBar).setVisibility(View.VISIBLE);
		findViewById(R.id.inappMediaBar).setVisibility(View.GONE);

		ImageButton btnPlay = findViewById(R.id.playButton);
		btnPlay.setOnClickListener(v -> onPlayButtonClicked(v));

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A vertical fling faster than 100 collapses the bar when downward and expands it
				// when upward. For example, 150 collapses, -150 expands, and 50 returns false so
				// the touch falls through to super.
				if (velocityY > 100) {
					MediaBarLayout mediaBar = findViewById(R.id.mediaBar);
					mediaBar.collapse(true);
					return true;
				} else if (velocityY < -100) {
					MediaBarLayout mediaBar = findViewById(R.id.mediaBar);
					mediaBar.expand(true);
					return true;
				}

				return false;
			}
		});
	}

	@Override
	public void refreshView() {
		// The button label follows WhiteNoiseEngine's playing state, not GeneratorEngine's running
		// state.
		WhiteNoiseEngine sound = WhiteNoiseEngine.sharedInstance(this);

		if (useMediaBar) {
			MediaBarLayout bar = findViewById(R.id.mediaBar);
			bar.refresh();
		} else {
			Button btnPreview = findViewById(R.id.previewButton);
			btnPreview.setText(getString(sound.isPlaying() ? R.string.stop : R.string.play));
		}

		TextView tips = findViewById(R.id.tipLabel);
		if (tips != null && fragment != null) {
			tips.setText(fragment.getTipText());
		}

		// The audio view is refreshed from a freshly built preview request, which points at the
		// same preview file.
		GeneratorRequest request = createPreviewRequest(false);
		updateAudioView(request);
	}
}
