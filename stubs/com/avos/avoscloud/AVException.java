// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

/** A failure reported by the backend, with the SDK's error code (e.g. 101 object not found, 137 duplicate value). */
public class AVException extends Exception {
	private final int code;

	AVException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
