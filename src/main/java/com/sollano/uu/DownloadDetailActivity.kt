/*
 * Shows one of three download fragments in the single fragmentLayout container. On a fresh start
 * the detail fragment is added. Later calls replace it with the running fragment, or with the
 * finish fragment when an Album event arrives on the main thread. Each replacement goes on the
 * back stack, so Back returns to the previous fragment. The three fields cache the fragment
 * instances and reuse them across switches.
 */
package com.sollano.uu

import android.os.Bundle
import com.tormeria.download.bean.Album
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.fragment.DLDetailFragment
import com.sollano.uu.fragment.DLFinishFragment
import com.sollano.uu.fragment.DLRunningFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadDetailActivity : BaseActivity() {

    /**
     * Each field is created on first need and reused afterwards; after recreation it holds
     * whatever the fragment manager found by tag, which may be null.
     */
    private var dlDetailFragment: DLDetailFragment? = null
    private var dlFinishFragment: DLFinishFragment? = null
    private var runningFragment: DLRunningFragment? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_download_detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var fragmentManager = supportFragmentManager
        var fragmentTransaction = fragmentManager.beginTransaction()
        // A recreated activity gets its fragments back from the fragment manager, found by tag.
        if (savedInstanceState != null) {
            dlDetailFragment = fragmentManager.findFragmentByTag("detail") as DLDetailFragment?
            runningFragment = fragmentManager.findFragmentByTag("running") as DLRunningFragment?
            dlFinishFragment = fragmentManager.findFragmentByTag("finish") as DLFinishFragment?
            return
        }
        // On a fresh start the fields are still null here, so a new detail fragment is always
        // created.
        if (dlDetailFragment == null) {
            dlDetailFragment = DLDetailFragment()
        }
        fragmentTransaction.add(R.id.fragmentLayout, dlDetailFragment!!, "detail")
        // The add is applied synchronously, so the detail fragment is attached before onCreate
        // returns.
        fragmentTransaction.commitNowAllowingStateLoss()
    }

    fun onToDlRunningEvent() {
        if (dlDetailFragment?.isShowEditStatus() == true) {
            dlDetailFragment?.changeEditStatus()
        }
        var fragmentManager = supportFragmentManager
        var fragmentTransaction = fragmentManager.beginTransaction()
        if (runningFragment == null) {
            runningFragment = DLRunningFragment()
        }
        fragmentTransaction.replace(R.id.fragmentLayout, runningFragment!!, "running")
        // Adding to the back stack lets Back undo this replace and show the detail fragment again.
        fragmentTransaction.addToBackStack("running")
        fragmentTransaction.commitAllowingStateLoss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onToDlDetailEvent(event: Album) {
        if (dlDetailFragment?.isShowEditStatus() == true) {
            dlDetailFragment?.changeEditStatus()
        }
        var fragmentManager = supportFragmentManager
        var fragmentTransaction = fragmentManager.beginTransaction()
        if (dlFinishFragment == null) {
            dlFinishFragment = DLFinishFragment()
        }
        var bundle = Bundle()
        // The cached finish fragment gets a new arguments bundle on each event, carrying only this
        // album's vimeoId.
        bundle.putString("vimeoId", event.vimeoId)
        dlFinishFragment?.arguments = bundle

        fragmentTransaction.replace(R.id.fragmentLayout, dlFinishFragment!!, "finish")
        fragmentTransaction.addToBackStack("finish")
        fragmentTransaction.commitAllowingStateLoss()
    }


    // Back first leaves any fragment's edit mode before leaving the screen
    override fun onBackPressed() {
        // Fragments are checked in order running, detail, finish, and only the first one found in
        // edit mode is changed.
        if (runningFragment?.isShowEditStatus() == true) {
            runningFragment?.updateEditUI()
        } else if (dlDetailFragment?.isShowEditStatus() == true) {
            dlDetailFragment?.changeEditStatus()
        } else if (dlFinishFragment?.isShowEditStatus() == true) {
            dlFinishFragment?.changeEditStatus()
        } else {
            super.onBackPressed()
        }
    }
}
