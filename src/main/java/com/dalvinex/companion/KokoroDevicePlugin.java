package com.dalvinex.companion;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The phone features KOKORO reaches through this plugin:
 *
 *   • setRecentsPrivate  — keep the app's screen out of the Recents thumbnail (Android 13+).
 *   • onDeviceModel*     — status, preparation and one-shot generation with the on-device
 *                          language model.
 *   • startRhythm/stopRhythm — a repeating haptic rhythm through the phone's vibrator.
 *   • recordStart/Stop/Cancel — a microphone take recorded to the app's cache and returned
 *                          as base64 audio/mp4.
 *   • scanCode       — read a QR code with the Google code scanner.
 *   • setNowPlaying/clearNowPlaying — a media card with play-pause; its actions come back
 *                          through the 'media' listener.
 *   • pickPhoto      — open the system photo picker and return a downscaled JPEG.
 *   • shareFile      — hand text or bytes to Android's share sheet via a fileprovider cache file.
 *   • setKindDoor    — store the Kind Door widget's line and refresh the widget.
 *   • takeEntry      — hand over the quick-entry route an intent carried in.
 *   • requestSteadyTile — ask to add the steady Quick Settings tile (Android 13+).
 */
@CapacitorPlugin(
        name = "KokoroDevice",
        permissions = {
                @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
        })
public class KokoroDevicePlugin extends Plugin {

    @Override
    public void load() {
        super.load();
        // Actions from the media service go to the web layer's 'media' listener.
        PracticeMediaService.listener = action -> {
            JSObject data = new JSObject();
            data.put("action", action);
            notifyListeners("media", data);
        };
    }

    @Override
    protected void handleOnDestroy() {
        // Teardown releases the microphone and the motor before the media card goes, and the
        // recording's cache file is deleted with it.
        stopRecorderQuietly();
        try {
            Vibrator v = vibrator();
            if (v != null) v.cancel();
        } catch (Exception ignored) { }
        // The lock-screen card goes with the app.
        PracticeMediaService.finish();
        super.handleOnDestroy();
    }

    // ------------------------------------------------------------------
    // Recents privacy — keep the app's screen out of the Recents thumbnail
    // ------------------------------------------------------------------

    @PluginMethod
    public void setRecentsPrivate(PluginCall call) {
        // on=true hides the thumbnail. A missing value counts as false, which leaves thumbnails
        // enabled.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        Activity activity = getActivity();
        // Older systems and a missing activity resolve with applied=false instead of rejecting, so
        // the web layer can always read the result.
        if (activity == null || Build.VERSION.SDK_INT < 33) {
            JSObject r = new JSObject();
            r.put("applied", false);
            call.resolve(r);
            return;
        }
        // Activity calls must run on the UI thread.
        activity.runOnUiThread(() -> {
            JSObject r = new JSObject();
            try {
                // setRecentsScreenshotEnabled(false) keeps the screen out of the Recents thumbnail.
                activity.setRecentsScreenshotEnabled(!on);
                r.put("applied", true);
            } catch (Exception e) {
                r.put("applied", false);
            }
            call.resolve(r);
        });
    }

    // ------------------------------------------------------------------
    // On-device model — availability, preparation and one-shot generation.
    // ------------------------------------------------------------------

    @PluginMethod
    public void onDeviceModelStatus(PluginCall call) {
        OnDeviceModel.status(getContext(), (status, reason) -> {
            JSObject r = new JSObject();
            r.put("status", status);
            r.put("reason", reason == null ? "" : reason);
            r.put("included", OnDeviceModel.included());
            call.resolve(r);
        });
    }

    @PluginMethod
    public void onDeviceModelPrepare(PluginCall call) {
        OnDeviceModel.prepare(getContext(), (status, reason) -> {
            JSObject r = new JSObject();
            r.put("status", status);
            r.put("reason", reason == null ? "" : reason);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void onDeviceModelGenerate(PluginCall call) {
        String instructions = call.getString("instructions", "");
        String prompt = call.getString("prompt", "");
        // Clamped to 8..120 with a default of 60. For example, 500 becomes 120 and 2 becomes 8.
        int maxTokens = Math.max(8, Math.min(120, call.getInt("maxTokens", 60)));
        Double tD = call.getDouble("temperature", 0.5);
        // Clamped to 0..1. A null value falls back to 0.5, and 1.7 becomes 1.
        float temperature = (float) Math.max(0, Math.min(1, tD == null ? 0.5 : tD));
        // An empty prompt is refused before the model is touched.
        if (prompt == null || prompt.isEmpty()) { call.reject("empty"); return; }
        OnDeviceModel.generate(getContext(), instructions == null ? "" : instructions, prompt,
                maxTokens, temperature, (text, error) -> {
                    if (error != null) { call.reject(error); return; }
                    JSObject r = new JSObject();
                    r.put("text", text == null ? "" : text);
                    call.resolve(r);
                });
    }

    // ------------------------------------------------------------------
    // Steady-rhythm pacer — a repeating haptic pattern.
    // ------------------------------------------------------------------

    /** The default vibrator, if the device has one. */
    private Vibrator vibrator() {
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vm = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm == null ? null : vm.getDefaultVibrator();
        }
        return (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @PluginMethod
    public void startRhythm(PluginCall call) {
        Vibrator v = vibrator();
        // A missing motor resolves played=false with a reason, never a rejection.
        if (v == null || !v.hasVibrator()) { rhythmResult(call, false, "no_vibrator"); return; }
        int cycle = call.getInt("cycle", 0);
        JSArray pulses = call.getArray("pulses");
        if (cycle <= 0 || pulses == null || pulses.length() == 0) {
            rhythmResult(call, false, "no_pattern");
            return;
        }
        try {
            // Timings relative to the cycle start; trailing silence plays out the remainder.
            List<long[]> pts = new ArrayList<>(); // {at, duration, level 0..255}
            for (int i = 0; i < pulses.length(); i++) {
                JSONObject p = pulses.getJSONObject(i);
                // Negative starts become 0. Durations are at least 1 ms and default to 30 ms.
                long at = Math.max(0, p.optLong("at", 0));
                long dur = Math.max(1, p.optLong("dur", 30));
                double lvl = Math.max(0, Math.min(1, p.optDouble("level", 0.4)));
                // A level of 0..1 maps to an amplitude of 1..255, e.g. 0.4 → 102. The floor of 1
                // keeps every pulse audible, because amplitude 0 means off.
                pts.add(new long[] { at, dur, Math.max(1, Math.min(255, Math.round(lvl * 255))) });
            }
            // The cursor walk below needs pulses in start order, so the caller may send them in
            // any order.
            Collections.sort(pts, (a, b) -> Long.compare(a[0], b[0]));
            List<Long> timings = new ArrayList<>();
            List<Integer> amps = new ArrayList<>();
            long cursor = 0;
            for (long[] pt : pts) {
                // Overlapping pulses give a pause of 0 rather than a negative timing. Each
                // pause/pulse pair keeps silence on even indices and pulses on odd ones.
                timings.add(Math.max(0, pt[0] - cursor)); amps.add(0); // pause up to this pulse
                timings.add(pt[1]);                       amps.add((int) pt[2]); // the pulse itself
                cursor = pt[0] + pt[1];
            }
            // Example: cycle 1000 with pulses {0,100} and {300,100} gives timings
            // [0,100,200,100,600] and amps [0,a,0,a,0]. If the pulses run past the cycle, the tail
            // is 1 ms, so the loop stretches instead of cutting a pulse.
            timings.add(Math.max(1, cycle - cursor)); amps.add(0); // sustain out the cycle
            long[] t = new long[timings.size()];
            int[] a = new int[amps.size()];
            for (int i = 0; i < t.length; i++) { t[i] = timings.get(i); a[i] = amps.get(i); }

            // Repeat from index 0, the start of the cycle.
            VibrationEffect effect = v.hasAmplitudeControl()
                    ? VibrationEffect.createWaveform(t, a, 0)
                    : VibrationEffect.createWaveform(t, 0);
            v.cancel(); // one rhythm at a time — the beat is the only thing on the motor
            // Played with media usage.
            if (Build.VERSION.SDK_INT >= 33) {
                v.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
            } else {
                v.vibrate(effect, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            }
            String id = call.getString("id", "");
            // The id is recorded only after vibrate() succeeded, so a failed start leaves the
            // previous id in place.
            rhythmId = id == null ? "" : id;
            rhythmResult(call, true, "");
        } catch (Exception e) {
            // Failures resolve played=false with a reason instead of rejecting.
            rhythmResult(call, false, "failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopRhythm(PluginCall call) {
        // A stop for an older rhythm is ignored so it can't cancel the one now playing;
        // a stop without an id stops whatever plays.
        String id = call.getString("id", "");
        if (id == null || id.isEmpty() || id.equals(rhythmId)) {
            try { Vibrator v = vibrator(); if (v != null) v.cancel(); } catch (Exception ignored) { }
            rhythmId = "";
        }
        call.resolve();
    }

    /** The id of the rhythm now playing. */
    private String rhythmId = "";

    private static void rhythmResult(PluginCall call, boolean played, String reason) {
        JSObject r = new JSObject();
        r.put("played", played);
        r.put("reason", reason);
        call.resolve(r);
    }

    // ------------------------------------------------------------------
    // "KIND" voice capture — one mono AAC take (audio/mp4, 64 kbps) recorded to the
    // app's cache and returned as base64.
    // ------------------------------------------------------------------

    private MediaRecorder recorder = null;
    private File recFile = null;
    private long recStartedAt = 0;

    @PluginMethod
    public void recordStart(PluginCall call) {
        // Either the plugin's state or a direct check that shows the grant is enough to record
        // without asking.
        if (getPermissionState("microphone") != PermissionState.GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("microphone", call, "recordMicAnswered");
            return;
        }
        beginRecording(call);
    }

    @PermissionCallback
    private void recordMicAnswered(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            beginRecording(call);
        } else {
            call.reject("denied");
        }
    }

    private void beginRecording(PluginCall call) {
        // Only one take exists at a time. A new start ends any earlier one and deletes its file.
        stopRecorderQuietly();
        try {
            File dir = new File(getContext().getCacheDir(), "kind_voice");
            if (!dir.exists() && !dir.mkdirs()) { call.reject("no_mic: no room"); return; }
            // The file name is fixed, so an old take must be removed first or the start is
            // refused.
            File f = new File(dir, "take.m4a");
            if (f.exists() && !f.delete()) { call.reject("no_mic: old take"); return; }
            MediaRecorder rec = Build.VERSION.SDK_INT >= 31
                    ? new MediaRecorder(getContext())
                    : new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioChannels(1);            // mono — speech
            rec.setAudioSamplingRate(44100);
            rec.setAudioEncodingBitRate(64000);
            rec.setOutputFile(f.getAbsolutePath());
            // Held before prepare(), so a failed prepare or start is torn down by the catch below.
            recorder = rec;
            recFile = f;
            rec.prepare();
            rec.start();
            recStartedAt = SystemClock.elapsedRealtime();
            JSObject r = new JSObject();
            r.put("started", true);
            call.resolve(r);
        } catch (Exception e) {
            stopRecorderQuietly();
            call.reject("no_mic: " + e.getMessage());
        }
    }

    @PluginMethod
    public void recordStop(PluginCall call) {
        MediaRecorder rec = recorder;
        File f = recFile;
        if (rec == null || f == null) { call.reject("not_recording"); return; }
        // Measured on elapsedRealtime, so the length includes time the device spent asleep.
        long ms = SystemClock.elapsedRealtime() - recStartedAt;
        // The fields are cleared before stopping, so a later cancel or destroy can't touch this
        // recorder or delete the file while it is being read.
        recorder = null;
        recFile = null;
        boolean stopped = true;
        try { rec.stop(); } catch (RuntimeException e) {
            // A very short or aborted take — stop() can refuse; the take is dropped below.
            stopped = false;
        }
        try { rec.release(); } catch (Exception ignored) { }
        if (!stopped) {
            deleteQuietly(f);
            call.reject("too_short");
            return;
        }
        try {
            byte[] bytes = readAll(f);
            deleteQuietly(f);
            JSObject r = new JSObject();
            // NO_WRAP keeps the base64 on one line for the web layer.
            r.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            r.put("mime", "audio/mp4");
            r.put("ms", ms);
            call.resolve(r);
        } catch (Exception e) {
            deleteQuietly(f);
            call.reject("failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void recordCancel(PluginCall call) {
        stopRecorderQuietly();
        call.resolve();
    }

    /** Tear down a live or half-started take and delete its file. */
    private void stopRecorderQuietly() {
        // The field is cleared first, so a second call finds nothing to stop.
        MediaRecorder rec = recorder;
        recorder = null;
        if (rec != null) {
            try { rec.stop(); } catch (Exception ignored) { }
            try { rec.release(); } catch (Exception ignored) { }
        }
        File f = recFile;
        if (f != null) {
            deleteQuietly(f);
            recFile = null;
        }
    }

    private static void deleteQuietly(File f) {
        try {
            // If the delete fails now, the file is scheduled for removal at VM exit instead.
            if (f != null && f.exists() && !f.delete()) f.deleteOnExit();
        } catch (Exception ignored) { }
    }

    private static byte[] readAll(File f) throws IOException {
        try (InputStream in = new java.io.FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    // ------------------------------------------------------------------
    // Media session — a small lock-screen / Bluetooth card with play-pause.
    // Its actions come back to the web layer through the 'media' listener.
    // ------------------------------------------------------------------

    @PluginMethod
    public void setNowPlaying(PluginCall call) {
        String title = call.getString("title", "");
        String step = call.getString("step", "");
        // Playing is assumed unless the caller sends false explicitly.
        boolean playing = !Boolean.FALSE.equals(call.getBoolean("playing", true));
        String playLabel = call.getString("playLabel", "");
        String pauseLabel = call.getString("pauseLabel", "");
        JSObject r = new JSObject();
        // Mark the card as wanted, then update a running instance if there is one.
        PracticeMediaService.want();
        if (PracticeMediaService.update(title, step, playing, playLabel, pauseLabel)) {
            r.put("shown", true);
        } else {
            // No running instance yet: start it. A foreground start can be refused
            // (e.g. while the app is in the background); report that instead of crashing.
            try {
                Intent svc = new Intent(getContext(), PracticeMediaService.class)
                        .setAction("com.dalvinex.companion.media.SHOW");
                svc.putExtra("title", title);
                svc.putExtra("step", step);
                svc.putExtra("playing", playing);
                svc.putExtra("play_label", playLabel);
                svc.putExtra("pause_label", pauseLabel);
                getContext().startForegroundService(svc);
                r.put("shown", true);
            } catch (Exception e) {
                r.put("shown", false);
                r.put("reason", String.valueOf(e.getMessage()));
            }
        }
        call.resolve(r);
    }

    @PluginMethod
    public void clearNowPlaying(PluginCall call) {
        PracticeMediaService.finish();
        call.resolve();
    }

    // ------------------------------------------------------------------
    // Photo picking — the system photo picker where available (Android 13+, or
    // Android 11-12 with SDK extension 30 at level 2 or higher), otherwise the
    // document picker. No storage permission is needed for either. The picture is
    // decoded in memory, downscaled and returned as a JPEG.
    // ------------------------------------------------------------------

    @PluginMethod
    public void pickPhoto(PluginCall call) {
        Intent intent;
        if (photoPickerHere()) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        }
        try {
            startActivityForResult(call, intent, "photoPicked");
        } catch (Exception e) {
            call.reject("no_picker: " + e.getMessage());
        }
    }

    /** True when this device has Android's system photo picker. */
    private static boolean photoPickerHere() {
        if (Build.VERSION.SDK_INT >= 33) return true;
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                // Extension versions exist only from level 30. Any Throwable here simply means the
                // document picker is used.
                return android.os.ext.SdkExtensions.getExtensionVersion(30) >= 2;
            } catch (Throwable ignored) { }
        }
        return false;
    }

    @ActivityCallback
    private void photoPicked(PluginCall call, ActivityResult result) {
        // The saved call can be lost (for example after the process was recreated); there is then
        // nobody to answer.
        if (call == null) return;
        Intent data = result == null ? null : result.getData();
        Uri uri = data == null ? null : data.getData();
        // A picker that was closed, failed or returned no URI resolves as cancelled rather than
        // rejecting.
        if (result == null || result.getResultCode() != Activity.RESULT_OK || uri == null) {
            JSObject r = new JSObject();
            r.put("cancelled", true);
            call.resolve(r);
            return;
        }
        // maxSide is clamped to 160..4096 with a default of 1280. Quality is 0.3..0.95 of 100,
        // e.g. 0.75 → 75.
        int maxSide = Math.max(160, Math.min(4096, call.getInt("maxSide", 1280)));
        int quality = (int) Math.round(Math.max(0.3, Math.min(0.95, call.getDouble("quality", 0.75))) * 100);
        // Decode off the UI thread so a large picture doesn't stall the screen.
        new Thread(() -> {
            try {
                call.resolve(smallPhoto(uri, maxSide, quality));
            } catch (Exception e) {
                call.reject("unreadable: " + e.getMessage());
            }
        }).start();
    }

    /** Decode the picked image in memory at a bounded size, shrink it to [maxSide] with
     *  the EXIF rotation applied, and encode it as JPEG. Anything that does not decode as
     *  a picture is refused. */
    private JSObject smallPhoto(Uri uri, int maxSide, int quality) throws Exception {
        ContentResolver cr = getContext().getContentResolver();
        // Header-only probe first, so a large original never lands on the heap
        // whole; power-of-two sampling then lands the decode near [maxSide].
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, probe);
        }
        // Bounds that don't decode mean the stream is not an image, and it is refused before any
        // full decode.
        if (probe.outWidth <= 0 || probe.outHeight <= 0) throw new Exception("not a picture");
        int sample = 1;
        while (Math.max(probe.outWidth, probe.outHeight) / (sample * 2) >= maxSide) sample *= 2;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = cr.openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, decode);
        }
        if (bmp == null) throw new Exception("not a picture");
        // Bake the rotation into the pixels: the JPEG written below carries no EXIF.
        int rotate = 0;
        try {
            try (InputStream in = cr.openInputStream(uri)) {
                if (in != null) {
                    // Only the three pure rotations are applied. Mirrored orientations fall
                    // through as 0.
                    ExifInterface exif = new ExifInterface(in);
                    int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (o == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
                    else if (o == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
                    else if (o == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;
                }
            }
        } catch (Exception ignored) { }
        // The scale is capped at 1, so small pictures are never enlarged.
        float scale = Math.min(1f, (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight()));
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        // Rotation follows scaling. At 90 or 270 the reported width and height come out swapped
        // relative to the decode.
        if (rotate != 0) m.postRotate(rotate);
        // createBitmap can return bmp itself when nothing changes, hence the identity check before
        // recycling.
        Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        JSObject r = new JSObject();
        r.put("base64", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
        r.put("mime", "image/jpeg");
        r.put("width", out.getWidth());
        r.put("height", out.getHeight());
        if (out != bmp) out.recycle();
        bmp.recycle();
        return r;
    }

    // ------------------------------------------------------------------
    // Share / save-to — Android's share sheet. The bytes are written to a cache
    // file and offered through a fileprovider read grant.
    // ------------------------------------------------------------------

    @PluginMethod
    public void shareFile(PluginCall call) {
        String requested = call.getString("name", "KOKORO.txt");
        // A bare name only — a caller must never steer this into the app's own files.
        String name = new File(requested == null || requested.isEmpty() ? "KOKORO.txt" : requested).getName();
        if (name.isEmpty()) name = "KOKORO.txt";
        String text = call.getString("text");
        String b64 = call.getString("base64");
        byte[] bytes;
        // Text wins when both text and base64 are sent.
        if (text != null) {
            bytes = text.getBytes(StandardCharsets.UTF_8);
        } else if (b64 != null) {
            try {
                // DEFAULT decoding accepts line breaks in the input.
                bytes = Base64.decode(b64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                call.reject("bad file");
                return;
            }
        } else {
            call.reject("nothing to share");
            return;
        }
        try {
            File dir = new File(getContext().getCacheDir(), "shared");
            if (!dir.exists() && !dir.mkdirs()) { call.reject("no room"); return; }
            // A later share with the same name overwrites the earlier file.
            File f = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", f);
            Intent send = new Intent(Intent.ACTION_SEND);
            // Only .json gets its own MIME type. Everything else is offered as plain text.
            send.setType(name.toLowerCase().endsWith(".json") ? "application/json" : "text/plain");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_TITLE, name);
            // The read grant sits on both the inner intent and the chooser, so the target app can
            // open the URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, name);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A missing activity throws here and ends in the rejection below.
            getActivity().startActivity(chooser);
            JSObject r = new JSObject();
            r.put("shared", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("share failed: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Code scanning — read a QR code with the Google code scanner.
    // ------------------------------------------------------------------

    @PluginMethod
    public void scanCode(PluginCall call) {
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        GmsBarcodeScanner scanner;
        try {
            scanner = GmsBarcodeScanning.getClient(getActivity(), options);
        } catch (Exception e) {
            call.reject("no_camera: " + e.getMessage());
            return;
        }
        scanner.startScan()
                .addOnSuccessListener(barcode -> {
                    String raw = barcode.getRawValue();
                    JSObject r = new JSObject();
                    r.put("text", raw == null ? "" : raw);
                    call.resolve(r);
                })
                .addOnCanceledListener(() -> call.reject("cancelled"))
                .addOnFailureListener(e -> call.reject("no_camera: " + e.getMessage()));
    }

    // ------------------------------------------------------------------
    // Quick entry — an intent may carry an entry name the app should open on.
    // An intent relaunched from history (FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY set)
    // is dropped, so an old entry is never replayed. One-shot: the intent extra
    // is removed and the taken value cleared.
    // ------------------------------------------------------------------

    /** The entry names the app may be opened on. */
    static final String EXTRA_ENTRY = "kokoro_entry";
    static final List<String> ENTRY_NAMES =
            java.util.Arrays.asList("steady", "morning", "journal", "kind_door");
    private static String pendingEntry = null;

    /** Intent that opens the app on the given entry. */
    static Intent entryIntent(Context context, String entry) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra(EXTRA_ENTRY, entry);
        // SINGLE_TOP lets a running app receive this through handleOnNewIntent instead of stacking
        // a new activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /** Take a fresh entry from an intent, consuming it (one-shot). History
     *  relaunches and unknown names are dropped. */
    static boolean keepEntryFrom(Intent i) {
        if (i == null) return false;
        String name;
        // Reading extras can throw when the bundle doesn't unparcel, and that is treated as no
        // entry.
        try { name = i.getStringExtra(EXTRA_ENTRY); } catch (Exception e) { return false; }
        if (name == null) return false;
        // The extra is removed before the checks below, so even a dropped entry can't be read from
        // this intent again.
        i.removeExtra(EXTRA_ENTRY);
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false;
        if (!ENTRY_NAMES.contains(name)) return false;
        // pendingEntry is static and shared with takeEntry, so both sides lock on the class.
        synchronized (KokoroDevicePlugin.class) { pendingEntry = name; }
        return true;
    }

    /** Warm start: the relaunch intent lands here — take it and tell the web layer. */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // The event carries no name. The web layer fetches it with takeEntry, which also consumes
        // it.
        if (keepEntryFrom(intent)) notifyListeners("entry", new JSObject());
    }

    /** Hands the pending entry to the web layer and clears it. Empty name when nothing was pending. */
    @PluginMethod
    public void takeEntry(PluginCall call) {
        String name;
        synchronized (KokoroDevicePlugin.class) { name = pendingEntry; pendingEntry = null; }
        JSObject r = new JSObject();
        r.put("name", name == null ? "" : name);
        call.resolve(r);
    }

    // ------------------------------------------------------------------
    // Kind Door — the home-screen widget's single line, kept in the app's
    // private preferences.
    // ------------------------------------------------------------------

    @PluginMethod
    public void setKindDoor(PluginCall call) {
        String line = call.getString("line", "");
        if (line == null) line = "";
        line = line.trim();
        // Longer lines are cut to 300 characters after trimming.
        if (line.length() > 300) line = line.substring(0, 300);
        boolean plain = Boolean.TRUE.equals(call.getBoolean("plain", true));
        getContext().getSharedPreferences("kokoro_kind_door", Context.MODE_PRIVATE)
                .edit()
                .putString("line", line)
                .putBoolean("plain", plain)
                .apply();
        try {
            KindDoorWidget.updateAll(getContext());
        } catch (Exception ignored) { }
        JSObject r = new JSObject();
        r.put("written", true);
        call.resolve(r);
    }

    // ------------------------------------------------------------------
    // Steady tile — ask the system to add KOKORO's Quick Settings tile (Android 13+).
    // The user decides; the result comes back asynchronously.
    // ------------------------------------------------------------------

    @PluginMethod
    public void requestSteadyTile(PluginCall call) {
        String label = call.getString("label", "");
        if (label == null || label.trim().isEmpty()) {
            // A blank label uses the built-in string and leaves any stored label untouched.
            label = getContext().getString(R.string.tile_steady);
        } else {
            // Remember the caller's label for the tile.
            getContext().getSharedPreferences("kokoro_entry_points", Context.MODE_PRIVATE)
                    .edit().putString("tile_label", label.trim()).apply();
        }
        // The caller's label is stored even when the tile can't be requested on this system.
        if (Build.VERSION.SDK_INT < 33) {
            tileResult(call, "unavailable");
            return;
        }
        android.app.StatusBarManager bar =
                getContext().getSystemService(android.app.StatusBarManager.class);
        if (bar == null) {
            tileResult(call, "unavailable");
            return;
        }
        try {
            bar.requestAddTileService(
                    new ComponentName(getContext(), SteadyTileService.class),
                    label,
                    Icon.createWithResource(getContext(), R.drawable.ic_tile_steady),
                    getContext().getMainExecutor(),
                    result -> {
                        if (result == android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) {
                            tileResult(call, "added");
                        } else if (result == android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED) {
                            tileResult(call, "already");
                        } else if (result == android.app.StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED) {
                            tileResult(call, "not_now");
                        } else {
                            // Any other result code is reported as unavailable.
                            tileResult(call, "unavailable");
                        }
                    });
        } catch (Exception e) {
            tileResult(call, "unavailable");
        }
    }

    private static void tileResult(PluginCall call, String result) {
        JSObject r = new JSObject();
        r.put("result", result);
        call.resolve(r);
    }
}
