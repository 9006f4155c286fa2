/*
 * Integer codes identifying the shake, bulb-sound and mute settings.
 */
package com.garderex.PenPen;

public class SettingConfig {
    public static final int TYPE_SHAKE = 0;
    public static final int TYPE_BULB_SOUND = 1;
    public static final int TYPE_MUTE = 2;
}
