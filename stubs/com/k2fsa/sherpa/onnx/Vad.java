/* STAND-IN for sherpa-onnx (not served by any registry here): only what SenseVoicePlugin calls.
 * A working voice-activity detector: it runs the Silero VAD model that its config names, read
 * from the AssetManager it is given, with onnxruntime, one window of windowSize samples at a
 * time. A window at or above the threshold is speech; a segment closes after minSilenceDuration
 * of non-speech, is dropped when shorter than minSpeechDuration and is cut at maxSpeechDuration. */
package com.k2fsa.sherpa.onnx;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;

public class Vad {
    private final SileroVadModelConfig c;
    private final int rate;
    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    private final OrtSession session;
    private float[][][] state = new float[2][1][128];   // the model's memory between windows
    private float[] pending = new float[0];             // samples short of a whole window
    private final ArrayDeque<SpeechSegment> closed = new ArrayDeque<>();
    private float[] seg = new float[0];                 // the open segment, segLength samples of it
    private int segLength = 0;
    private int speechEnd = 0;                          // where its last speech window ends
    private boolean speech = false;

    public Vad(AssetManager assets, VadModelConfig config) {
        c = config.sileroVadModelConfig;
        rate = config.sampleRate;
        try (InputStream in = assets != null ? assets.open(c.model) : new FileInputStream(c.model)) {
            OrtSession.SessionOptions options = new OrtSession.SessionOptions();
            options.setIntraOpNumThreads(config.numThreads);
            session = env.createSession(in.readAllBytes(), options);
        } catch (Exception e) {
            throw new IllegalStateException("the VAD model did not load: " + e.getMessage(), e);
        }
    }

    public void acceptWaveform(float[] samples) {
        float[] all = Arrays.copyOf(pending, pending.length + samples.length);
        System.arraycopy(samples, 0, all, pending.length, samples.length);
        int at = 0;
        for (; at + c.windowSize <= all.length; at += c.windowSize) {
            window(Arrays.copyOfRange(all, at, at + c.windowSize));
        }
        pending = Arrays.copyOfRange(all, at, all.length);
    }

    /** Whether the last window was speech. */
    public boolean isSpeechDetected() { return speech; }

    public boolean empty() { return closed.isEmpty(); }

    public SpeechSegment front() { return closed.element(); }

    public void pop() { closed.poll(); }

    /** Closes the open segment, with what is left short of a window. */
    public void flush() {
        if (segLength > 0) {
            append(pending);
            if (speech) speechEnd = segLength;
        }
        pending = new float[0];
        close();
        state = new float[2][1][128];
        speech = false;
    }

    public void release() {
        try { session.close(); } catch (Exception ignored) { }
    }

    private void window(float[] x) {
        speech = probability(x) >= c.threshold;
        if (!speech && segLength == 0) return;
        append(x);
        if (speech) speechEnd = segLength;
        if (segLength - speechEnd >= c.minSilenceDuration * rate || segLength >= c.maxSpeechDuration * rate) {
            close();
        }
    }

    private void append(float[] x) {
        if (segLength + x.length > seg.length) seg = Arrays.copyOf(seg, Math.max(2 * seg.length, segLength + x.length));
        System.arraycopy(x, 0, seg, segLength, x.length);
        segLength += x.length;
    }

    private void close() {
        if (speechEnd > 0 && speechEnd >= c.minSpeechDuration * rate) {
            closed.add(new SpeechSegment(Arrays.copyOf(seg, speechEnd)));
        }
        segLength = 0;
        speechEnd = 0;
    }

    private float probability(float[] x) {
        try (OnnxTensor input = OnnxTensor.createTensor(env, new float[][] { x });
             OnnxTensor memory = OnnxTensor.createTensor(env, state);
             OnnxTensor sr = OnnxTensor.createTensor(env, (long) rate);
             OrtSession.Result out = session.run(Map.of("input", input, "state", memory, "sr", sr))) {
            state = (float[][][]) out.get(1).getValue();
            return ((float[][]) out.get(0).getValue())[0][0];
        } catch (Exception e) {
            throw new IllegalStateException("the VAD model failed: " + e.getMessage(), e);
        }
    }
}
