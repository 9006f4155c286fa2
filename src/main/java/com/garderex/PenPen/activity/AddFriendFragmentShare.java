/*
 * Shows five share targets and, when one is tapped, opens a one-key share dialog preset to that
 * platform. onCreateView inflates the layout, sets the tip text and calls initShareLayout, which
 * gives each target its icon and label and makes this fragment its click listener. onClick then
 * reads the tapped view's id to pick the platform, fills the title, text, links and site fields
 * from string resources, and shows the dialog over the hosting activity.
 */
package com.garderex.PenPen.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garderex.PenPen.R;

public class AddFriendFragmentShare extends Fragment implements View.OnClickListener{

    private static final String TAG = "AddFriendFragmentShare";
    private TextView textView;
    private EditText searchText;
    private PullToRefreshListView mPullRefreshListView;
    private RelativeLayout shareLayout;

    private View root;
    /**
     * The three arrays are parallel: index i of shareLayoutIds, shareIconIds and shareTxtIds
     * describes one target, so index 2 pairs the weixin layout with the weixin drawable and label.
     * initShareLayout indexes all three by the length of the first, so they must keep the same
     * length and order.
     */
    final int[] shareLayoutIds = new int[] { R.id.weibo_icon, R.id.qq_icon,
            R.id.weixin_icon, R.id.pengyouquan_icon, R.id.qqzone_icon,};
    final int[] shareIconIds = new int[] { R.drawable.weibo_btn_drawable,
            R.drawable.qq_btn_drawable, R.drawable.weixin_btn_drawable,
            R.drawable.pengyouquan_btn_drawable, R.drawable.qqzone_btn_drawable };
    final int[] shareTxtIds = new int[] { R.string.share_item_weibo,
            R.string.share_item_qq, R.string.share_item_weixin,
            R.string.share_item_pengyouquan, R.string.share_item_qqzone };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        root = inflater.inflate(R.layout.add_friend_fragment_share, container, false);

        TextView textview = (TextView) root.findViewById(R.id.tipsTextView);
        textview.setText(getActivity().getString(R.string.find_friend_share_title));

        initShareLayout(root);
        return root;
    }

    /**
     * Each id must name a LinearLayout that holds children with ids item_icon and item_text; if
     * one is absent, findViewById returns null and the following setter throws.
     */
    private void initShareLayout(View rootView){
        for (int i = 0; i < shareLayoutIds.length; i++) {
            LinearLayout layout = (LinearLayout) rootView.findViewById(shareLayoutIds[i]);
            ImageView image = (ImageView) layout.findViewById(R.id.item_icon);
            image.setImageResource(shareIconIds[i]);
            TextView text = (TextView) layout.findViewById(R.id.item_text);
            text.setText(this.getActivity().getString(shareTxtIds[i]));
            // All five targets share this fragment as listener, so onClick tells them apart only
            // by view id.
            layout.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // A new OnekeyShare is built on every tap, so settings from an earlier tap never carry
        // over.
        OnekeyShare oks = new OnekeyShare();
        // The cases match the ids in shareLayoutIds; a view with any other id gets no platform set
        // and still receives the common fields below.
        switch (v.getId()) {
            case R.id.weibo_icon:
                // 设置分享微博
                oks.setPlatform(SinaWeibo.NAME);
                break;
            case R.id.qqzone_icon:
                // 设置qq空间
                oks.setPlatform(QZone.NAME);
                break;
            case R.id.qq_icon:
                // 设置qq好友
                oks.setPlatform(QQ.NAME);
                break;
            case R.id.weixin_icon:
                // 设置微信好友
                oks.setPlatform(Wechat.NAME);
                break;
            case R.id.pengyouquan_icon:
                // 设置朋友圈
                oks.setPlatform(WechatMoments.NAME);
                break;
        }
        // title标题
        oks.setTitle(this.getActivity().getString(R.string.share_title));
        // titleUrl是标题的网络链接
        oks.setTitleUrl(this.getActivity().getString(R.string.share_url));
        // text是分享文本
        oks.setText(this.getActivity().getString(R.string.share_content));
        // imageUrl是图片的网络路径
        oks.setImageUrl("http://images.example/share_icon.png");
        // url是分享的链接
        oks.setUrl(this.getActivity().getString(R.string.share_url));
        // comment是我对这条分享的评论
        oks.setComment(this.getActivity().getString(R.string.share_content));

        // site是分享此内容的网站名称
        oks.setSite(this.getActivity().getString(R.string.share_title));
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(this.getActivity().getString(R.string.share_url));

        // 启动分享GUI
        oks.show(this.getActivity());
    }
}
