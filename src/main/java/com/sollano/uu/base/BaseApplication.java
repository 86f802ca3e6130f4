/*
 * Application class that installs MultiDex and, in the main process, sets up crash reporting,
 * Retrofit, the greenDAO session, Facebook, Google Analytics and the download task queue. On API
 * levels below 21 in the main process, attachBaseContext compares the SHA1 of classes2.dex, read
 * from the APK manifest, with a value cached in SharedPreferences. When they differ, it starts a
 * looper thread that launches LauncherLoadMulActivity with a Messenger and blocks on a shared lock
 * until that thread's handler receives a message, then installs MultiDex. The handler caches the
 * new SHA1 so later launches with the same dex skip the wait. Processes whose name contains
 * ":mini" skip all onCreate setup, and below API 21 they also skip MultiDex.
 */
package com.sollano.uu.base;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tormeria.download.RxDlUtils;
import com.tormeria.download.tool.DownloadContext;
import com.sollano.basetools.db.DaoMaster;
import com.sollano.basetools.db.DaoSession;
import com.sollano.retrofitutils.RetrofitUtilsJava;
import com.sollano.uu.LauncherLoadMulActivity;
import com.sollano.uu.R;
import com.sollano.uu.tools.Constants;
import com.sollano.uu.tools.LogCat;
import com.tencent.bugly.Bugly;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class BaseApplication extends Application
{
    /**
     * Set in onCreate of the main process only; it stays null in the ":mini" process and before
     * onCreate runs.
     */
    public static BaseApplication application;
    public static DaoSession daoSession;

    private final static String TAG = "LAUNCHER";
    /**
     * Assigned in initGA; getDefaultTracker depends on it having been set.
     */
    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;


    //主线程等待 dex 安装进程完成时使用的锁
    private final static byte[] lock = new byte[0];

    /**
     * Runs its own Looper so the handler receives messages on this thread while the main thread is
     * blocked in lock.wait().
     */
    private static class DexInstallDeamonThread extends Thread
    {
        private final static String TAG = "LAUNCHER";
        private Handler handler;
        private Looper looper;
        private Context base;

        DexInstallDeamonThread(Context base)
        {
            this.base = base;
        }

        @SuppressLint("HandlerLeak")
        @Override
        public void run()
        {
            // prepare must run before the Handler is built, since the no-arg constructor binds to
            // the current thread's Looper.
            Looper.prepare();
            looper = Looper.myLooper();
            handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    LogCat.INSTANCE.e("DexInstallDeamonThread**************1");
                    // Wakes the main thread first; the SHA1 is saved afterwards, concurrently with
                    // the main thread resuming.
                    synchronized (lock)
                    {
                        lock.notify();
                    }
                    // Stored under the same key needWait reads, so an unchanged dex doesn't
                    // trigger a wait on the next launch.
                    base.getSharedPreferences(TAG, MODE_PRIVATE).edit().putString("key_dex", getDexSha1(base)).apply();
                }
            };
            Messenger messenger = new Messenger(handler);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(base.getPackageName(), LauncherLoadMulActivity.class.getName()));
            // Required because base is not an Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The started activity reaches this thread's handler through this Messenger.
            intent.putExtra("MESSENGER", messenger);
            base.startActivity(intent);
            LogCat.INSTANCE.e("DexInstallDeamonThread**************2");
            Looper.loop();
        }

        /**
         * Called by the main thread once it is woken; it does nothing if run has not yet assigned
         * the looper.
         */
        void quitLooper()
        {
            if (looper != null)
            {
                looper.quit();
            }
        }

    }

    /**
     * 获取第二个 dex 的 sha1 值
     *
     * @param context
     * @return
     */

    static String getDexSha1(Context context)
    {
        return get2thDexSHA1(context);
    }

    /**
     * 对比第二个 dex 的 sha1 与本地缓存的值，不一致时需要等待 dex 安装
     *
     * @return
     */

    private boolean needWait(Context context)
    {
        // On first launch nothing is cached, so a SHA1 found in the manifest differs from the
        // cache and the wait happens.
        String flag = get2thDexSHA1(context);
        SharedPreferences sp = context.getSharedPreferences(TAG, MODE_PRIVATE);
        String cache = sp.getString("key_dex", "");
        return !flag.equals(cache);
    }


    /**
     * 5.0 以下且非 :mini 进程时，如需等待则启动另一进程完成 dex 加载后再执行 MultiDex.install
     *
     * @param base
     */

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        LogCat.INSTANCE.e("BaseApplication -> 1");

        // Main process below API 21 may wait before installing; API 21 and above installs directly
        // in any process; the ":mini" process below 21 does neither.
        if (!isAsyncLaunchProcess() && Build.VERSION.SDK_INT < 21)
        {
            LogCat.INSTANCE.e("BaseApplication -> 2");
            if (needWait(base))
            {
                LogCat.INSTANCE.e("BaseApplication -> 3");
                DexInstallDeamonThread thread = new DexInstallDeamonThread(base);
                thread.start();
                //阻塞主线程，等待另一进程处理完成后通过 Messenger 回调唤醒
                synchronized (lock)
                {
                    try
                    {
                        // Waits with no timeout. An interrupt is printed and the code carries on
                        // as if the wait had finished.
                        lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Ends the helper thread's loop once the main thread has been released.
                thread.quitLooper();
                LogCat.INSTANCE.e("dexopt finished. alloc MultiDex.install()");
                MultiDex.install(this);
            }
            else
            {
                MultiDex.install(this);
            }


        }
        else if (Build.VERSION.SDK_INT >= 21)
        {
            MultiDex.install(this);
        }
    }

    @Override
    public void onCreate()
    {

        super.onCreate();
        // The ":mini" process returns before any SDK or database setup, so application and
        // daoSession stay null there.
        if (isAsyncLaunchProcess())
        {
            return;
        }

        BaseApplication.application = this;

        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);


        initRetrofit();
        initDB();
        initFacebook();
        initGA();

        // The download context is set before the saved task queue is resumed.
        DownloadContext.context = getApplicationContext();
        RxDlUtils.getInstance().resumeTaskQueue();
    }

    public static BaseApplication getInstance()
    {
        return application;
    }

    /**
     * Initializes Google Analytics. Should be called from the App's onCreate method
     */
    private void initGA()
    {
        sAnalytics = GoogleAnalytics.getInstance(this);
    }

    private void initRetrofit()
    {
        RetrofitUtilsJava.getInstance().init(this);
    }

    private void initFacebook()
    {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }

    private void initDB()
    {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, Constants.INSTANCE.getDB_NAME());
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster master = new DaoMaster(db);
        daoSession = master.newSession();
    }


    /**
     * Synchronized lazy creation of a single shared Tracker. It requires initGA to have run in
     * onCreate.
     */
    synchronized public Tracker getDefaultTracker()
    {
        if (sTracker == null)
        {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }

        return sTracker;
    }


    /**
     * 判断当前是否为 :mini 进程
     *
     * @return
     */
    private boolean isAsyncLaunchProcess()
    {
        // An empty name, which getCurrentProcessName returns on failure or when no pid matches, is
        // not treated as ":mini".
        String processName = getCurrentProcessName(this);
        return processName.contains(":mini");
    }


    private String getCurrentProcessName(Context context)
    {
        try
        {
            //拿到进程id
            int pid = android.os.Process.myPid();
            //通过ActivityManager 获取到进程名
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Finds the running-process entry whose pid matches this process and returns its name.
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses())
            {
                if (process.pid == pid)
                {
                    LogCat.INSTANCE.e("current processName -> " + process.processName);
                    //直接返回
                    return process.processName;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Reads the SHA1-Digest attribute of the classes2.dex entry in the APK manifest. Any failure,
     * including a missing entry, is printed and yields an empty string.
     */
    private static String get2thDexSHA1(Context context)
    {
        ApplicationInfo ai = context.getApplicationInfo();
        String source = ai.sourceDir;
        try
        {
            JarFile jar = new JarFile(source);

            Manifest mf = jar.getManifest();
            Map<String, Attributes> map = mf.getEntries();
            Attributes attributes = map.get("classes2.dex");
            return attributes.getValue("SHA1-Digest");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
