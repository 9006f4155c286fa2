/*
 * A CircleImageView whose only addition maps the topic flag to the parent's setType: 1 for topics,
 * 0 for contacts.
 */
package com.garderex.PenPen.sidebar;

import android.content.Context;
import android.util.AttributeSet;

import com.garderex.PenPen.viewflow.CircleImageView;

/**
 * 侧边栏最近聊天的头像：联系人画成圆形，话题画成圆角方形（上面再叠 "#"）.
 */
public class SidebarIcon extends CircleImageView {

	public SidebarIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsTopicIcon(boolean isTopicIcon) {
		setType(isTopicIcon ? 1 : 0);
	}
}
