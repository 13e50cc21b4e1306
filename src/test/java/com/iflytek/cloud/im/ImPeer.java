package com.iflytek.cloud.im;

import static org.junit.Assert.assertTrue;

import com.iflytek.cloud.im.core.entity.http.HttpRequest;
import com.iflytek.cloud.im.core.entity.request.RequestPacket;
import com.iflytek.cloud.im.core.service.SessionInfo;
import com.iflytek.cloud.im.core.util.http.HttpHelper;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;

import imserver.ImServer;

import org.json.JSONObject;

/**
 * Test helper: a second IM user on a device of its own, talking to the stand-in server named by
 * the system property im.server: device id, import and login over HTTP, then device_login on a
 * long connection, whose frames the test sends and reads by hand. Reads wait at most 5 s.
 */
public class ImPeer implements AutoCloseable {
	public final String uid;
	public final String did;
	private final Socket socket;
	private final InputStream in;

	public ImPeer(String uid) throws Exception {
		this.uid = uid;
		did = post("/login.do", new JSONObject().put("appid", "peer").put("imei", "")).getString("did");
		post("/v1/user/import.do", new JSONObject().put("uid", uid).put("name", uid));
		post("/v1/IM/register.do", new JSONObject().put("cmd", 1).put("uid", uid).put("did", did).put("force", 2));
		URI server = URI.create(System.getProperty("im.server"));
		socket = new Socket(server.getHost(), server.getPort());
		socket.setSoTimeout(5000);
		in = new BufferedInputStream(socket.getInputStream());
		send("device_login", "");
		if (new JSONObject(next("device_login").getBody()).getInt("ret") != 0) {
			throw new IllegalStateException("device_login refused for " + uid);
		}
	}

	/** A stand-in server on a free port with the app pointed at it, and no session left from a test before. */
	public static ImServer startServer() throws IOException {
		SessionInfo.uid = SessionInfo.deviceId = SessionInfo.sid = SessionInfo.token = null;
		ImServer server = new ImServer(0);
		server.start();
		System.setProperty("im.server", "http://127.0.0.1:" + server.getPort());
		return server;
	}

	/** A scripted HTTP server with the app pointed at it: each POST gets what answer gives for its path. */
	public static HttpServer fake(Function<String, String> answer) throws IOException {
		HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		fake.createContext("/", exchange -> {
			byte[] body = answer.apply(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		fake.start();
		System.setProperty("im.server", "http://127.0.0.1:" + fake.getAddress().getPort());
		return fake;
	}

	/** Waits at most 5 s for the condition; fails without it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** POSTs the JSON body to that path of the server; its JSON answer. */
	public static JSONObject post(String path, JSONObject body) throws Exception {
		return new JSONObject(HttpHelper.execute(HttpRequest.create(path, body.toString())));
	}

	/** Writes one frame with that X-Sub (device_upload, device_logout, ...) and body. */
	public void send(String sub, String body) throws IOException {
		write("X-Sub: " + sub, body);
	}

	/** Acks the pushed message of that seq (X-Msg-Id). */
	public void ack(long seq) throws IOException {
		write("X-Ack-Only: true\r\nX-Ack-Id: " + seq, "");
	}

	/** The next frame with that X-Sub (push, device_upload, ...), skipping others. */
	public RequestPacket next(String sub) throws IOException {
		while (true) {
			RequestPacket packet = RequestPacket.read(in);
			if (packet == null) {
				throw new EOFException("closed by the server");
			}
			if (sub.equals(packet.getSub())) {
				return packet;
			}
		}
	}

	private synchronized void write(String headers, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = "POST / HTTP/1.1\r\nX-Sid: " + did + "\r\n" + headers + "\r\nContent-Length: " + bytes.length
				+ "\r\n\r\n";
		socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().write(bytes);
		socket.getOutputStream().flush();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
