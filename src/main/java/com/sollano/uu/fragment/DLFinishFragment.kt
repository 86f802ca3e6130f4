/*
 * Shows the finished downloads of one album, whose vimeoId comes from the fragment arguments. The
 * tasks are loaded off the main thread from DlDaoManager, sorted with EpisodeComparator and shown
 * in DlFinishEpisodeAdapter, which receives the same list object as finishDlList. The toolbar menu
 * switches edit mode, which shows layout_edit with the select-all and delete buttons. Deletion
 * removes files and database rows on a computation thread and then updates the list and views on
 * the main thread. onResume refreshes the progress of the row at adapter.selectPos, and EventBus
 * delivers newly finished tasks on the main thread.
 */
package com.sollano.uu.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.tormeria.download.DLStatus
import com.tormeria.download.bean.DownloadTask
import com.tormeria.download.bean.Episode
import com.tormeria.download.comparator.EpisodeComparator
import com.tormeria.download.db.DlDaoManager
import com.tormeria.download.tool.DlFileUtils
import com.sollano.basetools.FilesUtils
import com.sollano.uu.R
import com.sollano.uu.adapter.DlFinishEpisodeAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.ToolUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Collections

import kotlinx.android.synthetic.main.fragment_dl_finish.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DLFinishFragment : BaseFragment() {
    /**
     * Null until the first load returns a non-empty result, and the loaded list is never empty at
     * that point.
     */
    private var finishDlList: ArrayList<DownloadTask>? = null
    private var adapter: DlFinishEpisodeAdapter? = null
    /**
     * Read from the arguments in showData. It is the key for every database query and file path in
     * this fragment.
     */
    private var vimeoId: String? = null
    /**
     * Select-all state driving btnAll's label. It is reset to false when deletion empties the
     * list.
     */
    private var isSelected = false

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_dl_finish, container, false)
    }

    override fun initView(view: View) {
        super.initView(view)
        initRecycler()
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        LogCat.e("DLFinishFragment -> init")
        showData()
    }

    override fun onResume() {
        super.onResume()
        LogCat.e("DLFinishFragment -> onResume")
        // Nothing to refresh before data has loaded or after everything has been deleted.
        if (adapter == null || finishDlList == null || finishDlList!!.isEmpty()) {
            return
        }
        if (adapter?.selectPos ?: 0 < finishDlList!!.size) {
            // Compares the row's in-memory progress with the stored episode, for example 30 in
            // memory against 45 stored. In that case the task takes 45 and the stored duration,
            // and only that row is redrawn. A missing episode row resets both to 0.
            val task = finishDlList!![adapter?.selectPos ?: 0]
            val episode = DlDaoManager.getInstance().queryEpisode(task.vimeoId, task.episode)
            val currentProgress = task.currentProgress
            if (episode == null || currentProgress != episode.currentProgress) {
                task.currentProgress = episode?.currentProgress ?: 0L
                task.duration = episode?.duration ?: 0L
                adapter?.notifyItemChanged(adapter?.selectPos ?: 0)
            }
        }
    }

    override fun bindEvent() {
        super.bindEvent()
        //全选/取消
        btnAll.setOnClickListener {
            isSelected = !isSelected
            val str = if (isSelected) {
                getString(R.string.btn_all_cancel)
            } else {
                getString(R.string.btn_all)
            }
            btnAll.text = str
            // Every task is set to the same state, so a select-all followed by a deselection of
            // single rows leaves the button text unchanged.
            finishDlList?.forEach {
                it.isSelected = isSelected
            }
            adapter?.notifyDataSetChanged()
        }
        //删除选中
        btnDelete.setOnClickListener {
            val selectedList = finishDlList?.filter {
                it.isSelected
            } as ArrayList<DownloadTask>
            if (selectedList.isEmpty()) {
                return@setOnClickListener
            }
            // File and database deletion run on a computation thread. The emitted list is handled
            // on the main thread.
            val disposable = Observable.create<ArrayList<DownloadTask>> {
                //删除选中
                for (item in selectedList) {
                    // The value returned for this vimeoId and episode is passed straight to
                    // deleteFile as the path.
                    val path = DlFileUtils.isFileExist(vimeoId, item.episode)
                    FilesUtils.deleteFile(path)
                    // The breakpoint row is keyed by the task id, while the episode row is keyed
                    // by vimeoId and episode number.
                    DlDaoManager.getInstance().deleteBreakPoint(item.id)
                    DlDaoManager.getInstance().deleteEpisode(vimeoId!!, item.episode)
                }
                //清空目录
                val episodes: List<Episode>? = DlDaoManager.getInstance().queryEpisode(vimeoId)
                // The album row and its directory go only when both the in-memory list (all of it
                // selected) and the database have no episodes left for this vimeoId. The list
                // itself is the adapter's, so the rows are removed on the main thread below.
                if (finishDlList != null && finishDlList!!.size == selectedList.size
                    && episodes != null && episodes.isEmpty()
                ) {
                    DlDaoManager.getInstance().deleteAlbum(vimeoId)
                    val dir = DlFileUtils.isFileDirExist(vimeoId)
                    FilesUtils.deleteDir(dir)
                }
                it.onNext(selectedList)
            }.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The list is updated before the active check, so the in-memory data matches
                    // the database even if the view is gone.
                    finishDlList?.removeAll(selectedList)
                    if (!isFragmentActive()) {
                        return@subscribe
                    }
                    // Once the list is empty, changeEditStatus flips the adapter out of edit mode
                    // and the empty message replaces the list.
                    if (finishDlList != null && finishDlList!!.isEmpty()) {
                        isSelected = false
                        changeEditStatus()
                        loadingView.showEmptyStatus(getString(R.string.dl_no_task))
                    }
                    adapter?.notifyDataSetChanged()
                }, {
                    it.printStackTrace()
                })
            disposable.isDisposed
        }
    }

    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // Vertical, non-reversed list.
        recyclerDl.layoutManager = layoutManager
        recyclerDl.setHasFixedSize(true)
        //去除Item变化动画
        val itemAnimator = recyclerDl.itemAnimator
        (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    private fun showData() {
        if (!isFragmentActive()) {
            return
        }
        // Stored before the query so later deletes and EventBus filtering use the same id.
        vimeoId = arguments?.getString("vimeoId")
        val disposable = Observable.just(vimeoId)
            .map {
                return@map DlDaoManager.getInstance().queryFinishTasks(it)
            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (!isFragmentActive()) {
                    return@subscribe
                }
                // On an empty result, adapter stays null, so onResume, the menu and
                // changeEditStatus all do nothing.
                if (it == null || it.isEmpty()) {
                    loadingView.showEmptyStatus(getString(R.string.dl_no_task))
                } else {
                    // Sorting happens in place before the list is given to the adapter, so row
                    // positions follow EpisodeComparator order.
                    Collections.sort(it, EpisodeComparator())
                    finishDlList = it
                    initToolbar()
                    adapter = DlFinishEpisodeAdapter(false, it)
                    recyclerDl.adapter = adapter
                    loadingView.hideLoading()
                }
            }, {
                it.printStackTrace()
                if (!isFragmentActive()) {
                    return@subscribe
                }
                loadingView.showEmptyStatus(getString(R.string.dl_no_task))
            })
        disposable.isDisposed
    }

    //编辑
    private fun initToolbar() {
        toolbar.setDisplayHomeAsUpEnabled(true)
        // The title comes from the first task, which exists because this runs only for a non-empty
        // list. A null or empty albumTitle becomes an empty title.
        val title = if (finishDlList?.get(0)?.albumTitle.isNullOrEmpty()) {
            ""
        } else {
            finishDlList?.get(0)?.albumTitle
        }
        toolbar.setTitle(title!!)
        toolbar.setMenuTitle(getString(R.string.menu_edit))
        // The menu toggles edit mode only while data is loaded and non-empty.
        toolbar.setMenuListener {
            if (!isFragmentActive()) {
                return@setMenuListener
            }
            if (adapter == null || finishDlList == null || finishDlList!!.isEmpty()) {
                return@setMenuListener
            }
            changeEditStatus()
        }
    }

    /**
     * EventBus delivers a DownloadTask here on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetDataEvent(event: DownloadTask) {
        if (!isFragmentActive()) {
            return
        }
        //回调到主线程
        if (event.status == DLStatus.FINISH) {
            // Finished tasks belonging to other albums, or arriving before vimeoId is set, are
            // ignored.
            if (vimeoId == null || vimeoId != event.vimeoId) {
                return
            }
            LogCat.e("DLFinishFragment -> status=FINISH**********" + vimeoId?.equals(event.vimeoId))
            // adapter.downloads is created lazily. Every matching event is appended without a
            // duplicate check.
            if (adapter?.downloads == null) {
                adapter?.downloads = ArrayList()
            }
            adapter?.downloads?.add(event)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns true when nothing was toggled, that is when the fragment is inactive or has no
     * adapter. Returns false after a toggle. For example, with isShowCheck false, one call sets it
     * to true, shows layout_edit, changes the menu title to the finish string and returns false.
     */
    fun changeEditStatus(): Boolean {
        if (!isFragmentActive()) {
            return true
        }
        if (adapter == null) {
            return true
        }
        var isShowCheck = adapter?.isShowCheck
        isShowCheck = !isShowCheck!!
        adapter?.isShowCheck = isShowCheck
        if (adapter?.isShowCheck == true) {
            //判断手机是否有navigation bar
            ToolUtils.hasNavigationBar(context!!)
            layout_edit.visibility = View.VISIBLE
            toolbar.setMenuTitle(getString(R.string.menu_finish))
        } else {
            layout_edit.visibility = View.GONE
            toolbar.setMenuTitle(getString(R.string.menu_edit))
        }
        adapter?.notifyDataSetChanged()
        return false
    }

    /**
     * False when no adapter exists yet, which is the case before loading or after an empty result.
     */
    fun isShowEditStatus(): Boolean {
        return adapter?.isShowCheck ?: false
    }
}
