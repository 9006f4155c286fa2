package com.garderex.PenPen;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The friends jobs' part of a run: follows made on the service, the host's part when screens change. */
class FriendsRun {

    /** {@code userId} follows {@code followeeIds} from another phone of that user. */
    static void follow(String userId, String... followeeIds) {
        AVUser user = new AVUser();
        user.setObjectId(userId);
        for (String id : followeeIds) {
            user.followInBackground(id, new FollowCallback() {
                public void done(AVObject object, AVException e) {
                }
            });
        }
        AppRun.idle();
    }

    /** The _Followee rows of {@code userId} on the service. */
    static List<AVObject> rows(String userId) throws Exception {
        AVUser user = new AVUser();
        user.setObjectId(userId);
        final List<AVObject> rows = new ArrayList<AVObject>();
        final boolean[] done = new boolean[1];
        AVQuery<AVObject> query = AVQuery.getQuery("_Followee");
        query.whereEqualTo("user", user);
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> found, AVException e) {
                rows.addAll(found);
                done[0] = true;
            }
        });
        AppRun.until(() -> done[0]);
        return rows;
    }

    /** The ids of the users that {@code userId} follows, as the service holds them. */
    static List<String> followees(String userId) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (AVObject row : rows(userId)) {
            ids.add(((AVObject) row.get("followee")).getObjectId());
        }
        return ids;
    }

    /** The view that shows {@code label}, as the user finds a button. */
    static View labelled(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    /** Like AppRun.next, and an intent by action goes to the activity that the manifest gives it. */
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent != null && intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        }
        return intent == null ? null : AppRun.<T>open(intent);
    }

    /** Back from {@code top}: it closes and the host resumes {@code under}. */
    static void back(Activity top, Activity under) {
        Instrumentation host = ReflectionHelpers.getField(under, "mInstrumentation");
        top.onBackPressed();
        host.callActivityOnPause(top);
        host.callActivityOnPause(under);
        host.callActivityOnResume(under);
        AppRun.idle();
    }

    /** The texts of view {@code id} in the list's rows, "-" where hidden, the list laid out 480 wide. */
    static List<String> texts(AbsListView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                boolean shown = true;
                for (View v = text; v != list; v = (View) v.getParent()) {
                    shown &= v.getVisibility() == View.VISIBLE;
                }
                texts.add(shown ? ((TextView) text).getText().toString() : "-");
            }
        }
        return texts;
    }

    /** The names in the side bar's rows of friends and topics. */
    static List<String> sideBar(Activity main) {
        List<String> names = texts((ListView) main.findViewById(R.id.side_bar_list), R.id.chatName);
        return names.subList(4, names.size());
    }

    static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }
}
