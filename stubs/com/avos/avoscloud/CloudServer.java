// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend itself, in process and shared by every client in the JVM: tables of rows kept in
 * memory (class name -> objectId -> row), and uploaded files served back over http by a loopback
 * server. Clients only ever get copies of rows.
 */
class CloudServer {
	private static final Map<String, Map<String, Row>> tables = new HashMap<String, Map<String, Row>>();
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static long sequence;
	// ids shown to people for topics, given by the server to each new AVOSRealtimeGroups row
	private static int visibleSequence = 10000;
	private static String fileBaseUrl;
	// the phone has no network (set by tests): saves, queries and unfollows fail with code 100
	static boolean offline;

	/** One row: the server-kept fields and the data. Pointers are stored as Pointer. */
	static class Row {
		String objectId;
		Date createdAt;
		Date updatedAt;
		Map<String, Object> data = new HashMap<String, Object>();

		Object value(String key) {
			if ("objectId".equals(key)) {
				return objectId;
			} else if ("createdAt".equals(key)) {
				return createdAt;
			} else if ("updatedAt".equals(key)) {
				return updatedAt;
			}
			return data.get(key);
		}
	}

	static class Pointer {
		final String className;
		final String objectId;

		Pointer(String className, String objectId) {
			this.className = className;
			this.objectId = objectId;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Pointer && className.equals(((Pointer) o).className)
					&& String.valueOf(objectId).equals(String.valueOf(((Pointer) o).objectId));
		}

		@Override
		public int hashCode() {
			return String.valueOf(objectId).hashCode();
		}

		@Override
		public String toString() {
			return className + ":" + objectId;
		}
	}

	/** A client value as the server keeps it: objects become pointers, arrays lists, dates copies. */
	static Object norm(Object value) {
		if (value instanceof AVObject) {
			return new Pointer(((AVObject) value).className, ((AVObject) value).getObjectId());
		} else if (value instanceof Object[]) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (Object[]) value) {
				list.add(norm(o));
			}
			return list;
		} else if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (Collection<?>) value) {
				list.add(norm(o));
			}
			return list;
		} else if (value instanceof Date) {
			return new Date(((Date) value).getTime());
		}
		return value;
	}

	private static Map<String, Row> table(String className) {
		Map<String, Row> table = tables.get(className);
		if (table == null) {
			table = new LinkedHashMap<String, Row>();
			tables.put(className, table);
		}
		return table;
	}

	private static Row copy(String className, Row row) {
		Row copy = new Row();
		copy.objectId = row.objectId;
		copy.createdAt = new Date(row.createdAt.getTime());
		copy.updatedAt = new Date(row.updatedAt.getTime());
		for (Map.Entry<String, Object> entry : row.data.entrySet()) {
			copy.data.put(entry.getKey(), norm(entry.getValue()));
		}
		if ("_User".equals(className)) {
			copy.data.remove("password");
		}
		return copy;
	}

	private static String newId() {
		return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++sequence);
	}

	static void online() throws AVException {
		if (offline) {
			throw new AVException(100, "The network is unreachable.");
		}
	}

	/** Creates (objectId null) or updates a row: sets the given keys, then applies the array operations. */
	static synchronized Row save(String className, String objectId, Map<String, Object> sets,
			Map<String, List<AVObject.Op>> ops) throws AVException {
		online();
		// No ACL is stored or checked here, so any client can update or read any row, unlike the
		// service, which applies each row's ACL.
		Row row = objectId == null ? new Row() : table(className).get(objectId);
		if (row == null) {
			throw new AVException(101, "Object not found.");
		}
		Map<String, Object> data = new HashMap<String, Object>(row.data);
		for (Map.Entry<String, Object> entry : sets.entrySet()) {
			data.put(entry.getKey(), norm(entry.getValue()));
		}
		for (Map.Entry<String, List<AVObject.Op>> entry : ops.entrySet()) {
			for (AVObject.Op op : entry.getValue()) {
				Object old = data.get(entry.getKey());
				List<Object> list = old instanceof List ? new ArrayList<Object>((List<?>) old) : new ArrayList<Object>();
				if (op.add) {
					list.addAll((List<?>) norm(op.values));
				} else {
					list.removeAll((List<?>) norm(op.values));
				}
				data.put(entry.getKey(), list);
			}
		}
		if ("_User".equals(className) && data.get("username") != null) {
			for (Row other : table(className).values()) {
				if (other != row && data.get("username").equals(other.data.get("username"))) {
					throw new AVException(202, "Username has already been taken.");
				}
			}
		}
		if ("AVOSRealtimeGroups".equals(className) && !data.containsKey("visibleId")) {
			data.put("visibleId", ++visibleSequence);
		}
		row.data = data;
		row.updatedAt = new Date();
		if (row.objectId == null) {
			row.objectId = newId();
			row.createdAt = row.updatedAt;
			table(className).put(row.objectId, row);
		}
		AVOSCloud.log("save " + className + " " + row.objectId + " " + data.keySet());
		return copy(className, row);
	}

	static synchronized Row get(String className, String objectId) {
		Row row = table(className).get(objectId);
		return row == null ? null : copy(className, row);
	}

	static synchronized List<Row> rows(String className) {
		List<Row> rows = new ArrayList<Row>();
		for (Row row : table(className).values()) {
			rows.add(copy(className, row));
		}
		return rows;
	}

	static synchronized Row logIn(String username, String password) throws AVException {
		for (Row row : table("_User").values()) {
			if (username != null && username.equals(row.data.get("username"))) {
				if (password == null || !password.equals(row.data.get("password"))) {
					throw new AVException(210, "The username and password mismatch.");
				}
				return copy("_User", row);
			}
		}
		throw new AVException(211, "Could not find user.");
	}

	/** The follow graph: one _Followee row per (user, followee). */
	static synchronized Row follow(String userId, String followeeId) throws AVException {
		if (table("_User").get(followeeId) == null) {
			throw new AVException(101, "Object not found.");
		}
		Pointer user = new Pointer("_User", userId);
		Pointer followee = new Pointer("_User", followeeId);
		for (Row row : table("_Followee").values()) {
			if (user.equals(row.data.get("user")) && followee.equals(row.data.get("followee"))) {
				throw new AVException(137, "A unique field was given a value that is already taken.");
			}
		}
		Map<String, Object> sets = new HashMap<String, Object>();
		sets.put("user", user);
		sets.put("followee", followee);
		return save("_Followee", null, sets, new HashMap<String, List<AVObject.Op>>());
	}

	static synchronized void unfollow(String userId, String followeeId) throws AVException {
		online();
		Pointer user = new Pointer("_User", userId);
		Pointer followee = new Pointer("_User", followeeId);
		List<String> ids = new ArrayList<String>();
		for (Row row : table("_Followee").values()) {
			if (user.equals(row.data.get("user")) && followee.equals(row.data.get("followee"))) {
				ids.add(row.objectId);
			}
		}
		table("_Followee").keySet().removeAll(ids);
	}

	/** Keeps the bytes and returns their public http URL. */
	static synchronized String putFile(String name, byte[] data) throws IOException {
		if (fileBaseUrl == null) {
			startFileServer();
		}
		String id = newId();
		files.put(id, data);
		// The URL points at the loopback server below, so only this machine can fetch it; the
		// service returns a URL on its own file storage.
		return fileBaseUrl + id + "/" + URLEncoder.encode(name == null ? "file" : name, "UTF-8");
	}

	private static void startFileServer() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		final HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// path: /files/<id>/<name>
				String[] parts = exchange.getRequestURI().getPath().split("/");
				byte[] data;
				synchronized (CloudServer.class) {
					data = parts.length > 2 ? files.get(parts[2]) : null;
				}
				if (data == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, data.length);
					OutputStream out = exchange.getResponseBody();
					out.write(data);
					out.close();
				}
				exchange.close();
			}
		});
		// Started from a daemon thread, so the server's own thread is a daemon and never keeps the JVM alive.
		Thread starter = new Thread() {
			@Override
			public void run() {
				server.start();
			}
		};
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		fileBaseUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/files/";
		AVOSCloud.log("file server at " + fileBaseUrl);
	}
}
