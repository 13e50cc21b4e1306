/*
 * Tests of the IM calls on UnityActivity against an ImServer that ImPeer.startServer runs for each
 * test. start() waits until SessionInfo.deviceId is set, the sign that the client's start-up has
 * finished, before any test acts. Outcomes are read from Unity messages, from the server's group
 * records and online users, and from the client's local MessageDatabase and message table. stop()
 * destroys the activity, then closes the shared ConnectionManager instance before stopping the
 * server, so the next test does not start on an old connection.
 */
package com.velnolix.sdk.xunfei;

import static com.iflytek.cloud.im.ImPeer.waitFor;
import static com.velnolix.body.UnityMessages.awaitAndClear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.ImPeer;
import com.iflytek.cloud.im.core.constant.FileConstant;
import com.iflytek.cloud.im.core.db.DatabaseHelper;
import com.iflytek.cloud.im.core.service.ConnectionManager;
import com.iflytek.cloud.im.core.service.MessageDatabase;
import com.iflytek.cloud.im.core.service.SessionInfo;
import com.iflytek.cloud.im.core.util.PreferenceUtil;
import com.velnolix.body.UnityActivity;
import com.velnolix.body.UnityMessages;

import imserver.ImServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game's IM calls through UnityActivity and IMClientMgr against the stand-in IM server. */
@RunWith(RobolectricTestRunner.class)
public class IMClientMgrTest {
	private ImServer server;
	private ActivityController<UnityActivity> controller;
	private UnityActivity activity;

	@Before
	public void start() throws Exception {
		UnityMessages.clear();
		server = ImPeer.startServer();
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		activity = controller.get();
		// waitFor polls the condition until it holds.
		waitFor(() -> SessionInfo.deviceId != null);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		ConnectionManager.getInstance().close();
		server.stop();
		System.clearProperty("im.server");
	}

	private void login() throws Exception {
		UnityMessages.clear();
		// The empty third and fourth arguments are accepted. The token tok1 is what lets the login
		// succeed; compare the empty token in loginConnectsTheUserAgainAndAgain.
		activity.LoginIMClientMgr("u1", "Alice", "", "", "tok1");
		assertEquals("u1     登陆成功！", UnityMessages.await("OnLoginSuccessIMClient", 5000));
	}

	private static void create(String name) throws Exception {
		// The group is created on the server as user p1, so p1 is owner and first member. Groups
		// are numbered in creation order: g1, g2 and so on.
		ImPeer.post("/v1/group/create.do", new JSONObject().put("uid", "p1").put("gname", name).put("type", 0));
	}

	private String members(String gid) {
		// Compared as text, so member order matters: ["p1","u1"] is the owner first, then joiners.
		return server.group(gid).optJSONArray("members").toString();
	}

	@Test
	public void startKeepsTheDeviceIdForTheNextStart() throws Exception {
		// The device id saved under DEVICE_ID must equal the one in the session.
		String did = PreferenceUtil.getInstance().getString("DEVICE_ID");
		assertEquals(did, SessionInfo.deviceId);
		assertTrue(new File(FileConstant.getPathImg()).isDirectory());
		assertTrue(new File(FileConstant.getPathVideo()).isDirectory());
		// With u9 as current user and the session id cleared, a restart must reload the same
		// device id and open u9's own database, IM_DBu9.db.
		PreferenceUtil.getInstance().putString("CURRENT_USER_ID", "u9");
		SessionInfo.deviceId = null;
		activity.StartIMClientMgr();
		assertEquals(did, SessionInfo.deviceId);
		assertTrue(activity.getDatabasePath("IM_DBu9.db").exists());
	}

	@Test
	public void loginConnectsTheUserAgainAndAgain() throws Exception {
		activity.LoginIMClientMgr("u1", "Alice", "", "", "");
		// A login without a token fails with the parameter error, reported on the error channel
		// shared with audio building.
		assertEquals("登陆失败：code ：" + IMClientError.ERROR_PARAMETER, awaitAndClear("OnBuildAudioMsgErrorIMClient"));
		login();
		assertTrue(server.isOnline("u1"));
		login(); // the second import answers 31014, the login goes on
		assertTrue(server.isOnline("u1"));
	}

	@Test
	public void createGroupReusesOnlyAGroupOfTheSameName() throws Exception {
		login();
		// The answer is the group id, a ';', then the first argument echoed back. "1" gives a
		// group of type 1 owned by u1.
		activity.CreateGroupInfo(2, "Lobby", "1", "hello");
		assertEquals("g1;2", awaitAndClear("OnCreateGroupSuccessIMClient"));
		assertEquals("u1", server.group("g1").getString("owner"));
		assertEquals(1, server.group("g1").getInt("type"));
		activity.CreateGroupInfo(3, "Lob", "0", ""); // the search finds Lobby, whose name differs
		assertEquals("g2;3", awaitAndClear("OnCreateGroupSuccessIMClient"));
		// Same name as g1, so g1 is reused and no third group appears.
		activity.CreateGroupInfo(2, "Lobby", "1", "hello");
		assertEquals("g1;2", awaitAndClear("OnCreateGroupSuccessIMClient"));
	}

	@Test
	public void addUserByGroupJoinsWhenNotYetAMember() throws Exception {
		login();
		create("Lobby");
		activity.AddUserByGroup("g1", 2);
		assertEquals("g1;2", awaitAndClear("OnAddUserByGroupSuccessIMClient"));
		assertEquals("[\"p1\",\"u1\"]", members("g1"));
		// Adding again when already a member still answers success, with the new number echoed.
		activity.AddUserByGroup("g1", 5);
		assertEquals("g1;5", awaitAndClear("OnAddUserByGroupSuccessIMClient"));
		activity.AddUserByGroup("g9", 2);
		// g9 does not exist, so the error channel gets a message starting with the add-member
		// failure text.
		assertTrue(awaitAndClear("OnBuildAudioMsgErrorIMClient").startsWith("添加群成员失败"));
	}

	@Test
	public void removeUserByGroupLeavesAndDeletesTheGroupLocally() throws Exception {
		login();
		create("Lobby");
		activity.AddUserByGroup("g1", 2);
		awaitAndClear("OnAddUserByGroupSuccessIMClient");
		activity.AddUserByGroup("g1", 2); // the group list, now with g1, is saved locally
		awaitAndClear("OnAddUserByGroupSuccessIMClient");
		try (ImPeer peer = new ImPeer("p1")) {
			// p1 sends a message straight over its socket with recvType 1 and receiver g1, so u1
			// gets it as a group member.
			peer.send("device_upload", "{\"cmd\":1,\"serviceType\":1,\"version\":\"1.2.0\",\"appid\":\"peer\","
					+ "\"deviceType\":1,\"content\":{\"cMsgID\":\"m1\",\"receiver\":\"g1\",\"recvType\":1,"
					+ "\"msgType\":0,\"msgBody\":\"{\\\"text\\\":\\\"hi\\\"}\"}}");
			assertNotNull(awaitAndClear("OnReceiveMessageIMClient"));
		}
		// One saved group and one stored message in g1 are the state RemoveUserByGroup must clear.
		assertEquals(1, MessageDatabase.getInstance().getGroups().size());
		assertEquals(1, groupMessages());
		activity.RemoveUserByGroup("g1");
		// Leaving completes asynchronously, so the test waits for both the local group and its
		// messages to go.
		waitFor(() -> MessageDatabase.getInstance().getGroups().isEmpty() && groupMessages() == 0);
		// On the server, only the creator p1 is left.
		assertEquals("[\"p1\"]", members("g1"));
	}

	private static int groupMessages() {
		// Counts rows of local_msg_tb whose CHAT_ID is g1; the cursor is closed before returning.
		Cursor rows = DatabaseHelper.getInstance().query("local_msg_tb", null, "CHAT_ID=?", new String[] { "g1" },
				null, null, null);
		int count = rows.getCount();
		rows.close();
		return count;
	}

	@Test
	public void checkGroupsJoinsTheListedAndLeavesTheOthers() throws Exception {
		login();
		create("A");
		create("B");
		create("C");
		// u1 starts in g2 only.
		activity.AddUserByGroup("g2", 0);
		awaitAndClear("OnAddUserByGroupSuccessIMClient");
		// Entries are a group id, '_' and a number, separated by ';'. u1 must join g1 and g3 and
		// leave g2, which is not listed.
		activity.CheckGroups("g1_2;g3_0");
		waitFor(() -> members("g1").contains("u1") && members("g3").contains("u1") && !members("g2").contains("u1"));
		activity.CheckGroups(""); // in no group
		waitFor(() -> !members("g1").contains("u1") && !members("g3").contains("u1"));
	}
}
