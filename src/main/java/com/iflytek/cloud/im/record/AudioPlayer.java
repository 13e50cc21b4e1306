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
    private boolean stopped;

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
     * Checks the data and config and builds the track. No data gives
     * onError(ERROR_NULL_PARAMETER), a missing or unplayable config onError(ERROR_PARAMETER).
     */
    public void prepare() {
        if (data == null || data.length == 0) {
            LogDebug.e(TAG, "no data to play");
            listener.onError(IMClientError.ERROR_NULL_PARAMETER);
            return;
        }
        if (config == null) {
            LogDebug.e(TAG, "no config");
            listener.onError(IMClientError.ERROR_PARAMETER);
            return;
        }
        releaseTrack();
        // 2 is the legacy mono value
        int channel = config.channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO
                ? AudioFormat.CHANNEL_OUT_MONO : config.channelConfig;
        AudioTrack newTrack = null;
        try {
            int minSize = AudioTrack.getMinBufferSize(config.sampleRate, channel, config.audioFormat);
            if (minSize > 0) {
                newTrack = new AudioTrack(AudioManager.STREAM_MUSIC, config.sampleRate, channel,
                        config.audioFormat, minSize, AudioTrack.MODE_STREAM);
                if (newTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                    newTrack.release();
                    newTrack = null;
                }
            }
            bufferSize = minSize;
        } catch (IllegalArgumentException e) {
            LogDebug.e(TAG, "bad AudioTrack parameters", e);
            newTrack = null;
        }
        if (newTrack == null) {
            LogDebug.e(TAG, "cannot build the AudioTrack");
            listener.onError(IMClientError.ERROR_PARAMETER);
            return;
        }
        synchronized (lock) {
            track = newTrack;
            offset = 0;
            playing = false;
            paused = false;
            stopped = false;
        }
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
            try {
                track.play();
            } catch (IllegalStateException e) {
                LogDebug.e(TAG, "play failed", e);
                listener.onError(IMClientError.ERROR_PARAMETER);
                return;
            }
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
     * The worker: writes the data from offset on, waiting while paused. At the end it lets the
     * track play out, rewinds and reports onCompleted().
     */
    private void write(AudioTrack current) {
        int chunk = bufferSize > 0 ? bufferSize : 4096;
        while (true) {
            int start;
            int length;
            synchronized (lock) {
                while (paused && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (stopped || track != current) {
                    return;
                }
                if (offset >= data.length) {
                    break;
                }
                start = offset;
                length = Math.min(chunk, data.length - offset);
            }
            int written = current.write(data, start, length);
            if (written < 0) {
                LogDebug.e(TAG, "write failed: " + written);
                synchronized (lock) {
                    if (stopped || track != current) {
                        return;
                    }
                    playing = false;
                }
                listener.onError(IMClientError.ERROR_PARAMETER);
                return;
            }
            synchronized (lock) {
                offset = start + written;
            }
        }
        synchronized (lock) {
            if (stopped || track != current) {
                return;
            }
            // stop() in stream mode plays what is buffered before it stops
            try {
                current.stop();
            } catch (IllegalStateException e) {
                LogDebug.w(TAG, "stop: " + e.getMessage());
            }
            offset = 0;
            playing = false;
        }
        listener.onCompleted();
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
            try {
                track.pause();
            } catch (IllegalStateException e) {
                LogDebug.w(TAG, "pause: " + e.getMessage());
            }
        }
        listener.onPause();
    }

    /**
     * Ends playback, releases the track and reports onStop(). Does nothing once released.
     */
    public void stop() {
        if (releaseTrack()) {
            listener.onStop();
        }
    }

    /**
     * Stops the worker and releases the track; false when there was none.
     */
    private boolean releaseTrack() {
        AudioTrack old;
        Thread oldWorker;
        synchronized (lock) {
            old = track;
            oldWorker = worker;
            if (old == null) {
                return false;
            }
            stopped = true;
            playing = false;
            paused = false;
            track = null;
            worker = null;
            lock.notifyAll();
        }
        try {
            // stop() also wakes a write blocked on a full buffer
            old.pause();
            old.flush();
            old.stop();
        } catch (IllegalStateException e) {
            LogDebug.w(TAG, "stop: " + e.getMessage());
        }
        if (oldWorker != null && oldWorker != Thread.currentThread()) {
            try {
                oldWorker.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        old.release();
        return true;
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
