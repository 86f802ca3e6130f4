/*
 * Shows a full-screen wait screen while MultiDex.install runs on a background AsyncTask, then
 * signals an optional Messenger passed in the intent and ends the process. LoadDexTask holds the
 * activity only through a weak reference; setActivity must be called before execute, or loadDex
 * finds no activity and does nothing. When the task finishes, finishLoading finishes the activity
 * and calls System.exit(0).
 */
package com.sollano.uu

import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.support.multidex.MultiDex
import android.view.Window
import android.view.WindowManager
import com.sollano.uu.tools.LogCat
import java.lang.ref.WeakReference

class LauncherLoadMulActivity : Activity() {

    /**
     * Stays null when the launching intent carries no "MESSENGER" extra, in which case no signal
     * is sent.
     */
    private var messenger: Messenger? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_launcher_async)

        messenger = intent?.getParcelableExtra("MESSENGER")

        val loadDexTask = LoadDexTask()
        loadDexTask.setActivity(this)
        loadDexTask.execute()
    }

    override fun onBackPressed() {
        /**
         * 加载中不能点击返回键
         */
    }

    class LoadDexTask : AsyncTask<Void, Void, String>() {

        /**
         * Weak, so the running task does not keep the activity alive; if it has been collected,
         * the install and signal are skipped.
         */
        private var activity: WeakReference<LauncherLoadMulActivity>? = null

        override fun doInBackground(vararg params: Void?): String? {
            return loadDex(*params)
        }

        override fun onPostExecute(result: String?) {
            finishLoading(result)
        }

        fun setActivity(launcherActivity: LauncherLoadMulActivity) {
            activity = WeakReference(launcherActivity)
        }

        /**
         * Runs on the background thread; exceptions are printed and the method returns "" in every
         * case, so the result carries no data.
         */
        protected fun loadDex(vararg params: Void?): String {
            try {
                try {
                    val weakRefActivity = activity?.get()
                    if (null != weakRefActivity) {
                        LogCat.e("LauncherLoadMulActivity**************1")
                        MultiDex.install(weakRefActivity)
                        LogCat.e("load dex finish....")
                        LogCat.e("LauncherLoadMulActivity**************2")
                        val messenger = weakRefActivity.messenger
                        if (null != messenger) {
                            // The message has no fields set; its arrival is the whole signal.
                            val message = Message()
                            messenger.send(message)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } finally {
                return ""
            }
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        protected fun finishLoading(s: String?) {
            super.onPostExecute(s)
            val weakRefActivity = activity?.get()
            weakRefActivity?.finish()
            // Ends the whole process, not just this activity.
            System.exit(0)
        }
    }

}
