/*
 * Robolectric tests of the voice recording and playback calls on UnityActivity. Results are read
 * from three places: messages the activity sends to Unity through UnityMessages, lines printed
 * with println, and PCM bytes written to any AudioTrack. Printed lines are copied into log while
 * still reaching the real output. Written PCM is handed by ShadowAudioTrack to the speaker
 * listener. start() clears old messages and installs the printer and listener before the activity
 * is built; destroy() removes them so later tests see neither.
 */
package com.velnolix.sdk.xunfei;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.iflytek.cloud.im.IMClientError;
import com.velnolix.body.UnityActivity;
import com.velnolix.body.UnityMessages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener;

@RunWith(RobolectricTestRunner.class)
public class IMClientAudioTest {
	private ActivityController<UnityActivity> controller;
	private UnityActivity activity;
	private String dir;
	private PrintStream stdout;
	/**
	 * StringBuffer's methods are synchronized, so lines printed from several threads append whole.
	 */
	private final StringBuffer log = new StringBuffer();
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private AudioTrack track;
	private AudioFormat format;
	/**
	 * played collects every written chunk in order; track and format keep the last track and audio
	 * format seen, for the playback checks.
	 */
	private final OnAudioDataWrittenListener speaker = (t, data, f) -> {
		played.write(data, 0, data.length);
		track = t;
		format = f;
	};

	@Before
	public void start() {
		UnityMessages.clear();
		stdout = System.out;
		// Only println(String) is captured; other print calls pass straight through to the real
		// stream.
		System.setOut(new PrintStream(stdout, true) {
			@Override
			public void println(String line) {
				log.append(line).append('\n');
				stdout.println(line);
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		activity = controller.get();
		dir = activity.getFilesDir().getPath();
	}

	@After
	public void destroy() {
		ShadowAudioTrack.removeAudioDataListener(speaker);
		System.setOut(stdout);
		controller.pause().stop().destroy();
	}

	private void microphone(boolean allowed) {
		// Permission is set on the application shadow, which answers the activity's permission
		// checks.
		if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
		else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO);
	}

	@Test
	public void checkHasPermissionAnswersWhetherRecordingCanStart() throws Exception {
		microphone(true);
		activity.CheckHasPermissionIMClientMgr();
		// "1" means recording may start, "0" that it may not.
		assertEquals("1", UnityMessages.await("OnCheckHasPermissionIMClient", 1000));
		UnityMessages.clear();
		microphone(false);
		activity.CheckHasPermissionIMClientMgr();
		assertEquals("0", UnityMessages.await("OnCheckHasPermissionIMClient", 1000));
	}

	/** Records name for about ms milliseconds. */
	private void record(String name, long ms) throws Exception {
		UnityMessages.clear();
		activity.StartRecordingIMClientMgr(dir, name);
		long begin = System.currentTimeMillis();
		// begin is taken before this wait, so recorded covers the whole span the recorder can run.
		assertEquals("1", UnityMessages.await("OnRecordStartedIMClient", 1000));
		Thread.sleep(ms);
		// The file must already grow while recording, not only after stop.
		assertTrue(new File(dir, name).length() > 0);
		// A second start while recording is answered with 0 at once, and the first recording keeps
		// going.
		activity.StartRecordingIMClientMgr(dir, "other.pcm");
		assertTrue(UnityMessages.all().contains("OnRecordStartedIMClient 0"));
		activity.StopRecordingIMClientMgr();
		long recorded = System.currentTimeMillis() - begin;
		assertEquals(dir + "/" + name, UnityMessages.await("OnRecordFinishedIMClient", 1000));
		long size = new File(dir, name).length();
		// 32 bytes a millisecond is 32000 bytes a second, matching 16 kHz, 16-bit mono. The
		// tolerance is 25%, so 500 ms expects 16000 bytes, give or take 4000.
		assertEquals(32 * recorded, size, 8 * recorded);
	}

	@Test
	public void recordingWritesPcmForAsLongAsItRecords() throws Exception {
		microphone(true);
		record("a.pcm", 500);
		// A second, longer recording checks that the recorder can be started again after a stop.
		record("b.pcm", 1200);
		UnityMessages.clear();
		microphone(false);
		activity.StartRecordingIMClientMgr(dir, "c.pcm");
		assertEquals("0", UnityMessages.await("OnRecordStartedIMClient", 1000));
		// With the permission denied, no output file is even created.
		assertFalse(new File(dir, "c.pcm").exists());
	}

	@Test
	public void playbackWritesTheFileToTheTrackWithPauseAndStop() throws Exception {
		// 16000 bytes at 32000 bytes a second is half a second of sound. The varying byte pattern
		// makes lost, doubled or reordered bytes show in the final comparison.
		byte[] pcm = new byte[16000];
		for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i % 251);
		File file = new File(dir, "p.pcm");
		Files.write(file.toPath(), pcm);
		activity.InitPlayerIMClientMgr(file.getPath());
		activity.StartPlayIMClientMgr();
		assertNotNull(UnityMessages.await("OnRecordingPlayStartIMClient", 1000));
		Thread.sleep(100);
		activity.PausePlayIMClientMgr();
		assertNotNull(UnityMessages.await("OnRecordingPlayPauseIMClient", 1000));
		// 600 ms is longer than the whole file plays, so fewer bytes than the file means writing
		// really stopped while paused.
		Thread.sleep(600);
		assertTrue(played.size() < pcm.length);
		UnityMessages.clear();
		activity.StartPlayIMClientMgr();
		assertNotNull(UnityMessages.await("OnRecordingPlayStartIMClient", 1000));
		// Polls up to 100 times at 20 ms, two seconds in all, for the track to finish.
		for (int i = 0; i < 100 && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED; i++) Thread.sleep(20);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		// Across pause and resume, every byte reached the track once and in order.
		assertArrayEquals(pcm, played.toByteArray());
		assertEquals(16000, format.getSampleRate());
		assertEquals(1, format.getChannelCount());
		activity.StopPlayIMClientMgr();
		assertNotNull(UnityMessages.await("OnRecordingPlayStopIMClient", 1000));
		UnityMessages.clear();
		// A missing file is expected to log the null-parameter code and never announce a start;
		// 300 ms is how long the test waits for that start.
		activity.InitPlayerIMClientMgr(dir + "/missing.pcm");
		activity.StartPlayIMClientMgr();
		assertTrue(log.toString().contains("code:" + IMClientError.ERROR_NULL_PARAMETER));
		assertNull(UnityMessages.await("OnRecordingPlayStartIMClient", 300));
	}
}
