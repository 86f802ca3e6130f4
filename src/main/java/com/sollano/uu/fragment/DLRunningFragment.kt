/*
 * Shows the download tasks that are still in progress in a RecyclerView and lets the user select
 * and delete them in an edit mode. The task list is queried from DlDaoManager off the main thread
 * and then wrapped in a DlRunningAdapter. DownloadTask events from EventBus keep that list
 * current: they update rows in place, and a finished task removes its row. The adapter renders the
 * very list held in downloadList, so every change to that list is followed by a notify call on the
 * adapter. Both fields stay null until the query returns and are cleared again when the view is
 * destroyed.
 */
package com.sollano.uu.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.tormeria.download.DLStatus
import com.tormeria.download.RxDlUtils
import com.tormeria.download.bean.DownloadTask
import com.tormeria.download.db.DlDaoManager
import com.tormeria.download.listener.OnDeleteCallback
import com.tormeria.download.tool.DLTools
import com.sollano.uu.DownloadDetailActivity
import com.sollano.uu.R
import com.sollano.uu.adapter.DlRunningAdapter
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.LoadingStatusView
import com.sollano.uu.widget.ToolbarView
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DLRunningFragment : BaseFragment() {

    /**
     * Null until the query in showData delivers its result, so every use goes through a safe call.
     */
    private var runningAdapter: DlRunningAdapter? = null
    /**
     * The same list instance the adapter renders, so adding or removing here changes what the
     * adapter shows.
     */
    private var downloadList: ArrayList<DownloadTask>? = null
    /**
     * Select-all flag: it is passed to the adapter when the adapter is created, flipped by btnAll,
     * and reset to false when a delete empties the list.
     */
    private var isSelected = false

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? =
        inflater?.inflate(R.layout.fragment_downloading, container, false)


    override fun onViewCreated(rootView: View) {
        super.onViewCreated(rootView)
        initRecycler()
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        initToolbar()
        showData()
    }


    override fun bindListeners() {
        super.bindListeners()
        // Each tap flips the flag, relabels the button, copies the flag onto every loaded task and
        // redraws all rows. For example, false becomes true, every task gets isSelected = true,
        // and the label switches to the cancel-all text.
        view!!.findViewById<Button>(R.id.btnAll).setOnClickListener {
            isSelected = !isSelected
            val btnTxt = if (isSelected) getString(R.string.btn_all_cancel)
            else getString(R.string.btn_all)
            val btn: Button = view!!.findViewById(R.id.btnAll)
            btn.text = btnTxt
            downloadList?.onEach { it.isSelected = isSelected }
            runningAdapter?.notifyDataSetChanged()
        }

        // Checked rows leave the list and the screen right away, before RxDlUtils finishes
        // deleting them. The loading overlay stays up until onDelete runs.
        view!!.findViewById<Button>(R.id.btnDelete).setOnClickListener {
            if (activity == null || !isFragmentActive()) return@setOnClickListener
            if (downloadList == null || downloadList!!.isEmpty()) return@setOnClickListener
            val resultList = downloadList?.filter { it.isSelected }
            // With nothing checked, the loading overlay is not shown and no delete is requested.
            if (resultList == null || resultList.isEmpty()) return@setOnClickListener
            (activity as DownloadDetailActivity).showLoading()
            downloadList?.removeAll(resultList)
            runningAdapter?.notifyDataSetChanged()
            RxDlUtils.getInstance()
                .delete(resultList as ArrayList<DownloadTask>, object : OnDeleteCallback {
                    override fun onDelete() {
                        // The callback can arrive after the fragment has been detached, so the
                        // activity and views are touched only after this check.
                        if (activity == null || !isFragmentActive()) return
                        (activity as DownloadDetailActivity).hideLoading()
                        // Once the list is empty, updateEditUI flips edit mode back off. This
                        // relies on edit mode being on here, which is how the delete button was
                        // reached. The empty-state message then replaces the list.
                        if (downloadList != null && downloadList!!.isEmpty()) {
                            isSelected = false
                            updateEditUI()
                            view!!.findViewById<LoadingStatusView>(R.id.loadingView).showEmptyStatus("当前没有缓存任务了！")
                        }
                    }
                })
        }
    }

    private fun initToolbar() {
        view!!.findViewById<ToolbarView>(R.id.toolbar).setDisplayHomeAsUpEnabled(true)
        view!!.findViewById<ToolbarView>(R.id.toolbar).setTitle(getString(R.string.dl_downloading))
        view!!.findViewById<ToolbarView>(R.id.toolbar).setMenuTitle(getString(R.string.menu_edit))
        // Taps are ignored until data has loaded and the list is non-empty. Each accepted tap
        // flips edit mode.
        view!!.findViewById<ToolbarView>(R.id.toolbar).setMenuListener(View.OnClickListener {
            if (!isFragmentActive() || runningAdapter == null ||
                downloadList == null || downloadList!!.isEmpty()
            ) return@OnClickListener
            updateEditUI()
        })
    }

    /**
     * Reports false while no adapter exists yet.
     */
    fun isShowEditStatus(): Boolean = runningAdapter?.isShowCheck ?: false


    /**
     * Flips edit mode instead of setting it, so two calls cancel out. It needs a non-null adapter,
     * because isShowCheck is read with !!.
     */
    fun updateEditUI() {
        runningAdapter?.isShowCheck = !(runningAdapter?.isShowCheck!!)

        if (runningAdapter != null && runningAdapter?.isShowCheck!!) {
            ToolUtils.hasNavigationBar(context!!)
            view!!.findViewById<LinearLayout>(R.id.layout_edit).visibility = View.VISIBLE
            val toolbar = view!!.findViewById<ToolbarView>(R.id.toolbar)
            toolbar.setMenuTitle(getString(R.string.menu_finish))
        } else {
            view!!.findViewById<LinearLayout>(R.id.layout_edit).visibility = View.GONE
            val toolbar = view!!.findViewById<ToolbarView>(R.id.toolbar)
            toolbar.setMenuTitle(getString(R.string.menu_edit))
        }
        runningAdapter?.notifyDataSetChanged()
    }

    /**
     * Change animations are turned off so that the frequent notifyItemChanged progress updates
     * rebind rows in place without a change animation.
     */
    private fun initRecycler() {
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.recyclerRunning).layoutManager = linearLayoutManager
        view!!.findViewById<RecyclerView>(R.id.recyclerRunning).setHasFixedSize(true)
        (view!!.findViewById<RecyclerView>(R.id.recyclerRunning).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
    }

    /**
     * The query runs only when the RecyclerView has no adapter yet, so a repeated init does not
     * load again. The loading view is hidden at the end without waiting for the query, and the
     * result arrives later on the main thread.
     */
    private fun showData() {
        if (isFragmentActive()) {
            if (view!!.findViewById<RecyclerView>(R.id.recyclerRunning).adapter == null) {
                Flowable.create(FlowableOnSubscribe<ArrayList<DownloadTask>> {
                    // Emits a single list and never calls onComplete. The consumer below runs once
                    // for that list.
                    it.onNext(DlDaoManager.getInstance().queryAllWorkingTasks())
                }, BackpressureStrategy.MISSING)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        downloadList = it
                        runningAdapter = DlRunningAdapter(isSelected, downloadList!!)
                        view!!.findViewById<RecyclerView>(R.id.recyclerRunning).adapter = runningAdapter

                    }, Consumer {
                        // If the query fails, the error is logged and the empty-state message is
                        // shown in place of the list.
                        LogCat.e("error: ${it.localizedMessage}")
                        view!!.findViewById<LoadingStatusView>(R.id.loadingView).showEmptyStatus("尚未有下载内容！")
                    }).isDisposed
            }
        }
        view!!.findViewById<LoadingStatusView>(R.id.loadingView).hideLoading()
    }

    /**
     * Every status except FINISH refreshes the matching row in place. FINISH takes the task out of
     * the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetDataEvent(event: DownloadTask) {
        when {
            event.status == DLStatus.READY -> {
                notifyAdapter(event)
            }
            event.status == DLStatus.WORKING -> {
                notifyAdapter(event)
            }
            event.status == DLStatus.PAUSE -> {
                notifyAdapter(event)
            }
            event.status == DLStatus.ERROR -> {
                notifyAdapter(event)
            }
            event.status == DLStatus.IDLE -> {
                notifyAdapter(event)
            }
            event.status == DLStatus.FINISH -> {
                DLTools.log("finish -> ")
                // The finished task is matched by id, so every entry with that id gets removed.
                val resultList = downloadList?.filter { it.id == event.id }
                if (resultList != null && resultList.isNotEmpty()) {
                    // Removal notifications are sent before removeAll, from the last row up, so each
                    // index still holds its task when its turn comes.
                    downloadList?.withIndex()?.reversed()?.forEach { (index, task) ->
                        resultList.onEach { result ->
                            if (task === result) {
                                runningAdapter?.notifyItemRemoved(index)
                            }
                        }
                    }
                    downloadList?.removeAll(resultList)
                    // Removing the last task switches the screen to the no-task message.
                    if (downloadList != null && downloadList!!.isEmpty()) {
                        view!!.findViewById<LoadingStatusView>(R.id.loadingView).showEmptyStatus(getString(R.string.dl_no_task))
                    }
                }
            }
        }
    }

    /**
     * Copies status, speed and breakPointLength from the event into each stored task with the same
     * id, then redraws that row. For example, an event for id 7 that matches position 2 leads to
     * notifyItemChanged(2). Events for ids that are not in the list change nothing.
     */
    private fun notifyAdapter(event: DownloadTask) {
        downloadList?.onEachIndexed { position, task ->
            if (task.id == event.id) {
                if (task.status != event.status) {
                    task.status = event.status
                }
                task.speed = event.speed
                task.breakPointLength = event.breakPointLength
                runningAdapter?.notifyItemChanged(position)
            }
        }
    }


    /**
     * Detaches and drops the adapter, then empties and nulls the list. After this, events that
     * arrive late find no list, and onGetDataEvent and notifyAdapter do nothing with them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LogCat.e("onDestroyView..........")
        if (view!!.findViewById<RecyclerView>(R.id.recyclerRunning) != null)
            view!!.findViewById<RecyclerView>(R.id.recyclerRunning).adapter = null
        runningAdapter = null
        downloadList?.clear()
        downloadList = null
    }

}
