package com.garderex.PenPen.utils;

/**
 * 提示框。目前只作为 ContactDetails 中未使用字段的类型，没有成员。
 */
public class MyAlertDialog {
}
