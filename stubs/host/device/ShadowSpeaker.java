package device;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's speaker under Robolectric (registered in robolectric.properties):
 * Robolectric's audio track, whose blocking writes take as long as the sound they carry, so
 * playback lasts as long as the audio.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {

	@RealObject
	private AudioTrack track;

	@Implementation
	@Override
	protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
		long bytesPerSecond = (long) track.getSampleRate() * track.getChannelCount() * 2;
		try {
			Thread.sleep(sizeInBytes * 1000L / bytesPerSecond);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
	}
}
