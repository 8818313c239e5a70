package com.dalvinex.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.IBinder;

/**
 * The media card of a practice: a media-style notification with one play-pause button, backed by
 * an active media session so that the lock screen and a headset reach it too. Presses go to
 * {@link #listener} as "play" or "pause"; the plugin hands them to the web layer.
 */
public class PracticeMediaService extends Service {

    /** Receives the play-pause presses. */
    interface Listener { void onAction(String action); }

    static volatile Listener listener;

    static final String ACTION_TOGGLE = "com.dalvinex.companion.media.TOGGLE";
    private static final String CHANNEL = "practice";
    private static final int ID = 7;

    private static boolean wanted = false;
    private static PracticeMediaService running = null;

    private MediaSession session;
    private String title = "", step = "", playLabel = "", pauseLabel = "";
    private boolean playing = true;

    /** The card is wanted: a start that follows shows it. */
    static synchronized void want() { wanted = true; }

    /** The card is no longer wanted: a running card goes, and a later start shows nothing. */
    static synchronized void finish() {
        wanted = false;
        if (running != null) running.end();
        running = null;
    }

    /** Shows the new state on the running card; false when no card runs. */
    static synchronized boolean update(String title, String step, boolean playing,
            String playLabel, String pauseLabel) {
        if (running == null) return false;
        running.set(title, step, playing, playLabel, pauseLabel);
        running.show();
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, getString(R.string.media_channel), NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "practice");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { press("play"); }
            @Override public void onPause() { press("pause"); }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOGGLE.equals(intent.getAction())) {
            if (running == this) press(playing ? "pause" : "play");
            else stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            set(intent.getStringExtra("title"), intent.getStringExtra("step"),
                    intent.getBooleanExtra("playing", true),
                    intent.getStringExtra("play_label"), intent.getStringExtra("pause_label"));
        }
        // A foreground start must reach startForeground, even when the card was given up meanwhile.
        startForeground(ID, card());
        synchronized (PracticeMediaService.class) {
            if (wanted) {
                running = this;
                return START_NOT_STICKY;
            }
        }
        end();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (PracticeMediaService.class) {
            if (running == this) running = null;
        }
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void set(String title, String step, boolean playing, String playLabel, String pauseLabel) {
        this.title = title;
        this.step = step;
        this.playing = playing;
        this.playLabel = playLabel;
        this.pauseLabel = pauseLabel;
    }

    private void press(String action) {
        synchronized (PracticeMediaService.class) {
            playing = "play".equals(action);
            show();
        }
        Listener l = listener;
        if (l != null) l.onAction(action);
    }

    private void show() {
        getSystemService(NotificationManager.class).notify(ID, card());
    }

    private void end() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(); // onDestroy releases the session
    }

    /** The card for the current state; the session's playback state follows it. */
    private Notification card() {
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        String label = playing ? pauseLabel : playLabel;
        if (label == null || label.isEmpty()) label = getString(playing ? R.string.media_pause : R.string.media_play);
        PendingIntent toggle = PendingIntent.getService(this, 0,
                new Intent(this, PracticeMediaService.class).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        Icon icon = Icon.createWithResource(this, R.drawable.ic_tile_steady);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(step)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(icon, label, toggle).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
    }
}
