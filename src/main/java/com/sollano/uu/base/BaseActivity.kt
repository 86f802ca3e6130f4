/*
 * Base screen for the app's activities. onCreate closes a duplicate launcher start, hides the
 * navigation bar, inflates the subclass layout, lets the content draw under the system bars and
 * logs a screen view. While started, the activity is registered on the default EventBus. The show
 * and hide calls share one loading dialog that is built on first use and torn down in onDestroy.
 */
package com.sollano.uu.base

import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.google.android.gms.analytics.HitBuilders
import com.sollano.uu.dialog.LoadingDialog
import com.sollano.uu.tools.ScreenUtils
import com.sollano.uu.tools.ToolUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseActivity : AppCompatActivity() {


    lateinit var decorView: View
    private var isSwipe: Boolean = false

    /**
     * EventBus delivers Int events here on the main thread between onStart and onStop. Subclasses
     * override this to react, and having this subscriber in the base class keeps register from
     * failing for subclasses that declare none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onBaseActivityEvent(event: Int) {

    }

    abstract fun getLayoutResId(): Int


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this returns true the activity is already finishing, so the layout, bar hiding and
        // analytics are skipped and decorView stays uninitialized.
        if (ignoreHomeLauncher()) return

        hideBottomBar()

        try {
            setContentView(getLayoutResId())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This must run after setContentView, because it adjusts the first child of the content
        // frame.
        setTranslucentSysBar()
        gaActivityStatistic()
    }

    private fun gaActivityStatistic() {
        try {
            // The screen name is the runtime subclass name, so a subclass MainActivity is reported
            // as "MainActivity". A failed cast or send is only logged.
            val tracker = (application as BaseApplication).getDefaultTracker()
            tracker.setScreenName(javaClass.simpleName)
            tracker.send(HitBuilders.ScreenViewBuilder().build())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun ignoreHomeLauncher(): Boolean {
        try {
            // A MAIN/LAUNCHER intent reaching an activity that is not the task root means it was
            // reopened from the launcher over an existing task, so this copy closes itself.
            if (isTaskRoot().not()) {
                val intent = getIntent()
                val action = intent.getAction()
                if (action != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                    finish()
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    private fun hideBottomBar() {
        try {
            decorView = window.decorView
            // Each system UI visibility change reapplies the hiding flags, so the bar goes away
            // again after the user reveals it. KitKat and newer use sticky immersive mode, and
            // older versions fall back to low profile.
            decorView.setOnSystemUiVisibilityChangeListener {
                val uiOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                } else View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LOW_PROFILE

                window.decorView.systemUiVisibility = uiOptions
            }

            //初始化状态
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun getResources(): Resources {
        return ScreenUtils.adaptScreen(super.getResources(), 360)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    //设置沉浸式状态
    private fun setTranslucentSysBar() {
        try {
            val mContentView = this.findViewById<ViewGroup>(Window.ID_ANDROID_CONTENT)
            val mChildView = mContentView.getChildAt(0)
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    //loading
    var loadingDialog: LoadingDialog? = null

    open fun showLoading() {
        if (isFinishing) return
        // The dialog is built once and reused. Touches outside cannot close it, and each dismissal
        // hides the bottom UI menu again.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
            loadingDialog?.setCanceledOnTouchOutside(false)
            loadingDialog?.setOnDismissListener { ToolUtils.hideBottomUIMenu(this) }
        }

        loadingDialog?.show()
    }

    open fun hideLoading() {
        loadingDialog?.dismiss()
    }

    override fun onDestroy() {
        // Cancel before clearing the field, so no dialog stays attached to the destroyed activity.
        super.onDestroy()
        loadingDialog?.cancel()
        loadingDialog = null
    }

    //true=允许滑动,false=禁止滑动
    fun setAllowSwipe(isSwipe: Boolean) {
        this.isSwipe = isSwipe
    }
}
