package com.garderex.PenPen.contact;

/**
 * Constants of type for saving contact info.
 *
 * Be cautious! Never modify the values of constants already in use.
 */

public class ContactConfig {

    /**
     * These values are sent as the "cfrType" extra of the changeFriendRelationship broadcast, so
     * every receiver compares against these same numbers.
     */
    public static final int TYPE_FOLLOW = 0;

    public static final int TYPE_UNFOLLOW = 1;

    public static final int TYPE_STICKY_TO_TOP = 2;

    public static final int TYPE_MUTE = 3;

    public static final int TYPE_REMARK = 4;


}
