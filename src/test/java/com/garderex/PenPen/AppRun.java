package com.garderex.PenPen;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.SignUpCallback;
import com.luosimao.gateway.SmsGateway;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone would under Robolectric: starts the stand-in services, launches the
 * manifest's launcher, follows the activities the app starts, waits for background work and
 * saves pictures of the screen.
 */
public class AppRun {

    /** The phone's side: the SMS gateway is up, and the media player knows the app's sounds. */
    public static void device() throws Exception {
        SmsGateway.start();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
    }

    /**
     * Makes an account on the service, as its owner's own phone would have (with the app's
     * password), and leaves nobody logged in on this phone. Returns the account's id.
     */
    public static String account(String phone, String nickname) throws Exception {
        final AVUser user = new AVUser();
        user.setUsername(phone);
        user.setPassword(PpApplication.getInstance().getPassword());
        user.setMobilePhoneNumber(phone);
        user.put("nickname", nickname);
        final AVException[] result = new AVException[1];
        final boolean[] done = new boolean[1];
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(AVException e) {
                result[0] = e;
                done[0] = true;
            }
        });
        until(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        if (result[0] != null) {
            throw result[0];
        }
        AVUser.logOut();
        return user.getObjectId();
    }

    /** This phone has run the app before (welcome seen) and signed up with {@code phone}. */
    public static void signedUpBefore(String phone) {
        PpApplication.getInstance().isFirstEntering();
        PpApplication.getInstance().setPhone(phone);
    }

    /** The app started from its icon by {@code phone}, who signed up before: Main, logged in. */
    public static <T extends Activity> T main(String phone) throws Exception {
        signedUpBefore(phone);
        return next(launch());
    }

    /** Taps the app's icon: the activity of the MAIN/LAUNCHER filter, as the launcher starts it. */
    public static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
        idle();
        return (T) controller.get();
    }

    /** The intent that {@code from} (or the application) started last, or null. */
    public static Intent started(Activity from) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent != null ? intent : shadowOf(from).getNextStartedActivity();
    }

    /**
     * Opens the activity that {@code from} started last, or null when it started none; an intent
     * by action goes to the activity that the manifest gives it.
     */
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = started(from);
        if (intent != null && intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        }
        return intent == null ? null : AppRun.<T>open(intent);
    }

    /** The host's instrumentation, which moves the activities through their lives. */
    public static Instrumentation host() {
        return ShadowInstrumentation.getInstrumentation();
    }

    /** The screen {@code under} comes to the front again: the host pauses and resumes it. */
    public static void resume(Activity under) {
        host().callActivityOnPause(under);
        host().callActivityOnResume(under);
    }

    /** Back from {@code top}: it closes and the host resumes {@code under}. */
    public static void back(Activity top, Activity under) {
        top.onBackPressed();
        host().callActivityOnPause(top);
        resume(under);
        idle();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads and the main thread run until {@code done} holds (at most 10 s). */
    public static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Runs what is due on the main thread, and the next frame: the screen is laid out again. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The view in the tree of {@code view} that shows {@code text}, or null. */
    public static View withText(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static View withText(Activity activity, CharSequence text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** Waits until {@code view} shows a picture, and gives it. */
    public static Bitmap shown(final ImageView view) throws Exception {
        until(() -> view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** What the service answers to the query. */
    @SuppressWarnings("unchecked")
    public static List<AVObject> find(AVQuery<AVObject> query) throws Exception {
        final List<AVObject>[] found = new List[1];
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                found[0] = list;
            }
        });
        until(() -> found[0] != null);
        return found[0];
    }

    /** What the service holds: the rows of {@code className} whose {@code key} is {@code value}. */
    public static List<AVObject> find(String className, String key, Object value) throws Exception {
        return find(AVQuery.getQuery(className).whereEqualTo(key, value));
    }

    /** {@code userId} follows {@code followeeIds}, from a phone of that user. */
    public static void follow(String userId, String... followeeIds) {
        AVUser user = new AVUser();
        user.setObjectId(userId);
        for (String id : followeeIds) {
            user.followInBackground(id, new FollowCallback() {
                public void done(AVObject object, AVException e) {
                }
            });
        }
        idle();
    }

    /** The account {@code userId} has an avatar on the service: a {@code size} px square of {@code color}. */
    public static void avatar(String userId, int size, int color) throws Exception {
        AVFile file = AVFile.withAbsoluteLocalPath("User-Avatar-" + userId + ".jpg", picture(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), userId + ".jpg"), size, size, color).getPath());
        file.saveInBackground(null, null);
        AVObject user = new AVObject("_User");
        user.setObjectId(userId);
        user.put("imageUrl", file.getUrl());
        user.saveInBackground(null);
        idle();
    }

    /** A photo as a camera writes it: a JPEG of {@code width} x {@code height} in one colour. */
    public static File picture(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return save(bitmap, Bitmap.CompressFormat.JPEG, file);
    }

    /** Writes {@code bitmap} into {@code file}. */
    public static File save(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(format, 90, out);
        out.close();
        return file;
    }

    /** The phone has its SD card in, and a media store that scans what is written there. */
    public static void sdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStore.class, "media");
    }

    /** The phone's address book holds these entries: number, name. */
    public static void contacts(String[]... entries) {
        Contacts.entries = entries;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** An app of the phone whose activity {@code name} takes {@code action} for {@code data}: a scheme or a MIME type. */
    public static void installApp(String name, String action, String data) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(name.substring(0, name.lastIndexOf('.')), name);
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (data.contains("/")) {
            filter.addDataType(data);
        } else {
            filter.addDataScheme(data);
        }
        pm.addIntentFilterForActivity(app, filter);
    }

    /**
     * The phone's media store, as the camera and gallery apps use it: a file it scans gets a
     * content URI, whose _data column is the file's path.
     */
    public static class MediaStore extends Provider {
        private static final List<File> files = new ArrayList<File>();

        /** The store takes in the file and gives its URI. */
        public static Uri scan(File file) {
            files.add(file);
            return Uri.parse("content://media/external/images/media/" + files.size());
        }

        public static File file(Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(path)));
            return out;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {file(uri).getPath()});
            return cursor;
        }
    }

    /** The phone's address book, as the contacts provider answers the phones query. */
    public static class Contacts extends Provider {
        static String[][] entries; // number, name

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : entries) {
                cursor.addRow(ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[0])
                        ? row : new String[] {row[1], row[0]});
            }
            return cursor;
        }
    }

    /** What the runs never ask of a provider. */
    public abstract static class Provider extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Saves a picture of the activity's screen under target/. */
    public static File shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return save(b, Bitmap.CompressFormat.PNG, new File("target", name + ".png"));
    }
}
