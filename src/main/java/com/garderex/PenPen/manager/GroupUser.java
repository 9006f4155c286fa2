/*
 * Holds one group member's id, display name and avatar bitmap.
 */
package com.garderex.PenPen.manager;

import android.graphics.Bitmap;

public class GroupUser {
    public String id;
    public Bitmap bitmap;
    public String name;
}
