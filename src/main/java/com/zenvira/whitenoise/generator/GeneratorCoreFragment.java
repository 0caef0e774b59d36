/*
 * Base fragment for a generator screen. Child classes supply requests, tips and generation starts;
 * this class handles progress feedback, errors and preview-file cleanup. It listens to
 * GeneratorEngine between onStart and onStop. Generation start schedules a delayed progress dialog
 * for non-preview jobs, and completion dismisses it, then installs the scene or publishes the
 * preview. When a control drag begins, any running job is stopped; when the drag ends, generation
 * starts again, told whether a job was interrupted.
 */
package com.zenvira.whitenoise.generator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import generation.GeneratorRequest;

import java.util.Timer;
import java.util.TimerTask;

public class GeneratorCoreFragment extends Fragment implements GeneratorEngine.GeneratorListener, GeneratorControlView.ValueChangeListener {
	private static final String TAG = "GeneratorCoreFragment";

	/**
	 * Holds the pending progress timer; its identity is compared in the task so that a replaced
	 * timer cannot show a dialog.
	 */
	private Timer timer;
	private ProgressDialog progressDialog;
	/**
	 * Set when a drag stops a running job, passed to startGeneration as isParameterChange, then
	 * cleared.
	 */
	private boolean resumeRequested = false;

	protected boolean showAudioView = false;
	protected boolean showTipsView = false;

	/**
	 * The delay is in seconds: 0.5 becomes 500 ms. Any pending timer is replaced. The task runs
	 * off the UI thread, so it posts through runOnUiThreadIfAttached and shows the dialog only if
	 * its timer was not cancelled meanwhile.
	 */
	private void scheduleProgress(final String msg, float delay) {
		cancelProgressTimer();
		final Timer progressTimer = new Timer();
		timer = progressTimer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThreadIfAttached(() -> {
					if (timer == progressTimer) {
						cancelProgressTimer();
						showProgressDialog(msg);
					}
				});
			}
		}, (int) (delay * 1000.0f));
	}

	/**
	 * Safe to call repeatedly; it clears the field so a later call does nothing.
	 */
	private void cancelProgressTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// Child fragments will override these methods

	public void onRequestPrepared(GeneratorRequest request) {
	}

	public void startGeneration(GeneratorEngine engine, boolean forPlayback, boolean isParameterChange) {
	}

	/**
	 * Balance is reset to the app value for a native 0.0, and then the preview file is deleted.
	 */
	public void resetGenerator(GeneratorEngine engine) {
		WhiteNoiseEngine sound = WhiteNoiseEngine.sharedInstance(getActivity());
		sound.setBalance(WhiteNoiseEngine.nativeAudioValueToApp(0.0f));

		removePreviewFile();
	}

	private void removePreviewFile() {
		String file = Utils.getDataDirWithFile(getActivity(), ".generator_preview.wnd");
		if (Utils.fileExists(file)) {
			boolean result = Utils.fileRemove(file);
			Log.d(TAG, "Removing preview file: " + file + " Result: " + result);
		}
	}

	/**
	 * Receives false when a job starts and true when it completes.
	 */
	protected void onBusyChanged(final boolean ready) {
	}

	/**
	 * Drops the runnable when the fragment is not attached to an activity.
	 */
	private void runOnUiThreadIfAttached(Runnable runnable) {
		if (runnable == null) return;

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(runnable);
	}

	/**
	 * An argument value wins; when arguments are missing or lack the key, the field value is
	 * returned.
	 */
	public boolean isShowAudioView() {
		boolean out = showAudioView;
		Bundle bundle = getArguments();
		if (bundle != null) {
			return bundle.getBoolean("show_audio_view", out);
		}
		return out;
	}

	public boolean isShowTipsView() {
		boolean out = showTipsView;
		Bundle bundle = getArguments();
		if (bundle != null) {
			return bundle.getBoolean("show_tips_view", out);
		}
		return out;
	}

	protected void showProgressDialog(final String title) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// A dialog that is already showing only has its title changed. Otherwise a new
				// indeterminate, non-cancelable dialog is shown.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.setTitle(title);
				} else {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.setTitle(title);
					progressDialog.show();
				}
			}
		});
	}

	protected void cancelProgressDialog() {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				try {
					// Cancelling the timer first keeps a scheduled dialog from appearing after
					// this dismissal; exceptions are swallowed.
					cancelProgressTimer();
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog = null;
					}
				} catch (Exception ignored) {
				}
			}
		});

	}

	// Builds a request of the given type stored in the app's data directory
	protected GeneratorRequest newRequest(int type, boolean preview) {
		GeneratorRequest request = new GeneratorRequest(type);
		request.setPreview(preview);
		request.setDataDir(Utils.getDataDir(CoreApp.getApp()));
		// Non-preview requests keep whatever file name the request type sets.
		if (preview) {
			request.setFileName(".generator_preview");
		}
		return request;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			showAudioView = bundle.getBoolean("show_audio_view", false);
			showTipsView = bundle.getBoolean("show_tips_view", false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		GeneratorEngine engine = GeneratorEngine.getInstance(getActivity());
		engine.addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		cancelProgressDialog();

		GeneratorEngine engine = GeneratorEngine.getInstance(getActivity());
		engine.removeListener(this);

		// The preview file is removed only when no job is running.
		if (!engine.isRunning()) {
			removePreviewFile();
		}

	}

	/**
	 * The activity sets fields on the result, so an attached subclass has to return a non-null
	 * request.
	 */
	public GeneratorRequest createRequest(boolean forPreview, boolean forSave, boolean forPlayback) {
		return null;
	}

	@Override
	public void onGenerationCompleted(GeneratorEngine engine, GeneratorRequest request) {
		cancelProgressDialog();

		onBusyChanged(true);

		// A zero result code takes the success path; any other code shows an error alert.
		if (request.getResultCode() == 0) {
			SoundScene scene = request.getScene();
			if (scene != null && request.shouldPlay()) {
				WhiteNoiseEngine sound = WhiteNoiseEngine.sharedInstance(getActivity());

				// Full requests install their scene asynchronously. Previews are stored on the
				// engine and an app-wide view refresh is sent.
				if (!request.isPreview()) {
					sound.installSceneAsync(scene, true, new BackgroundTask.Callback());
				} else {
					// Set the request so the view can display it, and notify the application to refresh the UI
					engine.setRequest(request);
					sound.notifyApp("REFRESH_VIEWS", null);
				}
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.error);
			alert.setMessage(R.string.error_generator_failed);
			alert.setPositiveButton(R.string.ok, null);
			alert.create().show();
		}
	}

	@Override
	public void onValueChangeFinished(GeneratorControlView field) {
		startGeneration(GeneratorEngine.getInstance(getActivity()), true, resumeRequested);
		resumeRequested = false;
	}

	@Override
	public void onValueChanged(GeneratorControlView field, int progress, boolean bFromUser) {

	}

	@Override
	public void onGenerationStarted(GeneratorEngine engine, GeneratorRequest request) {
		onBusyChanged(false);

		// Preview jobs show no progress dialog.
		if (!request.isPreview()) {
			String text = getString(R.string.android_generating_progress);
			// A tone uses the tone message and a beat the beat message; any other type keeps the
			// generic text.
			if (request.getType() == GeneratorRequest.TYPE_TONE) {
				text = getString(R.string.android_generator_progress_tone);
			} else if (request.getType() == GeneratorRequest.TYPE_BEAT) {
				text = getString(R.string.android_generator_progress_beat);
			}

			// The half-second delay means a job completing sooner cancels the timer before any
			// dialog appears.
			scheduleProgress(text, 0.5f);
		}
	}

	@Override
	public void onValueChangeStarted(GeneratorControlView field) {
		GeneratorEngine generatorEngine = GeneratorEngine.getInstance(getActivity());
		// Remembers the interruption so the restart after the drag ends is flagged as a parameter
		// change.
		if (generatorEngine.isRunning()) {
			resumeRequested = true;
			generatorEngine.setStopped(true);
		}
	}

	/**
	 * Returns an empty tip unless a subclass overrides it.
	 */
	public String getTipText() {
		return "";
	}
}
