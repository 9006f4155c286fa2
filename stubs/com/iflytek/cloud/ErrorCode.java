/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.ErrorCode (not served by any registry).
 */
package com.iflytek.cloud;

public class ErrorCode {

	public static final int SUCCESS = 0;
}
