/*
 * Sets up the application at launch and holds its one shared instance, reached through
 * getInstance. It keeps user settings in a private SharedPreferences file and caches each one in a
 * field. A getter reads the file only while its field holds its unset value (null, -1 or 0), and a
 * setter writes the value with commit and then updates the field. onCreate assigns the instance
 * and the preferences before anything else in the class can use them, so getInstance returns null
 * and the settings methods throw NullPointerException if called earlier. logout clears session
 * data and preferences, keeping only versionKey, and resets the fields so the next getters read
 * the file again.
 */
package com.garderex.PenPen;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.garderex.PenPen.activity.FeedBack;
import com.garderex.PenPen.chat.ChatSession;
import com.garderex.PenPen.contact.PpContact;
import com.garderex.PenPen.contact.PpFriend;
import com.garderex.PenPen.manager.ContactManager;
import com.garderex.PenPen.manager.GroupManager;
import com.garderex.PenPen.manager.MessageManager;
import com.garderex.PenPen.manager.RecentlyManager;
import com.garderex.PenPen.sound.SoundManager;
import com.garderex.PenPen.utils.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.wangjie.androidbucket.application.ABApplication;
import com.wangjie.androidbucket.log.Logger;
import com.wangjie.androidbucket.thread.ThreadPool;
import com.wangjie.imageloadersample.imageloader.CacheConfig;
import com.wangjie.imageloadersample.imageloader.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class PpApplication extends ABApplication {
    private static final String TAG = "PpApplication";

    /**
     * 语言类型lan
     */
    public static final int MANDARIN=0;
    /**
     * These constants are the values stored under the "language" key by setLan; getLan falls back
     * to 0, which is MANDARIN, when nothing is stored.
     */
    public static final int CANTONESE=1;
    public static final int SICHUAN=2;

    /**
     * application对象
     */
    private static PpApplication app;

    /**
     * 是否为发布版本
     */
    final static Boolean RELEASE = true;

    /**
     * 声音池
     */
    private SoundPool soundPool = null;

    /**
     * 注册activity列表
     */
    private LinkedList<Class> registerList = new LinkedList<Class>();

    /**
     * Opened in onCreate; every settings getter and setter dereferences it, so none of them can
     * run before onCreate.
     */
    private SharedPreferences sharedPreferences;

    private String password = "YOUR_PASSWORD";

    /**
     * 上次进入的版本号
     */
    private int versionKey;

    /**
     * 登陆账号
     */
    private String phone;

    /**
     * For these three flags, null means the value has not been loaded yet, not that it is off; the
     * getters replace null with the stored value or their default.
     */
    private Boolean isBulbSound = null;

    private Boolean isShake = null;

    private Boolean isMute = null;

    /**
     * -1 marks the language as not loaded; getLan reads preferences only while this is negative.
     */
    private int lan = -1;

    /**
     * Kept only in memory and never persisted; logout does not reset it.
     */
    private boolean isChat = false;

    /**
     * Returns null until onCreate has run and assigned app.
     */
    public static PpApplication getInstance() {
        return app;
    }

    /**
     * 设置登陆账号
     *
     * @param phone
     */
    public void setPhone(String phone) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("phone", phone);
        editor.commit();
        this.phone = phone;
    }

    public String getPhone() {
        // The value is cached only once it is non-null, so while no phone is stored, every call
        // reads preferences again and returns null.
        if (phone == null) {
            phone = sharedPreferences.getString("phone", null);
        }
        return phone;
    }

    public void setBulbSound(Boolean is) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isBulbSound", is);
        editor.commit();
        isBulbSound = is;
    }

    public boolean getBulbSound() {
        if (isBulbSound == null) {
            // Defaults to true when the key has never been written.
            isBulbSound = sharedPreferences.getBoolean("isBulbSound", true);
        }
        return isBulbSound;
    }

    public void setShake(Boolean is) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isShake", is);
        editor.commit();
        isShake = is;
    }

    public boolean getShakeable() {
        if (isShake == null) {
            // Defaults to true when the key has never been written.
            isShake = sharedPreferences.getBoolean("isShake", true);
        }
        return isShake;
    }

    public void setMute(Boolean is) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isMute", is);
        editor.commit();
        isMute = is;
    }

    public boolean getMute() {
        if (isMute == null) {
            // Unlike the other two flags, mute defaults to false.
            isMute = sharedPreferences.getBoolean("isMute", false);
        }
        return isMute;
    }

    public void setLan(int type){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("language", type);
        editor.commit();
        lan = type;
    }
    public int getLan(){
        if(lan < 0){
            // Defaults to 0, i.e. MANDARIN.
            lan = sharedPreferences.getInt("language", 0);
        }
        return lan;
    }

    public int getVersionKey() {

        // 0 means both "not loaded" and "never stored", so a stored 0 is read again on each call;
        // the result is the same either way.
        if (versionKey == 0) {
            versionKey = sharedPreferences.getInt("versionKey", 0);
        }
        return versionKey;
    }

    public void setVersionKey(int versionKey) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("versionKey", versionKey);
        editor.commit();
        this.versionKey = versionKey;
    }

    /**
     * 注销操作
     * 清除本地存储
     * <p/>
     * 注销installation
     * <p/>
     * 清除全部朋友信息
     * 清除全部群组
     * 清除全部未读消息
     * 清除全部聊过的朋友
     * 清除cache，清除聊天会话
     */
    public void logout() {

        //注销installation
        AVInstallation.getCurrentInstallation().put("userId", "");
        // The installation's userId was blanked just above. The save runs in the background and
        // its result is only logged, so logout goes on without waiting for it.
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    Log.d(TAG, "注销installation成功");
                } else {
                    Log.d(TAG, "注销installation失败");
                }
            }
        });

        //清除全部未读消息
        MessageManager.getInstance().clearAllUnreadMessages();

        //清除本地存储
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This wipes every key but versionKey, so the welcome screen is not shown again after
        // logout.
        editor.clear();
        // This read works because edits, including clear(), take effect only at commit(), so
        // getVersionKey still sees the old stored value here.
        editor.putInt("versionKey", getVersionKey());
        editor.commit();

        // Cleared so that getPhone reads preferences again, where the key is now gone.
        phone = null;

        AVQuery.clearAllCachedResults();

        //清除全部朋友信息
        ContactManager.getInstance().clear();
        //清除全部群组
        GroupManager.getInstance().clear();
        //清除全部聊过的朋友
        RecentlyManager.getInstance().clear();

        // The chat session is closed only when both a user and a session exist, and it is closed
        // before AVUser.logOut while the current user is still set.
        if (AVUser.getCurrentUser() != null && ChatSession.getCurrentSession() != null) {
            ChatSession.getCurrentSession().close();
        }
        AVUser.logOut();
        // Resetting to the unset values forces every getter to reread. versionKey then returns the
        // preserved value, and the others return their defaults.
        versionKey = 0;
        isBulbSound = null;
        isShake = null;
        isMute = null;
        lan = -1;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that anything later in onCreate can use getInstance.
        app = this;

        // SoundManager.init runs on its own thread, so onCreate continues without waiting for it.
        new Thread(){
            @Override
            public void run() {
                super.run();
                SoundManager.init();
            }
        }.start();

        //初始化SharedPreferences
        sharedPreferences = getSharedPreferences("ppSharedPreferences", Context.MODE_PRIVATE);

        // 注册subclass
        AVObject.registerSubclass(PpFriend.class);
        AVUser.registerSubclass(PpContact.class);
        AVObject.registerSubclass(FeedBack.class);

        // 是否为debug版本
        if (RELEASE) {
            // RELEASE selects the key pair. The release branch turns SDK debug logging off and
            // crash reporting on; the else branch does the reverse.
            AVOSCloud.initialize(this, "YOUR_RELEASE_APP_ID", "YOUR_RELEASE_APP_KEY");
            AVOSCloud.setDebugLogEnabled(false);

            AVAnalytics.enableCrashReport(this, true);

            MobclickAgent.setDebugMode(false);
            // Sets, in milliseconds, how long the app can stay in the background before a return
            // counts as a new analytics session.
            MobclickAgent.setSessionContinueMillis(1000);
        } else {
            AVOSCloud.initialize(this, "YOUR_DEBUG_APP_ID", "YOUR_DEBUG_APP_KEY");
            AVOSCloud.setDebugLogEnabled(true);

            //记录 debug 日志
            AVOSCloud.showInternalDebugLog();

            AVAnalytics.enableCrashReport(this, false);

            MobclickAgent.setDebugMode(true);
        }

        //ShareSDK初始化
        ShareSDK.initSDK(this);

        //友盟更新
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        // Because only-WiFi was turned off on the line above, the update check runs on any
        // network.
        UmengUpdateAgent.update(this);

        //储存installation
        AVInstallation.getCurrentInstallation().put("appVersion", Tools.getCurrentVersionName());
        // Records the running version name on the installation; failures are only logged.
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    Log.d(TAG, "注册installation成功");
                    AVInstallation.getCurrentInstallation().getInstallationId();

                } else {
                    Log.d(TAG, "注册installation失败");
                }
            }
        });

        //基类初始化
        initThreadPool();
        // These call the base-class hooks overridden at the end of this class.
        initLogger();
        initImageLoader();
        initCrashHandler();

        Log.i(TAG, "ppapplication oncreat end");

        // Reopens a chat session, keyed by the user's objectId, for a user still logged in from an
        // earlier run, but only when no session is already open.
        if (ChatSession.getCurrentSession() == null && AVUser.getCurrentUser() != null) {
            ChatSession.open(AVUser.getCurrentUser().getObjectId());
        }

    }

    /**
     * Returns the field's initial value; nothing in this class changes it.
     */
    public String getPassword() {
        return password;
    }

    public SoundPool getSoundPool() {
        // Created on first use with room for 32 streams played on the ring stream; later calls
        // return the same pool.
        if (soundPool == null) {
            soundPool = new SoundPool(32, AudioManager.STREAM_RING, 0);
        }
        return soundPool;
    }

    public boolean isChat() {
        return isChat;
    }

    public void setChat(boolean isChat) {
        this.isChat = isChat;
    }

    /**
     * Returns the list itself, so callers change the shared registration list.
     */
    public LinkedList<Class> getRegisterList() {
        return registerList;
    }

    public void addRegisterList(Class c) {
        registerList.add(c);
    }

    /**
     * Has a side effect. When the installed version is newer than the stored one, it stores the
     * new version and returns true. For example, stored 3 and current 4 returns true and stores 4,
     * and a second call sees 4 > 4 and returns false. A fresh install stores 0, so it returns true
     * for any positive version, and a downgrade returns false.
     */
    public boolean isFirstEntering() {

        int currentVersion = Tools.getCurrentVersion();

        int lastVersion = PpApplication.getInstance().getVersionKey();

        boolean isFirstEntering = false;

        if (currentVersion > lastVersion) {
            isFirstEntering = true;
            PpApplication.getInstance().setVersionKey(currentVersion);
        }
        return isFirstEntering;
    }




    @Override
    protected void initThreadPool() {
        // Sets up the shared thread pool with 7 threads.
        ThreadPool.initThreadPool(7);
    }

    @Override
    protected void initLogger() {
        Logger.initLogger(null);
    }

    @Override
    protected void initImageLoader() {
        // The memory cache may use a third of the maximum heap, so a 192 MB heap allows 64 MB.
        // ARGB_8888 costs 4 bytes per pixel.
        ImageLoader.init(getApplicationContext(),
                new CacheConfig().setDefRequiredSize(600).setDefaultResId(R.drawable.penpen_icon).
                        setBitmapConfig(Bitmap.Config.ARGB_8888).
                        setMemoryCachelimit(Runtime.getRuntime().maxMemory() / 3));
    }

    @Override
    protected void initCrashHandler() {
    }


    /**
     * Returns true only when the topmost running task belongs to another package. It returns false
     * if the list is empty.
     */
    public boolean isApplicationBroughtToBackground() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getApplicationContext().getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
