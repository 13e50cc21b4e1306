/*
 * Listens on the loopback address and gives each accepted socket its own daemon thread: a first
 * request for any path other than "/" gets one JSON answer and the socket is closed, while "/"
 * keeps the socket open as a long connection of device_login, device_upload and device_logout
 * frames, answered and pushed to in the same framed form. All users, device ids, sessions, groups,
 * invites, read seqs and message streams exist only in memory. A client first imports its uid and
 * takes a did from /login.do, then binds that did as its sid through register.do with cmd 1; only
 * then does device_login attach the uid to a long connection. Each upload of a chat message is
 * stamped with the sender, a new global seq and the time, stored, and pushed to every live
 * connection of the receiver or of the other group members. syncMsgV3.do later replays stored
 * messages past the seqs the client sends, with group messages paged newest first, 20 to a page.
 */
package imserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the IM server and its device-id endpoint: one plain TCP port on 127.0.0.1 serves
 * the HTTP POST endpoints (one JSON answer, then the socket is closed) and, on path "/", the long
 * connection (HTTP/1.1-shaped frames both ways: device_login, device_upload, device_logout, acks
 * and pushes). Everything lives in memory: users, device ids and sid->uid sessions, groups, and
 * every message with its global seq. Usable in-process from tests or via {@link #main}.
 */
public class ImServer {

    private static final int ERR_PARAM = 30001;
    private static final int ERR_SESSION = 30003;
    private static final int ERR_NO_GROUP = 30004;
    private static final int ERR_NOT_ALLOWED = 30010;
    private static final int ERR_KNOWN_USER = 31014;
    private static final int ERR_ONLINE = 36001;
    /** Messages per group page in syncMsgV3.do. */
    private static final int PAGE = 20;
    private static final int MAX_USERS = 500;
    private static final String VERSION = "1.2.0";

    private final int requestedPort;
    private ServerSocket serverSocket;

    // All state below is guarded by "this".
    private final Map<String, String> users = new HashMap<>();          // uid -> name
    private final Set<String> deviceIds = new HashSet<>();
    private final Map<String, String> sessions = new HashMap<>();       // sid (= did) -> uid
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Set<String>> invites = new HashMap<>();   // gid -> invited uids
    private final Map<String, Map<String, Long>> groupReadSeqs = new HashMap<>(); // gid -> uid -> seq
    private final Map<String, List<JSONObject>> userStreams = new HashMap<>();    // uid -> ImMessages
    private final Map<String, List<JSONObject>> groupStreams = new HashMap<>();   // gid -> ImMessages
    private final List<Conn> conns = new ArrayList<>();
    private long lastSeq;
    private long lastDid;
    private long lastGid;

    public ImServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        ImServer server = new ImServer(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        server.start();
        System.out.println("ImServer listening on 127.0.0.1:" + server.getPort());
        new CountDownLatch(1).await();
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        Thread acceptor = new Thread(this::acceptLoop, "im-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        dropConnections();
    }

    /** Closes every live long connection at once (the clients see an unasked drop). */
    public void dropConnections() {
        List<Conn> dropped;
        synchronized (this) {
            dropped = new ArrayList<>(conns);
            conns.clear();
        }
        for (Conn c : dropped) {
            c.close();
        }
    }

    /** The group's JSON as getinfo.do answers it (without ret), or null when there is no such group. */
    public synchronized JSONObject group(String gid) {
        Group g = groups.get(gid);
        return g == null ? null : g.toJson();
    }

    /** True while the uid has a long connection bound by device_login. */
    public synchronized boolean isOnline(String uid) {
        for (Conn c : conns) {
            if (uid.equals(c.uid)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- sockets

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> serve(s), "im-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Request first = readRequest(in);
            if (first == null) {
                return;
            }
            if ("/".equals(first.path)) {
                longConnection(new Conn(s), in, first);
            } else {
                answerHttp(s.getOutputStream(), first);
            }
        } catch (IOException | RuntimeException e) {
            // the peer went away or sent garbage: drop the socket
        }
    }

    private void answerHttp(OutputStream out, Request req) throws IOException {
        JSONObject answer;
        try {
            JSONObject body = req.body.trim().isEmpty() ? new JSONObject() : new JSONObject(req.body);
            synchronized (this) {
                answer = handleHttp(req.path, body, req.header("x-appid"));
            }
        } catch (JSONException e) {
            answer = ret(ERR_PARAM);
        }
        byte[] bytes = (answer == null ? "{\"ret\":404}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        String head = (answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\n"
                + "Content-Type: application/json;charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private void longConnection(Conn c, InputStream in, Request first) throws IOException {
        synchronized (this) {
            conns.add(c);
        }
        try {
            for (Request frame = first; frame != null; frame = readRequest(in)) {
                if ("true".equalsIgnoreCase(frame.header("x-ack-only"))) {
                    continue;
                }
                String sub = frame.header("x-sub");
                if ("device_login".equals(sub)) {
                    JSONObject answer;
                    synchronized (this) {
                        String uid = sessions.get(frame.header("x-sid"));
                        if (uid != null) {
                            c.uid = uid;
                            c.sid = frame.header("x-sid");
                        }
                        answer = ret(uid != null ? 0 : ERR_SESSION);
                    }
                    c.send("device_login", -1, answer.toString());
                } else if ("device_upload".equals(sub)) {
                    JSONObject answer;
                    synchronized (this) {
                        answer = upload(c, frame.body);
                    }
                    c.send("device_upload", -1, answer.toString());
                } else if ("device_logout".equals(sub)) {
                    synchronized (this) {
                        conns.remove(c);
                    }
                    c.send("device_logout", -1, ret(0).toString());
                    return;
                }
            }
        } finally {
            synchronized (this) {
                conns.remove(c);
            }
            c.close();
        }
    }

    // ---------------------------------------------------------------- long connection: uploads

    /** Handles one device_upload body; called with the lock held. Returns the answer. */
    private JSONObject upload(Conn c, String body) {
        try {
            JSONObject msg = new JSONObject(body);
            Object raw = msg.opt("content");
            JSONObject content = raw instanceof JSONObject ? (JSONObject) raw
                    : raw instanceof String ? new JSONObject((String) raw) : null;
            if (content == null) {
                return ret(ERR_PARAM);
            }
            msg.put("content", content);
            JSONObject answer = ret(0).put("cMsgID", content.optString("cMsgID", ""));
            if (c.uid == null) {
                return answer.put("ret", ERR_SESSION);
            }
            int cmd = msg.optInt("cmd");
            int recvType = content.optInt("recvType");
            long now = System.currentTimeMillis() / 1000;
            if (msg.optInt("serviceType") != 1 || (cmd != 1 && cmd != 3)) {
                return answer.put("ret", ERR_PARAM);
            }
            if (cmd == 1) {
                // chat message: the session decides who sent it
                String to = content.optString("receiver", "");
                if (to.isEmpty()) {
                    return answer.put("ret", ERR_PARAM);
                }
                int denied = recvType == 1 ? memberCheck(to, c.uid) : 0;
                if (denied != 0) {
                    return answer.put("ret", denied);
                }
                long seq = ++lastSeq;
                content.put("sender", c.uid).put("seqID", seq).put("sendTime", now);
                if (recvType == 1) {
                    stream(groupStreams, to).add(msg);
                    for (String member : groups.get(to).members) {
                        if (!member.equals(c.uid)) {
                            push(member, msg);
                        }
                    }
                } else {
                    stream(userStreams, c.uid).add(msg);
                    if (!to.equals(c.uid)) {
                        stream(userStreams, to).add(msg);
                    }
                    push(to, msg);
                }
                return answer.put("seqID", seq).put("sendTime", now);
            }
            // cmd 3, read receipt: content.sender = chat partner (or gid), receiver = the reader
            String partner = content.optString("sender", "");
            long readSeq = content.optLong("seqID");
            if (partner.isEmpty()) {
                return answer.put("ret", ERR_PARAM);
            }
            if (recvType == 1) {
                int denied = memberCheck(partner, c.uid);
                if (denied != 0) {
                    return answer.put("ret", denied);
                }
                Map<String, Long> reads = groupReadSeqs.computeIfAbsent(partner, k -> new HashMap<>());
                reads.merge(c.uid, readSeq, Math::max);
                // nothing is stored, so no new seq: the answer carries the read seq
                return answer.put("seqID", readSeq).put("sendTime", now);
            }
            long seq = ++lastSeq;
            JSONObject notice = new JSONObject()
                    .put("cMsgID", UUID.randomUUID().toString())
                    .put("sender", c.uid)
                    .put("receiver", partner)
                    .put("updateSeqID", readSeq)
                    .put("seqID", seq)
                    .put("sendTime", now)
                    .put("recvType", 0);
            JSONObject noticeMsg = imMessage(4, 1, msg.optString("appid", ""), notice);
            stream(userStreams, partner).add(noticeMsg);
            push(partner, noticeMsg);
            return answer.put("seqID", seq).put("sendTime", now);
        } catch (JSONException e) {
            return ret(ERR_PARAM);
        }
    }

    /** Writes a push frame to every live connection of the uid; called with the lock held. */
    private void push(String uid, JSONObject msg) throws JSONException {
        long seq = msg.getJSONObject("content").getLong("seqID");
        for (Conn c : conns) {
            if (uid.equals(c.uid)) {
                c.send("push", seq, msg.toString());
            }
        }
    }

    // ---------------------------------------------------------------- HTTP endpoints

    /** Answers one HTTP endpoint from the state; null for an unknown path. Lock held. */
    private JSONObject handleHttp(String path, JSONObject b, String appid) throws JSONException {
        String uid = b.optString("uid", "");
        String gid = b.optString("gid", "");
        Group g = groups.get(gid);
        switch (path) {
            case "/login.do": {
                String did = "d" + (++lastDid);
                deviceIds.add(did);
                return ret(0).put("did", did).put("sid", did);
            }
            case "/v1/user/import.do": {
                String name = b.optString("name", "");
                if (uid.isEmpty() || name.isEmpty()) {
                    return ret(ERR_PARAM);
                }
                boolean known = users.containsKey(uid);
                users.put(uid, name);
                return ret(known ? ERR_KNOWN_USER : 0);
            }
            case "/v1/IM/register.do":
                return register(b, uid);
            case "/v1/IM/syncMsgV3.do":
                return sync(b, uid);
            case "/v1/IM/syncSeqIDs.do": {
                JSONObject seqs = new JSONObject();
                for (Group group : groups.values()) {
                    if (group.members.contains(uid)) {
                        Map<String, Long> reads = groupReadSeqs.get(group.gid);
                        Long read = reads == null ? null : reads.get(uid);
                        seqs.put(group.gid, read == null ? 0L : read);
                    }
                }
                return ret(0).put("groupsSeqIDs", seqs);
            }
            case "/v1/group/create.do": {
                String owner = b.optString("owner", uid);
                if (owner.isEmpty()) {
                    return ret(ERR_PARAM);
                }
                Group created = new Group("g" + (++lastGid), b.optString("gname", ""), b.optInt("type"), owner);
                groups.put(created.gid, created);
                return ret(0).put("gid", created.gid);
            }
            case "/v1/group/getinfo.do": {
                if (g == null) {
                    return ret(ERR_NO_GROUP);
                }
                JSONObject answer = g.toJson();
                answer.put("ret", 0);
                return answer;
            }
            case "/v1/group/getlist.do": {
                JSONArray list = new JSONArray();
                for (Group group : groups.values()) {
                    if (group.members.contains(uid)) {
                        list.put(group.toJson());
                    }
                }
                return ret(0).put("groupList", list);
            }
            case "/v1/group/search.do": {
                String condition = b.optString("condition", "");
                if (condition.isEmpty()) {
                    return ret(ERR_PARAM);
                }
                JSONArray list = new JSONArray();
                for (Group group : groups.values()) {
                    if (group.gid.equals(condition) || group.gname.contains(condition)) {
                        list.put(group.toJson());
                    }
                }
                return ret(0).put("groupList", list);
            }
            case "/v1/group/add.do":
            case "/v1/group/join.do":
            case "/v1/group/exit.do":
            case "/v1/group/transfer.do":
            case "/v1/group/remove.do":
            case "/v1/group/kick.do":
            case "/v1/group/appointmgr.do":
            case "/v1/group/revokemgr.do":
            case "/v1/group/verify.do":
                if (uid.isEmpty()) {
                    return ret(ERR_PARAM);
                }
                if (g == null) {
                    return ret(ERR_NO_GROUP);
                }
                return ret(groupOperation(path.substring("/v1/group/".length()), g, uid, b, appid));
            default:
                return null;
        }
    }

    private JSONObject register(JSONObject b, String uid) {
        String did = b.optString("did", "");
        int cmd = b.optInt("cmd");
        if (cmd == 2) {
            if (uid.equals(sessions.get(did))) {
                sessions.remove(did);
            }
            return ret(0);
        }
        if (cmd != 1 || !users.containsKey(uid) || !deviceIds.contains(did)) {
            return ret(ERR_PARAM);
        }
        if (b.optInt("force") != 2) {
            for (Conn c : conns) {
                if (uid.equals(c.uid) && !did.equals(c.sid)) {
                    return ret(ERR_ONLINE);
                }
            }
        }
        sessions.put(did, uid);
        return ret(0);
    }

    private JSONObject sync(JSONObject b, String uid) throws JSONException {
        JSONArray userMsgs = new JSONArray();
        if (b.has("userSeqID")) {
            long after = b.optLong("userSeqID");
            for (JSONObject m : stream(userStreams, uid)) {
                if (seqOf(m) > after) {
                    userMsgs.put(m);
                }
            }
        }
        JSONObject groupsMsgs = new JSONObject();
        JSONObject asked = b.optJSONObject("groupsSeqIDs");
        if (asked != null) {
            for (Iterator<String> it = asked.keys(); it.hasNext(); ) {
                String gid = it.next();
                Group g = groups.get(gid);
                JSONArray pair = asked.optJSONArray(gid);
                if (g == null || !g.members.contains(uid) || pair == null || pair.length() == 0) {
                    continue;
                }
                long local = pair.optLong(0);
                long lowest = pair.length() > 1 ? pair.optLong(1) : 0;
                List<JSONObject> messages = stream(groupStreams, gid);
                JSONArray page = new JSONArray();
                boolean more = false;
                // newest first, strictly between local and lowest
                for (int i = messages.size() - 1; i >= 0; i--) {
                    long seq = seqOf(messages.get(i));
                    if (lowest != 0 && seq >= lowest) {
                        continue;
                    }
                    if (seq <= local) {
                        break;
                    }
                    if (page.length() == PAGE) {
                        more = true;
                        break;
                    }
                    page.put(messages.get(i));
                }
                if (page.length() > 0) {
                    groupsMsgs.put(gid, new JSONObject().put("msgs", page).put("empty", more ? 0 : 1));
                }
            }
        }
        JSONObject response = new JSONObject()
                .put("userMsgs", new JSONObject().put("msgs", userMsgs))
                .put("groupsMsgs", groupsMsgs);
        return ret(0).put("syncResponse", response);
    }

    /** Group rules (contract "Group rules"); returns the ret code. Lock held. */
    private int groupOperation(String op, Group g, String uid, JSONObject b, String appid) throws JSONException {
        boolean isOwner = g.owner.equals(uid);
        boolean isManager = g.managers.contains(uid);
        List<String> targets = strings(b.optJSONArray("members"));
        switch (op) {
            case "add.do": {
                if (!g.members.contains(uid)) {
                    return ERR_NOT_ALLOWED;
                }
                if (targets == null) {
                    return ERR_PARAM;
                }
                for (String invitee : targets) {
                    if (g.members.contains(invitee)) {
                        continue;
                    }
                    invites.computeIfAbsent(g.gid, k -> new HashSet<>()).add(invitee);
                    JSONObject content = new JSONObject()
                            .put("cMsgID", UUID.randomUUID().toString())
                            .put("gid", g.gid)
                            .put("gMsgType", 1)
                            .put("inviter", uid)
                            .put("sender", uid)
                            .put("receiver", invitee)
                            .put("recvType", 0)
                            .put("seqID", ++lastSeq)
                            .put("sendTime", System.currentTimeMillis() / 1000);
                    if (!b.optString("msg", "").isEmpty()) {
                        content.put("msg", b.optString("msg"));
                    }
                    JSONObject msg = imMessage(1, 2, appid == null ? "" : appid, content);
                    stream(userStreams, invitee).add(msg);
                    push(invitee, msg);
                }
                return 0;
            }
            case "join.do":
                g.addMember(uid);
                return 0;
            case "exit.do":
                if (!g.members.contains(uid)) {
                    return ERR_NOT_ALLOWED;
                }
                g.members.remove(uid);
                g.managers.remove(uid);
                // an owner who leaves hands the group to the next member; the last one ends it
                if (isOwner && g.members.isEmpty()) {
                    groups.remove(g.gid);
                } else if (isOwner) {
                    g.owner = g.members.iterator().next();
                }
                return 0;
            case "remove.do":
                if (!isOwner) {
                    return ERR_NOT_ALLOWED;
                }
                groups.remove(g.gid);
                invites.remove(g.gid);
                groupReadSeqs.remove(g.gid);
                groupStreams.remove(g.gid);
                return 0;
            case "transfer.do": {
                String newOwner = b.optString("newowner", "");
                if (!isOwner) {
                    return ERR_NOT_ALLOWED;
                }
                if (!g.members.contains(newOwner)) {
                    return ERR_PARAM;
                }
                g.owner = newOwner;
                g.managers.remove(newOwner);
                return 0;
            }
            case "kick.do":
                if (!isOwner && !isManager) {
                    return ERR_NOT_ALLOWED;
                }
                if (targets == null) {
                    return ERR_PARAM;
                }
                // nobody kicks the owner; a manager kicks ordinary members only
                for (String t : targets) {
                    if (t.equals(g.owner) || (!isOwner && g.managers.contains(t))) {
                        return ERR_NOT_ALLOWED;
                    }
                }
                g.members.removeAll(targets);
                g.managers.removeAll(targets);
                return 0;
            case "appointmgr.do":
            case "revokemgr.do":
                if (!isOwner) {
                    return ERR_NOT_ALLOWED;
                }
                if (targets == null) {
                    return ERR_PARAM;
                }
                if (op.equals("revokemgr.do")) {
                    g.managers.removeAll(targets);
                    return 0;
                }
                for (String t : targets) {
                    if (!g.members.contains(t) || t.equals(g.owner)) {
                        return ERR_PARAM;
                    }
                }
                for (String t : targets) {
                    if (!g.managers.contains(t)) {
                        g.managers.add(t);
                    }
                }
                return 0;
            case "verify.do":
                return verify(g, uid, b, isOwner || isManager);
            default:
                return ERR_PARAM;
        }
    }

    /** type 1: the invitee answers an invite; type 2 (invitee) / 3 (applicant): owner or manager decides. */
    private int verify(Group g, String uid, JSONObject b, boolean admin) {
        int type = b.optInt("type");
        int oper = b.optInt("oper", -1);
        if (oper != 0 && oper != 1) {
            return ERR_PARAM;
        }
        if (type == 1) {
            Set<String> invited = invites.get(g.gid);
            if (invited == null || !invited.remove(uid)) {
                return ERR_NOT_ALLOWED;
            }
            if (oper == 0) {
                g.addMember(uid);
            }
            return 0;
        }
        if (type != 2 && type != 3) {
            return ERR_PARAM;
        }
        String who = b.optString(type == 2 ? "invitee" : "applicant", "");
        if (who.isEmpty()) {
            return ERR_PARAM;
        }
        if (!admin) {
            return ERR_NOT_ALLOWED;
        }
        if (oper == 0) {
            g.addMember(who);
        }
        return 0;
    }

    // ---------------------------------------------------------------- helpers

    /** 0 when the gid is a group and uid one of its members, else the error code. */
    private int memberCheck(String gid, String uid) {
        Group g = groups.get(gid);
        return g == null ? ERR_NO_GROUP : g.members.contains(uid) ? 0 : ERR_NOT_ALLOWED;
    }

    private static List<JSONObject> stream(Map<String, List<JSONObject>> streams, String key) {
        return streams.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static long seqOf(JSONObject msg) {
        return msg.optJSONObject("content").optLong("seqID");
    }

    private static JSONObject imMessage(int cmd, int serviceType, String appid, JSONObject content)
            throws JSONException {
        return new JSONObject().put("cmd", cmd).put("serviceType", serviceType).put("version", VERSION)
                .put("appid", appid).put("deviceType", 0).put("content", content);
    }

    private static JSONObject ret(int code) {
        try {
            return new JSONObject().put("ret", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> strings(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /** Reads one HTTP/1.1-shaped request; null on a clean end of stream before it starts. */
    private static Request readRequest(InputStream in) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                return null;
            }
        } while (line.isEmpty());
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        Request r = new Request();
        r.path = URI.create(parts[1]).getPath();
        while (!(line = nextLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        byte[] body;
        if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(nextLine(in).split(";")[0].trim(), 16)) > 0) {
                all.write(readExactly(in, size));
                nextLine(in);
            }
            while (!nextLine(in).isEmpty()) {
                // trailers
            }
            body = all.toByteArray();
        } else {
            String length = r.header("content-length");
            body = readExactly(in, length == null ? 0 : Integer.parseInt(length));
        }
        r.body = new String(body, StandardCharsets.UTF_8);
        return r;
    }

    private static byte[] readExactly(InputStream in, int n) throws IOException {
        byte[] bytes = in.readNBytes(n);
        if (bytes.length != n) {
            throw new EOFException();
        }
        return bytes;
    }

    /** Like readLine, but the end of stream is an EOFException (inside a request). */
    private static String nextLine(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            throw new EOFException();
        }
        return line;
    }

    /** A line without its CR LF; null at end of stream before any byte; EOFException inside a line. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                if (line.size() == 0) {
                    return null;
                }
                throw new EOFException();
            }
            line.write(c);
        }
        String s = line.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static final class Request {
        String path;
        final Map<String, String> headers = new HashMap<>();
        String body;

        String header(String lowerCaseName) {
            return headers.get(lowerCaseName);
        }
    }

    /** One long connection; uid and sid are set by device_login (under the server lock). */
    private static final class Conn {
        final Socket socket;
        String uid;
        String sid;

        Conn(Socket socket) {
            this.socket = socket;
        }

        /** Writes one frame; a failed write closes the socket, and its reader then cleans up. */
        synchronized void send(String sub, long msgId, String body) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 200 OK\r\nX-Sub: " + sub + "\r\n"
                    + (msgId >= 0 ? "X-Msg-Id: " + msgId + "\r\n" : "")
                    + "Content-Length: " + bytes.length + "\r\n\r\n";
            try {
                OutputStream out = socket.getOutputStream();
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class Group {
        final String gid;
        final String gname;
        final int type;
        String owner;
        final List<String> members = new ArrayList<>();
        final List<String> managers = new ArrayList<>();

        Group(String gid, String gname, int type, String owner) {
            this.gid = gid;
            this.gname = gname;
            this.type = type;
            this.owner = owner;
            members.add(owner);
        }

        void addMember(String uid) {
            if (!members.contains(uid)) {
                members.add(uid);
            }
        }

        JSONObject toJson() {
            try {
                return new JSONObject().put("gid", gid).put("gname", gname).put("type", type)
                        .put("owner", owner).put("members", new JSONArray(members))
                        .put("managers", new JSONArray(managers)).put("maxusers", MAX_USERS)
                        .put("announcement", "").put("describe", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
