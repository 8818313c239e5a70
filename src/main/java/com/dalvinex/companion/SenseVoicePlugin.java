package com.dalvinex.companion;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/*
 * Speech recognition on the phone with SenseVoice (sherpa-onnx). It downloads
 * the model once, checks it, listens with the microphone (or replays a WAV
 * file), and hands back only words - the recording never leaves the phone.
 *
 *   model.int8.onnx   the recogniser, quantised to 8-bit
 *   tokens.txt        its vocabulary
 *   silero_vad.onnx   turns "sound" into "speech" (bundled in the assets)
 *
 * Silero runs first, so the recogniser only sees the stretches it marked as
 * speech; a pause closes a line, and each finished line goes to the WebView
 * as a "text" event. The counters ride in the end event, never a transcript.
 */
@CapacitorPlugin(
    name = "SenseVoice",
    permissions = { @Permission(alias = "microphone", strings = { android.Manifest.permission.RECORD_AUDIO }) }
)
public class SenseVoicePlugin extends Plugin {

    private static final String TAG = "SenseVoice";
    private static final int RATE = 16000;

    // What a finished model download has to match.
    static final String MODEL = "model.int8.onnx";
    static final long MODEL_BYTES = 239233841L;
    static final String MODEL_SHA256 = "c71f0ce00bec95b07744e116345e33d8cbbe08cef896382cf907bf4b51a2cd51";
    // The vocabulary is checked against its size and its git blob sha1.
    static final String TOKENS = "tokens.txt";
    static final long TOKENS_BYTES = 315894L;
    static final String TOKENS_GIT_SHA1 = "2cfc92fc2ff26aaa690b7c01fd96b41109413881";

    // Marker file, written once the checks above have passed.
    static final String VERIFIED = "verified";
    private static final String BASE =
        "https://huggingface.co/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/";

    // Samples handed to the VAD at a time.
    private static final int WINDOW = 512;
    private static final int MAX_TRIES = 12;                 // about six minutes of retries
    private static final long RETRY_MS = 30000L;             // pause before the next retry
    // How long a silenced or soundless microphone is put up with.
    private static final long MIC_BUSY_AFTER_MS = 1500L;

    // The end event's code when the microphone was taken away.
    static final String MIC_BUSY = "mic_busy";

    /** Whether the native libraries loaded; libsError says why not. */
    private static boolean libsLoaded = false;
    private static String libsError = "";

    /** progress of the download, written by the worker thread and read by status() */
    private static volatile long dlBytes = 0;

    // Why a download is paused - "wifi" or "network" - so the screen can say
    // which of the two it is waiting on rather than one thing for both.
    private static volatile String dlWhy = "";

    static final class Paused extends Exception { Paused(String m) { super(m); } }
    static final class MicBusy extends Exception { MicBusy(String m) { super(m); } }

    // An answer that asking again cannot change: bytes that do not match the
    // expected hash, or an HTTP 4xx. So the download stops where a lost
    // connection would retry.
    static final class BadFile extends Exception { BadFile(String m) { super(m); } }

    static File dir(Context c) { return new File(c.getFilesDir(), "sensevoice"); }
    static File modelFile(Context c) { return new File(dir(c), MODEL); }
    static File tokensFile(Context c) { return new File(dir(c), TOKENS); }

    /** Written only by this plugin, once the checks have passed - its
     *  existence is what ready() asks for. */
    static File verifiedFile(Context c) { return new File(dir(c), VERIFIED); }

    /** The sizes the two files have to be before they are read at all - two
     *  stats rather than hashing the whole model to learn a download went wrong. */
    static boolean sizesOk(Context c) {
        // A missing file has length 0, so it fails here as well.
        return modelFile(c).length() == MODEL_BYTES && tokensFile(c).length() == TOKENS_BYTES;
    }

    // Both are needed. Right sizes without the marker mean the hashes have not been checked yet.
    static boolean ready(Context c) { return sizesOk(c) && verifiedFile(c).exists(); }

    private File dir() { return dir(getContext()); }
    private File modelFile() { return modelFile(getContext()); }
    private File tokensFile() { return tokensFile(getContext()); }
    private boolean ready() { return ready(getContext()); }

    /** Load the native engine once. */
    private static synchronized boolean libs() {
        // Synchronized, so the libraries load at most once. After a failure the next call tries
        // again.
        if (libsLoaded) return true;
        try {
            System.loadLibrary("onnxruntime");
            System.loadLibrary("sherpa-onnx-jni");
            libsLoaded = true;
        } catch (Throwable e) {
            // String.valueOf keeps a null message from reaching the log or status as a null.
            libsError = String.valueOf(e.getMessage());
            Log.w(TAG, "engine not available on this phone: " + libsError);
        }
        return libsLoaded;
    }

    // The model between its uses: one native holder, reached under one lock
    // so it cannot be freed twice, and every user asks for it again rather
    // than assuming it is still there.
    private OfflineRecognizer recognizer = null;
    private String recognizerLang = "";
    private final Object recLock = new Object();

    // Listening, if there is any.
    private volatile Thread listenThread = null;
    private volatile boolean listening = false;
    private volatile String listenLang = "";
    private volatile boolean stopWanted = false;

    // A download that can be asked for again; a second caller is turned away
    // while one is running.
    private volatile boolean downloading = false;
    private volatile boolean waiting = false;   // an attempt is on hold; another may follow unless told otherwise
    private volatile boolean wifiOnly = false;  // what the waiting one was asked, so a retry keeps it
    private volatile boolean removed = false;   // the user said no; nothing further runs until they ask again

    private int tries = 0;
    private ConnectivityManager.NetworkCallback netWatch = null;

    private final Handler later = new Handler(Looper.getMainLooper());

    // The phone telling the app it needs memory back. Registered on the
    // Application context so it arrives whether or not any screen is open.
    private ComponentCallbacks2 memoryWatch = null;

    @Override
    public void load() {
        memoryWatch = new ComponentCallbacks2() {
            public void onTrimMemory(int level) { trimmed(level); }
            // onLowMemory is treated as the strongest trim level, which memoryShort() always
            // accepts.
            public void onLowMemory() { trimmed(TRIM_MEMORY_COMPLETE); }
            public void onConfigurationChanged(Configuration newConfig) { }
        };
        try {
            getContext().getApplicationContext().registerComponentCallbacks(memoryWatch);
        } catch (Throwable e) {
            // Not fatal: the model is then only given back on request.
        }
    }

    // The phone wants memory back: give the model up unless it is listening.
    private void trimmed(int level) {
        // The model is in use while listening, so a trim then changes nothing.
        if (!memoryShort(level) || listening) return;
        // Nothing loaded means nothing to report to the screen.
        if (!releaseModel()) return;
        Log.i(TAG, "the phone is short of memory (" + level + "): the model left memory");
        JSObject e = statusObj("unloaded");
        e.put("why", "memory");
        notifyListeners("state", e);
    }

    /** Give the model back: free the native holder and drop every reference.
     *  It does not touch a download or the listening thread, and a listening session keeps the
     *  model: the session gives it back when it ends, after a remove or destroy.
     *  @return whether anything was given back */
    private boolean releaseModel() {
        synchronized (recLock) {
            if (recognizer == null || listening) return false;
            recognizer.release();
            recognizer = null;
            recognizerLang = "";
            return true;
        }
    }

    private JSObject statusObj(String state) {
        JSObject o = new JSObject();
        o.put("state", state);
        o.put("bytes", dlBytes);
        o.put("total", MODEL_BYTES + TOKENS_BYTES);
        return o;
    }

    /** Say where the download is, so the same state reaches the screen that
     *  asked and any screen that was not there at the time. */
    private void relay(String state, String message) {
        JSObject e = statusObj(state);
        if (message != null && !message.isEmpty()) e.put("message", message);
        if ("waiting".equals(state)) e.put("why", dlWhy);
        notifyListeners("download", e);
    }

    /** True when Android says the active network is metered; false when it
     *  cannot be asked. */
    static boolean onMeteredNetwork(Context c) {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.isActiveNetworkMetered()) return true;
        } catch (Throwable ignored) { }
        return false;
    }

    private boolean metered() { return onMeteredNetwork(getContext()); }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        boolean ok = ready();
        r.put("inApp", libs());
        r.put("ready", ok);
        // Whether a download is actually running.
        r.put("downloading", !ok && downloading);
        // "waiting" is not "downloading": nothing is moving, and the reason
        // goes with it so the screen can say which of the two to do.
        r.put("waiting", !ok && !downloading && waiting);
        if (!ok && waiting) r.put("why", dlWhy);
        File m = modelFile(), t = tokensFile(), mp = new File(modelFile() + ".part"),
             tp = new File(tokensFile() + ".part");
        // What is on disk, or what the worker reports, whichever is further.
        long onDisk = m.length() + t.length() + mp.length() + tp.length();
        // The .part files hold the bytes of a paused download, so progress shows even when no
        // worker has reported yet.
        r.put("bytes", ok ? MODEL_BYTES + TOKENS_BYTES : Math.max(onDisk, dlBytes));
        r.put("total", MODEL_BYTES + TOKENS_BYTES);
        r.put("listening", listening);
        r.put("loaded", recognizer != null);
        r.put("wifiOnlyOk", true);
        r.put("unloadOk", true);
        if (!libsLoaded) r.put("error", libsError);
        call.resolve(r);
    }

    /** Begin the download if it is not already running, and say where things
     *  stand. Asking again restarts nothing that is running.
     *  @param call the call. */
    @PluginMethod
    public void download(PluginCall call) {
        // Nothing is fetched or watched once the files are in place and checked.
        if (ready()) { call.resolve(statusObj("ready")); return; }
        // Asking again undoes an earlier remove and starts the tries over.
        removed = false;
        // A fresh request gets the full set of retries again.
        tries = 0;
        startDownload(Boolean.TRUE.equals(call.getBoolean("wifiOnly", false)));
        JSObject r = statusObj(downloading ? "downloading" : "waiting");
        if (!downloading) r.put("why", dlWhy);
        call.resolve(r);
    }

    /** @param onWifiOnly as asked by the screen */
    private synchronized void startDownload(boolean onWifiOnly) {
        // Updated even when a download is already running. The worker reads it through a supplier,
        // so the new setting takes effect at its next two-second check.
        wifiOnly = onWifiOnly;
        // Registered before the early returns, so an attempt left waiting still hears about a new
        // network.
        watchNetwork();
        if (downloading || removed) return;
        // Waiting for Wi-Fi starts no thread and uses none of the tries.
        if (onWifiOnly && metered()) {
            waiting = true;
            dlWhy = "wifi";
            // Say it immediately rather than leaving the screen to guess why
            // nothing is moving.
            relay("waiting", "");
            return;
        }
        downloading = true;
        waiting = false;
        dlWhy = "";
        // Download progress is sent from this thread to the screen through relay().
        new Thread(this::runDownload, "SenseVoice-download").start();
    }

    private void runDownload() {
        boolean retry = false;
        try {
            // The suppliers read the fields live, so remove() or a new Wi-Fi setting reaches the
            // transfer already under way.
            downloadAll(getContext(), () -> removed, () -> wifiOnly);
            tries = 0;
            waiting = false;
            unwatchNetwork();
            relay("ready", "");
            Log.i(TAG, "model downloaded and checked");
        } catch (Paused p) {
            // Not a failure: the model was removed, or Wi-Fi is being waited for.
            Log.i(TAG, "download paused: " + p.getMessage());
            // A remove ends the waiting. A Wi-Fi pause keeps it, and netChanged() restarts the
            // download when the network allows.
            waiting = !removed;
            if (waiting) relay("waiting", p.getMessage());
        } catch (BadFile e) {
            // Fetching the same thing again would reach the same place, so
            // this does not count against the tries and does not retry.
            Log.w(TAG, "download failed: " + e.getMessage());
            waiting = false;
            unwatchNetwork();
            relay("failed", e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "download interrupted: " + e.getMessage());
            // Only interrupted transfers count. Twelve tries at 30 s apart is about six minutes
            // before giving up.
            if (++tries >= MAX_TRIES) {
                waiting = false;
                unwatchNetwork();
                relay("failed", String.valueOf(e.getMessage()));
            } else {
                waiting = true;
                retry = true;
                // A Wi-Fi reason set during the transfer wins over "network", so the screen asks
                // for the right thing.
                if (!"wifi".equals(dlWhy)) dlWhy = "network";
                relay("waiting", String.valueOf(e.getMessage()));
            }
        } finally {
            // Cleared before any retry is posted, so the delayed startDownload() is not turned
            // away as a second caller.
            downloading = false;
        }
        // Runs on the main looper after RETRY_MS. A remove or a successful start in the meantime
        // cancels it through the check inside.
        if (retry) later.postDelayed(() -> {
            if (waiting && !removed) startDownload(wifiOnly);
        }, RETRY_MS);
    }

    /** Stops listening and the download and gives the model back; a .part
     *  file keeps what was already fetched. */
    @Override
    protected void handleOnDestroy() {
        // Ends a listening loop and stops retries. The files on disk are kept.
        stopWanted = true;
        try {
            if (memoryWatch != null) {
                getContext().getApplicationContext().unregisterComponentCallbacks(memoryWatch);
            }
        } catch (Throwable ignored) { }
        removed = true;
        unwatchNetwork();
        releaseModel();
    }

    /** Catch coming back onto a network while waiting on one. */
    private void watchNetwork() {
        // Only one callback is registered at a time. Repeated downloads reuse it.
        if (netWatch != null) return;
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            netWatch = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { netChanged(); }
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) { netChanged(); }
            };
            cm.registerDefaultNetworkCallback(netWatch);
        } catch (Throwable e) {
            netWatch = null;   // waiting still works without it, just not as quickly
        }
    }

    private void unwatchNetwork() {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && netWatch != null) cm.unregisterNetworkCallback(netWatch);
        } catch (Throwable ignored) { }
        // Cleared even if unregistering failed, so the next watchNetwork() can register again.
        netWatch = null;
    }

    private void netChanged() {
        // One callback can arrive for many capability changes. Only a waiting, idle, unremoved and
        // unfinished download is restarted.
        if (!waiting || downloading || removed || ready()) return;
        // still metered while only Wi-Fi was allowed: keep waiting
        if (wifiOnly && metered()) return;
        // The restart is posted to the main thread, so network callbacks never call
        // startDownload() themselves.
        later.post(() -> {
            if (waiting && !downloading && !removed) startDownload(wifiOnly);
        });
    }

    /** Fetches any file not already present at the right size, then checks
     *  the result against the expected hashes. Resumes from a .part file
     *  left by an earlier attempt.
     *  @param context            the context
     *  @param removed            whether the model was removed meanwhile
     *  @param wifiOnly           whether only unmetered networks may be used */
    private void downloadAll(Context context, BooleanSupplier removed, BooleanSupplier wifiOnly)
            throws Exception {
        File d = dir(context);
        // A directory that neither exists nor can be created will not appear on a retry, so this
        // stops the download.
        if (!d.exists() && !d.mkdirs()) throw new BadFile("no room for the model");
        boolean tokensFetched =
            fetch(context, BASE + TOKENS, tokensFile(context), TOKENS_BYTES, 0L, removed, wifiOnly, "tokens");
        boolean modelFetched =
            fetch(context, BASE + MODEL, modelFile(context), MODEL_BYTES, TOKENS_BYTES, removed, wifiOnly, "model");
        // Re-checked after both fetches, since either file could have been changed or removed
        // meanwhile.
        if (!sizesOk(context)) throw new Exception("the download did not complete");
        verifyOrRemove(context, modelFetched, tokensFetched);
        // Progress is pinned to the full total once the files have passed their checks.
        dlBytes = MODEL_BYTES + TOKENS_BYTES;
    }

    /** Fetch one file if it is not already the right size, resuming from a
     *  .part byte for byte and renaming into place only once it matches.
     *  @param base   bytes of the earlier files, added to the progress
     *  @param kind   "model" or "tokens", which hash to check
     *  @return true if the file was fetched, false if it was already there */
    private boolean fetch(Context context, String url, File dest, long size, long base,
            BooleanSupplier removed, BooleanSupplier wifiOnly, String kind) throws Exception {
        // A file already at the right size is not fetched again. It still counts fully toward the
        // progress total.
        if (dest.length() == size) { dlBytes = base + size; return false; }
        if (wifiOnly.getAsBoolean() && onMeteredNetwork(context)) {
            dlWhy = "wifi";
            throw new Paused("waiting for Wi-Fi");
        }

        File part = new File(dest.getPath() + ".part");
        long from = part.exists() ? part.length() : 0L;
        // A .part longer than the file it is meant to become cannot be resumed, so it starts over
        // from byte 0.
        if (from > size) { part.delete(); from = 0L; }

        // Follow redirects by hand, at most six, asking for the same range each time.
        HttpURLConnection c = null;
        for (int redirects = 0; redirects < 6; redirects++) {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "KOKORO-Sensei-Android");
            // Resume from the first byte not yet on disk. Every redirect hop asks for the same
            // range.
            if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                // Location may be relative, so it is resolved against the URL that sent it.
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            // Only a 206 continues the .part. A 200 means the whole body follows from the first
            // byte.
            if (code == 200 && from > 0) {
                // The server ignored the Range and will send the whole file
                // from byte 0, so the .part starts over.
                part.delete();
                from = 0;
            }
            if (code == 416) {
                // The range cannot be served: the .part is dropped and the
                // next try starts from the beginning.
                c.disconnect();
                part.delete();
                throw new Exception("HTTP 416 (the file starts over)");
            }
            if (code >= 400 && code < 500) {
                c.disconnect();
                // A 4xx is an answer about the request itself, and asking
                // again will get the same one.
                throw new BadFile("HTTP " + code);
            }
            if (code != 200 && code != 206) {
                c.disconnect();
                throw new Exception("HTTP " + code);
            }
            break;
        }
        try (InputStream in = c.getInputStream();
             RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            // Writing starts where the .part ends. After a plain 200, from is 0 and the file is
            // overwritten from the start.
            out.seek(from);
            byte[] buf = new byte[1 << 16];
            int n;
            long last = 0L;
            // The Wi-Fi setting is re-read every couple of seconds while the
            // bytes are moving, to catch a fall back onto a metered network.
            long checked = System.currentTimeMillis();
            // Each block goes to disk before the checks below, so a pause keeps everything
            // received so far for the next resume.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                from += n;
                dlBytes = base + from;
                long now = System.currentTimeMillis();
                // Checked after every block, so a remove stops the transfer within one 64 KiB
                // read.
                if (removed.getAsBoolean()) throw new Paused("removed");
                if (now - checked > 2000L) {
                    checked = now;
                    if (wifiOnly.getAsBoolean() && onMeteredNetwork(context)) {
                        dlWhy = "wifi";
                        throw new Paused("Wi-Fi went away");
                    }
                }
                // Progress events are spaced at least 400 ms apart. dlBytes itself is updated on
                // every block.
                if (now - last > 400) {
                    last = now;
                    relay("downloading", "");
                }
            }
        } finally {
            c.disconnect();
        }
        // A stream that ended early leaves the .part in place. It is an ordinary error, so the
        // next try resumes it.
        if (part.length() != size) throw new Exception("incomplete (" + part.length() + " of " + size + ")");
        if (!fingerprintOk(part, kind)) {
            // Arrived whole and still wrong: resuming it would hand back the
            // same thing, so it is removed.
            part.delete();
            throw new BadFile("the downloaded file was not right (" + kind + ")");
        }
        // The old file is cleared first so the rename never meets an existing file.
        if (dest.exists()) dest.delete();
        if (!part.renameTo(dest)) throw new Exception("could not keep the file");
        return true;
    }

    /** Whether bytes on disk are the expected file: the model by its sha256,
     *  the tokens by their git blob sha1.
     *  @param kind "model" or "tokens"
     *  @return true if the hash matches */
    static boolean fingerprintOk(File file, String kind) {
        String expected, got;
        // Any kind other than "model" is checked as the tokens.
        if ("model".equals(kind)) { expected = MODEL_SHA256; got = sha256Hex(file); }
        else { expected = TOKENS_GIT_SHA1; got = gitSha1Hex(file); }
        return expected.equals(got);
    }

    /** The sizes alone are not proof. This hashes what is on disk against
     *  the expected hashes and deletes anything that does not match. It runs
     *  once: a marker says it already passed, and the marker only exists
     *  because this passed.
     *  @param context the context */
    static void verifyOrRemove(Context context) throws BadFile {
        verifyOrRemove(context, false, false);
    }

    /** @param modelFetched       the model was just fetched and checked
     *  @param tokensFetched      the tokens were just fetched and checked */
    static synchronized void verifyOrRemove(Context context, boolean modelFetched, boolean tokensFetched)
            throws BadFile {
        // The marker skips hashing the large model on every warm(). It is written only below,
        // after both files matched.
        if (verifiedFile(context).exists()) return;
        // A file just fetched was already checked by fetch().
        boolean modelOk = modelFetched || MODEL_SHA256.equals(sha256Hex(modelFile(context)));
        boolean tokensOk = tokensFetched || TOKENS_GIT_SHA1.equals(gitSha1Hex(tokensFile(context)));
        // Only the file that failed is deleted. The other stays for the next download to reuse.
        if (!modelOk) modelFile(context).delete();
        if (!tokensOk) tokensFile(context).delete();
        if (!modelOk || !tokensOk) {
            throw new BadFile("the downloaded file was not right"
                + (modelOk ? "" : " (model)") + (tokensOk ? "" : " (tokens)"));
        }
        // Failing to write the marker is not fatal: the check simply runs
        // again next time.
        try (FileOutputStream out = new FileOutputStream(verifiedFile(context))) {
            // The model's sha is written into the marker.
            out.write(MODEL_SHA256.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) { }
    }

    static String sha256Hex(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (Exception e) { return ""; }
    }

    /** A git blob's sha is not a sha of the file: it is the sha of a
     *  "blob <size>\0" header followed by the bytes. */
    static String gitSha1Hex(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The header is "blob " and the decimal byte count, then a single NUL, then the
            // content. For the tokens that is "blob 315894" and a zero byte.
            md.update(("blob " + f.length()).getBytes(StandardCharsets.US_ASCII));
            md.update((byte) 0);
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (Exception e) { return ""; }
    }

    private static String hex(byte[] h) {
        StringBuilder b = new StringBuilder(h.length * 2);
        // The mask turns a negative byte into 0..255, so every byte gives exactly two lowercase
        // hex digits.
        for (byte x : h) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    /** Removing the model stops anything that is using it first. */
    @PluginMethod
    public void remove(PluginCall call) {
        // Setting stopWanted ends a listening loop at its next window.
        stopWanted = true;
        removed = true;
        waiting = false;
        unwatchNetwork();
        releaseModel();
        new File(modelFile() + ".part").delete();
        new File(tokensFile() + ".part").delete();
        modelFile().delete();
        tokensFile().delete();
        // Without the marker, ready() stays false even if a file somehow survives.
        new File(dir(getContext()), VERIFIED).delete();
        // Progress drops to zero, so status() shows nothing fetched.
        dlBytes = 0;
        call.resolve(statusObj("none"));
    }

    /** Give the model back if nothing is using it. Nothing on disk is touched.
     *  @param call the call */
    @PluginMethod
    public void unload(PluginCall call) {
        // The listening thread is holding the model, so it stays.
        if (listening) {
            call.resolve(statusObj("listening"));
            return;
        }
        boolean released = releaseModel();
        if (released) Log.i(TAG, "the model left memory (no screen needs it)");
        call.resolve(statusObj(released ? "unloaded" : "none"));
    }

    /** The engine for this language, created only when asked for and kept
     *  until it is given back or the language changes.
     *  @param lang "ja" or "en"
     *  @return     the offline recognizer */
    private OfflineRecognizer recognizerFor(String lang) {
        // Checked before taking the lock, so a missing or unchecked model throws rather than
        // building an engine.
        if (!ready()) throw new IllegalStateException("the model is not checked yet");
        synchronized (recLock) {
            // While a session listens, its engine is not freed for another language under it.
            if (listening && !lang.equals(listenLang)) throw new IllegalStateException("listening in the other language");
            // The same language reuses the loaded engine. A different one frees it first, so two
            // models are never held at once.
            if (recognizer != null && recognizerLang.equals(lang)) return recognizer;
            if (recognizer != null) { recognizer.release(); recognizer = null; }

            long t = System.currentTimeMillis();

            OfflineSenseVoiceModelConfig senseVoice = new OfflineSenseVoiceModelConfig();
            senseVoice.setModel(modelFile().getAbsolutePath());
            senseVoice.setLanguage(lang);
            senseVoice.setUseInverseTextNormalization(true);

            OfflineModelConfig model = new OfflineModelConfig();
            model.setSenseVoice(senseVoice);
            model.setTokens(tokensFile().getAbsolutePath());
            // Half the cores, kept between 2 and 4. With 8 cores that is 4, with 2 cores 2, and
            // with 12 cores still 4.
            model.setNumThreads(Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2)));
            model.setProvider("cpu");
            model.setDebug(false);

            OfflineRecognizerConfig cfg = new OfflineRecognizerConfig();
            cfg.setModelConfig(model);
            FeatureConfig fc = new FeatureConfig();
            fc.setSampleRate(RATE);
            fc.setFeatureDim(80);
            cfg.setFeatConfig(fc);
            cfg.setDecodingMethod("greedy_search");

            // With no asset manager the paths are read as ordinary files, which is where the
            // download put them.
            recognizer = new OfflineRecognizer(null, cfg);
            recognizerLang = lang;
            Log.i(TAG, "model loaded in " + (System.currentTimeMillis() - t) + " ms");
            return recognizer;
        }
    }

    /** Loads the model ahead of use on a side thread, checking the files
     *  first if that has not been done yet. Answers at once; a "state" of
     *  "warm" follows once the model is in memory.
     *  @param call the call */
    @PluginMethod
    public void warm(PluginCall call) {
        // Only the sizes are checked here. The hash check runs on the thread below, since hashing
        // the model takes time.
        if (!libs() || !sizesOk(getContext())) { call.resolve(statusObj("none")); return; }
        // Anything else falls through to English.
        final String lang = "ja".equals(call.getString("lang", "en")) ? "ja" : "en";
        new Thread(() -> {
            try {
                // Files that fail the check are deleted and "failed" is relayed, so the screen
                // learns of it through the download event.
                try { verifyOrRemove(getContext()); }
                catch (BadFile e) { Log.w(TAG, e.getMessage()); relay("failed", e.getMessage()); return; }
                recognizerFor(lang);
                notifyListeners("state", statusObj("warm"));
            } catch (Throwable e) {
                Log.w(TAG, "warm failed: " + e.getMessage());
            }
        }, "SenseVoice-warm").start();
        call.resolve(statusObj("warming"));
    }

    private String decode(OfflineRecognizer r, float[] samples) {
        // A new stream for each segment, released in finally even if decoding throws.
        OfflineStream s = r.createStream();
        try {
            s.acceptWaveform(samples, RATE);
            r.decode(s);
            return r.getResult(s).getText().trim();
        } finally {
            s.release();
        }
    }

    // ------------------------------------------------------------------
    // Listening: a voice-activity loop that closes a line on each pause and
    // streams finished lines to the WebView.
    // ------------------------------------------------------------------

    @PluginMethod
    public void start(PluginCall call) {
        if (!libs()) { call.reject("not_in_app"); return; }
        if (!ready()) { call.reject("no_model"); return; }
        // Either Capacitor's record or Android's own check is enough to go ahead without asking.
        if (getPermissionState("microphone") != PermissionState.GRANTED
                && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("microphone", call, "micAnswered");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void micAnswered(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) begin(call);
        else call.reject("no_microphone");
    }

    private void begin(PluginCall call) {
        // A running session is asked to stop and given up to 3 s to finish. One still running
        // after that is not overlapped: the new start is turned away.
        if (listening) {
            stopWanted = true;
            try {
                if (listenThread != null) listenThread.join(3000);
            } catch (InterruptedException e) {
                // the check below decides
            }
            if (listenThread != null && listenThread.isAlive()) { call.reject("listening"); return; }
        }
        // Anything else falls through to English.
        final String lang = "ja".equals(call.getString("lang", "en")) ? "ja" : "en";
        // The pause, in seconds, that closes a line.
        final float pauseS = call.getFloat("pauseS", 1.0f);
        // The longest a session listens before it ends by itself.
        final long maxMs = call.getLong("maxMs", 180000L);
        // A WAV file in the app's files that is replayed in place of the microphone.
        final String fromFile = call.getString("fromFile", "");
        // Cleared only after the join, so the old session's stop is not cancelled before it has
        // ended.
        stopWanted = false;
        // Set before the thread starts, so status() and unload() see the session at once.
        listenLang = lang;
        listening = true;
        listenThread = new Thread(() -> listen(lang, pauseS, maxMs, fromFile), "SenseVoice-listen");
        listenThread.start();
        call.resolve(statusObj("listening"));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopWanted = true;
        call.resolve();
    }

    /** The listening loop. Audio is read a window at a time and fed to the
     *  VAD; each finished segment is decoded on this thread once the model
     *  has loaded, and what it heard goes out as a "text" event. On a stop,
     *  the time limit or the microphone being taken away, the open segment is
     *  flushed and decoded before "end" is sent with the counters.
     *  @param lang     "ja" or "en"
     *  @param pauseS   the pause that closes a line, in seconds
     *  @param maxMs    the longest the session runs
     *  @param fromFile a WAV file name to replay instead of the microphone, or empty */
    private void listen(String lang, float pauseS, long maxMs, String fromFile) {
        // The model loads on its own thread while listening starts.
        final OfflineRecognizer[] rec = new OfflineRecognizer[1];
        // One-element arrays let the loader thread hand back its engine or its error to the
        // lambda.
        final String[] recError = new String[1];
        Thread loader = new Thread(() -> {
            try {
                rec[0] = recognizerFor(lang);
            } catch (Throwable e) {
                recError[0] = String.valueOf(e.getMessage());
            }
        }, "SenseVoice-load");
        loader.start();

        AudioRecord mic = null;
        Vad vad = null;
        int pieces = 0;
        long heardMs = 0;
        long decodeMs = 0;
        // Segments not yet decoded.
        ArrayList<float[]> undecoded = new ArrayList<>();
        String err = "";
        boolean micBusy = false;

        try {
            SileroVadModelConfig sv = new SileroVadModelConfig();
            // An asset path, read through the asset manager given to Vad below.
            sv.setModel("sensevoice/silero_vad.onnx");
            sv.setThreshold(0.5f);
            // The pause that finishes a line.
            sv.setMinSilenceDuration(pauseS);
            sv.setMinSpeechDuration(0.25f);
            // The number of samples passed to acceptWaveform each time.
            sv.setWindowSize(WINDOW);
            // A long unbroken passage is cut into segments of at most this many seconds.
            sv.setMaxSpeechDuration(28.0f);

            VadModelConfig vadConfig = new VadModelConfig();
            vadConfig.setSileroVadModelConfig(sv);
            vadConfig.setSampleRate(RATE);
            vadConfig.setNumThreads(1);
            vadConfig.setProvider("cpu");
            vad = new Vad(getContext().getAssets(), vadConfig);

            float[] fileAudio = null;
            if (fromFile != null && !fromFile.isEmpty()) {
                // Only the file name is used, so it is always read from the app's own files.
                fileAudio = readWav16k(new File(getContext().getFilesDir(), new File(fromFile).getName()));
            } else {
                int minBuf = AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 128 * 2000));
                if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new MicBusy("the microphone did not open");
                }
                mic.startRecording();
                // A recorder can initialise and still not record when another app holds the
                // microphone.
                if (mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new MicBusy("the microphone is in use by another app");
                }
            }
            notifyListeners("state", statusObj("listening"));

            short[] buf = new short[WINDOW];
            float[] winF = new float[WINDOW];
            long started = System.currentTimeMillis();
            // The phone can take the microphone away without an error: the
            // client is silenced, or reads return nothing. Both are watched.
            long zeroSince = 0;
            long lastNoticed = 0;
            long mutedSince = 0;
            long lastVoiceEvent = 0;
            boolean wasSpeaking = false;
            int windows = 0;
            int voiced = 0;
            int cursor = 0;
            while (!stopWanted && System.currentTimeMillis() - started < maxMs) {
                int read;
                if (fileAudio == null) {
                    read = mic.read(buf, 0, WINDOW);
                    // A negative count is an error code from AudioRecord, not a sample count.
                    if (read < 0) throw new MicBusy("the microphone stopped (" + read + ")");
                    long now = System.currentTimeMillis();
                    if (read != 0) {
                        // getActiveRecordingConfiguration needs API 29, and it is polled at most
                        // every 500 ms.
                        if (Build.VERSION.SDK_INT >= 29 && now - lastNoticed >= 500) {
                            lastNoticed = now;
                            AudioRecordingConfiguration active = mic.getActiveRecordingConfiguration();
                            if (active != null && active.isClientSilenced()) {
                                if (mutedSince == 0) mutedSince = now;
                                else if (now - mutedSince > MIC_BUSY_AFTER_MS) {
                                    throw new MicBusy("another app is using the microphone");
                                }
                            } else mutedSince = 0;
                        }
                        // 16-bit samples are scaled into [-1, 1): -32768 becomes -1.0.
                        for (int i = 0; i < read; i++) winF[i] = buf[i] / 32768.0f;
                        zeroSince = 0;
                    } else {
                        // Empty reads longer than 1.5 s in a row end the session. The 10 ms sleep
                        // keeps this loop from spinning.
                        if (zeroSince == 0) zeroSince = now;
                        else if (now - zeroSince > MIC_BUSY_AFTER_MS) {
                            throw new MicBusy("no sound from the microphone");
                        }
                        Thread.sleep(10);
                        continue;
                    }
                } else {
                    // After the file has run out the session goes on, silent,
                    // until it is stopped or reaches its limit.
                    if (cursor >= fileAudio.length) {
                        // A window is 512 samples, which is 32 ms at 16 kHz.
                        Thread.sleep(32);
                        continue;
                    }
                    // The last window of a file may be short.
                    read = Math.min(WINDOW, fileAudio.length - cursor);
                    System.arraycopy(fileAudio, cursor, winF, 0, read);
                    cursor += read;
                    // Roughly real time rather than as fast as the CPU allows.
                    Thread.sleep(8);
                }
                // A short window is copied to its own length, so samples left in winF from the
                // previous window are not fed again.
                vad.acceptWaveform(read == WINDOW ? winF : Arrays.copyOf(winF, read));
                windows++;

                boolean speaking = vad.isSpeechDetected();
                if (speaking) voiced++;
                long now = System.currentTimeMillis();
                // A "voice" event goes out when speech starts and then at most every 500 ms while
                // it lasts.
                if (speaking && (!wasSpeaking || now - lastVoiceEvent >= 500)) {
                    notifyListeners("voice", new JSObject());
                    lastVoiceEvent = now;
                }

                // Segments are taken out of the VAD at once. They are held in the list until the
                // model can decode them.
                while (!vad.empty()) {
                    undecoded.add(vad.front().getSamples());
                    vad.pop();
                }

                // Finished segments wait here until the model has loaded.
                if (rec[0] != null && !undecoded.isEmpty()) {
                    for (float[] seg : undecoded) {
                        long t0 = System.currentTimeMillis();
                        String text = decode(rec[0], seg);
                        decodeMs += System.currentTimeMillis() - t0;
                        // Samples to milliseconds: 24000 samples at 16 kHz is 1500 ms.
                        heardMs += seg.length * 1000L / RATE;
                        if (!text.isEmpty()) {
                            pieces++;
                            JSObject o = new JSObject();
                            o.put("text", text);
                            notifyListeners("text", o);
                        }
                    }
                    undecoded.clear();
                }
                // A load error ends the session only after the segments ready so far have been
                // drained into the list.
                if (recError[0] != null) throw new Exception("the model did not load: " + recError[0]);
                wasSpeaking = speaking;
            }

            Log.i(TAG, "listened: " + windows + " windows, voice in " + voiced
                + (fileAudio != null ? " (from a file, " + fileAudio.length + " samples)" : ""));
            // Close the line still open and decode what is left, waiting for
            // the model if it has not loaded yet.
            vad.flush();
            while (!vad.empty()) {
                undecoded.add(vad.front().getSamples());
                vad.pop();
            }
            // The wait for the loader happens only if there is something to decode.
            if (!undecoded.isEmpty()) loader.join(120000);
            if (rec[0] == null && !undecoded.isEmpty()) {
                throw new Exception("the model did not load: " + recError[0]);
            }
            for (float[] seg : undecoded) {
                long t0 = System.currentTimeMillis();
                String text = decode(rec[0], seg);
                decodeMs += System.currentTimeMillis() - t0;
                heardMs += seg.length * 1000L / RATE;
                if (!text.isEmpty()) {
                    pieces++;
                    JSObject o = new JSObject();
                    o.put("text", text);
                    notifyListeners("text", o);
                }
            }
        } catch (Throwable e) {
            err = String.valueOf(e.getMessage());
            micBusy = e instanceof MicBusy;
            Log.w(TAG, "listening failed: " + err);
            // When the microphone was taken away, what was already heard is
            // flushed and delivered before "end", as on a stop.
            if (micBusy && rec[0] != null && vad != null) {
                try {
                    vad.flush();
                    while (!vad.empty()) {
                        undecoded.add(vad.front().getSamples());
                        vad.pop();
                    }
                    for (float[] seg : undecoded) {
                        String text = decode(rec[0], seg);
                        if (!text.isEmpty()) {
                            pieces++;
                            JSObject o = new JSObject();
                            o.put("text", text);
                            notifyListeners("text", o);
                        }
                    }
                } catch (Throwable ignored) { /* whatever was delivered already went */ }
            }
        } finally {
            if (mic != null) {
                try {
                    // Stopped and released even after an error, so the microphone is freed for
                    // other apps.
                    mic.stop();
                    mic.release();
                } catch (Throwable ignored) { }
            }
            if (vad != null) try {
                vad.release();
            } catch (Throwable ignored) { }
            // The model is kept loaded; unload(), memory pressure or a remove gives it back.
        }

        // Cleared before "end" is sent, so a screen reacting to it can start again or unload.
        listening = false;
        // A remove or destroy during the session left the model to it.
        if (removed) releaseModel();
        JSObject end = new JSObject();
        end.put("pieces", pieces);
        end.put("heardMs", heardMs);
        end.put("decodeMs", decodeMs);
        if (!err.isEmpty()) end.put("error", err);
        if (micBusy) end.put("code", MIC_BUSY);
        notifyListeners("end", end);
    }

    // ------------------------------------------------------------------
    // Timing: transcribe a wav the phone already holds, off the main thread,
    // and report what it cost.
    // ------------------------------------------------------------------

    @PluginMethod
    public void transcribeFile(PluginCall call) {
        if (!libs() || !ready()) {
            // libs() has just run, so libsLoaded tells which of the two checks failed.
            call.reject(!libsLoaded ? "not_in_app" : "no_model");
            return;
        }
        final String path = call.getString("path", "");
        // Anything else falls through to English.
        final String lang = "ja".equals(call.getString("lang", "en")) ? "ja" : "en";
        new Thread(() -> {
            try {
                // Only the file name is used, so the path always points into the app's own files.
                File wav = new File(getContext().getFilesDir(), new File(path).getName());
                float[] samples = readWav16k(wav);
                // Loading the model and decoding the clip are reported
                // separately; loadMs is small once the engine is already built.
                // The lock is held through the decode, so a session's load can't free the engine.
                synchronized (recLock) {
                    long t = System.currentTimeMillis();
                    OfflineRecognizer r = recognizerFor(lang);
                    long t2 = System.currentTimeMillis();
                    String text = decode(r, samples);
                    long t3 = System.currentTimeMillis();
                    JSObject o = new JSObject();
                    o.put("text", text);
                    // Duration from the sample count, taken as 16 kHz. 48000 samples is 3.0 s.
                    o.put("seconds", samples.length / (double) RATE);
                    o.put("loadMs", t2 - t);
                    o.put("decodeMs", t3 - t2);
                    call.resolve(o);
                }
            } catch (Throwable e) {
                call.reject(String.valueOf(e.getMessage()));
            }
        }, "SenseVoice-file").start();
    }

    /** Reads a 16-bit PCM WAV into floats, averaging the channels down to
     *  mono. The sample rate is not checked: the file is taken to be 16 kHz.
     *  @param file the file
     *  @return     the samples
     *  @throws Exception when the file is not a 16-bit WAV or cannot be read */
    private static float[] readWav16k(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Position 12 is past the "RIFF", the length and "WAVE" words of the header. If no "fmt "
        // chunk comes before "data", the defaults of mono and 16 bits stand.
        int channels = 1, bits = 16, start = -1, len = 0, pos = 12;
        while (pos + 8 <= bytes.length) {
            String tag = new String(bytes, pos, 4, "US-ASCII");
            int size = b.getInt(pos + 4);
            if (tag.equals("fmt ")) {
                // Inside "fmt ", the channel count is at offset 2 and the bits per sample at
                // offset 14, counted from the chunk body at pos + 8.
                channels = b.getShort(pos + 10);
                bits = b.getShort(pos + 22);
            }
            // A data size larger than the file is cut to what the file holds, so a truncated
            // recording still reads. Any chunk after "data" is never looked at.
            if (tag.equals("data")) { start = pos + 8; len = Math.min(size, bytes.length - start); break; }
            // Chunks are padded to an even length, so an odd size skips one more byte. A 17-byte
            // chunk puts the next tag 8 + 17 + 1 = 26 bytes further on.
            pos += 8 + size + (size & 1);
        }
        if (start < 0 || bits != 16) throw new Exception("not a 16-bit WAV");

        // Whole frames only. 32000 data bytes in stereo give 32000 / (2 * 2) = 8000 frames, and a
        // trailing partial frame is dropped.
        int frames = len / (2 * channels);
        float[] out = new float[frames];
        for (int i = 0; i < frames; i++) {
            float s = 0;
            // Samples are interleaved: frame i, channel c sits at byte start + (i * channels + c)
            // * 2.
            for (int c = 0; c < channels; c++) s += b.getShort(start + (i * channels + c) * 2) / 32768f;
            out[i] = s / channels;
        }
        return out;
    }

    /** Running critically low while in front, or any trim level once in the background. */
    static boolean memoryShort(int level) {
        // RUNNING_CRITICAL is the only foreground level acted on. Every level from BACKGROUND up
        // (BACKGROUND, MODERATE, COMPLETE) also counts.
        return level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
    }
}
