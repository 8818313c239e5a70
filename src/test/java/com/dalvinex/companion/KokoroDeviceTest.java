package com.dalvinex.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.widget.TextView;

import com.android.internal.statusbar.IAddTileResultCallback;
import com.android.internal.statusbar.IStatusBarService;
import com.google.mlkit.common.internal.MlKitInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

public class KokoroDeviceTest extends AppTest {

    @Test
    public void recentsPrivacyIsApplied() throws Exception {
        start();
        assertTrue(data("setRecentsPrivate", "{on:true}").getBoolean("applied"));
    }

    @Test
    public void rhythmPlaysItsCycleAndStopsOnlyForItsId() throws Exception {
        start();
        JSONObject r = data("startRhythm", "{id:'a',cycle:1000,pulses:[{at:300,dur:100},{at:0,dur:100}]}");
        assertTrue(r.getBoolean("played"));
        ShadowVibrator motor = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        assertArrayEquals(new long[] { 0, 100, 200, 100, 600 }, motor.getPattern());
        assertEquals(0, motor.getRepeat());
        data("stopRhythm", "{id:'old'}");
        assertTrue(motor.isVibrating());
        data("stopRhythm", "{id:'a'}");
        assertFalse(motor.isVibrating());
        // Overlapping pulses pause 0, and a cycle they overrun keeps a 1 ms tail.
        data("startRhythm", "{id:'b',cycle:250,pulses:[{at:0,dur:300},{at:200,dur:100}]}");
        assertArrayEquals(new long[] { 0, 300, 0, 100, 1 }, motor.getPattern());
        r = data("startRhythm", "{id:'b',cycle:0,pulses:[{at:0,dur:100}]}");
        assertFalse(r.getBoolean("played"));
        assertEquals("no_pattern", r.getString("reason"));
    }

    @Test
    public void voiceTakeComesBackAsBase64() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(data("recordStart", "{}").getBoolean("started"));
        // Robolectric's recorder writes nothing: the test stands in for the encoder.
        Object plugin = activity.getBridge().getPlugin("KokoroDevice").getInstance();
        File take = new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(plugin, "recorder")).getOutputPath());
        Files.write(take.toPath(), new byte[] { 1, 2, 3 });
        JSONObject r = data("recordStop", "{}");
        assertEquals("AQID", r.getString("base64"));
        assertEquals("audio/mp4", r.getString("mime"));
        assertTrue(r.getLong("ms") >= 0);
        assertFalse(take.exists());
        assertEquals("not_recording", error("recordStop", "{}"));
        data("recordStart", "{}");
        Files.write(take.toPath(), new byte[] { 1 });
        data("recordCancel", "{}");
        assertFalse(take.exists());
    }

    @Test
    public void pickedPhotoIsShrunkAndTurned() throws Exception {
        start();
        File jpeg = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        String id = post("pickPhoto", "{maxSide:200}");
        settle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        JSONObject r = answer(id).getJSONObject("data");
        assertEquals("image/jpeg", r.getString("mime"));
        assertEquals(150, r.getInt("width"));
        assertEquals(200, r.getInt("height"));
        byte[] out = Base64.decode(r.getString("base64"), Base64.DEFAULT);
        assertEquals(150, BitmapFactory.decodeByteArray(out, 0, out.length).getWidth());

        id = post("pickPhoto", "{}");
        settle();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(answer(id).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void shareOffersTheCacheFileThroughTheFileProvider() throws Exception {
        start();
        assertTrue(data("shareFile", "{name:'dir/notes.json',text:'{}'}").getBoolean("shared"));
        File shared = new File(activity.getCacheDir(), "shared/notes.json");
        assertEquals("{}", new String(Files.readAllBytes(shared.toPath())));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dalvinex.companion.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("nothing to share", error("shareFile", "{}"));
        data("shareFile", "{name:'take.m4a',base64:'AQID'}");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(shared.getParent(), "take.m4a").toPath()));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("bad file", error("shareFile", "{base64:'A'}"));
    }

    @Test
    public void codeScanWithoutPlayServicesRejects() throws Exception {
        start();
        // Android starts the scanner's init provider with the process; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(MlKitInitProvider.class, "com.dalvinex.companion.mlkitinitprovider");
        assertTrue(error("scanCode", "{}").startsWith("no_camera: "));
    }

    @Test
    public void mediaCardShowsUpdatesAndSendsPresses() throws Exception {
        start();
        String media = listen("media");
        assertTrue(data("setNowPlaying", "{title:'Morning',step:'1 of 3'}").getBoolean("shown"));
        Intent show = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.dalvinex.companion.media.SHOW", show.getAction());
        assertEquals("Morning", show.getStringExtra("title"));
        ServiceController<PracticeMediaService> service =
                Robolectric.buildService(PracticeMediaService.class, show).create().startCommand(0, 1);
        Notification card = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Morning", card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 of 3", card.extras.getString(Notification.EXTRA_TEXT));

        assertTrue(data("setNowPlaying", "{title:'Morning',step:'2 of 3'}").getBoolean("shown"));
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        card = notifications.getAllNotifications().get(0);
        assertEquals("2 of 3", card.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause", card.actions[0].title.toString());

        service.withIntent(shadowOf(card.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("pause", answer(media).getJSONObject("data").getString("action"));

        data("clearNowPlaying", "{}");
        assertEquals(0, notifications.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void mediaCardStartedAfterItWasClearedShowsNothing() throws Exception {
        start();
        data("setNowPlaying", "{title:'Evening'}");
        data("clearNowPlaying", "{}");
        Intent show = shadowOf(activity.getApplication()).getNextStartedService();
        PracticeMediaService late = Robolectric.buildService(PracticeMediaService.class, show).create().startCommand(0, 1).get();
        assertTrue(shadowOf(late).isStoppedBySelf());
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
        assertFalse(PracticeMediaService.update("Evening", "", true, "", ""));
    }

    @Test
    public void kindDoorWidgetShowsTheLineAndOpensTheApp() throws Exception {
        start();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int widget = widgets.createWidget(KindDoorWidget.class, R.layout.kind_door_widget);
        assertTrue(data("setKindDoor", "{line:'  Be gentle  '}").getBoolean("written"));
        TextView line = widgets.getViewFor(widget).findViewById(R.id.kind_door_line);
        assertEquals("Be gentle", line.getText().toString());

        data("setKindDoor", "{line:'<b>Be</b> gentle',plain:false}");
        line = widgets.getViewFor(widget).findViewById(R.id.kind_door_line);
        assertEquals("Be gentle", line.getText().toString());
        assertEquals(1, ((Spanned) line.getText()).getSpans(0, 2, StyleSpan.class).length);

        line.performClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("kind_door", opened.getStringExtra("kokoro_entry"));

        data("setKindDoor", "{line:'" + "a".repeat(400) + "'}");
        assertEquals(300, activity.getSharedPreferences("kokoro_kind_door", 0).getString("line", "").length());
    }

    @Test
    public void steadyTileKeepsItsLabelAndOpensTheApp() throws Exception {
        start();
        SharedPreferences entryPoints = activity.getSharedPreferences("kokoro_entry_points", 0);
        // This host's status bar drops the request unanswered: the test answers as the system UI does.
        ReflectionHelpers.setField(activity.getSystemService(StatusBarManager.class), "mService",
                system(IStatusBarService.class, "requestAddTile", args -> {
                    ((IAddTileResultCallback) args[4]).onTileRequest(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED);
                    return null;
                }));
        assertEquals("added", data("requestSteadyTile", "{label:' Breathe '}").getString("result"));
        assertEquals("Breathe", entryPoints.getString("tile_label", null));
        data("requestSteadyTile", "{label:'  '}");
        assertEquals("Breathe", entryPoints.getString("tile_label", null));

        // Bound as the system UI binds it, with the Quick Settings host that starts what the tile asks.
        Binder host = new Binder();
        host.attachInterface(system(IQSService.class, "startActivity", args -> {
            ((PendingIntent) args[1]).send();
            return null;
        }), IQSService.class.getName());
        SteadyTileService tile = Robolectric.setupService(SteadyTileService.class);
        tile.onBind(new Intent(TileService.ACTION_QS_TILE).putExtra("service", host).putExtra("token", new Binder()));
        tile.onStartListening();
        assertEquals("Breathe", tile.getQsTile().getLabel().toString());
        tile.onClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("steady", opened.getStringExtra("kokoro_entry"));
    }

    @Test
    public void onDeviceModelIsPreparedBeforeItGenerates() throws Exception {
        start();
        JSONObject status = data("onDeviceModelStatus", "{}");
        assertEquals("downloadable", status.getString("status"));
        assertTrue(status.getBoolean("included"));
        assertEquals("not_downloaded", error("onDeviceModelGenerate", "{prompt:'hello'}"));
        assertEquals("available", data("onDeviceModelPrepare", "{}").getString("status"));
        assertEquals("available", data("onDeviceModelStatus", "{}").getString("status"));
        assertEquals("tell me one kind thing",
                data("onDeviceModelGenerate", "{prompt:'tell me one kind thing',maxTokens:8}").getString("text"));
        // maxTokens is clamped to at least 8.
        assertEquals("1 2 3 4 5 6 7 8", data("onDeviceModelGenerate", "{prompt:'1 2 3 4 5 6 7 8 9 10',maxTokens:2}").getString("text"));
        assertEquals("empty", error("onDeviceModelGenerate", "{prompt:''}"));
    }
}
