/*
 * Robolectric tests of sending, receiving, syncing and storing messages through ImClientCore,
 * logged in as u1 against an ImServer, with peer p2 played by ImPeer. The test class is itself the
 * result, send and sync callback. Every callback appends to the one answers queue, so each call is
 * followed by one answer() read, in order. Incoming messages reach the received queue through the
 * message listener. Uploaded files land in the temporary folder set as cloud.storage.dir, where
 * tests read them back by fid. Some tests replace the server with a scripted HTTP server or a raw
 * socket to control the exact answers.
 */
package com.iflytek.cloud.im.core.service;

import static com.iflytek.cloud.im.ImPeer.waitFor;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.iflytek.cloud.im.IMClient;
import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.ImPeer;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.db.DatabaseHelper;
import com.iflytek.cloud.im.core.db.LocalMsgDao;
import com.iflytek.cloud.im.core.entity.request.RequestPacket;
import com.iflytek.cloud.im.core.util.FileUtil;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.msg.CommonMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.listener.BuildMsgResultCallback;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;
import com.iflytek.cloud.im.listener.SyncListener;
import com.iflytek.cloud.im.utils.MessageBuilder;
import com.iflytek.download.DownloadObserverInfo;

import com.sun.net.httpserver.HttpServer;

import imserver.ImServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Messages as Java code sends and reads them through ImClientCore, user u1 against a scripted peer. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ImClientCoreMessageTest implements ResultCallback, SendMessageCallback<String>, SyncListener {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ImServer server;
	private ImClientCore core;
	/**
	 * The temporary folder given as cloud.storage.dir before the client is created; uploaded files
	 * are read back from it under their fid.
	 */
	private File store;
	private LocalMsgDao dao;
	private final BlockingQueue<MessageContent> received = new LinkedBlockingQueue<MessageContent>();
	/**
	 * A leftover answer would shift every later read, so each call here is paired with exactly one
	 * answer().
	 */
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

	@Before
	public void start() throws Exception {
		server = ImPeer.startServer();
		store = tmp.newFolder();
		System.setProperty("cloud.storage.dir", store.getPath());
		core = IMClient.createInstance(RuntimeEnvironment.getApplication()).getCore();
		IMClient.getInstance().regMsgListener(received::add);
		dao = new LocalMsgDao(RuntimeEnvironment.getApplication());
		waitFor(() -> SessionInfo.deviceId != null);
		// Every test begins logged in as u1, and this login's answer is read off the queue first.
		core.importUser(new User("u1", "Alice", "", ""), true, "tok1", this);
		assertEquals("u1", answer());
	}

	@After
	public void stop() {
		ConnectionManager.getInstance().close();
		server.stop();
		System.clearProperty("im.server");
		System.clearProperty("cloud.storage.dir");
	}

	public void onSuccess(Object data) {
		answers.add(data);
	}

	public void onError(int errorCode) {
		answers.add(errorCode);
	}

	/**
	 * Send results are encoded as text: success gives msgID_timestamp, and failure gives msgID, a
	 * space and the error code.
	 */
	public void onSuccess(String msgID, long timeStamp) {
		answers.add(msgID + "_" + timeStamp);
	}

	public void onFaile(String msgID, int errorCode) {
		answers.add(msgID + " " + errorCode);
	}

	/**
	 * A sync answer is the list of message seq ids in the order delivered.
	 */
	public void onMessages(MessageContent... messages) {
		answers.add(seqs(Arrays.asList(messages)));
	}

	public void onFailed(String reason, int errorId) {
		answers.add(errorId);
	}

	private Object answer() throws InterruptedException {
		return answers.poll(5, SECONDS);
	}

	private Object send(MessageContent content, long timeout) throws InterruptedException {
		core.sendContent(content, timeout, this);
		return answer();
	}

	/** The built content, or the error code. */
	private <T> T build(Consumer<BuildMsgResultCallback<CommonMsgContent>> builder) throws Exception {
		// The built content or a boxed error code goes into answers. The cast to T is unchecked,
		// so a wrong expected type fails only at the call site.
		builder.accept(new BuildMsgResultCallback<CommonMsgContent>() {
			public void onSuccess(CommonMsgContent content) {
				answers.add(content);
			}

			public void onError(Object msgID, int errorCode) {
				answers.add(errorCode);
			}
		});
		return (T) answer();
	}

	private static CommonMsgContent text(String text) {
		// Builds a text to p2 with post type 0.
		return MessageBuilder.buildTextMsgcontent("p2", text, false, 0, "");
	}

	public static File file(File dir, String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Random bytes make each file's content distinct, so byte comparisons prove which file was
		// stored.
		new Random().nextBytes(bytes);
		return Files.write(new File(dir, name).toPath(), bytes).toFile();
	}

	private static byte[] bytes(File dir, String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	/** The peer sends cmd 1 (chat) or 3 (read receipt) with that content; the seq the server gave it. */
	public static long send(ImPeer peer, int cmd, String to, int recvType, Object... fields) throws Exception {
		JSONObject content = new JSONObject().put("cMsgID", UUID.randomUUID().toString()).put("receiver", to)
				.put("recvType", recvType);
		// fields holds name/value pairs that are added to the content after cMsgID, receiver and
		// recvType.
		for (int i = 0; i < fields.length; i += 2) {
			content.put((String) fields[i], fields[i + 1]);
		}
		peer.send("device_upload", new JSONObject().put("cmd", cmd).put("serviceType", 1).put("content", content).toString());
		// The server answers an upload with a device_upload frame holding the seqID it assigned.
		return new JSONObject(peer.next("device_upload").getBody()).getLong("seqID");
	}

	public static JSONObject content(RequestPacket push) throws Exception {
		return new JSONObject(push.getBody()).getJSONObject("content");
	}

	private static List<Long> seqs(List<MessageContent> messages) {
		List<Long> seqs = new ArrayList<Long>();
		for (MessageContent message : messages) {
			seqs.add(message.getSeqID());
		}
		return seqs;
	}

	@Test
	public void textImageAndVideoGoBothWays() throws Exception {
		assertNull(MessageBuilder.buildTextMsgcontent("p2", "hi", false, 2, "")); // post types 0, 1, 4 only
		File dir = tmp.getRoot(), img = file(dir, "a.png", 100), video = file(dir, "v.mp4", 3000), thumb = file(dir, "t.jpg", 200);
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// Metadata is registered for the video file only, so building a video from the image path
		// finds none.
		assertEquals((Object) IMClientError.ERROR_PARAMETER, // no width, height or duration
				build(cb -> MessageBuilder.buildVideoMsgContent("p2", false, img.getPath(), thumb.getPath(), "e", cb)));
		CommonMsgContent[] sent = { MessageBuilder.buildTextMsgcontent("p2", "hi", false, 4, "e"),
				build(cb -> MessageBuilder.buildImgMsgContent("p2", img.getPath(), false, "e", cb)),
				build(cb -> MessageBuilder.buildVideoMsgContent("p2", false, video.getPath(), thumb.getPath(), "e", cb)) };
		try (ImPeer peer = new ImPeer("p2")) {
			for (CommonMsgContent c : sent) {
				assertTrue(send(c, 5000).toString().startsWith(c.getCMsgID() + "_"));
				JSONObject got = content(peer.next("push"));
				assertEquals("u1", got.getString("sender"));
				assertEquals(c.getMsgType(), got.getInt("msgType"));
				assertEquals(c.getMsgBody(), got.getString("msgBody"));
				// p2 sends the same type and body back; u1 receives it with the server's seq and
				// stores it with state 3.
				long seq = send(peer, 1, "u1", 0, "msgType", c.getMsgType(), "msgBody", c.getMsgBody());
				CommonMsgContent back = (CommonMsgContent) received.poll(5, SECONDS);
				assertEquals(seq, back.getSeqID());
				assertEquals(c.getMsgBody(), back.getMsgBody());
				assertEquals(3, dao.getMessageById(back.getCMsgID()).getState());
			}
		}
		JSONObject image = new JSONObject(sent[1].getMsgBody()), vid = new JSONObject(sent[2].getMsgBody());
		// The image body names the file by its MD5 and keeps a local copy under that name, while
		// its fid points at the uploaded bytes.
		assertEquals(FileUtil.getFileMd5(img.getPath()), image.getString("name"));
		assertArrayEquals(bytes(dir, "a.png"), bytes(new File(FileConstant.getPathImg()), image.getString("name")));
		assertArrayEquals(bytes(dir, "a.png"), bytes(store, image.getString("fid")));
		assertArrayEquals(bytes(dir, "v.mp4"), bytes(store, vid.getString("fid")));
		assertArrayEquals(bytes(dir, "t.jpg"), bytes(store, vid.getString("thumbFid")));
		assertEquals("640 480 2000", vid.get("width") + " " + vid.get("height") + " " + vid.get("duration"));
		// As on the receiving side: no local copies, so the video and then its thumbnail are downloaded.
		for (File f : new File(FileConstant.getPathVideo()).listFiles()) {
			f.delete();
		}
		// true downloads the video itself and false its thumbnail; each answer is a
		// DownloadObserverInfo with the local path.
		core.downloadFile(sent[2], true, this);
		assertArrayEquals(bytes(dir, "v.mp4"), Files.readAllBytes(new File(((DownloadObserverInfo) answer()).getFilePath()).toPath()));
		core.downloadFile(sent[2], false, this);
		File thumbCopy = new File(((DownloadObserverInfo) answer()).getFilePath());
		assertArrayEquals(bytes(dir, "t.jpg"), Files.readAllBytes(thumbCopy.toPath()));
		// With the server copy of the thumbnail gone, the same path is still answered, so the
		// local copy from the last download is reused.
		new File(store, vid.getString("thumbFid")).delete();
		core.downloadFile(sent[2], false, this);
		assertEquals(thumbCopy.getPath(), ((DownloadObserverInfo) answer()).getFilePath());
	}

	@Test
	public void sendWithoutAnswerFailsAfterItsTimeout() throws Exception {
		CommonMsgContent text = text("hi");
		long start = System.currentTimeMillis();
		synchronized (server) { // the server answers nothing while the test holds it
			assertEquals(text.getCMsgID() + " " + IMClientError.ERROR_NETWORK, send(text, 10));
		}
		assertTrue(System.currentTimeMillis() - start >= 1000); // no timeout is shorter than 1 s
		// A timed-out send leaves nothing pending and stays in the database with state 0.
		assertTrue(SessionInfo.pendingMessages.isEmpty());
		assertTrue(SessionInfo.pendingCallbacks.isEmpty());
		assertEquals(0, dao.getMessageById(text.getCMsgID()).getState());
	}

	@Test
	public void pushedMessagesAreSavedAndAcked() throws Exception {
		// A raw socket server scripts the long connection frame by frame.
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("im.server", "http://127.0.0.1:" + fake.getLocalPort());
			// connect runs on its own thread so this thread can accept the connection and write
			// the replies.
			new Thread(() -> ConnectionManager.getInstance().connect(null)).start();
			try (Socket s = fake.accept()) {
				InputStream in = s.getInputStream();
				assertEquals("device_login", RequestPacket.read(in).getSub());
				String push = "{\"cmd\":1,\"serviceType\":1,\"content\":{\"cMsgID\":\"m7\",\"sender\":\"p2\",\"seqID\":7}}";
				// The login reply and a push with X-Msg-Id 7 go out in one write; the reply's
				// Content-Length of 9 is the length of {"ret":0}.
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nX-Sub: device_login\r\nContent-Length: 9\r\n\r\n{\"ret\":0}"
						+ "HTTP/1.1 200 OK\r\nX-Sub: push\r\nX-Msg-Id: 7\r\nContent-Length: " + push.length() + "\r\n\r\n"
						+ push).getBytes());
				// The client acks the push by echoing 7 as X-Ack-Id.
				assertEquals("7", RequestPacket.read(in).getHeader("X-Ack-Id"));
			}
		}
		// The pushed message is saved with state 3 and is not yet read by u1.
		assertEquals(3, dao.getMessageById("m7").getState());
		assertEquals(0, dao.getMessageById("m7").getHasRead());
	}

	@Test
	public void readReceiptsMarkWhatTheOtherSideRead() throws Exception {
		CommonMsgContent a = text("a"), b = text("b");
		try (ImPeer peer = new ImPeer("p2")) {
			send(a, 5000);
			long seqA = peer.next("push").getMsgId();
			send(b, 5000);
			peer.next("push");
			// A cmd 3 receipt with seqID seqA marks u1's messages up to a as read by p2, while b,
			// with the later seq, stays unread.
			send(peer, 3, "p2", 0, "sender", "u1", "seqID", seqA); // p2 read up to a
			waitFor(() -> dao.getMessageById(a.getCMsgID()).getOtherSideRead() == 1);
			assertEquals(0, dao.getMessageById(b.getCMsgID()).getOtherSideRead());
			long seqC = send(peer, 1, "u1", 0, "msgBody", "{\"text\":\"c\"}");
			// u1's own receipt reaches p2 as a push naming sender u1, receiver p2 and the seq
			// read.
			core.sendReadReceiptOf(received.poll(5, SECONDS), 5000); // u1 read it
			JSONObject notice = content(peer.next("push"));
			assertEquals("u1 p2 " + seqC, notice.get("sender") + " " + notice.get("receiver") + " " + notice.get("updateSeqID"));
		}
	}

	@Test
	public void syncFetchesWhatCameWhileOffline() throws Exception {
		core.startSync(this);
		// Without a group list, a sync fails with ERROR_NO_GROUPLIST.
		assertEquals(IMClientError.ERROR_NO_GROUPLIST, answer());
		String gid = ImPeer.post("/v1/group/create.do", new JSONObject().put("uid", "p2").put("gname", "G")).getString("gid");
		ImPeer.post("/v1/group/join.do", new JSONObject().put("uid", "u1").put("gid", gid));
		// Fetching the list makes the new group known to later syncs.
		core.getGroupList(this);
		answer();
		long m2, m3;
		try (ImPeer peer = new ImPeer("p2")) {
			send(peer, 1, gid, 1, "msgBody", "{\"text\":\"1\"}");
			core.sendReadReceiptOf(received.poll(5, SECONDS), 5000); // u1 read the group up to here
			// The wait makes sure the receipt is no longer pending before the connection closes;
			// m2 and m3 are then sent while u1 is offline.
			waitFor(SessionInfo.pendingMessages::isEmpty);
			ConnectionManager.getInstance().close();
			m2 = send(peer, 1, gid, 1, "msgBody", "{\"text\":\"2\"}");
			m3 = send(peer, 1, "u1", 0, "msgBody", "{\"text\":\"3\"}");
		}
		core.startSync(this);
		// The sync answers the chat message m3 before the group message m2.
		assertEquals(Arrays.asList(m3, m2), answer());
		assertEquals(Arrays.asList(m3), seqs(dao.queryChatMessages("p2")));
		// Group message 1 was covered by the receipt, so m2 alone is unread.
		waitFor(() -> dao.queryUnreadMessages(gid).size() == 1);
		assertEquals(Arrays.asList(m2), seqs(dao.queryUnreadMessages(gid)));
	}

	@Test
	public void syncTakesGroupsOutsideTheListAndEndsWithoutGroupsMsgs() throws Exception {
		core.getGroupList(this);
		answer(); // u1 is in no group yet
		// gx is not in u1's group list, yet its messages in a sync answer are still delivered. The
		// second sync answer has no groupsMsgs and yields an empty list.
		String msg = "{\"cmd\":1,\"serviceType\":1,\"content\":{\"cMsgID\":\"m5\",\"sender\":\"p2\",\"receiver\":\"gx\",\"recvType\":1,\"seqID\":5}}";
		BlockingQueue<String> syncs = new LinkedBlockingQueue<String>(Arrays.asList(
				"{\"ret\":0,\"syncResponse\":{\"groupsMsgs\":{\"gx\":{\"msgs\":[" + msg + "],\"empty\":1}}}}",
				"{\"ret\":0,\"syncResponse\":{}}"));
		// Each syncMsgV3.do call takes the next scripted answer, and every other path gets ret 0
		// with no group seq ids.
		HttpServer fake = ImPeer.fake(path -> path.endsWith("syncMsgV3.do") ? syncs.poll() : "{\"ret\":0,\"groupsSeqIDs\":{}}");
		core.startSync(this);
		assertEquals(Arrays.asList(5L), answer());
		core.startSync(this);
		assertEquals(Arrays.asList(), answer());
		fake.stop(0);
	}

	@Test
	public void aDatabaseOfSchemaTwoGetsTheLaterColumns() throws Exception {
		// A schema-2 table without the later columns is opened through DatabaseHelper.init under
		// the name old, and must come out with otherSideRead readable as 0.
		File path = RuntimeEnvironment.getApplication().getDatabasePath("IM_DBold.db");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE local_msg_tb(MSG_ID TEXT PRIMARY KEY,SEND_TIME INTEGER(10),REC_TYPE INTEGER NOT NULL,"
				+ "CHAT_ID TEXT NOT NULL,CONTENT TEXT NOT NULL,SENDER TEXT NOT NULL,STATUS INTEGER,STATE INTEGER,SEQ_ID INTEGER)");
		old.setVersion(2);
		old.close();
		DatabaseHelper.init(RuntimeEnvironment.getApplication(), "old");
		CommonMsgContent hi = text("hi");
		assertEquals(0, dao.getMessageById(hi.getCMsgID()).getOtherSideRead());
	}

	@Test
	public void localHistoryOfAChat() throws Exception {
		Long[] in = new Long[3];
		CommonMsgContent mine = text("mine");
		try (ImPeer peer = new ImPeer("p2")) {
			for (int i = 0; i < 3; i++) {
				in[i] = send(peer, 1, "u1", 0, "msgBody", "{\"text\":\"" + i + "\"}");
				received.poll(5, SECONDS);
			}
			send(mine, 5000);
		}
		long s = dao.getMessageById(mine.getCMsgID()).getSeqID();
		// The chat history is in arrival order, oldest first: the three incoming messages, then
		// u1's own.
		assertEquals(Arrays.asList(in[0], in[1], in[2], s), seqs(dao.queryChatMessages("p2")));
		// Recent pages go newest first: a page of two, then the two before the page's last
		// message.
		List<MessageContent> page = dao.queryRecentMessages("p2", 2, null);
		assertEquals(Arrays.asList(s, in[2]), seqs(page));
		assertEquals(Arrays.asList(in[1], in[0]), seqs(dao.queryRecentMessages("p2", 2, page.get(1))));
		// Only the incoming messages count as unread.
		assertEquals(Arrays.asList(in), seqs(dao.queryUnreadMessages("p2")));
		assertEquals(mine.getCMsgID(), dao.getLastMessage("p2").getCMsgID());
		dao.markChatRead("p2");
		assertTrue(dao.queryUnreadMessages("p2").isEmpty());
		// Deleting the chat also clears its last message.
		dao.deleteChatMessages("p2");
		assertTrue(dao.queryChatMessages("p2").isEmpty());
		assertNull(dao.getLastMessage("p2"));
	}

	@Test
	public void dropFailsPendingSendsAndReconnectResyncs() throws Exception {
		core.startSync(this);
		answer(); // a sync ran before, none succeeded
		core.getGroupList(this);
		answer();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(cm);
		NetworkInfo on = cm.getActiveNetworkInfo();
		CommonMsgContent text = text("hi");
		// With the server holding back answers, turning the network off and dropping connections
		// fails the send well before its 60 s timeout, within answer's 5 s wait.
		synchronized (server) { // no answer before the drop
			core.sendContent(text, 60000, this);
			network.setActiveNetworkInfo(null); // no reconnect while off
			server.dropConnections();
			assertEquals(text.getCMsgID() + " " + IMClientError.ERROR_NETWORK, answer());
		}
		assertTrue(SessionInfo.pendingMessages.isEmpty());
		// In round 0, p2 writes while u1 is offline, and turning the network back on reconnects
		// and syncs the message in. Round 1 repeats the drop soon after, so no sync runs and the
		// message is still absent from the chat after 1.5 s.
		for (int round = 0; round < 2; round++) {
			if (round == 1) { // the last sync is less than 10 s old: no resync
				network.setActiveNetworkInfo(null);
				server.dropConnections();
			}
			long seq;
			try (ImPeer peer = new ImPeer("p2")) {
				seq = send(peer, 1, "u1", 0, "msgBody", "{\"text\":\"off\"}");
			}
			network.setActiveNetworkInfo(on);
			if (round == 0) {
				waitFor(() -> seqs(dao.queryChatMessages("p2")).contains(seq));
			} else {
				waitFor(() -> server.isOnline("u1"));
				Thread.sleep(1500);
				assertFalse(seqs(dao.queryChatMessages("p2")).contains(seq));
			}
		}
	}
}
