package com.iflytek.cloud.im.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.util.LogDebug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone as raw mono 16-bit PCM into <savePath>/<fileName>. A worker thread
 * reads the AudioRecord and writes the file while recording; it stops on stop(...) or by itself
 * after the maximum length.
 */
public class PcmRecorder {

    private static final String TAG = "PcmRecorder";
    private static String savePath;

    private final String fileName;
    private final int sampleRate;
    private final int maxSeconds;
    private AudioRecord audioRecord;
    private int bufferSize;
    private Thread worker;
    private volatile boolean recording;
    private volatile boolean releaseOnStop = true;

    /**
     * @param maxSeconds longest recording in seconds; 0 or less means no limit
     */
    public PcmRecorder(String fileName, int sampleRate, int maxSeconds) {
        this.fileName = fileName;
        this.sampleRate = sampleRate;
        this.maxSeconds = maxSeconds;
    }

    /**
     * The folder new recordings go to (created when needed). Unset, fileName is taken as it is.
     */
    public static void setSavePath(String path) {
        savePath = path;
    }

    /**
     * Starts recording. The listener hears onRecordStarted(true) here when the microphone
     * records, else onRecordStarted(false) (a failure to open the file also gives onError); the
     * rest comes from the worker. A start while recording is refused with onRecordStarted(false).
     */
    public void start(PcmRecordListener listener) {
        Thread last;
        synchronized (this) {
            if (recording) {
                LogDebug.w(TAG, "already recording");
                listener.onRecordStarted(false);
                return;
            }
            last = worker;
        }
        // a reused recorder waits for its last worker to let go of the AudioRecord
        waitFor(last);
        synchronized (this) {
            if (recording) {
                LogDebug.w(TAG, "already recording");
                listener.onRecordStarted(false);
                return;
            }
            startLocked(listener);
        }
    }

    private void startLocked(PcmRecordListener listener) {
        File file = new File(savePath, fileName);
        OutputStream out;
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            LogDebug.e(TAG, "cannot open " + file, e);
            listener.onError(IMClientError.ERROR_FILE_NOT_FOUND);
            listener.onRecordStarted(false);
            return;
        }
        if (!startAudioRecord()) {
            closeQuietly(out);
            file.delete();
            releaseAudioRecord();
            listener.onRecordStarted(false);
            return;
        }
        recording = true;
        releaseOnStop = true;
        final AudioRecord record = audioRecord;
        final OutputStream output = out;
        final String path = file.getAbsolutePath();
        final PcmRecordListener callback = listener;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                record(record, output, path, callback);
            }
        }, "pcm-recorder");
        // reported before the worker runs, so it comes ahead of any buffer or finish
        listener.onRecordStarted(true);
        worker.start();
    }

    /**
     * True when the AudioRecord is made (or kept from before) and records.
     */
    private boolean startAudioRecord() {
        try {
            if (audioRecord == null) {
                int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minSize <= 0) {
                    LogDebug.e(TAG, "unsupported format, min buffer " + minSize);
                    return false;
                }
                bufferSize = minSize * 2;
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            }
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                LogDebug.e(TAG, "AudioRecord not initialized");
                return false;
            }
            audioRecord.startRecording();
            return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        } catch (IllegalStateException e) {
            LogDebug.e(TAG, "start failed", e);
            return false;
        } catch (IllegalArgumentException e) {
            LogDebug.e(TAG, "bad AudioRecord parameters", e);
            return false;
        } catch (SecurityException e) {
            LogDebug.e(TAG, "no permission to record", e);
            return false;
        }
    }

    /**
     * The worker: reads buffers into the file until stopped or full, then stops the AudioRecord,
     * closes the file and reports onRecordFinished. A read error (AudioRecord's negative code) or
     * a write error (ERROR_FILE_NOT_FOUND) ends it with onError instead.
     */
    private void record(AudioRecord record, OutputStream out, String path, PcmRecordListener listener) {
        byte[] buffer = new byte[bufferSize];
        long maxBytes = maxSeconds > 0 ? (long) maxSeconds * sampleRate * 2 : Long.MAX_VALUE;
        long total = 0;
        int error = 0;
        while (recording) {
            int read = record.read(buffer, 0, buffer.length);
            if (read < 0) {
                LogDebug.e(TAG, "read failed: " + read);
                error = read;
                break;
            }
            if (read == 0) {
                // nothing yet: do not spin
                sleep(10);
                continue;
            }
            if (total + read > maxBytes) {
                read = (int) (maxBytes - total);
            }
            try {
                out.write(buffer, 0, read);
            } catch (IOException e) {
                LogDebug.e(TAG, "write failed", e);
                error = IMClientError.ERROR_FILE_NOT_FOUND;
                break;
            }
            total += read;
            listener.onRecordBuffer(read, volumeOf(buffer, read));
            if (total >= maxBytes) {
                LogDebug.i(TAG, "maximum length reached");
                break;
            }
        }
        boolean release;
        synchronized (this) {
            // a stop by the limit or an error frees the microphone like stop(true)
            release = recording || releaseOnStop;
            recording = false;
        }
        try {
            record.stop();
        } catch (IllegalStateException e) {
            LogDebug.w(TAG, "stop: " + e.getMessage());
        }
        if (release) {
            synchronized (this) {
                record.release();
                if (audioRecord == record) {
                    audioRecord = null;
                }
            }
        }
        try {
            out.close();
        } catch (IOException e) {
            LogDebug.e(TAG, "close failed", e);
            if (error == 0) {
                error = IMClientError.ERROR_FILE_NOT_FOUND;
            }
        }
        if (error != 0) {
            listener.onError(error);
        } else {
            listener.onRecordFinished(path);
        }
    }

    /**
     * Loudness of a buffer of 16-bit little-endian samples in dB (10 * log10 of the mean square),
     * 0 for silence.
     */
    private static double volumeOf(byte[] buffer, int length) {
        int samples = length / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; ++i) {
            short sample = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double mean = sum / samples;
        return mean > 1 ? 10 * Math.log10(mean) : 0;
    }

    /**
     * Ends the recording; the worker then closes the file and reports onRecordFinished. release
     * true also frees the microphone, false keeps the AudioRecord for a later start(). Does
     * nothing when not recording.
     */
    public synchronized void stop(boolean release) {
        if (!recording) {
            return;
        }
        releaseOnStop = release;
        recording = false;
    }

    private static void waitFor(Thread last) {
        if (last != null && last != Thread.currentThread()) {
            try {
                last.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void releaseAudioRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private static void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
            // the file is dropped anyway
        }
    }

    /**
     * What a recording reports. onRecordStarted comes on the thread that called start, the rest
     * on the recording thread.
     */
    public interface PcmRecordListener {

        /**
         * @param length bytes just written
         * @param volume loudness of that buffer in dB
         */
        void onRecordBuffer(int length, double volume);

        void onError(int errorCode);

        void onRecordFinished(String filePath);

        void onRecordStarted(boolean isSuccess);
    }
}
