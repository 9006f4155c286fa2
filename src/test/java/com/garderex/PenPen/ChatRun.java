package com.garderex.PenPen;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVGroupMessageReceiver;
import com.avos.avoscloud.AVMessage;
import com.avos.avoscloud.AVMessageReceiver;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.Group;
import com.avos.avoscloud.Session;
import com.avos.avoscloud.SessionManager;
import com.garderex.PenPen.anim.AnimView;
import com.garderex.PenPen.chat.ChatSession;
import com.garderex.PenPen.chat.PpMessage;
import com.garderex.PenPen.chat.PpMessageContent;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.ElementManager;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.MessageManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Chat runs: the phone's parts, other people (their own sessions of the service), the chat screen. */
class ChatRun {

    /** A phone with SD card, media store, accelerometer, screenshot folder; the app in a new process. */
    static void phone() throws Exception {
        if (ChatSession.getCurrentSession() != null) {
            ChatSession.getCurrentSession().close();
        }
        MessageManager.getInstance().clearAllUnreadMessages();
        ContactManager.getInstance().clear();
        GroupManager.getInstance().clear();
        RecentlyManager.getInstance().getRightRecently().clear();
        RecentlyManager.getInstance().setCurrentObjectNoBroadcast(null);
        ElementManager.animViews.clear();
        AppRun.device();
        AppRun.sdCard();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots").mkdirs();
    }

    /** A topic of these members, as the service holds it. */
    static AVObject topic(String name, String... memberIds) {
        AVObject topic = new AVObject("AVOSRealtimeGroups");
        topic.put("groupName", name);
        topic.put("ownerId", memberIds[0]);
        topic.put("m", Arrays.asList(memberIds));
        topic.saveInBackground(null);
        return topic;
    }

    /** Another person's phone: its open session and the messages (direct or in topics) it gets. */
    static List<PpMessage> inbox(final String personId) {
        final List<PpMessage> got = new ArrayList<PpMessage>();
        final AVMessageReceiver receiver = new AVMessageReceiver() {
            public void onSessionOpen(Context c, Session s) {}
            public void onSessionPaused(Context c, Session s) {}

            public void onMessage(Context c, Session s, AVMessage m) {
                if (s.getSelfPeerId().equals(personId)) {
                    got.add(PpMessage.fromPayload(m.getMessage()));
                }
            }
        };
        RuntimeEnvironment.getApplication().registerReceiver(receiver, new IntentFilter("com.avoscloud.session.action"));
        RuntimeEnvironment.getApplication().registerReceiver(new AVGroupMessageReceiver() {
            public void onMessage(Context c, Group g, AVMessage m) {
                receiver.onMessage(c, SessionManager.getInstance(g.getSelfPeerId()), m);
            }
        }, new IntentFilter("com.avoscloud.group.action"));
        SessionManager.getInstance(personId).open(new ArrayList<String>());
        return got;
    }

    /** Waits for the {@code n}th message of an inbox. */
    static PpMessage nth(final List<PpMessage> got, final int n) throws Exception {
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return got.size() >= n;
            }
        });
        return got.get(n - 1);
    }

    static PpMessage text(String text) {
        PpMessage m = new PpMessage();
        m.setType("text");
        PpMessageContent c = new PpMessageContent();
        c.setText(text);
        m.setContent(c);
        return m;
    }

    /** {@code fromId}'s phone sends {@code payload} to {@code toId}, a person or a topic. */
    static void say(String fromId, String toId, String payload, boolean topic) {
        AVMessage a = new AVMessage();
        a.setMessage(payload);
        if (topic) {
            SessionManager.getInstance(fromId).getGroup(toId).sendMessage(a);
        } else {
            a.setToPeerIds(Arrays.asList(toId));
            SessionManager.getInstance(fromId).sendMessage(a);
        }
    }

    static void say(String fromId, String toId, PpMessage m) {
        say(fromId, toId, m.payload(), false);
    }

    /** Taps the app's icon on a phone signed up before; waits until its chats are listed. */
    static MainActivity launch(String phone) throws Exception {
        MainActivity main = AppRun.main(phone);
        final ListView side = (ListView) main.findViewById(R.id.side_bar_list);
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return side.getAdapter().getCount() > 4;
            }
        });
        return main;
    }

    /** Swipes the side bar open (right to left over the chat). */
    static ListView sideBar(MainActivity main) {
        View content = main.findViewById(R.id.contentLayout);
        touch(content, MotionEvent.ACTION_DOWN, 300, 200);
        touch(content, MotionEvent.ACTION_UP, 50, 200);
        return (ListView) main.findViewById(R.id.side_bar_list);
    }

    /** Taps the chat of that name in the side bar. */
    static void pick(MainActivity main, String name) {
        ListView side = sideBar(main);
        for (int i = 4; i < side.getAdapter().getCount(); i++) {
            if (AppRun.withText(side.getAdapter().getView(i, null, side), name) != null) {
                shadowOf(side).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + name + " in the side bar");
    }

    /** On the friends page, taps that friend and, on the friend's details, "发消息". */
    static void chatFromFriendsPage(MainActivity main, String name) throws Exception {
        main.findViewById(R.id.firends).performClick();
        AppRun.idle();
        ListView contacts = ((PullToRefreshListView) main.findViewById(R.id.contacts_list_view)).getRefreshableView();
        int row = 1;
        while (AppRun.withText(contacts.getAdapter().getView(row, null, contacts), name) == null) {
            row++;
        }
        shadowOf(contacts).performItemClick(row);
        AppRun.withText(AppRun.next(main), "发消息").performClick();
        AppRun.idle();
    }

    static String chatName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.chatName)).getText().toString();
    }

    /** The unread count that the closed side bar shows. */
    static TextView unread(MainActivity main) {
        ViewGroup sideBar = (ViewGroup) main.findViewById(R.id.side_bar);
        return (TextView) sideBar.getChildAt(sideBar.getChildCount() - 1);
    }

    /** Home pressed: the screen stops and the phone's task list has the home screen on top. */
    static void home(MainActivity main) {
        AppRun.host().callActivityOnPause(main);
        AppRun.host().callActivityOnStop(main);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Runs the main thread task by task until {@code done}: an idle would run whole animations. */
    static void step(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (looper.getNextScheduledTaskTime().toMillis() != 0) {
                looper.runOneTask();
            } else {
                Thread.sleep(10);
            }
        }
    }

    /** Steps until a message of {@code type} (sent or received) flies across the chat. */
    static AnimView flying(final String type, final boolean sent) throws Exception {
        final AnimView[] seen = new AnimView[1];
        step(new Callable<Boolean>() {
            public Boolean call() {
                for (AnimView av : ElementManager.animViews) {
                    if (av.getInfo() != null && av.getStartTime() != 0 && type.equals(av.getInfo().ppMessage.getType())
                            && av.getInfo().ppMessage.isSend() == sent) {
                        seen[0] = av;
                    }
                }
                return seen[0] != null;
            }
        });
        return seen[0];
    }

    /** Taps a flying message a moment after it came in, at the side it came in from. */
    static void tap(MainActivity main, AnimView av) throws Exception {
        Thread.sleep(Math.max(0, av.getStartTime() + 150 - System.currentTimeMillis()));
        View content = main.findViewById(R.id.contentLayout);
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) av.getLayoutParams();
        float x = av.getInfo().ppMessage.isSend() ? 1 : content.getWidth() - 1;
        touch(content, MotionEvent.ACTION_DOWN, x, at.y + at.height / 2);
        touch(content, MotionEvent.ACTION_UP, x, at.y + at.height / 2);
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
