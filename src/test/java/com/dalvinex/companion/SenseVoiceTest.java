/*
 * Drives the SenseVoice plugin through its calls and events: model status, download, removal,
 * warming and unloading, listening to a file or to a fed microphone, and transcribing one WAV.
 * Model files are made at their expected sizes as sparse, all-zero files. With the VERIFIED marker
 * beside them they count as ready; without it, a hash check of them fails. Downloads go to a local
 * HttpServer that takes every https request meant for huggingface.co. That server, drop and ranges
 * are static and outlive a test.
 */
package com.dalvinex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.media.IAudioService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class SenseVoiceTest extends AppTest {

    { plugin = "SenseVoice"; }

    /** The model's host, served from this machine: tokens.txt at its size with wrong bytes, through
     *  a redirect; a connection drops after DROP bytes while `drop` is set. */
    static final int DROP = 100000;
    /**
     * Set from the test thread and read on the server's handler thread, hence volatile.
     */
    static volatile boolean drop;
    /**
     * Holds each data request's Range header as the handler saw it, with "null" for none.
     * Redirects are answered before this point and never recorded.
     */
    static final List<String> ranges = new CopyOnWriteArrayList<>();
    static HttpServer server;

    static synchronized void serveModelHost() throws IOException {
        // Started at most once per JVM, because URL.setURLStreamHandlerFactory throws an Error on
        // a second call, so later tests reuse this server and its port.
        if (server != null) return;
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A download path answers 302 to /cdn/ plus its file name, with no body (-1), so the
            // client has to follow a redirect to get any bytes.
            if (path.contains("/resolve/main/")) {
                exchange.getResponseHeaders().add("Location", "/cdn/" + new File(path).getName());
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Takes the offset from an open range by keeping only its digits: "bytes=100000-"
            // gives 100000, and no header gives 0.
            long from = range == null ? 0 : Long.parseLong(range.replaceAll("\\D", ""));
            // The rest of a file of TOKENS_BYTES from that offset, sent with 206 when a range was
            // asked for.
            long length = SenseVoicePlugin.TOKENS_BYTES - from;
            // A dropped connection: the body ends short of its length.
            exchange.sendResponseHeaders(range == null ? 200 : 206, drop ? 0 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Always zeros: a download that completes still fails any hash of its content.
                out.write(new byte[(int) (drop ? DROP : length)]);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        // Only https is rerouted; null for other protocols keeps the default handlers, which the
        // rewritten http URL then uses. Any other host throws, so nothing here reaches the real
        // network.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().equals("huggingface.co")) throw new IOException("no network here: " + u);
                // getFile keeps the path and query, so only scheme, host and port change.
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
    }

    /** The files as a finished download leaves them (the model sparse), with or without the marker. */
    private File modelFiles(boolean verified) throws Exception {
        File dir = new File(activity.getFilesDir(), "sensevoice");
        dir.mkdirs();
        try (RandomAccessFile model = new RandomAccessFile(new File(dir, SenseVoicePlugin.MODEL), "rw");
             RandomAccessFile tokens = new RandomAccessFile(new File(dir, SenseVoicePlugin.TOKENS), "rw")) {
            // setLength grows each file to its expected size without writing, so the files are
            // sparse and read back as zeros.
            model.setLength(SenseVoicePlugin.MODEL_BYTES);
            tokens.setLength(SenseVoicePlugin.TOKENS_BYTES);
        }
        // The marker alone makes these zero-filled files count as verified.
        if (verified) new File(dir, SenseVoicePlugin.VERIFIED).createNewFile();
        return dir;
    }

    /** Two spoken phrases with a pause between (espeak-ng, 16 kHz mono), copied into the app's files. */
    private File speech() throws Exception {
        File wav = new File(activity.getFilesDir(), "speech.wav");
        // Read from the test classpath and rewritten on every call, so a test may cut or reread it
        // freely.
        try (InputStream in = getClass().getResourceAsStream("/speech.wav")) {
            Files.copy(in, wav.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return wav;
    }

    @Test
    public void statusSaysWhetherTheModelIsReady() throws Exception {
        start();
        JSONObject status = data("status", "{}");
        assertTrue(status.getBoolean("inApp"));
        assertFalse(status.getBoolean("ready"));
        assertEquals(0, status.getLong("bytes"));
        // Files and marker put in place by hand make ready true without any download.
        modelFiles(true);
        assertTrue(data("status", "{}").getBoolean("ready"));
    }

    @Test
    public void downloadResumesFollowsRedirectsAndRefusesWrongBytes() throws Exception {
        serveModelHost();
        start();
        File dir = new File(activity.getFilesDir(), "sensevoice");
        String download = listen("download");
        // ranges is static and may still hold requests from an earlier test.
        ranges.clear();
        drop = true;
        // download answers downloading at once. The short body is reported later, on the download
        // event, as waiting for the network.
        assertEquals("downloading", data("download", "{}").getString("state"));
        assertEquals("network", event(download, "state", "waiting").getString("why"));
        // The partial tokens file keeps the DROP bytes that arrived, for the next try to resume
        // from.
        assertEquals(DROP, new File(dir, "tokens.txt.part").length());

        drop = false;
        // The retry gets the rest whole through a Range, but the zeros then fail the check, named
        // for tokens.
        data("download", "{}");
        assertTrue(event(download, "state", "failed").getString("message").contains("tokens"));
        // Exactly two data requests: the first without a Range (recorded as "null") and the second
        // from byte 100000. So the retry resumed instead of starting over.
        assertEquals(List.of("null", "bytes=" + DROP + "-"), ranges);
        // After a failed check nothing is left in the folder, the partial file included.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void wifiOnlyDownloadWaitsOnAMeteredNetwork() throws Exception {
        start();
        // A connected TYPE_MOBILE network, which the test expects to count as metered.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The call's own answer is already waiting with why wifi, not downloading.
        JSONObject r = data("download", "{wifiOnly:true}");
        assertEquals("waiting", r.getString("state"));
        assertEquals("wifi", r.getString("why"));
    }

    @Test
    public void removeDeletesEverything() throws Exception {
        start();
        File dir = modelFiles(true);
        // A leftover .part file, which remove is expected to delete too.
        new File(dir, "model.int8.onnx.part").createNewFile();
        assertEquals("none", data("remove", "{}").getString("state"));
        assertEquals(0, dir.list().length);
        JSONObject status = data("status", "{}");
        assertFalse(status.getBoolean("ready"));
        assertEquals(0, status.getLong("bytes"));

        // Removed while a line is open (the clip ends inside the first phrase): the session still
        // decodes it with the model it holds, and gives the model back when it ends.
        modelFiles(true);
        byte[] wav = Files.readAllBytes(speech().toPath());
        // Keeps the 44-byte header and 19200 samples of 2 bytes, 1.2 s at 16 kHz, while the header
        // still gives the full data size.
        Files.write(new File(activity.getFilesDir(), "cut.wav").toPath(), Arrays.copyOf(wav, 44 + 2 * 19200));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String voice = listen("voice"), end = listen("end");
        data("start", "{fromFile:'cut.wav'}");
        answer(voice);
        // Gives the session time to take the model before remove runs.
        Thread.sleep(500);
        data("remove", "{}");
        JSONObject ended = answer(end).getJSONObject("data");
        assertFalse(ended.toString(), ended.has("error"));
        // One piece, since the 1.2 s holds only part of the first phrase.
        assertEquals(1, ended.getInt("pieces"));
        // loaded is false once the session has ended, so the model it held was given back rather
        // than kept.
        assertFalse(data("status", "{}").getBoolean("loaded"));
    }

    @Test
    public void warmLoadsTheModelAndUnloadGivesItBack() throws Exception {
        start();
        modelFiles(true);
        String state = listen("state");
        // warm answers warming at once; the state event with warm comes when loading is done.
        assertEquals("warming", data("warm", "{}").getString("state"));
        event(state, "state", "warm");
        assertEquals("unloaded", data("unload", "{}").getString("state"));
        // A second unload finds nothing loaded and answers none.
        assertEquals("none", data("unload", "{}").getString("state"));

        data("warm", "{}");
        event(state, "state", "warm");
        // Only a critical trim in front, or any from the background on, gives the model back.
        activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue(data("status", "{}").getBoolean("loaded"));
        // TRIM_MEMORY_BACKGROUND is 40; the model is unloaded, reported on the state event with
        // why memory.
        activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertEquals("memory", event(state, "state", "unloaded").getString("why"));

        speech();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        data("start", "{fromFile:'speech.wav'}");
        // While a session listens, unload is turned away and answers that state, listening.
        assertEquals("listening", data("unload", "{}").getString("state"));
        // Stops the session so it does not run on past the test.
        data("stop", "{}");
    }

    @Test
    public void warmRefusesFilesThatFailTheHashCheck() throws Exception {
        start();
        File dir = modelFiles(false);
        String download = listen("download");
        // As for a good load, warm answers warming. The failure arrives on the download event, and
        // both files are then deleted.
        assertEquals("warming", data("warm", "{}").getString("state"));
        assertTrue(event(download, "state", "failed").getString("message").contains("not right"));
        assertFalse(new File(dir, SenseVoicePlugin.MODEL).exists());
        assertFalse(new File(dir, SenseVoicePlugin.TOKENS).exists());
    }

    /** Listens until two lines were heard, then stops; answers the end event. */
    private JSONObject hear(String options) throws Exception {
        // Each event is listened for before start so that none is missed; ids keeps this order.
        String[] events = { "state", "voice", "text", "end" };
        String[] ids = new String[events.length];
        for (int i = 0; i < events.length; i++) ids[i] = listen(events[i]);
        assertEquals("listening", data("start", options).getString("state"));
        event(ids[0], "state", "listening");
        answer(ids[1]);
        // The first line's text must not be empty. The next answer waits for the second line's
        // text, so stop comes only after both lines.
        assertTrue(answer(ids[2]).getJSONObject("data").getString("text").length() > 0);
        answer(ids[2]);
        data("stop", "{}");
        return answer(ids[3]).getJSONObject("data");
    }

    @Test
    public void listeningToAFileSendsEachLine() throws Exception {
        start();
        // Before any model files exist, start fails with no_model.
        assertEquals("no_model", error("start", "{}"));
        modelFiles(true);
        speech();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With pauseS at 0.5, the pause between the phrases splits them into two lines.
        JSONObject end = hear("{fromFile:'speech.wav',pauseS:0.5}");
        assertEquals(2, end.getInt("pieces"));
        assertFalse(end.has("error"));

        // A start while the last session waits over 3 s for the model (held here) is turned away.
        Object model = ReflectionHelpers.getField(activity.getBridge().getPlugin("SenseVoice").getInstance(), "recLock");
        String voice = listen("voice"), ends = listen("end");
        synchronized (model) {
            data("start", "{fromFile:'speech.wav'}");
            answer(voice);
            // Lets the started session reach the point where it waits on recLock.
            Thread.sleep(500);
            assertEquals("listening", error("start", "{fromFile:'speech.wav'}"));
        }
        // Once the monitor is let go, the first session decodes and ends at the file's end without
        // error.
        assertFalse(answer(ends).getJSONObject("data").has("error"));
    }

    @Test
    public void listeningToTheMicrophoneSendsEachLine() throws Exception {
        start();
        modelFiles(true);
        // Little-endian 16-bit samples, read from just past the 44-byte header.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(speech().toPath())).order(ByteOrder.LITTLE_ENDIAN);
        wav.position(44);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // The phrases, then quiet until the session stops.
                for (int i = 0; i < size; i++) audio[offset + i] = wav.remaining() >= 2 ? wav.getShort() : 0;
                // Always reports a full read, whether phrases or zeros filled it.
                return size;
            }
        });
        // Android's audio service, which this host leaves silent: no other app is recording.
        ReflectionHelpers.setStaticField(Class.forName("android.media.AudioRecordingMonitorImpl"), "sService",
                system(IAudioService.class, "getActiveRecordingConfigurations", args -> new ArrayList<>()));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The same two lines as from the file, this time through the AudioRecord path.
        assertEquals(2, hear("{pauseS:0.5}").getInt("pieces"));
    }

    @Test
    public void transcribeFileAnswersTextAndTimes() throws Exception {
        start();
        modelFiles(true);
        // 16-bit mono, so each sample is 2 bytes after the 44-byte header.
        long samples = (speech().length() - 44) / 2;
        JSONObject r = data("transcribeFile", "{path:'speech.wav'}");
        assertTrue(r.getString("text").length() > 0);
        // seconds is the sample count over 16000.
        assertEquals(samples / 16000.0, r.getDouble("seconds"), 1e-9);
        assertTrue(r.has("loadMs") && r.has("decodeMs"));
        // Stereo frames are averaged to one sample, and an odd chunk before the data is padded.
        ByteBuffer stereo = ByteBuffer.allocate(46 + 8 + 4 * 16000).order(ByteOrder.LITTLE_ENDIAN);
        // The header gives 2 channels, 16000 Hz, 64000 bytes a second and 4 bytes a frame. LIST
        // declares 1 byte; the 2 bytes written are that byte plus its pad to an even size, so the
        // data chunk starts at byte 46.
        stereo.put("RIFF".getBytes()).putInt(0).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(16000).putInt(64000).putShort((short) 4).putShort((short) 16)
                .put("LIST".getBytes()).putInt(1).putShort((short) 0).put("data".getBytes()).putInt(4 * 16000);
        Files.write(new File(activity.getFilesDir(), "stereo.wav").toPath(), stereo.array());
        // 16000 stereo frames averaged to 16000 mono samples make 1.0 s.
        assertEquals(1.0, data("transcribeFile", "{path:'stereo.wav'}").getDouble("seconds"), 1e-9);
        Files.write(new File(activity.getFilesDir(), "notes.txt").toPath(), "not a wav".getBytes());
        // A file without a RIFF/WAVE header is refused with this message.
        assertEquals("not a 16-bit WAV", error("transcribeFile", "{path:'notes.txt'}"));

        // While a session listens in English, its engine is not swapped for Japanese under it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String end = listen("end");
        data("start", "{fromFile:'speech.wav'}");
        assertEquals("listening in the other language", error("transcribeFile", "{path:'speech.wav',lang:'ja'}"));
        data("stop", "{}");
        // The session still stops without error, so the refused call left it alone.
        assertFalse(answer(end).getJSONObject("data").has("error"));
    }
}
