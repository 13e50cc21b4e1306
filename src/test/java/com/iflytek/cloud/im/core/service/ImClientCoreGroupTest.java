/*
 * Robolectric tests that drive ImClientCore's login and group calls and check the results against
 * an ImServer started fresh for each test. The fixture starts the server, which clears SessionInfo
 * and points the im.server property at it, then creates the IMClient and waits for a device id.
 * The teardown closes the client connection and stops the server. Asynchronous ResultCallback
 * answers become return values through call, and group state is read back from the server with
 * field or from the local database. Other users act through ImPeer, either by HTTP posts or on a
 * long connection of their own.
 */
package com.iflytek.cloud.im.core.service;

import static com.iflytek.cloud.im.ImPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.iflytek.cloud.im.IMClient;
import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.ImPeer;
import com.iflytek.cloud.im.core.db.DatabaseHelper;
import com.iflytek.cloud.im.core.util.PreferenceUtil;
import com.iflytek.cloud.im.entity.User;
import com.iflytek.cloud.im.entity.group.Group;
import com.iflytek.cloud.im.entity.msg.GroupNotifyMsg.GroupMsgContent;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.listener.ResultCallback;

import com.sun.net.httpserver.HttpServer;

import imserver.ImServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ImClientCore's login and group calls as Java code makes them, against the stand-in IM server. */
@RunWith(RobolectricTestRunner.class)
public class ImClientCoreGroupTest {
	private ImServer server;
	private ImClientCore core;

	@Before
	public void start() throws Exception {
		server = ImPeer.startServer();
		core = IMClient.createInstance(RuntimeEnvironment.getApplication()).getCore();
		// The client gets its device id asynchronously after createInstance, and login needs it,
		// so each test starts only once it is set.
		waitFor(() -> SessionInfo.deviceId != null);
	}

	@After
	public void stop() {
		// The client connection is closed before the server stops, and im.server is cleared so no
		// later test reaches a stopped port.
		ConnectionManager.getInstance().close();
		server.stop();
		System.clearProperty("im.server");
	}

	/** What the call answered: the data of onSuccess, or the code of onError (null after 5 s). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object call(Consumer<ResultCallback> call) throws InterruptedException {
		// Callbacks can come from another thread, so answers go through a blocking queue. Only the
		// first answer is returned, and an error code arrives as a boxed Integer that assertEquals
		// compares with the int constants.
		BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
		call.accept(new ResultCallback() {
			public void onSuccess(Object data) {
				answers.add(data);
			}

			public void onError(int errorCode) {
				answers.add(errorCode);
			}
		});
		return answers.poll(5, TimeUnit.SECONDS);
	}

	private static Map<String, String> map(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		// Arguments are read in pairs, so map("gid", "g1", "type", "0") gives gid=g1 and type=0;
		// an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static Map<String, Object> managers(String gid, String uid) {
		// The managers value is a list, not a string, which is why this map holds Objects.
		Map<String, Object> map = new HashMap<String, Object>(map("gid", gid));
		map.put("managers", Arrays.asList(uid));
		return map;
	}

	private Object login(boolean relogin) throws InterruptedException {
		return call(cb -> core.importUser(new User("u1", "Alice", "", ""), relogin, "tok1", cb));
	}

	private String field(String gid, String name) {
		// Returns a field of the server's stored group JSON. Arrays print as JSON text such as
		// ["u1","p2"], and a missing field throws NullPointerException.
		return server.group(gid).opt(name).toString();
	}

	@Test
	public void callsBeforeLoginAndRefusedLoginsAnswerErrors() throws Exception {
		// Without a login, group calls and logout answer their own error codes, and an empty uid
		// or name is refused as a parameter error.
		assertEquals(IMClientError.ERROR_CREATE_GROUP, call(cb -> core.createGroup(map("gname", "G", "type", "0"), cb)));
		assertEquals(IMClientError.ERROR_LOGOUT, call(cb -> core.logout(cb, false)));
		assertEquals(IMClientError.ERROR_PARAMETER, call(cb -> core.importUser(new User("", "Alice", "", ""), true, "t", cb)));
		assertEquals(IMClientError.ERROR_PARAMETER, call(cb -> core.importUser(new User("u1", "", "", ""), true, "t", cb)));
		// With u1 already online on the peer's device, a login without relogin is refused as
		// ERROR_ACCOUNT_ONLINE.
		try (ImPeer peer = new ImPeer("u1")) {
			assertEquals(IMClientError.ERROR_ACCOUNT_ONLINE, login(false));
		}
		SessionInfo.deviceId = SessionInfo.sid = "unknown"; // register.do refuses a device id it never gave
		assertEquals(IMClientError.ERROR_LOGIN, login(true));
		assertFalse(server.isOnline("u1"));
		SessionInfo.deviceId = SessionInfo.sid = null; // and no device id comes
		// The saved device id is cleared as well. The scripted server accepts import.do but
		// answers ret 1 to every other path, so no device id can be fetched.
		PreferenceUtil.getInstance().putString("DEVICE_ID", "");
		HttpServer fake = ImPeer.fake(path -> path.endsWith("import.do") ? "{\"ret\":0}" : "{\"ret\":1}");
		assertEquals(IMClientError.ERROR_LOGIN, login(true));
		fake.stop(0);
	}

	@Test
	public void groupInfoIsSavedForTheOfflineGroupList() throws Exception {
		assertEquals("u1", login(true));
		// On a fresh server the first group made gets gid g1, which the next line asks for.
		ImPeer.post("/v1/group/create.do", new JSONObject().put("uid", "p1").put("gname", "Lobby").put("type", 0));
		assertEquals("p1", ((Group) call(cb -> core.getGroupInfo(map("gid", "g1"), cb))).getOwner());
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, the group list comes from the local store. u1 is not a member,
		// so only the row saved by getGroupInfo is listed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		List<?> groups = (List<?>) call(cb -> core.getGroupList(cb)); // u1 is no member: only the saved row
		assertEquals("Lobby", ((Group) groups.get(0)).getgName());
		assertEquals(1, groups.size());
	}

	@Test
	public void invitesReachTheInviteeAndAreAnswered() throws Exception {
		assertEquals("u1", login(true));
		BlockingQueue<MessageContent> received = new LinkedBlockingQueue<MessageContent>();
		IMClient.getInstance().regMsgListener(received::add);
		String gid = (String) call(cb -> core.createGroup(map("gname", "Lobby", "type", "0"), cb));
		try (ImPeer peer = new ImPeer("p2")) {
			// Type 1 invites the members; p2 gets a push with serviceType 2, cmd 1 and the inviter
			// in its content.
			assertEquals("u1", call(cb -> core.addGroupMember(map("gid", gid, "members", "[\"p2\"]", "type", "1"), cb)));
			JSONObject invite = new JSONObject(peer.next("push").getBody());
			assertEquals(2, invite.getInt("serviceType"));
			assertEquals(1, invite.getInt("cmd"));
			assertEquals(gid, invite.getJSONObject("content").getString("gid"));
			assertEquals("u1", invite.getJSONObject("content").getString("inviter"));
		}
		// This loop tries both answers to an incoming invite. p2 makes a group and adds u1 over
		// HTTP, and the invite reaches u1 through the message listener.
		for (boolean accept : new boolean[] { true, false }) {
			String g = ImPeer.post("/v1/group/create.do", new JSONObject().put("uid", "p2").put("gname", "P")).getString("gid");
			ImPeer.post("/v1/group/add.do", new JSONObject().put("uid", "p2").put("gid", g).put("members", new JSONArray("[\"u1\"]")));
			GroupMsgContent invite = (GroupMsgContent) received.poll(5, TimeUnit.SECONDS);
			assertEquals(g, invite.getGid());
			assertEquals("u1", call(cb -> core.handleGroupRequest(invite, accept, cb)));
			assertEquals(accept, field(g, "members").contains("u1"));
			Cursor row = DatabaseHelper.getInstance().query("local_group_msg_tb", new String[] { "HANDLE_STATUS" },
					"MSG_ID=?", new String[] { invite.getCMsgID() }, null, null, null);
			row.moveToFirst();
			// The saved invite's HANDLE_STATUS is 1 when accepted and 3 when refused.
			assertEquals(accept ? 1 : 3, row.getInt(0));
			row.close();
		}
	}

	@Test
	public void ownerManagesMembersAndRemovesGroups() throws Exception {
		assertEquals("u1", login(true));
		String gid = (String) call(cb -> core.createGroup(map("gname", "Lobby", "type", "0"), cb));
		String other = (String) call(cb -> core.createGroup(map("gname", "Other", "type", "0"), cb));
		for (String uid : new String[] { "p2", "p3" }) {
			// p2 and p3 join by HTTP, so the members become u1, p2, p3 in that order before the
			// kick leaves ["u1","p2"].
			ImPeer.post("/v1/group/join.do", new JSONObject().put("uid", uid).put("gid", gid));
		}
		assertEquals("u1", call(cb -> core.appointGroupManager(managers(gid, "p2"), cb)));
		assertEquals("[\"p2\"]", field(gid, "managers"));
		assertEquals("u1", call(cb -> core.removeGroupManager(managers(gid, "p2"), cb)));
		assertEquals("[]", field(gid, "managers"));
		assertEquals("u1", call(cb -> core.kickGroupMembers(map("gid", gid, "members", "[\"p3\"]"), cb)));
		assertEquals("[\"u1\",\"p2\"]", field(gid, "members"));
		assertEquals("u1", call(cb -> core.transferGroupOwner(map("gid", gid, "owner", "p2"), cb)));
		assertEquals("p2", field(gid, "owner"));
		// After the transfer u1 no longer owns gid, so removing it fails and the server keeps it,
		// while the group u1 still owns can be removed.
		assertEquals(IMClientError.ERROR_REMOVE_GROUP, call(cb -> core.removeGroup(map("gid", gid), cb)));
		assertNotNull(server.group(gid));
		assertEquals(2, ((List<?>) call(cb -> core.getGroupList(cb))).size()); // saved locally
		assertEquals("u1", call(cb -> core.removeGroup(map("gid", other), cb)));
		assertNull(server.group(other));
		// Locally only gid remains once other is removed.
		assertEquals(gid, MessageDatabase.getInstance().getGroups().get(0).getGid());
		assertEquals(1, MessageDatabase.getInstance().getGroups().size());
		// A body that is not JSON makes exitGroup answer ERROR_JSONEXCEPTION.
		HttpServer fake = ImPeer.fake(path -> "busy"); // no JSON
		assertEquals(IMClientError.ERROR_JSONEXCEPTION, call(cb -> core.exitGroup(map("gid", gid), cb)));
		fake.stop(0);
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		assertEquals("u1", login(true));
		// A successful logout answers the uid and leaves u1 offline on the server.
		assertEquals("u1", call(cb -> core.logout(cb, false)));
		assertFalse(server.isOnline("u1"));
	}
}
