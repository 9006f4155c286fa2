/*
 * Stand-in for Umeng update's com.umeng.update.UmengUpdateListener (not served by any registry).
 */
package com.umeng.update;

public interface UmengUpdateListener {

	/** updateStatus：0 有更新，1 没有更新，2 非 WiFi，3 超时 */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
