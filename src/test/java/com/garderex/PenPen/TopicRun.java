package com.garderex.PenPen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.ServiceAge;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Topics as the service holds them, and the app started to Main for a user who signed up before. */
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

    /** The account of {@code phone} follows these users, from its own phone. */
    public static void follow(String phone, String... ids) throws Exception {
        logIn(phone);
        for (String id : ids) {
            AVUser.getCurrentUser().followInBackground(id, new FollowCallback() {
                public void done(AVObject object, AVException e) {
                }
            });
        }
        AVUser.logOut();
        AppRun.idle();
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

    /** A real JPEG written where a camera or gallery app keeps its picture. */
    public static File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The phone's media store, as the gallery and camera apps use it: files known by content URIs. */
    public static class MediaStore extends ContentProvider {
        public static final Map<Uri, File> files = new HashMap<Uri, File>();

        /** The store takes in the file and gives its URI. */
        public static Uri scan(File file) {
            Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
            files.put(uri, file);
            return uri;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(path)));
            return out;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { files.get(uri).getPath() });
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The view under {@code root} showing {@code text}. */
    public static View byText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** What the service answers to the query. */
    @SuppressWarnings("unchecked")
    public static List<AVObject> find(AVQuery<AVObject> query) throws Exception {
        final List<AVObject>[] found = new List[1];
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                found[0] = list;
            }
        });
        AppRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return found[0] != null;
            }
        });
        return found[0];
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs what is due on the main thread, and the next frame: the screen is laid out again. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The rows of the topics page: name, member count, life. */
    public static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                View row = list.getChildAt(i);
                s.append(name.getText()).append(' ').append(((TextView) row.findViewById(R.id.member_count)).getText())
                        .append(' ').append(((TextView) row.findViewById(R.id.life)).getText()).append(';');
            }
        }
        return s.toString();
    }

    /** The app started from its icon by {@code phone}, who signed up before: Main, logged in, with its topics. */
    public static MainActivity main(String phone) throws Exception {
        AppRun.signedUpBefore(phone);
        return AppRun.next(AppRun.launch());
    }
}
