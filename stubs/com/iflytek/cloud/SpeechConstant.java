/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechConstant (not served by any registry):
 * the parameter keys of the recognizer.
 */
package com.iflytek.cloud;

public class SpeechConstant {

	/** 领域，听写为 "iat" */
	public static final String DOMAIN = "domain";

	/** 语言，中文为 "zh_cn" */
	public static final String LANGUAGE = "language";

	/** 方言："mandarin" 普通话，"cantonese" 粤语，"lmz" 四川话 */
	public static final String ACCENT = "accent";
}
