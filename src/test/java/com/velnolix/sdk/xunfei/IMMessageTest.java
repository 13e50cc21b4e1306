/*
 * Tests of voice messages sent and received through UnityActivity by user u1, with ImPeer clients
 * as the other users on an ImServer run per test. start() points cloud.storage.dir at a fresh
 * temporary folder before the activity is built. That folder is the store where uploaded files sit
 * under their file id. start() also writes a 64000-byte PCM file and logs u1 in, so every test
 * begins online. Outcomes come from Unity messages, packets the peers receive, rows in
 * local_msg_tb, and files in the audio folder and the store. stop() closes the shared connection,
 * stops the server and clears both properties.
 */
package com.velnolix.sdk.xunfei;

import static com.iflytek.cloud.im.core.service.ImClientCoreMessageTest.content;
import static com.iflytek.cloud.im.core.service.ImClientCoreMessageTest.file;
import static com.iflytek.cloud.im.core.service.ImClientCoreMessageTest.send;
import static com.iflytek.cloud.im.ImPeer.waitFor;
import static com.velnolix.body.UnityMessages.awaitAndClear;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.ImPeer;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.db.DatabaseHelper;
import com.iflytek.cloud.im.core.db.LocalMsgDao;
import com.iflytek.cloud.im.core.entity.request.RequestPacket;
import com.iflytek.cloud.im.core.service.ConnectionManager;
import com.iflytek.cloud.im.core.service.SessionInfo;
import com.iflytek.cloud.im.core.util.FileUtil;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.velnolix.body.UnityActivity;
import com.velnolix.body.UnityMessages;

import imserver.ImServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game's message calls through UnityActivity and IMClientMgr, user u1 against scripted peers. */
@RunWith(RobolectricTestRunner.class)
public class IMMessageTest {
	/**
	 * Prefix of the audio-building errors sent on OnBuildAudioMsgErrorIMClient; the error code
	 * follows it directly.
	 */
	private static final String BUILD_ERROR = "语音消息架构失败，错误码：";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ImServer server;
	private ActivityController<UnityActivity> controller;
	private UnityActivity activity;
	private File store, pcm;

	@Before
	public void start() throws Exception {
		UnityMessages.clear();
		server = ImPeer.startServer();
		store = tmp.newFolder();
		System.setProperty("cloud.storage.dir", store.getPath());
		// 64000 bytes are two seconds at 32000 bytes a second, the rate the duration check
		// assumes.
		pcm = file(tmp.getRoot(), "v.pcm", 64000);
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		activity = controller.get();
		waitFor(() -> SessionInfo.deviceId != null);
		activity.LoginIMClientMgr("u1", "Alice", "", "", "tok1");
		assertEquals("u1     登陆成功！", awaitAndClear("OnLoginSuccessIMClient"));
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		ConnectionManager.getInstance().close();
		server.stop();
		System.clearProperty("im.server");
		System.clearProperty("cloud.storage.dir");
	}

	/** "SEQ_ID SEND_TIME STATE" of the stored message, "" when none. */
	private static String row(String cMsgId) {
		Cursor c = DatabaseHelper.getInstance().query("local_msg_tb", new String[] { "SEQ_ID", "SEND_TIME", "STATE" },
				"MSG_ID=?", new String[] { cMsgId }, null, null, null);
		// moveToFirst is false when no row has that message id, which gives "".
		String row = c.moveToFirst() ? c.getLong(0) + " " + c.getLong(1) + " " + c.getInt(2) : "";
		c.close();
		return row;
	}

	@Test
	public void sendUpAudioMsgCopiesUploadsAndSends() throws Exception {
		try (ImPeer peer = new ImPeer("p2")) {
			// The first "0" sends to one user (the group test uses "1"), the second is the post
			// type, and "ext" travels with the message.
			activity.SendUpAudioMsg("p2", pcm.getPath(), "0", "0", "ext");
			// The answer is the message id and its send time joined by '_'.
			String[] sent = awaitAndClear("OnSendMessageSuccessIMClient").split("_");
			RequestPacket push = peer.next("push");
			JSONObject got = content(push), body = new JSONObject(got.getString("msgBody"));
			// The peer sees type 2, the audio message type, from sender u1 with post type 0 and
			// the ext text.
			assertEquals(sent[0] + " u1 2 0 ext", got.get("cMsgID") + " " + got.get("sender") + " " + got.get("msgType") + " "
					+ got.get("postType") + " " + got.get("ext"));
			assertEquals("spx 2.00", body.get("fmt") + " " + body.get("dur")); // 32000 bytes a second
			byte[] bytes = Files.readAllBytes(pcm.toPath());
			// A local copy is kept in the audio folder under the file's MD5.
			String md5 = FileUtil.getFileMd5(pcm.getPath());
			assertArrayEquals(bytes, Files.readAllBytes(new File(FileConstant.getPathAudio(), md5).toPath()));
			// The upload lands in the store under the fid carried in the message body.
			assertArrayEquals(bytes, Files.readAllBytes(new File(store, body.getString("fid")).toPath()));
			// The stored row is updated later with the server's sequence id from the push, the
			// send time from the answer, and state 2.
			waitFor(() -> row(sent[0]).equals(push.getMsgId() + " " + sent[1] + " 2"));
		}
	}

	@Test
	public void badAudioIsReportedAndNotSaved() throws Exception {
		// A path with no file fails with the file-not-found code.
		activity.SendUpAudioMsg("p2", tmp.getRoot() + "/none.pcm", "0", "0", "");
		assertEquals(BUILD_ERROR + IMClientError.ERROR_FILE_NOT_FOUND, awaitAndClear("OnBuildAudioMsgErrorIMClient"));
		activity.SendUpAudioMsg("p2", pcm.getPath(), "0", "5", ""); // post types 0, 2, 8 only
		assertEquals(BUILD_ERROR + IMClientError.ERROR_PARAMETER, awaitAndClear("OnBuildAudioMsgErrorIMClient"));
		// One byte over 5 MiB, 5242881 bytes, is rejected as too big.
		File big = file(tmp.getRoot(), "big.pcm", 5 * 1024 * 1024 + 1);
		activity.SendUpAudioMsg("p2", big.getPath(), "0", "0", "");
		assertEquals(BUILD_ERROR + IMClientError.ERROR_FILE_TOO_BIG, awaitAndClear("OnBuildAudioMsgErrorIMClient"));
		// None of the failed sends left a chat in the local database.
		assertEquals(0, new LocalMsgDao(activity).getChatIds().size());
		// Post type 8 is accepted and stored with the message.
		activity.SendUpAudioMsg("p2", pcm.getPath(), "0", "8", "");
		String id = awaitAndClear("OnSendMessageSuccessIMClient").split("_")[0];
		assertEquals(8, ((CommonMsgContent) new LocalMsgDao(activity).getMessageById(id)).getPostType());
	}

	@Test
	public void receivedAudioIsDownloadedOnce() throws Exception {
		byte[] voice = Files.readAllBytes(pcm.toPath());
		// The store already holds f1, as if another user had uploaded this sound.
		Files.write(new File(store, "f1").toPath(), voice);
		String md5 = FileUtil.getFileMd5(pcm.getPath());
		try (ImPeer peer = new ImPeer("p2")) {
			// The peer sends u1 an audio message (type 2) pointing at f1; send returns the
			// sequence id that u1 reports.
			String seq = "" + send(peer, 1, "u1", 0, "msgType", 2, "msgBody", "{\"fid\":\"f1\",\"name\":\"f1\",\"fmt\":\"spx\"}");
			assertEquals(seq, awaitAndClear("OnReceiveMessageIMClient"));
			CommonMsgContent saved = (CommonMsgContent) new LocalMsgDao(activity).queryChatMessages("p2").get(0);
			// A received audio message is saved with state 3 and hasRead 0.
			assertEquals(seq + " 3 0", saved.getSeqID() + " " + saved.getState() + " " + saved.getHasRead());
			activity.DownloadMsg("x", seq, "0", "0", "ext");
			File file = new File(FileConstant.getPathAudio(), md5);
			// Download copies f1 into the audio folder under its MD5 and answers with that path, a
			// ';' and the ext argument.
			assertEquals(file.getPath() + ";ext", awaitAndClear("OnDownloadMsgIMClient"));
			assertArrayEquals(voice, Files.readAllBytes(file.toPath()));
			// The stored message's name is rewritten to the MD5 asynchronously, so the test waits
			// for it.
			waitFor(() -> new LocalMsgDao(activity).queryChatMessages("p2").get(0).toString().contains("name\\\":\\\"" + md5));
			activity.DownloadMsg("x", seq, "0", "0", "ext");
			// A second download of the same message gets the not-received answer, so each message
			// downloads once.
			assertEquals("玩家没有收到该条语音！" + seq, awaitAndClear("OnBuildAudioMsgErrorIMClient"));
			activity.DownloadMsg("x", "999", "0", "0", "ext");
			// An unknown sequence id gives the same answer.
			assertEquals("玩家没有收到该条语音！999", awaitAndClear("OnBuildAudioMsgErrorIMClient"));
		}
	}

	@Test
	public void groupAudioReachesTheOtherMembers() throws Exception {
		// p2 creates the group, and p3 and u1 join, so u1 is one of three members.
		String gid = ImPeer.post("/v1/group/create.do", new JSONObject().put("uid", "p2").put("gname", "G")).getString("gid");
		for (String uid : new String[] { "p3", "u1" }) {
			ImPeer.post("/v1/group/join.do", new JSONObject().put("uid", uid).put("gid", gid));
		}
		try (ImPeer p2 = new ImPeer("p2"); ImPeer p3 = new ImPeer("p3")) {
			// "1" sends to a group.
			activity.SendUpAudioMsg(gid, pcm.getPath(), "1", "0", "g");
			String id = awaitAndClear("OnSendMessageSuccessIMClient").split("_")[0];
			for (ImPeer peer : new ImPeer[] { p2, p3 }) {
				JSONObject got = content(peer.next("push"));
				// Each other member gets a push with recvType 1 and the group id as receiver.
				assertEquals(id + " 1 " + gid, got.get("cMsgID") + " " + got.get("recvType") + " " + got.get("receiver"));
			}
		}
	}
}
