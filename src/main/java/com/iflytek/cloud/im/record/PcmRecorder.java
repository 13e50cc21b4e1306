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
 * after the maximum length, and then frees the microphone.
 */
public class PcmRecorder {

    private static final String TAG = "PcmRecorder";
    private static String savePath;

    private final String fileName;
    private final int sampleRate;
    private final int maxSeconds;
    private Thread worker;
    private volatile boolean recording;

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
        if (recording) {
            LogDebug.w(TAG, "already recording");
            listener.onRecordStarted(false);
            return;
        }
        // a reused recorder waits for its last worker to close the file
        if (worker != null) {
            try {
                worker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        File file = new File(savePath, fileName);
        OutputStream out;
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            LogDebug.e(TAG, "cannot open " + file, e);
            listener.onError(IMClientError.ERROR_FILE_NOT_FOUND);
            listener.onRecordStarted(false);
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 2;
        AudioRecord record = null;
        try {
            if (bufferSize > 0) {
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    record.startRecording();
                }
            }
        } catch (RuntimeException e) {
            // IllegalArgument, IllegalState or Security: the microphone cannot record
            LogDebug.e(TAG, "start failed", e);
        }
        if (record == null || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            LogDebug.e(TAG, "the microphone does not record");
            try {
                out.close();
            } catch (IOException e) {
                // the file is dropped anyway
            }
            file.delete();
            if (record != null) {
                record.release();
            }
            listener.onRecordStarted(false);
            return;
        }
        recording = true;
        final AudioRecord source = record;
        final OutputStream output = out;
        final byte[] buffer = new byte[bufferSize];
        final String path = file.getAbsolutePath();
        final PcmRecordListener callback = listener;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                record(source, buffer, output, path, callback);
            }
        }, "pcm-recorder");
        // reported before the worker runs, so it comes ahead of any buffer or finish
        listener.onRecordStarted(true);
        worker.start();
    }

    /**
     * The worker: reads buffers into the file until stopped or full, then frees the AudioRecord,
     * closes the file and reports onRecordFinished. A read error (AudioRecord's negative code) or
     * a write error (ERROR_FILE_NOT_FOUND) ends it with onError instead.
     */
    private void record(AudioRecord record, byte[] buffer, OutputStream out, String path, PcmRecordListener listener) {
        long maxBytes = maxSeconds > 0 ? (long) maxSeconds * sampleRate * 2 : Long.MAX_VALUE;
        long total = 0;
        int error = 0;
        while (recording && total < maxBytes) {
            int read = record.read(buffer, 0, buffer.length);
            if (read < 0) {
                LogDebug.e(TAG, "read failed: " + read);
                error = read;
                break;
            }
            read = (int) Math.min(read, maxBytes - total);
            try {
                out.write(buffer, 0, read);
            } catch (IOException e) {
                LogDebug.e(TAG, "write failed", e);
                error = IMClientError.ERROR_FILE_NOT_FOUND;
                break;
            }
            total += read;
            listener.onRecordBuffer(read, volumeOf(buffer, read));
        }
        recording = false;
        record.stop();
        record.release();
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
        double sum = 0;
        for (int i = 0; i < samples; ++i) {
            short sample = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double mean = samples == 0 ? 0 : sum / samples;
        return mean > 1 ? 10 * Math.log10(mean) : 0;
    }

    /**
     * Ends the recording; the worker then frees the microphone, closes the file and reports
     * onRecordFinished. Does nothing when not recording. (The flag is kept for the callers; the
     * microphone is always freed.)
     */
    public void stop(boolean release) {
        recording = false;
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
