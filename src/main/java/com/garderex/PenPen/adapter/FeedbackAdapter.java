/*
 * Renders feedback entries in a list, each with an avatar loaded asynchronously, the sender's name
 * fetched in the background from the owner's PpContact, the creation time as hours and minutes,
 * and the content. A day header appears above an entry when its creation day differs from the
 * entry above it, and always above the first entry. The header reads today, yesterday or the day
 * before when the entry is that recent, and otherwise shows the date. compareInDay supplies both
 * day differences.
 */
package com.garderex.PenPen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogUtil;
import com.garderex.PenPen.R;
import com.garderex.PenPen.activity.FeedBack;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.utils.AsyncBitmapLoader;
import com.garderex.PenPen.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FeedbackAdapter extends ArrayAdapter<FeedBack> {
    private static final String TAG = "FeedbackAdapter";
    /**
     * Indexed by days ago: 0 for today, 1 for yesterday, 2 for the day before.
     */
    private int[] dayStringIds = {R.string.feedback_today, R.string.feedback_yesterday,
            R.string.feedback_the_day_before_yesterday};
    private boolean isFirstItem = false;

    private final int mResource;

    public FeedbackAdapter(Context context, int resource, List<FeedBack> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public int getCount(){
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LinearLayout layout;
        if (convertView == null){
            layout = (LinearLayout)LayoutInflater.from(getContext()).inflate(mResource, null);
        }else {
            layout = (LinearLayout)convertView;
        }
        final FeedBack fb = getItem(position);
        final LinearLayout sortLayout = (LinearLayout)layout.findViewById(R.id.sort_title_layout);
        final TextView sortText = (TextView)layout.findViewById(R.id.sort_title);
        final ImageView imageView = (ImageView)layout.findViewById(R.id.userImageView);

        final TextView nameView = (TextView)layout.findViewById(R.id.userNameTextView);
        final TextView timeView = (TextView)layout.findViewById(R.id.timeTextView);
        final TextView contentView = (TextView)layout.findViewById(R.id.content);

        final RelativeLayout intervalLayout = (RelativeLayout)layout.findViewById(R.id.interval);


        String imageUrl = fb.getImageUrl();
        if (imageUrl != null && imageUrl.length() > 5){
            // 如果图片不为空的话，则加载图片
            AsyncBitmapLoader.getInstance().loadBitmapEx(imageView, imageUrl, new AsyncBitmapLoader.ImageCallBack() {
                @Override
                public void imageLoad(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
        // Looks up the PpContact who sent this feedback (its owner). The name is set
        // only when one is found, its username is non-empty and the row still shows this feedback.
        nameView.setTag(fb);
        AVQuery<PpContact> query = PpContact.getQuery(PpContact.class);
        // The owner field is read as an AVObject, and only its objectId is used as the query key,
        // so each row drawn costs one background query.
        query.whereEqualTo("objectId", ((AVObject) fb.get("owner")).getObjectId());
        query.findInBackground(new FindCallback<PpContact>(){
            @Override
            public void done(List<PpContact> contacts, AVException e){
                if (e == null && contacts.size() > 0){
                    String name = contacts.get(0).getUsername();
                    if (!TextUtils.isEmpty(name) && nameView.getTag() == fb){
                        nameView.setText(contacts.get(0).getUsername());
                    }

                } else {
                    // Also reached without an error when nothing matches; e is then null and the
                    // name is left as it was.
                    LogUtil.log.d(TAG, "" + e);
                }
            }
        });

        Calendar currentCal = Calendar.getInstance();
        // getCreatedAt must not be null, since both the time text and the day checks use it. Only
        // minutes are padded, so 9:05 shows as 9:05, not 09:05.
        currentCal.setTime(fb.getCreatedAt());
        // 24 小时制的小时:分钟，分钟补足两位
        timeView.setText(currentCal.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", currentCal.get(Calendar.MINUTE)));


        //判断是否需要显示分类的文字
        // 这里分:
        // 同一天
        // 昨天
        // 前天
        // 其他时间显示日期
        Calendar todayCal = Calendar.getInstance();
        Calendar oldCal = Calendar.getInstance();
        // For position 0, oldCal stays at the current time but is not used, because
        // daysFromPrevious is forced to 3.
        if (position != 0){
            Date olddate = getItem(position - 1).getCreatedAt();
            oldCal.setTime(olddate);
        }
        Date date = new Date(System.currentTimeMillis());
        todayCal.setTime(date);

        // 同天日期的比较
        // 0: 同一天
        // 1: 前一天
        // 2: 两天前
        // 若为同一天,该值为 0
        int daysAgo = compareInDay(todayCal, currentCal);
        int daysFromPrevious;
        if(position == 0){
            // 第一个 item 没有上一项可比较,按不同天处理
            daysFromPrevious = 3;
        }else {
            daysFromPrevious = compareInDay(oldCal, currentCal);
        }
        // Example: today is the 15th, this entry is from the 13th and the one above it from the
        // 14th. The days differ and daysAgo is 2, so the header reads the day-before string. An
        // entry from the 10th gives 5 and shows the formatted date instead.
        if (daysFromPrevious != 0 ){
            if (daysAgo == 0){
                // 今天
                sortLayout.setVisibility(View.VISIBLE);
                sortText.setText(getContext().getString(dayStringIds[0]));
            }else {
                sortLayout.setVisibility(View.VISIBLE);
                // Negative values, from a creation day later than today, also fall through to the
                // date string.
                if (daysAgo <= 2 && daysAgo >= 0){
                    sortText.setText(getContext().getString(dayStringIds[daysAgo]));
                }else {
                    sortText.setText(DateUtils.dateToString(currentCal.getTime()));
                }

            }
        }else {
            // Same day as the entry above means no header, so entries of one day form one group.
            sortLayout.setVisibility(View.GONE);
        }
        contentView.setText(fb.getContent());

        return layout;
    }

    /**
     * Returns day1 minus day2 when both dates share a year and month, and 3 otherwise. For
     * example, 1 March against 28 February gives 3, so it is treated like a date older than two
     * days, while the 20th against the 18th of one month gives 2.
     */
    public int compareInDay(Calendar cal1, Calendar cal2){
        // 同天日期的比较
        // 0: 同一天
        // 1: 前一天
        // 2: 两天前
        // 若为同一天,该值为 0
        // 不同年或不同月时返回 3
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        int mon1 = cal1.get(Calendar.MONTH); // 月份为0~11
        int mon2 = cal2.get(Calendar.MONTH);

        int day1 = cal1.get(Calendar.DAY_OF_MONTH);
        int day2 = cal2.get(Calendar.DAY_OF_MONTH);
        int result = 3;
        if(year1 == year2 && mon1 == mon2){
            result = day1 - day2;
        }
        return result;
    }

}
