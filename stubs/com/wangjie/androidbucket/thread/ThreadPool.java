/*
 * Stand-in for AndroidBucket's com.wangjie.androidbucket.thread.ThreadPool (not served by any
 * registry): the shared worker pool, also used by the ImageLoader stand-in.
 */
package com.wangjie.androidbucket.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

	private static ExecutorService executor;

	/** 建立固定大小的线程池；再次调用时换掉旧的（旧的做完手上的任务后结束） */
	public static void initThreadPool(int threadCount) {
		if (executor != null) {
			executor.shutdown();
		}
		executor = Executors.newFixedThreadPool(threadCount);
	}

	public static void go(Runnable runnable) {
		executor.execute(runnable);
	}
}
