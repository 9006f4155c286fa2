/*
 * A FileObserver that watches one directory path for CREATE events. It calls the listener when the
 * new file's name starts with "Screenshot". start and stop turn watching on and off through the
 * FileObserver methods.
 */
package com.garderex.PenPen.utils;

import android.net.Uri;
import android.os.FileObserver;

/**
 * 截图截屛时间监听
 */
public class ScreenshotObserve extends FileObserver {

    public interface OnScreenshotTakenListener {
        void onScreenshotTaken(Uri fileUri);
    }

    private static final String TAG = "ScreenshotObserver";

    private String lastTakenPath;
    private OnScreenshotTakenListener listener;

    public ScreenshotObserve(String path, OnScreenshotTakenListener listener) {
        super(path, FileObserver.CREATE);
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String filePath) {
        if (filePath == null && event != FileObserver.CREATE)
            return;

        if (!filePath.startsWith("Screenshot")) {
            return;
        }

        // The listener is called with a null Uri, so callers only learn that such a file appeared.
        listener.onScreenshotTaken(null);
    }

    public void start() {
        super.startWatching();
    }

    public void stop() {
        super.stopWatching();
    }

}
