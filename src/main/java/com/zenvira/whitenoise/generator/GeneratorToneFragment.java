/*
 * The tone generator page. The frequency control updates a field, and createRequest turns that
 * field into a tone request. The save button generates a full-length request marked to play, and
 * startGeneration builds a preview request and hands it to the activity's savePreview.
 */
package com.zenvira.whitenoise.generator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvira.library.CoreApp;
import com.zenvira.whitenoise.library.R;

import generation.GeneratorRequest;

/**
 * Generates a sine tone of the frequency set on its control.
 */
public class GeneratorToneFragment extends GeneratorCoreFragment {
    // Kept here: the activity asks for requests before this fragment's view exists
    private int frequency = 440;

    public static GeneratorToneFragment newInstance(boolean showAudioView, boolean showTipsView) {
        Bundle args = new Bundle();
        args.putBoolean("show_audio_view", showAudioView);
        args.putBoolean("show_tips_view", showTipsView);
        GeneratorToneFragment fragment = new GeneratorToneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generator_tone_fragment, container, false);

        GeneratorControlView control = view.findViewById(R.id.frequencyControl);
        control.setLabelText(getString(R.string.frequency));
        // The scale defaults to 20..22050 Hz; the value range follows it
        control.setValueRange(20, 22050);
        control.setUseExponentialScale(true);
        control.setAcceptsKeyboardInput(true);
        control.setCurrentValue(frequency);
        control.setOnValueChangeListener(this);

        view.findViewById(R.id.saveButton).setOnClickListener(v ->
                GeneratorEngine.getInstance(getActivity()).generate(createRequest(false, true, true)));
        return view;
    }

    @Override
    public void onValueChanged(GeneratorControlView field, int progress, boolean bFromUser) {
        // The value is kept even with no view, so later requests use the last frequency set.
        frequency = progress;
    }

    @Override
    public GeneratorRequest createRequest(boolean forPreview, boolean forSave, boolean forPlayback) {
        // Whether the request is a preview or full length depends on forPreview alone.
        GeneratorRequest request = newRequest(GeneratorRequest.TYPE_TONE, forPreview);
        request.setFrequency(frequency);
        request.setShouldPlay(forPlayback);
        return request;
    }

    /** Regenerates the preview; it plays again only when the change interrupted playback. */
    @Override
    public void startGeneration(GeneratorEngine engine, boolean forPlayback, boolean isParameterChange) {
        // Plays only when both flags hold: forPlayback true with isParameterChange false gives a
        // silent preview.
        GeneratorRequest request = createRequest(true, false, forPlayback && isParameterChange);
        ((GeneratorCoreActivity) getActivity()).savePreview(request);
    }

    @Override
    public String getTipText() {
        // Through the app, since the activity may ask while this fragment is not attached
        return CoreApp.getApp().getString(R.string.generator_tone_tip);
    }
}
