package com.garderex.PenPen;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.ServiceAge;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Topics as the service holds them, and the topics page as the user sees it. */
public class TopicRun {

    /** A topic row made on the service by its first member, a moment after the last one. */
    public static AVObject topic(String name, boolean publish, double lat, double lon, String... members) throws Exception {
        Thread.sleep(2);
        AVObject o = new AVObject("AVOSRealtimeGroups");
        o.put("groupName", name);
        o.put("publish", publish);
        o.put("location", new AVGeoPoint(lat, lon));
        o.put("ownerId", members[0]);
        o.addAll("m", Arrays.asList(members));
        o.saveInBackground(null);
        return o;
    }

    /** The account of {@code phone} logs in on this phone. */
    public static void logIn(String phone) {
        AVUser.logInInBackground(phone, PpApplication.getInstance().getPassword(), new LogInCallback() {
            public void done(AVUser user, AVException e) {
            }
        });
    }

    /** The device's last GPS fix. */
    public static void gps(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The service last updated the topic {@code hours} ago (the server keeps updatedAt). */
    public static void age(AVObject topic, long hours) throws Exception {
        ServiceAge.updatedAgo("AVOSRealtimeGroups", topic.getObjectId(), hours * 3600 * 1000);
    }

    /** A finger drags the list down from its top (or up from its bottom) and lets go; the list animates back. */
    public static void pull(View list, boolean down) throws Exception {
        long t = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2, from = down ? 10 : list.getHeight() - 10, to = down ? list.getHeight() - 10 : 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, to, 0));
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            AppRun.frame();
        }
    }

    /** The rows of a list of topics: each name, and the texts of views {@code ids} after it. */
    public static String rows(ListView list, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                s.append(name.getText());
                for (int id : ids) {
                    s.append(' ').append(((TextView) list.getChildAt(i).findViewById(id)).getText());
                }
                s.append(';');
            }
        }
        return s.toString();
    }

    /** On Main's topics page, taps the first topic: its settings. */
    public static <T extends Activity> T settings(MainActivity main) throws Exception {
        main.findViewById(R.id.topic).performClick();
        AppRun.frame();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.topic_list)).getRefreshableView();
        list.performItemClick(list.getChildAt(1), 1, 0);
        return AppRun.next(main);
    }
}
