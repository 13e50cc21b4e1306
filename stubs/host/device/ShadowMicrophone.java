package device;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's microphone under Robolectric (registered in robolectric.properties):
 * a minimum buffer of 20 ms of whole frames, as devices give, and reads that block until the audio
 * they return has been heard since the start (a late read returns at once), so a recording's size
 * follows the time recorded. It records silence, and only while the app holds RECORD_AUDIO: an
 * AudioRecord made without it stays uninitialised, as on a device.
 */
@Implements(AudioRecord.class)
public class ShadowMicrophone {

	@RealObject
	private AudioRecord audioRecord;
	private long startedAt;
	private long captured;

	@Implementation
	protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
		int bytesPerSample = audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1
				: audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : -1;
		return bytesPerSample < 0 ? AudioRecord.ERROR_BAD_VALUE : sampleRateInHz / 50 * channelCount * bytesPerSample;
	}

	@Implementation
	protected int native_setup(Object audioRecordThis, Object attributes, int[] sampleRate, int channelMask,
			int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] sessionId, Parcel attributionSource,
			long nativeRecordInJavaObj, int maxSharedAudioHistoryMs, int halInputFlags) {
		return allowed();
	}

	@Implementation
	protected int native_start(int syncEvent, int sessionId) {
		startedAt = System.nanoTime();
		captured = 0;
		return allowed();
	}

	private static int allowed() {
		return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED ? AudioRecord.SUCCESS : AudioRecord.ERROR;
	}

	@Implementation
	protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
		return capture(sizeInBytes);
	}

	@Implementation
	protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		return capture(sizeInShorts * 2) / 2;
	}

	/** Returns when the audio up to the end of this read has been heard since the start, as a device does. */
	private int capture(int bytes) {
		long bytesPerSecond = (long) audioRecord.getSampleRate() * audioRecord.getChannelCount() * 2;
		captured += bytes;
		try {
			Thread.sleep(Math.max(0, (startedAt + captured * 1000000000L / bytesPerSecond - System.nanoTime()) / 1000000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return bytes;
	}
}
