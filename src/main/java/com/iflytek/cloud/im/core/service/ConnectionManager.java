package com.iflytek.cloud.im.core.service;

import android.content.Context;

import com.iflytek.cloud.im.IMClientError;
import com.iflytek.cloud.im.core.entity.RequestBuilder;
import com.iflytek.cloud.im.core.entity.http.HttpRequest;
import com.iflytek.cloud.im.core.entity.request.RequestPacket;
import com.iflytek.cloud.im.core.util.LogDebug;
import com.iflytek.cloud.im.core.util.NetworkUtil;
import com.iflytek.cloud.im.entity.msg.ImMessage;
import com.iflytek.cloud.im.entity.msg.MessageContent;
import com.iflytek.cloud.im.listener.ResultCallback;
import com.iflytek.cloud.im.listener.SendMessageCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one long connection to the IM server: device login, message upload with a timeout, acks,
 * device logout, and reconnecting every second after a drop nobody asked for. A reader thread
 * matches upload answers by cMsgID and hands push frames to the client.
 * The address is messaging.example:444 over TLS, or the system property im.server when set.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int ANSWER_TIMEOUT = 10000;
    private static final long RECONNECT_INTERVAL = 1000;

    private static ConnectionManager instance;

    private final Context context;
    private final BaseClientCore client;
    /** Serializes connect and reconnect attempts. */
    private final Object connectLock = new Object();
    private final ScheduledExecutorService timer;
    /** Uploads waiting for their answer, by cMsgID. */
    private final Map<String, PendingSend> inFlight = new ConcurrentHashMap<String, PendingSend>();

    private volatile Link link;
    /** True once close or logout was asked for; a drop then is not reconnected. */
    private volatile boolean closed = true;
    private volatile CountDownLatch logoutAnswer;
    private Thread reconnectThread;

    private ConnectionManager(Context context, BaseClientCore client) {
        this.context = context;
        this.client = client;
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "im-send-timeout");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * A new init closes the connection of the previous instance.
     */
    public static synchronized void init(Context context, BaseClientCore client) {
        if (instance != null) {
            instance.close();
            instance.timer.shutdownNow();
        }
        instance = new ConnectionManager(context, client);
    }

    public static synchronized ConnectionManager getInstance() {
        return instance;
    }

    /**
     * The session id the connection logs in and acks with (kept in SessionInfo.sid).
     */
    public void setSid(String sid) {
        SessionInfo.sid = sid;
    }

    /**
     * Blocking: opens the connection, sends device_login and waits for its answer. ret 0 starts
     * the reader and reports SessionInfo.uid; another ret reports ERROR_LOGIN; an IO failure
     * ERROR_NETWORK. An earlier connection is closed first.
     */
    public void connect(ResultCallback<String> callback) {
        int error = 0;
        synchronized (connectLock) {
            closed = false;
            stopReconnect();
            dropLink();
            try {
                Link l = login();
                if (l == null) {
                    error = IMClientError.ERROR_LOGIN;
                } else {
                    startReader(l);
                }
            } catch (IOException e) {
                LogDebug.e(TAG, "connect failed", e);
                error = IMClientError.ERROR_NETWORK;
            }
        }
        if (error == 0) {
            SessionInfo.reportResult(callback, SessionInfo.uid);
        } else {
            SessionInfo.reportError(callback, error);
        }
    }

    /**
     * Writes the upload frame. The answer with the content's cMsgID stores seq and send time
     * (state 2) and reports the send time; an answer with ret != 0 stores state 0 and reports that
     * ret; no answer within timeout ms, a failed write or no connection store state 0 and report
     * ERROR_NETWORK. Each way removes the message from SessionInfo's pending lists first.
     */
    public void sendMessage(ImMessage msg, HttpRequest request, long timeout, MessageContent content,
                            SendMessageCallback<String> callback) {
        final String id = content.getCMsgID();
        final PendingSend pending = new PendingSend(msg, id, callback);
        Link l = link;
        if (l == null) {
            LogDebug.w(TAG, "sendMessage: not connected, " + id);
            failSend(pending, IMClientError.ERROR_NETWORK);
            return;
        }
        inFlight.put(id, pending);
        pending.timeout = timer.schedule(new Runnable() {
            @Override
            public void run() {
                if (inFlight.remove(id, pending)) {
                    LogDebug.w(TAG, "sendMessage: no answer in time, " + id);
                    failSend(pending, IMClientError.ERROR_NETWORK);
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
        try {
            l.write(request);
        } catch (IOException e) {
            LogDebug.e(TAG, "sendMessage: write failed", e);
            if (inFlight.remove(id, pending)) {
                pending.cancelTimeout();
                failSend(pending, IMClientError.ERROR_NETWORK);
            }
            // The reader sees the closed socket and handles the drop.
            l.close();
        }
    }

    /**
     * Acks a pushed message by its seq; nothing when not connected.
     */
    public void sendAck(long seq) {
        Link l = link;
        if (l == null) {
            LogDebug.w(TAG, "sendAck: not connected, seq " + seq);
            return;
        }
        try {
            l.write(RequestBuilder.buildMsgAckRequest(seq, SessionInfo.sid));
        } catch (IOException e) {
            LogDebug.e(TAG, "sendAck failed", e);
            l.close();
        }
    }

    /**
     * Blocking: sends device_logout, waits for its answer (at most ANSWER_TIMEOUT ms), closes the
     * connection for good and reports SessionInfo.uid. The account is already logged out over
     * HTTP, so a missing answer is only logged.
     */
    public void logout(ResultCallback<String> callback) {
        closed = true;
        stopReconnect();
        Link l = link;
        if (l != null) {
            CountDownLatch latch = new CountDownLatch(1);
            logoutAnswer = latch;
            try {
                l.write(RequestBuilder.buildDeviceLogoutRequest());
                if (!latch.await(ANSWER_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    LogDebug.w(TAG, "logout: no answer in time");
                }
            } catch (IOException e) {
                LogDebug.e(TAG, "logout: write failed", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            logoutAnswer = null;
        }
        close();
        SessionInfo.reportResult(callback, SessionInfo.uid);
    }

    /**
     * Closes the connection without reconnecting. Uploads in flight still end by their timeout.
     */
    public void close() {
        closed = true;
        stopReconnect();
        dropLink();
    }

    /**
     * Cancels the upload timeouts and the reconnect loop; the connection itself stays.
     */
    public void stopTasks() {
        for (PendingSend pending : inFlight.values()) {
            pending.cancelTimeout();
        }
        stopReconnect();
    }

    /**
     * Opens a socket and logs in; the logged-in link, or null when the server refused.
     */
    private Link login() throws IOException {
        Link l = new Link(openSocket());
        try {
            l.socket.setSoTimeout(ANSWER_TIMEOUT);
            l.write(RequestBuilder.buildDeviceLoginRequest());
            while (true) {
                RequestPacket packet = RequestPacket.read(l.in);
                if (packet == null) {
                    throw new EOFException("closed before the device_login answer");
                }
                if (!"device_login".equals(packet.getSub())) {
                    // A push may come between binding and the answer; it is handled once the
                    // reader runs.
                    l.early.add(packet);
                    continue;
                }
                int ret = retOf(packet);
                if (ret != 0) {
                    LogDebug.w(TAG, "device_login refused, ret " + ret);
                    l.close();
                    return null;
                }
                l.socket.setSoTimeout(0);
                return l;
            }
        } catch (IOException e) {
            l.close();
            throw e;
        }
    }

    private Socket openSocket() throws IOException {
        String host = "messaging.example";
        int port = 444;
        boolean tls = true;
        String server = System.getProperty("im.server");
        if (server != null && server.trim().length() > 0) {
            URI uri = URI.create(server.trim());
            tls = "https".equalsIgnoreCase(uri.getScheme());
            host = uri.getHost();
            port = uri.getPort() != -1 ? uri.getPort() : (tls ? 443 : 80);
        }
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            if (!tls) {
                return plain;
            }
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, host, port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            return ssl;
        } catch (IOException e) {
            plain.close();
            throw e;
        }
    }

    private void startReader(final Link l) {
        link = l;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(l);
            }
        }, "im-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop(Link l) {
        IOException error;
        try {
            for (RequestPacket packet : l.early) {
                dispatch(packet);
            }
            l.early.clear();
            RequestPacket packet;
            while ((packet = RequestPacket.read(l.in)) != null) {
                dispatch(packet);
            }
            error = new EOFException("closed by the server");
        } catch (IOException e) {
            error = e;
        }
        l.close();
        CountDownLatch latch = logoutAnswer;
        if (latch != null) {
            latch.countDown();
        }
        onDrop(l, error);
    }

    private void dispatch(RequestPacket packet) {
        String sub = packet.getSub();
        if ("push".equals(sub)) {
            try {
                client.onPacket(packet);
            } catch (RuntimeException e) {
                LogDebug.e(TAG, "onPacket failed", e);
            }
        } else if ("device_upload".equals(sub)) {
            onUploadAnswer(packet);
        } else if ("device_logout".equals(sub)) {
            CountDownLatch latch = logoutAnswer;
            if (latch != null) {
                latch.countDown();
            }
        } else {
            LogDebug.d(TAG, "ignored frame " + sub);
        }
    }

    private void onUploadAnswer(RequestPacket packet) {
        JSONObject answer;
        try {
            answer = new JSONObject(packet.getBody());
        } catch (JSONException e) {
            LogDebug.e(TAG, "bad upload answer: " + packet.getBody());
            return;
        }
        String id = answer.optString("cMsgID", null);
        PendingSend pending = id == null ? null : inFlight.remove(id);
        if (pending == null) {
            // Already timed out or failed by a drop.
            LogDebug.w(TAG, "upload answer without a waiting message: " + id);
            return;
        }
        pending.cancelTimeout();
        int ret = answer.optInt("ret", -1);
        if (ret != 0) {
            LogDebug.w(TAG, "upload refused, ret " + ret + ", " + id);
            failSend(pending, ret);
            return;
        }
        long sendTime = answer.optLong("sendTime");
        SessionInfo.pendingMessages.remove(pending.msg);
        SessionInfo.pendingCallbacks.remove(id);
        MessageDatabase.getInstance().updateSeqAndTime(id, answer.optLong("seqID"), sendTime, 2);
        SessionInfo.reportSent(pending.callback, id, sendTime);
    }

    private void failSend(PendingSend pending, int errorCode) {
        SessionInfo.pendingMessages.remove(pending.msg);
        SessionInfo.pendingCallbacks.remove(pending.id);
        MessageDatabase.getInstance().updateMessageState(pending.id, 0);
        SessionInfo.reportError(pending.callback, errorCode, pending.id);
    }

    /**
     * The reader of l ended. Unless l was replaced or closed on purpose: uploads in flight get
     * state 0 (their callbacks are failed by the client's onNetworkError), then reconnecting starts.
     */
    private void onDrop(Link l, IOException error) {
        synchronized (this) {
            if (link != l) {
                return;
            }
            link = null;
        }
        if (closed) {
            return;
        }
        LogDebug.w(TAG, "connection dropped: " + error);
        for (Map.Entry<String, PendingSend> entry : inFlight.entrySet()) {
            if (inFlight.remove(entry.getKey(), entry.getValue())) {
                entry.getValue().cancelTimeout();
                MessageDatabase.getInstance().updateMessageState(entry.getKey(), 0);
            }
        }
        client.onNetworkError(error);
        startReconnect();
    }

    private synchronized void dropLink() {
        Link l = link;
        link = null;
        if (l != null) {
            l.close();
        }
    }

    private synchronized void startReconnect() {
        if (reconnectThread != null && reconnectThread.isAlive()) {
            return;
        }
        reconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                reconnectLoop();
            }
        }, "im-reconnect");
        reconnectThread.setDaemon(true);
        reconnectThread.start();
    }

    private synchronized void stopReconnect() {
        if (reconnectThread != null) {
            reconnectThread.interrupt();
            reconnectThread = null;
        }
    }

    /**
     * Tries every RECONNECT_INTERVAL ms while not closed. Logged in -> client.onReconnected();
     * refused -> closed and client.onConnectionClosed().
     */
    private void reconnectLoop() {
        Thread self = Thread.currentThread();
        while (true) {
            try {
                Thread.sleep(RECONNECT_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            boolean refused = false;
            synchronized (connectLock) {
                if (closed || self.isInterrupted() || link != null) {
                    return;
                }
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    continue;
                }
                try {
                    Link l = login();
                    if (l == null) {
                        closed = true;
                        refused = true;
                    } else if (closed || self.isInterrupted()) {
                        // Closed while this attempt ran.
                        l.close();
                        return;
                    } else {
                        startReader(l);
                    }
                } catch (IOException e) {
                    LogDebug.d(TAG, "reconnect failed: " + e);
                    continue;
                }
            }
            if (refused) {
                client.onConnectionClosed();
            } else {
                LogDebug.i(TAG, "reconnected");
                client.onReconnected();
            }
            return;
        }
    }

    private static int retOf(RequestPacket packet) {
        try {
            return new JSONObject(packet.getBody()).optInt("ret", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * One open socket with its streams; writes are whole frames, one at a time.
     */
    private static class Link {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        final List<RequestPacket> early = new ArrayList<RequestPacket>();

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        /**
         * "POST url HTTP/1.1", the request's headers in order, Content-Length unless the request
         * has one, an empty line, the UTF-8 body.
         */
        synchronized void write(HttpRequest request) throws IOException {
            byte[] body = request.getBody() == null ? new byte[0] : request.getBody().getBytes(UTF8);
            StringBuilder head = new StringBuilder();
            head.append("POST ").append(request.getUrl()).append(" HTTP/1.1\r\n");
            boolean hasLength = false;
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if ("content-length".equalsIgnoreCase(header.getKey())) {
                    hasLength = true;
                }
                String value = header.getValue() == null ? "" : header.getValue();
                head.append(header.getKey()).append(": ").append(value).append("\r\n");
            }
            if (!hasLength) {
                head.append("Content-Length: ").append(body.length).append("\r\n");
            }
            head.append("\r\n");
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(head.toString().getBytes(UTF8));
            frame.write(body);
            out.write(frame.toByteArray());
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                LogDebug.d(TAG, "close: " + e);
            }
        }
    }

    /**
     * An upload waiting for its answer.
     */
    private static class PendingSend {
        final ImMessage msg;
        final String id;
        final SendMessageCallback<String> callback;
        volatile ScheduledFuture<?> timeout;

        PendingSend(ImMessage msg, String id, SendMessageCallback<String> callback) {
            this.msg = msg;
            this.id = id;
            this.callback = callback;
        }

        void cancelTimeout() {
            ScheduledFuture<?> f = timeout;
            if (f != null) {
                f.cancel(false);
            }
        }
    }
}
