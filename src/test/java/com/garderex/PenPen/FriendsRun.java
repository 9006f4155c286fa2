package com.garderex.PenPen;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the friends tests: follows as the service holds them, the lists as the user sees them. */
class FriendsRun {

    /** The _Followee rows of {@code userId} on the service. */
    static List<AVObject> rows(String userId) throws Exception {
        AVUser user = new AVUser();
        user.setObjectId(userId);
        return AppRun.find(AVQuery.getQuery("_Followee").whereEqualTo("user", user));
    }

    /** The ids of the users that {@code userId} follows, as the service holds them. */
    static List<String> followees(String userId) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (AVObject row : rows(userId)) {
            ids.add(((AVObject) row.get("followee")).getObjectId());
        }
        return ids;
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
