/*
 * Shows a download screen with a header for one running or paused task and a list of finished
 * albums below it. initData reads both from the download database on a background thread and fills
 * the views on the main thread. DownloadTask events posted through EventBus then update the
 * header's progress and add finished episodes to the album list. The toolbar menu switches edit
 * mode, where one button selects every album and another deletes the selected ones from disk and
 * the database. workTask, completeAlbums and dlFinishAdapter are shared by these paths, and edit
 * mode does nothing until finished albums have created the adapter.
 */
package com.sollano.uu.fragment

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.tormeria.download.DLStatus
import com.tormeria.download.RxDlUtils
import com.tormeria.download.bean.Album
import com.tormeria.download.bean.DlDetailResponse
import com.tormeria.download.bean.DownloadTask
import com.tormeria.download.bean.Episode
import com.tormeria.download.db.DlDaoManager
import com.tormeria.download.tool.DLTools
import com.tormeria.download.tool.DlFileUtils
import com.sollano.basetools.FilesUtils
import com.sollano.basetools.MathUtils
import com.sollano.uu.DownloadDetailActivity
import com.sollano.uu.R
import com.sollano.uu.adapter.DlFinishAlbumAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.LoadingStatusView
import com.sollano.uu.widget.ToolbarView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DLDetailFragment : BaseFragment() {
    /**
     * Set to the first entry of the running or paused list loaded by initData; showEmpty treats
     * null as meaning there is no download to show in the header.
     */
    private var workTask: DownloadTask? = null
    /**
     * Backs the finished list: initDlFinish hands it to the adapter, and later changes are shown
     * with notifyDataSetChanged. It stays null until initData finds albums or the first FINISH
     * event creates it.
     */
    private var completeAlbums: ArrayList<Album>? = null
    private var dlFinishAdapter: DlFinishAlbumAdapter? = null
    private var dlDetailResponse: DlDetailResponse? = null
    /**
     * Select-all state flipped by btnAll, and reset to false when a deletion empties the list.
     */
    private var isSelected: Boolean = false

    override fun createView(inflater: LayoutInflater?, group: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_dl_detail, group, false)
    }

    override fun setupViews(rootView: View) {
        super.setupViews(rootView)
        initRecycler()
    }

    override fun setupContent() {
        super.setupContent()
        initToolbar()
        initData()
    }

    private fun initToolbar() {
        view!!.findViewById<ToolbarView>(R.id.toolbar).setDisplayHomeAsUpEnabled(true)
        view!!.findViewById<ToolbarView>(R.id.toolbar).setTitle(getString(R.string.dl_unnetwork))
        view!!.findViewById<ToolbarView>(R.id.toolbar).setMenuTitle(getString(R.string.menu_edit))
        // The menu item starts and ends edit mode; its title is switched between edit and finish
        // by changeEditStatus.
        view!!.findViewById<ToolbarView>(R.id.toolbar).setMenuListener(View.OnClickListener {
            changeEditStatus()
        })
    }

    private fun initData() {
        RxDlUtils.getInstance().onReady()
        // Running tasks fall back to paused ones when nothing is working or ready
        val observableRunning: Observable<ArrayList<DownloadTask>> = Observable.create {
            val runningTasks = DlDaoManager.getInstance().queryWorkingOrReadyTasks()
            if (runningTasks == null || runningTasks.isEmpty()) {
                val pauseTasks = DlDaoManager.getInstance().queryPauseTasks()
                it.onNext(pauseTasks)
            } else {
                it.onNext(runningTasks)
            }
        }
        // Each source emits exactly one list, so zip pairs them into a single DlDetailResponse
        // once both queries have run on the IO thread.
        val observableFinish: Observable<ArrayList<Album>> = Observable.create {
            val completeAlbums = DlDaoManager.getInstance().queryAllCompleteTasks()
            it.onNext(completeAlbums)
        }
        Observable.zip(observableRunning, observableFinish, BiFunction<ArrayList<DownloadTask>, ArrayList<Album>, DlDetailResponse> { runningTasks, finishAlbums ->
            val response = DlDetailResponse()
            response.runningTasks = runningTasks
            response.finishAlbums = finishAlbums
            response
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // The queries may finish after the fragment is gone, when view would be null
                    // and every view!! below would throw.
                    if (!isFragmentActive) {
                        return@Consumer
                    }
                    // Only the first task is shown; with three paused tasks, the header shows the
                    // first and the rest stay unseen.
                    if (it.runningTasks != null && !it.runningTasks.isEmpty()) {
                        workTask = it.runningTasks[0]
                        view!!.findViewById<ConstraintLayout>(R.id.fragmentRunning).setVisibility(View.VISIBLE)
                        initDlRunning()
                    }
                    if (it.finishAlbums != null && !it.finishAlbums.isEmpty()) {
                        // The running branch has already run for this response, so the divider
                        // appears only when both the header and the list are visible.
                        val visibility = view!!.findViewById<ConstraintLayout>(R.id.fragmentRunning).visibility
                        if (visibility == View.VISIBLE) {
                            view!!.findViewById<View>(R.id.divider).setVisibility(View.VISIBLE)
                        }
                        completeAlbums = it.finishAlbums
                        initDlFinish()
                    }
                    // Loading is hidden when either part has data; with neither, the empty message
                    // is shown instead.
                    if (it != null && ((it.runningTasks != null && !it.runningTasks.isEmpty())
                                    || (it.finishAlbums != null && !it.finishAlbums.isEmpty()))) {
                        view!!.findViewById<LoadingStatusView>(R.id.loadingView).hideLoading()
                    } else {
                        view!!.findViewById<LoadingStatusView>(R.id.loadingView).showEmptyStatus(getString(R.string.dl_no_task))
                    }
                }, Consumer {
                    // A failed query still replaces the loading state with the empty message.
                    it.printStackTrace()
                    if (isFragmentActive) {
                        view!!.findViewById<LoadingStatusView>(R.id.loadingView).showEmptyStatus(getString(R.string.dl_no_task))
                    }
                }).isDisposed
    }

    private fun initDlRunning() {
        view!!.findViewById<ConstraintLayout>(R.id.fragmentRunning).setVisibility(View.VISIBLE)
        // Any status other than PAUSE shows the connecting text until a WORKING event supplies
        // real speed and percentage.
        if (workTask?.status == DLStatus.PAUSE) {
            view!!.findViewById<TextView>(R.id.tvDlProgress).setText(getString(R.string.dl_pause))
        } else {
            view!!.findViewById<TextView>(R.id.tvDlProgress).setText(getString(R.string.dl_connectiong))
        }
        view!!.findViewById<TextView>(R.id.tvDlName).setText(workTask?.albumTitle)
        // A null task or null lengths fall back to 0 for both max and progress.
        view!!.findViewById<ProgressBar>(R.id.progressBar).setMax(workTask?.totalLength?.toInt() ?: 0)
        view!!.findViewById<ProgressBar>(R.id.progressBar).setProgress(workTask?.breakPointLength?.toInt() ?: 0)
    }

    private fun initDlFinish() {
        // completeAlbums must be non-null here; both callers set it just before calling. Each call
        // installs a new adapter on the RecyclerView.
        dlFinishAdapter = DlFinishAlbumAdapter(false, completeAlbums!!)
        view!!.findViewById<RecyclerView>(R.id.recyclerDl).adapter = dlFinishAdapter
    }

    private fun showEmpty() {
        // Acts only when workTask is also null, so a screen that loaded a running task keeps its
        // header after every album has been deleted.
        if (workTask == null && (completeAlbums == null || completeAlbums!!.isEmpty())) {
            view!!.findViewById<ConstraintLayout>(R.id.fragmentRunning).visibility = View.GONE
            view!!.findViewById<View>(R.id.divider).visibility = View.GONE
            view!!.findViewById<LoadingStatusView>(R.id.loadingView).showEmptyStatus(getString(R.string.dl_no_task))
        }
    }

    override fun bindEvent() {
        super.bindEvent()
        // Forwards header taps to the host, which must be a DownloadDetailActivity for the cast to
        // succeed.
        view!!.findViewById<ConstraintLayout>(R.id.fragmentRunning).setOnClickListener {
            if (isFragmentActive) {
                (activity as DownloadDetailActivity).onToDlRunningEvent()
            }
        }
        view!!.findViewById<Button>(R.id.btnAll).setOnClickListener {
            // The new flag is written to every album, so it overrides any rows checked by hand;
            // with two albums and one checked, the first press selects both and shows the cancel
            // label.
            isSelected = !isSelected
            val label: String
            if (isSelected) {
                label = getString(R.string.btn_all_cancel)
            } else {
                label = getString(R.string.btn_all)
            }
            view!!.findViewById<Button>(R.id.btnAll).setText(label)
            if (completeAlbums != null) {
                for (album in completeAlbums!!) {
                    album.isSelected = isSelected
                }
            }
            dlFinishAdapter?.notifyDataSetChanged()
        }
        view!!.findViewById<Button>(R.id.btnDelete).setOnClickListener {
            // Takes the selected albums as a separate list before the background work starts.
            val selectAlbums: ArrayList<Album> = completeAlbums?.filterTo(ArrayList()) { it.isSelected } as ArrayList<Album>
            if (!selectAlbums.isEmpty()) {
                // For each selected album, only episodes with FINISH status lose their file, break
                // point and episode row, and the album's size and count go down with each one. An
                // album with three episodes, two of them finished, drops its count by two and is
                // kept.
                Observable.create<ArrayList<Album>> {
                    val removedAlbums = ArrayList<Album>()
                    for (album in selectAlbums) {
                        val completeEpisodeList = DlDaoManager.getInstance().queryEpisode(album.vimeoId)
                        val deletedEpisodes = ArrayList<Episode>()
                        completeEpisodeList?.filter { i -> i.status == DLStatus.FINISH }?.forEach {
                            FilesUtils.deleteFile(DlFileUtils.getDownloadFile(it.vimeoId!!, it.episode))
                            DlDaoManager.getInstance().deleteBreakPoint(it.id)
                            DlDaoManager.getInstance().deleteEpisode(it.vimeoId!!, it.episode)
                            deletedEpisodes.add(it)
                            album.fileSize -= it.size
                            album.count--
                        }
                        // Leaves only episodes that were not deleted, so the emptiness check below
                        // decides whether the album itself should go.
                        completeEpisodeList?.removeAll(deletedEpisodes)
                        // An album without remaining episodes is removed entirely
                        if (completeEpisodeList == null || completeEpisodeList.isEmpty()) {
                            DlDaoManager.getInstance().deleteAlbum(album.vimeoId!!)
                            removedAlbums.add(album)
                        }
                    }
                    selectAlbums.removeAll(removedAlbums)
                    // Emits only the albums that were fully removed; partly cleared albums stay in
                    // the list with the count and size lowered above.
                    it.onNext(removedAlbums)
                }.subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
                            if (!isFragmentActive) {
                                return@Consumer
                            }
                            // The emitted albums are the same objects taken from completeAlbums,
                            // so they are removed from the list the adapter shows.
                            completeAlbums?.removeAll(it)
                            dlFinishAdapter?.notifyDataSetChanged()
                            // changeEditStatus flips the mode, so here it closes edit mode, and
                            // showEmpty then decides whether the whole screen is empty.
                            if (completeAlbums == null || completeAlbums!!.isEmpty()) {
                                isSelected = false
                                changeEditStatus()
                                showEmpty()
                            }
                        }, Consumer {
                            it.printStackTrace()
                            // Deletion errors are only logged; the list stays as it was.
                            DLTools.log("finish -> error ${it.localizedMessage}")
                        }).isDisposed
            }
        }
    }

    fun changeEditStatus() {
        // With no adapter, that is before any finished album exists, the edit menu has no effect.
        if (!isFragmentActive || dlFinishAdapter == null) {
            return
        }
        val showCheck = dlFinishAdapter?.isShowCheck ?: false
        dlFinishAdapter?.isShowCheck = !showCheck
        if (dlFinishAdapter?.isShowCheck == true) {
            ToolUtils.hasNavigationBar(context!!)
            view!!.findViewById<LinearLayout>(R.id.layout_edit).visibility = View.VISIBLE
            view!!.findViewById<ToolbarView>(R.id.toolbar).setMenuTitle(getString(R.string.menu_finish))
        } else {
            view!!.findViewById<LinearLayout>(R.id.layout_edit).visibility = View.GONE
            view!!.findViewById<ToolbarView>(R.id.toolbar).setMenuTitle(getString(R.string.menu_edit))
        }
        // Rebinds every row so the adapter can show or hide its check state.
        dlFinishAdapter?.notifyDataSetChanged()
    }

    /**
     * Gives the host the current edit mode; it is false while there is no adapter.
     */
    fun isShowEditStatus(): Boolean {
        return dlFinishAdapter?.isShowCheck ?: false
    }

    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.recyclerDl).layoutManager = layoutManager
        // Turning off change animations stops rows from cross-fading on the frequent
        // notifyDataSetChanged calls. The cast assumes the default item animator.
        view!!.findViewById<RecyclerView>(R.id.recyclerDl).setHasFixedSize(true)
        (view!!.findViewById<RecyclerView>(R.id.recyclerDl).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    /**
     * EventBus delivers each posted DownloadTask on the main thread, and the branch taken depends
     * on its status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetDataEvent(download: DownloadTask) {
        if (!isFragmentActive) {
            return
        }
        // READY sets the bar's maximum from totalLength; WORKING then moves the bar and shows
        // speed per second with the percentage of breakPointLength over totalLength.
        if (download.status == DLStatus.READY) {
            view!!.findViewById<TextView>(R.id.tvDlProgress).setText(getString(R.string.dl_connectiong))
            view!!.findViewById<ProgressBar>(R.id.progressBar).setMax(download.totalLength.toInt())
        } else if (download.status == DLStatus.WORKING) {
            view!!.findViewById<ProgressBar>(R.id.progressBar).setProgress(download.breakPointLength.toInt())
            // episode is zero-based, so episode 0 is shown as number 1.
            view!!.findViewById<TextView>(R.id.tvDlName).setText(String.format("%s 第%d集", download.albumTitle, download.episode + 1))
            view!!.findViewById<TextView>(R.id.tvDlProgress).text = String.format("%s/s   %s",
                    MathUtils.getStoreSize(download.speed),
                    MathUtils.getPercentStr(download.breakPointLength, download.totalLength))
        } else if (download.status == DLStatus.PAUSE) {
            view!!.findViewById<TextView>(R.id.tvDlProgress).setText(getString(R.string.dl_pause))
        } else if (download.status == DLStatus.ERROR) {
            view!!.findViewById<TextView>(R.id.tvDlProgress).setText(getString(R.string.dl_error))
        } else if (download.status == DLStatus.FINISH) {
            // FINISH resets the header to connecting with empty progress and name, ready for the
            // next task.
            view!!.findViewById<TextView>(R.id.tvDlProgress).setText(getString(R.string.dl_connectiong))
            view!!.findViewById<ProgressBar>(R.id.progressBar).progress = 0
            view!!.findViewById<TextView>(R.id.tvDlName).setText("")
            DLTools.log("finish -> ")
            // With no list yet, a one-album list is built from this download with count 1 and size
            // totalLength, and initDlFinish creates the adapter.
            if (completeAlbums == null) {
                completeAlbums = ArrayList()
                val album = Album()
                album.title = download.albumTitle
                album.albumImg = download.albumImage
                album.count = 1
                album.vimeoId = download.vimeoId
                album.fileSize = download.totalLength
                completeAlbums?.add(album)
                initDlFinish()
            } else {
                // Albums are matched by vimeoId. An album at count 2 and 300 MB that finishes a
                // 150 MB episode becomes count 3 and 450 MB.
                val matchingAlbums = completeAlbums?.filter { it.vimeoId == download.vimeoId } ?: listOf()
                if (matchingAlbums.isEmpty()) {
                    DLTools.log("finish -> 新建专辑")
                    val album = Album()
                    album.title = download.albumTitle
                    album.albumImg = download.albumImage
                    album.vimeoId = download.vimeoId
                    album.count = 1
                    album.fileSize = download.totalLength
                    completeAlbums?.add(album)
                    dlFinishAdapter?.notifyDataSetChanged()
                } else {
                    for (album in matchingAlbums) {
                        album.count++
                        album.fileSize += download.totalLength
                        dlFinishAdapter?.notifyDataSetChanged()
                        DLTools.log("finish -> 更新专辑")
                    }
                }
            }
            // The header and divider are hidden only once RxDlUtils reports that no download tasks
            // remain.
            if (RxDlUtils.getInstance().downloadTaskCount == 0) {
                view!!.findViewById<View>(R.id.divider).setVisibility(View.GONE)
                view!!.findViewById<ConstraintLayout>(R.id.fragmentRunning).setVisibility(View.GONE)
                DLTools.log("没有下载任务了，隐藏顶部控件")
            }
        }
    }

}
