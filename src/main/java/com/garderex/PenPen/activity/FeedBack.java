/*
 * Feedback record stored in the PPFeedback cloud class; the getters read its content and imageUrl
 * fields.
 */
package com.garderex.PenPen.activity;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 一条意见反馈（PPFeedback 表）：type、content、owner
 */
@AVClassName("PPFeedback")
public class FeedBack extends AVObject {

	public String getContent() {
		return getString("content");
	}

	public String getImageUrl() {
		return getString("imageUrl");
	}
}
