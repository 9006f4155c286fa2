/*
 * Stand-in for the luosimao SMS and voice-code gateway (sms-api.luosimao.com and
 * voice-api.luosimao.com) that activity/SmsCode calls: a loopback HTTPS server on port 443 (the
 * hosts file beside stubs/ points the gateway's names at it; its key and certificate are in
 * stubs/gateway.p12, which the JVM's javax.net.ssl.trustStore also names, so the phone trusts it,
 * password "penpen-gateway"). It accepts the send and voice-verify
 * requests, answers as the gateway does in JSON, and keeps every message, so a run reads the code
 * as the phone would. Not started by the app: tests and the start command call start().
 */
package com.luosimao.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SmsGateway {

	/** 短信 */
	public static final String KIND_SMS = "sms";
	/** 语音验证码 */
	public static final String KIND_VOICE = "voice";

	private static HttpsServer server;
	private static final List<Message> messages = new ArrayList<Message>();

	/** 网关收到的一条消息：短信的 message 是整条短信，语音的 message 是验证码 */
	public static class Message {
		public final String mobile;
		public final String message;
		public final String kind;

		Message(String mobile, String message, String kind) {
			this.mobile = mobile;
			this.message = message;
			this.kind = kind;
		}
	}

	/** 在本机 443 端口启动网关（https）；已经启动时什么也不做 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		char[] password = "penpen-gateway".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		keys.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/v1/http_get/send/json", new Receiver(KIND_SMS, "message"));
		server.createContext("/v1/http_get/verify/json", new Receiver(KIND_VOICE, "code"));
		server.start();
	}

	/** 到现在为止收到的所有消息，按收到的顺序 */
	public static synchronized List<Message> messages() {
		return new ArrayList<Message>(messages);
	}

	/** 发给这个手机号的最后一条消息，没有时为 null */
	public static synchronized Message lastMessage(String mobile) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).mobile.equals(mobile)) {
				return messages.get(i);
			}
		}
		return null;
	}

	private static class Receiver implements HttpHandler {
		private final String kind;
		private final String field;

		Receiver(String kind, String field) {
			this.kind = kind;
			this.field = field;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String mobile = query.get("mobile");
			String text = query.get(field);
			String answer;
			if (mobile == null || text == null) {
				answer = "{\"error\":-40,\"msg\":\"错误的手机号码或内容\"}";
			} else {
				synchronized (SmsGateway.class) {
					messages.add(new Message(mobile, text, kind));
				}
				answer = "{\"error\":0,\"msg\":\"ok\"}";
			}
			byte[] body = answer.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
