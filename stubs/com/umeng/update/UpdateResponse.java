/*
 * Stand-in for Umeng update's com.umeng.update.UpdateResponse (not served by any registry).
 * The app only passes it through; the stand-in never has a newer version to describe.
 */
package com.umeng.update;

public class UpdateResponse {
}
