/*
 * Builds the topic tab of the more list. Each group from GroupManager is wrapped in a NameMap
 * labelled with its group name, and the friend tab's shared grid builder builds the grid. Unlike
 * the friend tab, the list is not sorted, so groups keep GroupManager's order. A click broadcasts
 * the group id and closes the activity.
 */
package com.garderex.PenPen.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garderex.PenPen.contact.PpGroup;
import com.garderex.PenPen.manager.GroupManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多列表的话题页：GroupManager 中的全部话题。点击后进入该话题聊天并关闭界面。
 */
public class MoreListFragmentTopic extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<MoreListFragmentFriend.NameMap> list = new ArrayList<MoreListFragmentFriend.NameMap>();
        for (PpGroup group : GroupManager.getInstance().getPpGroups()) {
            MoreListFragmentFriend.NameMap nameMap = new MoreListFragmentFriend.NameMap();
            nameMap.name = group.getGroupName();
            nameMap.obj = group;
            list.add(nameMap);
        }
        return MoreListFragmentFriend.createGridView(getActivity(), inflater, container, list);
    }
}
