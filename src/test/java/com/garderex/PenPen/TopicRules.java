/*
 * Checks PpGroup rules against topics saved through TopicRun and read back by id, as another phone
 * would see them. The first test ages a topic's updatedAt and checks its life and pass time. It
 * also checks that saving a topic updated under a day ago neither calls back nor changes
 * updatedAt. The second test switches the logged-in account on one topic, showing that top and
 * silent are kept per user and that join and quit change the member count.
 */
package com.garderex.PenPen;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the topic screens rest on: a topic's life and pass time, top and silent per user, member counts. */
@RunWith(RobolectricTestRunner.class)
public class TopicRules {

    /** The topic as a member's phone reads it from the service. */
    static PpGroup read(AVObject topic) throws Exception {
        // Reads a fresh copy by object id, so the result reflects what the service stored rather
        // than the local object.
        return new PpGroup(AVQuery.getQuery("AVOSRealtimeGroups").get(topic.getObjectId()));
    }

    /**
     * A one-member topic owned by "u", whose updatedAt is then set hours in the past.
     */
    static PpGroup aged(long hours) throws Exception {
        AVObject topic = TopicRun.topic("话题", true, 30, 120, "u");
        TopicRun.age(topic, hours);
        return read(topic);
    }

    @Test
    public void lifeCountsWholeDaysLeftOfTheWeekAndAMessageRenewsItOnlyAfterADay() throws Exception {
        // 25 hours is one whole day gone, leaving 6. Nine days is past the week and gives 0, not a
        // negative. A PpGroup with no row gives the full 7.
        assertEquals(6, aged(25).getLife());
        assertEquals(0, aged(9 * 24).getLife());
        assertEquals(7, new PpGroup().getLife());
        DateUtils.PassTime p = aged(1).getPassTime();
        assertEquals("0 1 0", p.day + " " + p.hour + " " + p.min);
        // 53 hours reads as 2 0 0, so once days are counted, hours and minutes are left at 0.
        p = aged(2 * 24 + 5).getPassTime();
        assertEquals("2 0 0", p.day + " " + p.hour + " " + p.min);

        final boolean[] saved = new boolean[1];
        // 23 hours is under a day. saveToServer must not call back, and updatedAt read back from
        // the service must be unchanged.
        PpGroup day = aged(23);
        Date before = day.getAVObject().getUpdatedAt();
        day.saveToServer(new SaveCallback() {
            public void done(AVException e) {
                saved[0] = true;
            }
        });
        AppRun.idle();
        assertFalse(saved[0]);
        assertEquals(before, read(day.getAVObject()).getAVObject().getUpdatedAt());
    }

    @Test
    public void topSilentAndMembershipAreEachUsersOwn() throws Exception {
        AppRun.account("13600000051", "甲");
        String b = AppRun.account("13600000052", "乙");
        AVObject topic = new AVObject("AVOSRealtimeGroups");
        topic.saveInBackground(null);
        // A saved topic with no members counts 0 users.
        assertEquals(0, new PpGroup(topic).getUserCount());

        TopicRun.logIn("13600000051");
        PpGroup mine = read(topic);
        mine.join();
        // Setting top a second time to the same value returns false, as nothing changed.
        assertTrue(mine.setTop(true));
        assertFalse(mine.setTop(true));
        assertTrue(mine.setSilent(true));
        // Saved so that the next account's read sees this account's flags.
        mine.getAVObject().saveInBackground(null);

        TopicRun.logIn("13600000052");
        PpGroup his = read(topic);
        // The second account sees neither flag, though the first set both.
        assertFalse(his.isTop() || his.isSilent());
        his.join();
        assertTrue(his.setTop(true));
        his.getAVObject().saveInBackground(null);
        assertEquals(2, read(topic).getUserCount());

        TopicRun.logIn("13600000051");
        mine = read(topic);
        // After switching back, the first account's flags are still set.
        assertTrue(mine.isTop() && mine.isSilent());
        assertTrue(mine.setTop(false));
        assertTrue(mine.setSilent(false));
        mine.quit();
        mine.getAVObject().saveInBackground(null);
        PpGroup now = read(topic);
        // After quit and clearing both flags, only b is left in the members and stickyOnTop,
        // muteNotify is empty, and the size is 1.
        assertEquals("[" + b + "] [" + b + "] [] 1", now.getUsers() + " " + now.getAVObject().getList("stickyOnTop") + " "
                + now.getAVObject().getList("muteNotify") + " " + now.getUsersSize());
        assertFalse(now.isTop() || now.isSilent());
    }
}
