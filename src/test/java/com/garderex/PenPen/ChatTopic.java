/*
 * One test chats in a topic from the member's and the owner's side. The member has an avatar, and
 * the topic's update time is pushed two days back. A text and a bird sent to the topic must reach
 * the member and bring the topic's update time to within the last minute. A member's message is
 * drawn as a bubble with her name and avatar. Switching to a friend from the friends page sends
 * the kept "重复" button's message to the friend, and the member's inbox stays at two.
 */
package com.garderex.PenPen;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.ServiceAge;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.manager.GroupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;


import static com.garderex.PenPen.AppRun.withText;
import static com.garderex.PenPen.ChatRun.*;
import static org.junit.Assert.*;

/** Chat in a topic. */
@RunWith(RobolectricTestRunner.class)
public class ChatTopic {

    @Test
    public void chatsWithTheMembersOfATopic() throws Exception {
        phone();
        final String memberId = AppRun.account("13900000202", "小红");
        String friendId = AppRun.account("13900000203", "小明");
        String myId = AppRun.account("13900000201", "我");
        AppRun.follow(myId, friendId);
        // 小红有头像；话题两天前更新过
        AppRun.avatar(memberId, 60, Color.BLACK);
        final String topicId = topic("周末爬山", memberId, myId).getObjectId();
        // The topic's update time is moved back 2 × 24 × 3600 × 1000 = 172,800,000 ms, so an
        // update after sending is visible.
        ServiceAge.updatedAgo("AVOSRealtimeGroups", topicId, 2 * 24 * 3600 * 1000L);
        List<PpMessage> memberGot = inbox(memberId);
        List<PpMessage> friendGot = inbox(friendId);
        MainActivity main = launch("13900000201");
        pick(main, "周末爬山");
        AppRun.idle();
        assertEquals("周末爬山", chatName(main));
        // The topic was saved with two members, the member and this user, giving "(2人)".
        assertEquals("(2人)", ((TextView) main.findViewById(R.id.groupCountText)).getText().toString());

        // 发给话题的成员；两天没更新的话题随之更新
        withText(main.findViewById(R.id.viewflow), "文字").performClick();
        ((EditText) main.findViewById(R.id.inputEditText)).setText("几点出发");
        main.findViewById(R.id.inputEditTextBtn).performClick();
        assertEquals("几点出发", nth(memberGot, 1).getContent().getText());
        View again = withText(main.findViewById(R.id.chat_layout), "重复");
        ((ViewGroup) again.getParent()).getChildAt(0).performClick();
        assertEquals("bird", nth(memberGot, 2).getType());
        // Sending to the topic must also update it: the stored update time has to fall within the
        // last 60 seconds.
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Long age = System.currentTimeMillis()
                        - AVQuery.getQuery("AVOSRealtimeGroups").get(topicId).getUpdatedAt().getTime();
                return age < 60000;
            }
        });

        // 成员的消息带着她的名字和头像（飞过的是这个气泡画成的图）
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return GroupManager.getInstance().getGroupUser(memberId) != null;
            }
        });
        say(memberId, topicId, text("八点").payload(), true);
        flying("text", false);
        // The bubble is read from the activity's private chatTextInLayout field by reflection,
        // because the flying view is an image drawn from it.
        Field drawn = MainActivity.class.getDeclaredField("chatTextInLayout");
        drawn.setAccessible(true);
        View bubble = (View) drawn.get(main);
        assertEquals("八点", ((TextView) bubble.findViewById(R.id.textMessage)).getText().toString());
        assertEquals("小红", ((TextView) bubble.findViewById(R.id.chatName)).getText().toString());
        ImageView icon = (ImageView) bubble.findViewById(R.id.chatIcon);
        // assertSame checks that the icon shows the very bitmap object loaded for the member.
        assertSame(GroupManager.getInstance().getGroupUser(memberId).bitmap, ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // 从好友页换到小明，"重复"发给小明
        chatFromFriendsPage(main, "小明");
        assertEquals("小明", chatName(main));
        // The "重复" view kept from the topic chat now sends to the friend. The member still has
        // only her two messages.
        again.performClick();
        assertEquals("bird", nth(friendGot, 1).getType());
        assertEquals(2, memberGot.size());
    }
}
