/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechError (not served by any registry).
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

	private int errorCode;

	SpeechError(int errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
	}

	/** 错误描述，withCode 为 true 时带上错误码 */
	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() + "（错误码：" + errorCode + "）" : getMessage();
	}
}
