/*
 * Stand-in for AndroidBucket's com.wangjie.androidbucket.application.ABApplication (not served by
 * any registry): an Application with the four init hooks that subclasses override and call.
 */
package com.wangjie.androidbucket.application;

import android.app.Application;

public class ABApplication extends Application {

	/** 初始化线程池 */
	protected void initThreadPool() {
	}

	/** 初始化日志 */
	protected void initLogger() {
	}

	/** 初始化图片加载 */
	protected void initImageLoader() {
	}

	/** 初始化崩溃处理 */
	protected void initCrashHandler() {
	}
}
