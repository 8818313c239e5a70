package com.dalvinex.companion;

import android.content.Context;

import java.util.concurrent.Callable;

import ondevice.LanguageModel;

/**
 * The phone's on-device language model, as the plugin sees it: its state (available,
 * downloadable, downloading or unavailable, with a reason where it isn't available), its
 * download, and one-shot generation. Each callback is answered once, from a worker thread.
 */
final class OnDeviceModel {

    interface StatusCallback { void done(String status, String reason); }

    interface TextCallback { void done(String text, String error); }

    private OnDeviceModel() { }

    /** Whether this build carries the model's client. */
    static boolean included() {
        try {
            Class.forName("ondevice.LanguageModel");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static void status(Context context, StatusCallback cb) {
        answerState(cb, () -> new LanguageModel(context).checkStatus());
    }

    /** Starts the model's download when it is downloadable; answers the state that follows. */
    static void prepare(Context context, StatusCallback cb) {
        answerState(cb, () -> {
            LanguageModel model = new LanguageModel(context);
            if (model.checkStatus() == LanguageModel.DOWNLOADABLE) model.download();
            return model.checkStatus();
        });
    }

    /** Asks the model for its state off the main thread, and answers it once. */
    private static void answerState(StatusCallback cb, Callable<Integer> ask) {
        new Thread(() -> {
            String status, reason;
            try {
                int state = ask.call();
                status = name(state);
                reason = reason(state);
            } catch (Throwable e) {
                status = "unavailable";
                reason = String.valueOf(e.getMessage());
            }
            cb.done(status, reason);
        }, "OnDeviceModel-state").start();
    }

    /** The model's text for the request; an error while the model isn't available. */
    static void generate(Context context, String instructions, String prompt, int maxTokens,
            float temperature, TextCallback cb) {
        new Thread(() -> {
            String text = null, error;
            try {
                LanguageModel model = new LanguageModel(context);
                error = reason(model.checkStatus());
                if (error == null) text = model.generate(instructions, prompt, maxTokens, temperature);
            } catch (Throwable e) {
                error = String.valueOf(e.getMessage());
            }
            cb.done(text, error);
        }, "OnDeviceModel-generate").start();
    }

    private static String name(int state) {
        switch (state) {
            case LanguageModel.AVAILABLE: return "available";
            case LanguageModel.DOWNLOADABLE: return "downloadable";
            case LanguageModel.DOWNLOADING: return "downloading";
            default: return "unavailable";
        }
    }

    private static String reason(int state) {
        switch (state) {
            case LanguageModel.AVAILABLE: return null;
            case LanguageModel.DOWNLOADABLE: return "not_downloaded";
            case LanguageModel.DOWNLOADING: return "downloading";
            default: return "not_supported";
        }
    }
}
