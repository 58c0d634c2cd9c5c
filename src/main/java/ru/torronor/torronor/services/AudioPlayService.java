/*
 * Plays one audio track at a time in a service that is started with action intents and also bound
 * by clients through AudioBinder. onStartCommand creates the MediaPlayer when it is absent and
 * dispatches the action. ACTION_TRACK loads a track and prepares it asynchronously, onPrepared
 * then starts playback, and toggle, play, pause and stop move mState between the State values.
 * Completion, an error, or a stop without a next track releases the player and stops the service.
 * Bound clients read the track, the state and the progress.
 */
package ru.torronor.torronor.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

public class AudioPlayService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = AudioPlayService.class.getSimpleName();

    public static final String EXTRA_TRACK_ID = "track_id";
    public static final String EXTRA_TRACK_URI = "track_uri";
    public static final String EXTRA_TRACK_LOCAL_PATH = "track_path";
    public static final String EXTRA_TRACK_REMOTE_URL = "track_url";

    public static final String ACTION_TOGGLE = "ru.kakprosto.kakprosto.services.audioplayer.action.TOGGLE";
    public static final String ACTION_STOP = "ru.kakprosto.kakprosto.services.audioplayer.action.STOP";
    public static final String ACTION_PAUSE = "ru.kakprosto.kakprosto.services.audioplayer.action.PAUSE";
    public static final String ACTION_TRACK = "ru.kakprosto.kakprosto.services.audioplayer.action.TRACK";
    public static final String ACTION_PLAY = "ru.kakprosto.kakprosto.services.audioplayer.action.PLAY";

    /**
     * Returned from onBind so that a bound client can call the service's public methods directly.
     */
    public class AudioBinder extends Binder {

        public AudioPlayService getService() {
            return AudioPlayService.this;
        }

    }

    /**
     * Holds the possible sources of a track; only the id has a getter, and setTrack reads the
     * other fields directly.
     */
    public class Track {
        private Uri uri;
        private String localPath;
        private String remoteUrl;
        private long id;

        Track(long id, Uri uri, String path, String remoteUrl) {
            this.id = id;
            this.uri = uri;
            this.localPath = path;
            this.remoteUrl = remoteUrl;
        }

        public long getId() {
            return id;
        }

    }

    /**
     * STOPPED is the starting state. setTrack sets PREPARING, play and pause switch between
     * PLAYING and PAUSED, and stop returns to STOPPED.
     */
    public enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    ;

    private final IBinder mBinder = new AudioBinder();

    private MediaPlayer mPlayer;

    private Track mTrack;
    private State mState = State.STOPPED;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every command because stop(false) releases the player and sets mPlayer to null.
        initPlayerIfNeeded();

        String action = intent.getAction();
        switch (action) {
            case ACTION_TRACK:
                long id = intent.getLongExtra(EXTRA_TRACK_ID, -1);
                String path = intent.getStringExtra(EXTRA_TRACK_URI);
                String localPath = intent.getStringExtra(EXTRA_TRACK_LOCAL_PATH);
                String remoteUrl = intent.getStringExtra(EXTRA_TRACK_REMOTE_URL);
                setTrack(new Track(id, path == null ? null : Uri.parse(path), localPath, remoteUrl));
                break;

            case ACTION_TOGGLE:
                toggle();
                break;

            case ACTION_PLAY:
                // A track still preparing starts by itself once prepared.
                if (!mState.equals(State.PREPARING)) {
                    play();
                }
                break;

            case ACTION_PAUSE:
                pause();
                break;

            case ACTION_STOP:
                stop(false);
                break;
        }

        return START_NOT_STICKY;
    }

    private void initPlayerIfNeeded() {
        if (mPlayer == null) {
            Log.i(TAG, "initPlayer");
            mPlayer = new MediaPlayer();
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);

        } else {
            Log.i(TAG, "Player already exists");
        }
    }

    private void setTrack(Track track) {
        Log.i("Audio Service", "setTrack, id = " + track.id + ", local = " + track.localPath);

        // A previous track is stopped with hasNext set, which only resets the player so it can
        // accept a new data source instead of being released.
        if (mTrack != null) {
            stop(true);
        }

        mState = State.PREPARING;

        mTrack = track;
        try {
            // Sources are tried in order: a non-empty local path first, then the content uri, then
            // the remote URL as the last resort.
            if (!TextUtils.isEmpty(track.localPath)) {
                mPlayer.setDataSource(track.localPath);
            } else if (track.uri != null) {
                mPlayer.setDataSource(getApplicationContext(), track.uri);
            } else {
                mPlayer.setDataSource(track.remoteUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing to prepare: stopped as after a playback error.
            stop(false);
            return;
        }
        // prepareAsync returns at once, and onPrepared starts playback when preparation finishes.
        mPlayer.prepareAsync();


    }

    private void stop(boolean hasNext) {
        Log.i(TAG, "stop");
        setState(State.STOPPED);

        //если есть следующий трек, можно просто сбросить плеер
        if (hasNext) {
            // reset returns the player to its idle state, which MediaPlayer requires before a new
            // setDataSource.
            mPlayer.reset();

        } else {
            // Otherwise the player and track are dropped and the service stops itself, so any
            // later use of mPlayer needs initPlayerIfNeeded first.
            releaseResources();
            stopSelf();
        }
    }

    private void toggle() {
        // Only PLAYING and PAUSED are toggled; a toggle while PREPARING or STOPPED does nothing.
        if (mState.equals(State.PLAYING)) {
            pause();
        } else if (mState.equals(State.PAUSED)) {
            play();
        }
    }

    private void pause() {
        Log.i(TAG, "pause");
        // With no loaded track there is nothing to pause, so the service shuts down instead.
        if (mTrack == null) {
            stop(false);
        } else {
            setState(State.PAUSED);
            mPlayer.pause();
        }
    }

    private void play() {
        Log.i(TAG, "play");
        if (mTrack == null) {
            stop(false);
        } else {
            setState(State.PLAYING);
            mPlayer.start();
        }
    }

    public void setState(State state) {
        mState = state;

        switch (state) {
            case PREPARING:
                Log.i(TAG, "setState PREPARING");
                break;

            case PLAYING:
                Log.i(TAG, "setState PLAYING");
                break;

            case PAUSED:
                Log.i(TAG, "setState PAUSED");

                break;

            case STOPPED:
                Log.i(TAG, "setState STOPPED");

                break;
        }


    }

    private int getRequestCode(String action) {
        switch (action) {
            case ACTION_PAUSE:
                return 1;

            case ACTION_PLAY:
                return 2;

            case ACTION_STOP:
                return 3;

            default: return 0;
        }
    }

    private void releaseResources() {
        // The player is reset before it is released, and then both fields are cleared so that
        // getTrack reports no track.
        mPlayer.reset();
        mPlayer.release();
        mPlayer = null;
        mTrack = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared");
        play();

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "onCompletion");
        stop(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError, what = " + what + ", extra = " + extra);

        // An error is handled like a stop without a next track: the player is released and the
        // service stops.
        stop(false);
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    public Track getTrack() {
        return mTrack;
    }

    public State getState() {
        return mState;
    }

    public float getProgress() {
        ru.torronor.sip.utils.Log.i("Audio Service", "get progress" + mState);
        // Progress is position divided by duration, so 30000 ms of a 120000 ms track gives 0.25.
        // In any state other than PLAYING or PAUSED, progress is 0.
        return mState == State.PLAYING || mState == State.PAUSED ? (float) mPlayer.getCurrentPosition() / mPlayer.getDuration() : 0;
    }

}
