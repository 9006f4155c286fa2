package com.garderex.PenPen.utils;

/**
 * 提示框。
 */
public class MyAlertDialog {
}
