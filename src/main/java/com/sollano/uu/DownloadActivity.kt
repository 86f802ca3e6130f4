/*
 * Lets the user choose episodes of one video to download. It reads the video detail from the
 * launching intent, then starts two loads at the same time: an HTTP request for a single movie or
 * a paged episode list, and a database query for download tasks already stored for this video.
 * Each load sets its own completion flag, and showDownloadEpisode builds the episode list only
 * after both are set, copying stored task statuses onto matching episode indices. Tapping an
 * episode queues a download at the chosen quality, and main-thread download events keep each row's
 * status up to date.
 */
package com.sollano.uu

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.tormeria.download.DLStatus
import com.tormeria.download.RxDlUtils
import com.tormeria.download.bean.DownloadTask
import com.tormeria.download.db.DlDaoManager
import com.tormeria.download.tool.DLTools
import com.sollano.basetools.MathUtils
import com.sollano.basetools.StoreUtils
import com.sollano.basetools.Tools
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.retrofitutils.response.VideoList
import com.sollano.retrofitutils.response.VideoResponse
import com.sollano.uu.adapter.DownloadAdapter
import com.sollano.uu.adapter.QualityAdapter
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.bean.VideoPlayBean
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.tools.VideoUtils
import com.sollano.uu.widget.LoadingStatusView
import com.sollano.uu.widget.ToolbarView
import com.sollano.uu.widget.colorDialog.ColorDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadActivity : BaseActivity() {
    private lateinit var toolbar: ToolbarView
    /**
     * Index into the first episode's fileUrls, chosen in the quality dialog and applied to every
     * episode; getDownloadTask clamps it to each episode's own URL list.
     */
    private var qualityPos = 0
    /**
     * Stored tasks for this video, matched to episodes where a task's episode field equals the
     * episode's list index.
     */
    private var downloadList = arrayListOf<DownloadTask>()
    private lateinit var tvVideoQuality: TextView
    private lateinit var tvRomSize: TextView
    private lateinit var tvVideoQualityTitle: TextView
    private lateinit var tvSelectCount: TextView
    private lateinit var recyclerEpisode: RecyclerView
    private lateinit var loadingView: LoadingStatusView
    private lateinit var rootSelect: RelativeLayout
    private lateinit var videoDetailInfo: VideoInfoResponse
    private var videoQualityDialog: AlertDialog? = null
    /**
     * Zero means not read yet, so setLeftStoreSize reads it from the device before subtracting.
     */
    private var leftStoreSize: Long = 0     //存储剩余空间
    private var errorDialog: ColorDialog? = null
    private var downloadAdapter: DownloadAdapter? = null
    private val errorHttpMovie = 2
    private val errorHttpAlbum = 3
    private var videoPlayList: ArrayList<VideoPlayBean>? = null
    /**
     * Starts as the count from the intent. During album paging it holds the number still to fetch,
     * and after paging it is reset to the number of items received.
     */
    private var episodeCount = 0
    /**
     * Set by the HTTP load and the database load. Both must be true before the list is built,
     * because the two results can arrive in either order.
     */
    private var isHttpComplete = false
    private var isSqlComplete = false
    /**
     * Starts as the number of stored tasks and rises by one for each episode queued on this
     * screen.
     */
    private var finishCount = 0
    /**
     * Written on the IO thread by startDownload and read on the main thread after the result is
     * delivered.
     */
    private var storedDownloadSize = 0L
    private var videoList: VideoList? = null
    //分页数据
    private var pageNum = 1
    /**
     * Page size of the request in flight. The success callback subtracts this value from
     * episodeCount, not the number of items returned.
     */
    private var finalPerPage = 1

    override fun getLayoutResId(): Int {
        return R.layout.activity_download
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are bound before the intent is checked, so the loading view already exists when it
        // is shown.
        initView()
        loadingView.showLoading()
        initIntentData()
    }

    override fun onResume() {
        super.onResume()
        ToolUtils.setNavigationBar(decorView, this)
    }

    private fun initView() {
        toolbar = findViewById(com.sollano.zwys.R.id.toolbar)
        tvVideoQuality = findViewById(R.id.tvVideoQuality)
        tvRomSize = findViewById(R.id.tvRomSize)
        tvVideoQualityTitle = findViewById(R.id.tvVideoQualityTitle)
        tvSelectCount = findViewById(R.id.tvSelectCount)
        recyclerEpisode = findViewById(R.id.recyclerEpisode)
        rootSelect = findViewById(R.id.rootSelect)
        loadingView = findViewById(com.sollano.zwys.R.id.loadingView)
    }


    private fun initIntentData() {
        // Stops here if the intent has no video detail, because every later step reads the
        // lateinit videoDetailInfo.
        if (dealwithIntent()) {
            return
        }
        initToolbar()
        initRecycler()
        bindEvent()
        init()
    }

    /**
     * Returns true when the activity has been finished for lack of data, so the caller must stop.
     * A parcel read that throws counts the same as a missing extra.
     */
    private fun dealwithIntent(): Boolean {
        val hasDealWithIntent = try {
            val parcelableExtra = intent?.getParcelableExtra<VideoInfoResponse>("videoDetailInfo")
            if (parcelableExtra != null) {
                videoDetailInfo = parcelableExtra
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        if (!hasDealWithIntent) {
            AlertUtils.alert("下载内容获取失败，请重试！")
            finish()
            return true
        }
        episodeCount = videoDetailInfo.eps
        return false
    }

    private fun initToolbar() {
        toolbar.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitle(getString(R.string.title_select_episode));
    }

    private fun initRecycler() {
        // Albums show episode numbers in a five-column grid; all other genres use a single-column
        // list.
        val layoutManager = if (isAlbum()) GridLayoutManager(this, 5) else LinearLayoutManager(this)
        recyclerEpisode.layoutManager = layoutManager
        recyclerEpisode.setHasFixedSize(true)
    }

    private fun bindEvent() {
        tvVideoQuality.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Does nothing until the list is built, because videoPlayList is null before then.
                val firstItem = videoPlayList?.get(0)
                if (firstItem?.fileUrls?.isEmpty() == false) {
                    // The dialog is built on the first tap and reused; later taps only show it
                    // again.
                    if (videoQualityDialog == null) {
                        videoQualityDialog = DialogUtils.showVideoQualityDialog(this@DownloadActivity, firstItem?.fileUrls!!, object : QualityAdapter.OnItemClickListener {
                            override fun onItemClick(pos: Int) {
                                if (isFinishing) {
                                    return
                                }
                                qualityPos = pos
                                videoQualityDialog?.dismiss()
                                // The label shows the chosen file's height, the same field
                                // showDownloadEpisode uses for its first label.
                                tvVideoQuality.text = firstItem?.fileUrls?.get(pos)?.height.toString()
                            }
                        })
                    } else {
                        videoQualityDialog?.show()
                    }
                }
            }
        })
    }

    private fun init() {
        // The HTTP request and the database query run independently. Each one ends by calling
        // showDownloadEpisode, which waits for the other.
        doHttpVideoInfo()
        startDownload()
    }


    /**
     * 获取视频详情信息
     */
    private fun doHttpVideoInfo() {
        // Genres 2 and 4 are fetched as paged episode lists and all others as one movie. A missing
        // or zero episode count falls back to 100, so at least one page is requested.
        if (videoDetailInfo.genre_id == 2 || videoDetailInfo.genre_id == 4) {
            if (episodeCount <= 0) {
                episodeCount = 100
            }
            doHttpGetAlbum()
        } else {
            doHttpGetMovie()
        }
    }

    private fun isAlbum(): Boolean {
        // Only genre 2 counts as an album here, so genre 4 is paged like an album but laid out and
        // ordered like a movie.
        return videoDetailInfo.genre_id == 2
    }

    /**
     * 计算剩余可用存储空间
     * @param fileSize
     */
    private fun setLeftStoreSize(fileSize: Long) {
        // Free space is read only while the value is zero; later calls subtract from the running
        // value. For example, 8 GB free and a 1 GB task leave 7 GB shown, and a result below zero
        // is clamped to 0.
        if (leftStoreSize == 0L) {
            leftStoreSize = StoreUtils.getAvailableInternalMemorySize()
        }
        leftStoreSize -= fileSize
        if (leftStoreSize < 0) {
            leftStoreSize = 0;
        }
        tvRomSize.text = String.format("剩余%s空间可用", MathUtils.getStoreSize(leftStoreSize))
    }

    /**
     * 显示已缓存文件数
     */
    private fun setCacheCount() {
        val remainFile = String.format("已缓存文件：%d", finishCount)
        // The colored span starts at index 6, just after the six-character label prefix, so only
        // the count is colored.
        tvSelectCount.text = Tools.getColorSpannableString(remainFile, resources.getColor(R.color.c0BBF06), 6, remainFile.length)!!
    }

    /**
     * 分集加载完成
     */
    private fun showDownloadEpisode() {
        // Returns until both loads have finished; whichever load finishes second builds the list.
        if (!(isHttpComplete && isSqlComplete)) {
            return
        }
        if (!isAlbum()) {
            // Non-album data is reversed before conversion, while genre 2 keeps the order of the
            // alphabetical album request.
            videoList?.data?.reverse()
        }
        videoPlayList = VideoUtils.getVideoUrlList(videoDetailInfo.genre_id, videoDetailInfo.name, videoList!!)
        // Each episode takes the status of the stored task whose episode equals its index. If
        // several tasks match, the last one wins.
        videoPlayList?.withIndex()?.forEach { item ->
            val downloadTaskList  = downloadList.filter { item.index == it.episode }
            downloadTaskList.forEach {
                item.value.status = it.status
            }
        }
        downloadAdapter = DownloadAdapter(isAlbum(),videoPlayList!!)
        downloadAdapter?.setOnItemClickListener(OnEpisodeItemClickListener())
        recyclerEpisode.adapter = downloadAdapter
        // The label starts at the first file of the first episode, which matches the initial
        // qualityPos of 0.
        tvVideoQuality.text = videoPlayList?.get(0)?.fileUrls?.get(0)?.height.toString()
        rootSelect.visibility = View.VISIBLE
        tvVideoQuality.visibility = View.VISIBLE
        tvVideoQualityTitle.visibility = View.VISIBLE
        loadingView.hideLoading()
    }


    /**
     * Handles taps on episode rows. A status of false means the episode has no download task yet;
     * true only shows a notice.
     */
    private inner class OnEpisodeItemClickListener : DownloadAdapter.OnItemClickListener {
        override fun onItemClick(pos: Int, status: Boolean, videoPlayBean: VideoPlayBean) {
            if (!status) {
                // At most 20 working tasks may exist, and this is checked before a task is built.
                val runningList = DlDaoManager.getInstance().queryAllWorkingTasks()
                if (runningList.size >= 20) {
                    AlertUtils.alert(getString(R.string.dl_list_max_number))
                    return
                }
                val task = getDownloadTask(pos, videoPlayBean)
                if (task.url == null) {
                    AlertUtils.alert(getString(R.string.dl_url_null))
                    return
                } else if (leftStoreSize - task.totalLength <= 0) {
                    AlertUtils.alert(getString(R.string.dl_left_no_store))
                    return
                }
                RxDlUtils.getInstance().download(task)
                // The row is marked IDLE at once, so it shows as queued before the first download
                // event arrives.
                videoPlayList?.get(pos)?.status = DLStatus.IDLE
                downloadAdapter?.notifyItemChanged(pos)
                setLeftStoreSize(task.totalLength)
                finishCount++
                setCacheCount()
            } else {
                AlertUtils.alert(getString(R.string.tv_has_add_dl_list))
            }
        }

        /**
         * Builds a task from the video detail and the tapped episode. The URL and size stay unset
         * when the episode has no files, which the caller rejects through the null URL check.
         */
        private fun getDownloadTask(pos: Int, videoPlayBean: VideoPlayBean): DownloadTask {
            val dbTask = DownloadTask()
            if (videoDetailInfo.genre_id == 3) {
                // Genre 3 tasks get priority -1; all other genres keep the task's default
                // priority.
                dbTask.priority = -1
            }
            dbTask.episode = pos
            dbTask.albumTitle = videoDetailInfo.name
            dbTask.vimeoId = videoDetailInfo.vimeo_id
            dbTask.qualityIndex = qualityPos
            dbTask.albumImage = videoDetailInfo.landscape_poster_s
            dbTask.token = videoDetailInfo.vimeo_token
            dbTask.episodeImage = videoPlayBean.imageUrl
            dbTask.episodeTitle = videoPlayBean.title
            val fileUrls = videoPlayBean.fileUrls
            if (fileUrls?.isNullOrEmpty() == false) {
                // The clamp rewrites qualityPos itself, so it carries over to later taps. For
                // example, index 3 on an episode with two files becomes 1, and later episodes then
                // use 1 as well.
                if (qualityPos >= fileUrls.size) {
                    qualityPos = fileUrls.size - 1
                }
                if (qualityPos < 0) {
                    qualityPos = 0
                }
                val origin = fileUrls[qualityPos]
                dbTask.url = origin.url
                dbTask.totalLength = origin.size ?: 0
            }
            return dbTask
        }
    }


    /**
     * 获取电影信息
     */
    private fun doHttpGetMovie() {
        val videoInfo = VideoResponse()
        videoInfo.doHttpMovie(videoDetailInfo.vimeo_id, videoDetailInfo.vimeo_token, object : CallBackListener<VideoResponse> {
            override fun onSuccess(t: VideoResponse) {
                if (isFinishing || recyclerEpisode == null) {
                    return
                }
                // A response with neither files nor download entries, or with both lists empty, is
                // treated as a failure and offers a retry.
                if (t.files == null && t.download == null) {
                    loadingView.hideLoading()
                    showErrorDialog(errorHttpMovie)
                    return
                }
                if ((t.files?.size ?: 0) == 0 && (t.download?.size ?: 0) == 0) {
                    loadingView.hideLoading()
                    showErrorDialog(errorHttpMovie)
                    return
                }
                // The single movie is wrapped as a one-item list, so showDownloadEpisode handles
                // movies and albums the same way.
                videoList = VideoList()
                videoList?.data = ArrayList()
                videoList?.data?.add(t)
                isHttpComplete = true
                showDownloadEpisode()
            }

            override fun onFailed(e: Throwable?) {
                if (isFinishing) {
                    return
                }
                loadingView.hideLoading()
                showErrorDialog(errorHttpMovie)
            }
        })
    }

    /**
     * 分页获取剧集列表
     */
    private fun doHttpGetAlbum() {
        // Pages hold at most 100 items. For example, a count of 40 asks for one page of 40; later
        // pages keep 100, so that the page numbers count in the same page size.
        var perPage = if (episodeCount > 100 || pageNum > 1) {
            100
        } else {
            episodeCount
        }
        // Only page one clears the items gathered so far. A retry after a later page fails keeps
        // the earlier pages and requests the same pageNum again.
        if (pageNum == 1) {
            videoList?.data?.clear()
        }
        finalPerPage = perPage
        val videoInfo = VideoList()
        videoInfo.doHttpAlbum(videoDetailInfo.vimeo_id, videoDetailInfo.vimeo_token, pageNum, perPage, "alphabetical", object : CallBackListener<VideoList> {
            override fun onSuccess(t: VideoList) {
                if (isFinishing) {
                    return
                }
                if (t.data == null || t.data!!.size == 0) {
                    loadingView.hideLoading()
                    showErrorDialog(errorHttpAlbum)
                    return
                }
                // Example: a count of 250 requests pages of 100 and leaves 150, then 50, then -50,
                // so paging stops after three pages.
                episodeCount -= finalPerPage;
                if (episodeCount > 0) {
                    pageNum++;
                    if (videoList == null) {
                        // The first page's list object is kept, and later pages are appended into
                        // its data.
                        videoList = t;
                    } else {
                        videoList?.data?.addAll(t.data!!)
                    }
                    doHttpGetAlbum();
                    return
                } else if (videoList == null) {
                    videoList = t;
                } else {
                    videoList?.data?.addAll(t.data!!)
                }
                // After paging, the count becomes the number of items actually received, or 1 if
                // there is no list.
                episodeCount = videoList?.data?.size ?: 1
                isHttpComplete = true;
                showDownloadEpisode();
            }

            override fun onFailed(e: Throwable?) {
                if (isFinishing) {
                    return
                }
                e?.printStackTrace()
                loadingView.hideLoading()
                showErrorDialog(errorHttpAlbum)
            }
        })
    }

    /**
     * The dialog is built once, and its retry callback keeps the errorType of that first call.
     * Later errors only show it again, so it retries that same request kind.
     */
    private fun showErrorDialog(errorType: Int) {
        if (errorDialog == null) {
            errorDialog = DialogUtils.showErrorDialog(this, getString(R.string.service_faild), getString(R.string.btn_try), object : ColorDialog.OnPositiveListener {
                override fun onClick(dialog: ColorDialog?) {
                    // A retry shows loading again and reruns only the HTTP request; the database
                    // result and its flag are kept.
                    loadingView.showLoading()
                    if (errorType == errorHttpMovie) {
                        doHttpGetMovie();
                    } else if (errorType == errorHttpAlbum) {
                        doHttpGetAlbum()
                    }
                    dialog?.dismiss()
                }
            }, getString(R.string.btn_cancel), object : ColorDialog.OnNegativeListener {
                override fun onClick(dialog: ColorDialog?) {
                    dialog?.dismiss()
                }
            })
        } else {
            errorDialog?.show()
        }
    }

    /**
     * 查询下载数据库
     */
    private fun startDownload() {
        // Both database queries run on the IO thread. storedDownloadSize is set there before
        // onNext, so the consumer on the main thread sees the new value.
        val observable = Observable.create<ArrayList<DownloadTask>> {
            val queryAlbumTasks = DlDaoManager.getInstance().queryAlbumTasks(videoDetailInfo.vimeo_id)
            storedDownloadSize = DlDaoManager.getInstance().queryDownloadStore()
            it.onNext(queryAlbumTasks)
        }
        val subscribe = observable
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<ArrayList<DownloadTask>> {
                override fun accept(list: ArrayList<DownloadTask>) {
                    setLeftStoreSize(storedDownloadSize)
                    finishCount = list.size
                    setCacheCount()
                    // onReady is called on the download manager only when it reports no running
                    // task.
                    if (RxDlUtils.getInstance().runningTask == null) {
                        RxDlUtils.getInstance().onReady()
                    }
                    downloadList = list
                    isSqlComplete = true
                    showDownloadEpisode()
                }
            })
        subscribe.isDisposed()
    }

    override fun onDestroy() {
        // The adapter holds an inner-class listener that references this activity, so the listener
        // is cleared before the activity is destroyed.
        downloadAdapter?.setOnItemClickListener(null)
        super.onDestroy()
    }

    /**
     * Receives download task events on the main thread and ignores events for other videos.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: DownloadTask) {
        if (event.vimeoId != videoDetailInfo.vimeo_id) {
            return
        }
        DLTools.log("onDownloadEvent -> ${event.status}")
        // Matches rows by list index equal to the task's episode, the same rule used when the list
        // is built, and refreshes a row only when its status has changed.
        videoPlayList?.filterIndexed { index, videoPlayBean -> event.episode == index }
            ?.forEach {
                if (it.status != event.status) {
                    DLTools.log("更改状态 -> ${event.status}")
                    it.status = event.status
                    downloadAdapter?.notifyItemChanged(event.episode)
                }
            }
    }
}
