/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.RecognizerResult (not served by any registry).
 */
package com.iflytek.cloud;

public class RecognizerResult {

	private String resultString;

	RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
