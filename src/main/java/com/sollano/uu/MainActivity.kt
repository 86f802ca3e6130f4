/*
 * Hosts the main screen: a ViewPager of four fragments tied to a bottom TabLayout whose custom tab
 * views switch icon and text color as tabs are selected. Tab position is the shared index into the
 * fragment list, the title list and the two icon lists, so all four must keep the same order. The
 * activity also forwards activity results to a Facebook CallbackManager, reports devices on each
 * resume, releases Jzvd videos on pause, and needs two back presses within 2500 ms to exit, with
 * ExitHandler resetting the first press.
 */
package com.sollano.uu

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.jzvd.Jzvd
import com.facebook.CallbackManager
import com.sollano.uu.adapter.MainFragmentAdapter
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.fragment.DiscoveryFragment
import com.sollano.uu.fragment.HomeFragment1
import com.sollano.uu.fragment.MyFragment
import com.sollano.uu.fragment.VideoClipsFragment1
import com.sollano.uu.tools.AlertUtils
import com.calsario.StatisticUtils
import java.lang.ref.WeakReference

class MainActivity : BaseActivity(), TabLayout.OnTabSelectedListener {

    private lateinit var viewPager: ViewPager
    /**
     * Checked and unchecked icons, indexed by tab position 0..3, matching the order in
     * getFragmentList; both are cleared in onDestroy.
     */
    private val selectTabResIds = arrayListOf(R.drawable.ic_tab_home_checked, R.drawable.ic_tab_find_checked, R.drawable.ic_tab_search_checked, R.drawable.ic_tab_my_checked)
    private val unSelectTabResIds = arrayListOf(R.drawable.ic_tab_home, R.drawable.ic_tab_find, R.drawable.ic_tab_search, R.drawable.ic_tab_my)

    @SuppressLint("ResourceType")
    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // Order matters: initView assigns the lateinit views the next two read, and initTab needs
        // the adapter already set because setupWithViewPager builds its tabs from the adapter's
        // pages.
        initView()
        initViewPager()
        initTab()
        callbackManager = CallbackManager.Factory.create()
    }

    private fun initView() {
        line = findViewById(R.id.line)
        viewPager = findViewById(com.sollano.zwys.R.id.viewPager)
        bottom_tab_layout = findViewById<TabLayout>(R.id.bottom_tab_layout)
    }

    private fun initViewPager() {
        val list = getFragmentList()
        viewPager.adapter = MainFragmentAdapter(supportFragmentManager, list)
    }

    private fun getFragmentList(): ArrayList<BaseFragment> {
        // Insertion order fixes each fragment's tab position, e.g. MyFragment is position 3.
        val fragmentList = ArrayList<BaseFragment>(4)
        fragmentList.add(HomeFragment1())
        fragmentList.add(VideoClipsFragment1())
        fragmentList.add(DiscoveryFragment())
        fragmentList.add(MyFragment())
        return fragmentList
    }

    private fun initTab() {
        val titleList = arrayListOf(getString(R.string.tab_home), getString(R.string.tab_discory), getString(R.string.tab_search), getString(R.string.tab_my))

        //把TabLayout和ViewPager链接起来
        bottom_tab_layout.setupWithViewPager(viewPager)
        // Replaces each default tab view with item_tab; tab 0 starts in the selected style because
        // it is the page shown first.
        for (index in 0..(bottom_tab_layout.tabCount - 1)) {
            val tab = bottom_tab_layout.getTabAt(index)
            val tabView = LayoutInflater.from(applicationContext).inflate(R.layout.item_tab, bottom_tab_layout, false)
            val tabContentText = tabView?.findViewById<TextView>(R.id.tab_content_text)
            val tabContentImage = tabView?.findViewById<View>(R.id.tab_content_image)
            tabContentText?.text = titleList[index]
            if (index == 0) {
                tabContentImage?.setBackgroundResource(selectTabResIds[index])
                tabContentText?.setTextColor(resources.getColor(R.color.c0BBF06))
            } else {
                tabContentImage?.setBackgroundResource(unSelectTabResIds[index])
                tabContentText?.setTextColor(resources.getColor(R.color.c9B9B9B))
            }
            tab?.customView = tabView
        }
        // Added after the custom views exist so changeTabIcon can find their image and text.
        bottom_tab_layout.addOnTabSelectedListener(this)
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        changeTabIcon(tab, false)
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        changeTabIcon(tab, true)
    }

    /**
     * Moving from tab 0 to tab 2 calls this for tab 0 with false, setting the unchecked home icon
     * and grey text, then for tab 2 with true, setting ic_tab_search_checked and green text. A
     * null tab throws at the !! on position.
     */
    private fun changeTabIcon(tab: TabLayout.Tab?, isSelected: Boolean) {
        val tabView = tab?.customView
        val tabContentImage = tabView?.findViewById<ImageView>(R.id.tab_content_image)
        val tabContentText = tabView?.findViewById<TextView>(R.id.tab_content_text)
        val index = tab?.position!!
        if (isSelected) {
            tabContentImage?.setBackgroundResource(selectTabResIds[index])
            tabContentText?.setTextColor(resources.getColor(R.color.c0BBF06))
        } else {
            tabContentImage?.setBackgroundResource(unSelectTabResIds[index])
            tabContentText?.setTextColor(resources.getColor(R.color.c9B9B9B))
        }
    }

    /**
     * Created in init, fed by onActivityResult, and set to null in onDestroy so later results are
     * ignored.
     */
    var callbackManager: CallbackManager? = null

    override fun onResume() {
        super.onResume()
        StatisticUtils.doHttpDevices(this)
    }

    override fun onPause() {
        super.onPause()
        try {
            // Stops Jzvd playback whenever the screen leaves the foreground; any exception is only
            // printed.
            Jzvd.releaseAllVideos()
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * True during the 2500 ms window after a first back press; ExitHandler sets it back to false.
     */
    private var isQuit: Boolean = false
    private var exitHandler: ExitHandler? = null

    override fun onBackPressed() {
        var isBackPress = false
        try {
            isBackPress = Jzvd.backPress()
        } catch (error: Exception) {
            error.printStackTrace()
        }
        // A true result means the video player handled the press, so the exit logic is skipped.
        if (isBackPress) {
            return
        }
        // First press shows the toast and schedules a reset after 2500 ms; a second press inside
        // that window exits and cancels the pending reset.
        if (!isQuit) {
            AlertUtils.alert(applicationContext, getString(R.string.toast_exit))
            isQuit = true
            if (exitHandler == null) {
                exitHandler = ExitHandler()
            }
            exitHandler?.setActivity(this)
            exitHandler?.sendEmptyMessageDelayed(0, 2500)
        } else {
            super.onBackPressed()
            exitHandler?.removeCallbacksAndMessages(null)
            exitHandler = null
        }
    }

    /**
     * Created on the main thread, so it handles messages there; it holds MainActivity weakly so
     * the delayed message does not keep it alive.
     */
    class ExitHandler : Handler() {

        private var weakReference: WeakReference<MainActivity>? = null

        fun setActivity(activity: MainActivity) {
            weakReference = WeakReference(activity)
        }

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (null != weakReference) {
                val mainActivity = weakReference?.get()
                if (null != mainActivity) {
                    // If the activity is already finishing, the reference is dropped instead of
                    // resetting the flag.
                    if (mainActivity.isFinishing) {
                        weakReference?.clear()
                        weakReference = null
                    } else {
                        mainActivity.isQuit = false
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        selectTabResIds.clear()
        unSelectTabResIds.clear()
        // Removes this activity as listener and drops the tabs and their custom views as the
        // activity is destroyed.
        bottom_tab_layout.clearOnTabSelectedListeners()
        bottom_tab_layout.removeAllTabs()
        bottom_tab_layout.removeAllViews()
        callbackManager = null
    }

    private lateinit var line: View
    private lateinit var bottom_tab_layout: TabLayout
}
