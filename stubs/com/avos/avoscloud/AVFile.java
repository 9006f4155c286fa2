// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A file kept by the backend. Saving uploads the bytes; the server then serves them at the http URL
 * that getUrl() returns. A file known only by its URL downloads its bytes from there.
 */
public class AVFile {
	private final String name;
	private String url;
	private byte[] data;

	public AVFile(String name, String url, Map<String, Object> metaData) {
		this.name = name;
		this.url = url;
	}

	/** Reads the local file now; a missing file throws. */
	public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalFilePath) throws IOException {
		AVFile file = new AVFile(name, null, null);
		InputStream in = new FileInputStream(new File(absoluteLocalFilePath));
		try {
			file.data = readAll(in);
		} finally {
			in.close();
		}
		return file;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Null until saved. */
	public String getUrl() {
		return url;
	}

	public void saveInBackground(final SaveCallback saveCallback, final ProgressCallback progressCallback) {
		AVException error = null;
		try {
			url = CloudServer.putFile(name, data);
		} catch (IOException e) {
			error = new AVException(100, "Connection failed: " + e.getMessage());
		}
		final AVException e = error;
		AVOSCloud.post(new Runnable() {
			@Override
			public void run() {
				if (e == null && progressCallback != null) {
					progressCallback.done(100);
				}
				if (saveCallback != null) {
					saveCallback.done(e);
				}
			}
		});
	}

	/** Downloads on a thread of its own, answers on the main thread. */
	public void getDataInBackground(final GetDataCallback callback) {
		new Thread() {
			@Override
			public void run() {
				byte[] bytes = data;
				AVException error = null;
				if (bytes == null) {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
							throw new IOException("HTTP " + connection.getResponseCode());
						}
						InputStream in = connection.getInputStream();
						try {
							bytes = readAll(in);
						} finally {
							in.close();
						}
					} catch (IOException e) {
						error = new AVException(100, "Connection failed: " + e.getMessage());
					}
				}
				final byte[] b = bytes;
				final AVException e = error;
				AVOSCloud.post(new Runnable() {
					@Override
					public void run() {
						callback.done(e == null ? b : null, e);
					}
				});
			}
		}.start();
	}
}
