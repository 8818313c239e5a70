package ondevice;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * STAND-IN for the phone's on-device language model, a system service this machine lacks and no
 * registry here serves. Only what OnDeviceModel calls. A fresh install finds it downloadable;
 * download() puts its (empty) weights in the app's files, after which it is available; its reply
 * is made from the request: the prompt's first maxTokens words.
 */
public final class LanguageModel {

    public static final int UNAVAILABLE = 0;
    public static final int DOWNLOADABLE = 1;
    public static final int DOWNLOADING = 2;
    public static final int AVAILABLE = 3;

    private final File weights;

    public LanguageModel(Context context) {
        weights = new File(context.getNoBackupFilesDir(), "ondevice-model");
    }

    public int checkStatus() {
        return weights.exists() ? AVAILABLE : DOWNLOADABLE;
    }

    /** Blocks until the weights are in place. */
    public void download() throws IOException {
        if (!weights.exists() && !weights.createNewFile()) throw new IOException("no room for the model");
    }

    public String generate(String instructions, String prompt, int maxTokens, float temperature) {
        if (!weights.exists()) throw new IllegalStateException("the model is not downloaded");
        String[] words = prompt.trim().split("\\s+");
        return String.join(" ", Arrays.copyOf(words, Math.min(words.length, maxTokens)));
    }
}
