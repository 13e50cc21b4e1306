package com.iflytek.cloud.im.record;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.util.LogDebug;

/**
 * Plays raw PCM data through an AudioTrack in MODE_STREAM. setConfig and setData, then prepare()
 * builds the track; play() writes the data on a worker thread from where it was paused, pause()
 * holds it, stop() ends playback and releases the track.
 */
public class AudioPlayer {

    private static final String TAG = "AudioPlayer";

    private final PlayerListener listener;
    private final Object lock = new Object();
    private PcmConfig config;
    private byte[] data;
    private AudioTrack track;
    private int bufferSize;
    private Thread worker;
    // next byte of data to write
    private int offset;
    private boolean playing;
    private boolean paused;

    public AudioPlayer(PlayerListener listener) {
        this.listener = listener;
    }

    public void setConfig(PcmConfig config) {
        this.config = config;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Checks the data and builds the track. No data gives onError(ERROR_NULL_PARAMETER), a track
     * the device cannot build onError(ERROR_PARAMETER).
     */
    public void prepare() {
        if (data == null || data.length == 0) {
            LogDebug.e(TAG, "no data to play");
            listener.onError(IMClientError.ERROR_NULL_PARAMETER);
            return;
        }
        // 2 is the legacy mono value
        int channel = config.channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO
                ? AudioFormat.CHANNEL_OUT_MONO : config.channelConfig;
        AudioTrack newTrack = null;
        try {
            bufferSize = AudioTrack.getMinBufferSize(config.sampleRate, channel, config.audioFormat);
            if (bufferSize > 0) {
                newTrack = new AudioTrack(AudioManager.STREAM_MUSIC, config.sampleRate, channel,
                        config.audioFormat, bufferSize, AudioTrack.MODE_STREAM);
                if (newTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    newTrack.release();
                    newTrack = null;
                }
            }
        } catch (IllegalArgumentException e) {
            LogDebug.e(TAG, "bad AudioTrack parameters", e);
        }
        if (newTrack == null) {
            LogDebug.e(TAG, "cannot build the AudioTrack");
            listener.onError(IMClientError.ERROR_PARAMETER);
            return;
        }
        track = newTrack;
    }

    /**
     * Starts or resumes playback and reports onStart(); onCompleted() follows when all data is
     * played. Does nothing while playing or before a successful prepare().
     */
    public void play() {
        synchronized (lock) {
            if (track == null || (playing && !paused)) {
                return;
            }
            track.play();
            if (paused) {
                // the worker waits where it was paused
                paused = false;
                lock.notifyAll();
            } else {
                playing = true;
                final AudioTrack current = track;
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        write(current);
                    }
                }, "pcm-player");
                worker.start();
            }
        }
        listener.onStart();
    }

    /**
     * The worker: writes the data from offset on, waiting while paused, until the track is
     * released. At the end it lets the track play out, rewinds and reports onCompleted(); a failed
     * write reports onError(ERROR_PARAMETER).
     */
    private void write(AudioTrack current) {
        boolean completed;
        while (true) {
            int start;
            int length;
            synchronized (lock) {
                while (paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (track != current) {
                    return;
                }
                if (offset >= data.length) {
                    // stop() in stream mode plays what is buffered before it stops
                    current.stop();
                    offset = 0;
                    playing = false;
                    completed = true;
                    break;
                }
                start = offset;
                length = Math.min(bufferSize, data.length - offset);
            }
            int written = current.write(data, start, length);
            synchronized (lock) {
                if (track != current) {
                    return;
                }
                if (written < 0) {
                    LogDebug.e(TAG, "write failed: " + written);
                    playing = false;
                    completed = false;
                    break;
                }
                offset = start + written;
            }
        }
        if (completed) {
            listener.onCompleted();
        } else {
            listener.onError(IMClientError.ERROR_PARAMETER);
        }
    }

    /**
     * Holds playback where it is and reports onPause(); play() goes on from there. Does nothing
     * when not playing.
     */
    public void pause() {
        synchronized (lock) {
            if (track == null || !playing || paused) {
                return;
            }
            paused = true;
            track.pause();
        }
        listener.onPause();
    }

    /**
     * Ends playback at once, releases the track and reports onStop(). Does nothing once released
     * or before a successful prepare().
     */
    public void stop() {
        AudioTrack old;
        Thread last;
        synchronized (lock) {
            old = track;
            last = worker;
            if (old == null) {
                return;
            }
            playing = false;
            paused = false;
            track = null;
            lock.notifyAll();
        }
        // pause and flush drop what is buffered; stop() also wakes a write blocked on a full buffer
        old.pause();
        old.flush();
        old.stop();
        if (last != null) {
            try {
                // the worker lets go of the track before it is released
                last.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        old.release();
        listener.onStop();
    }

    /**
     * What playback reports. onStart, onPause and onStop come on the calling thread; onCompleted,
     * and onError from a failed write, on the playing thread.
     */
    public interface PlayerListener {

        void onError(int errorCode);

        void onStop();

        void onStart();

        void onPause();

        void onCompleted();
    }
}
