/*
 * Shows the signed-in user's favorites in a list and lets them delete several at once. The list is
 * fetched on creation, and its items are shown through a HistoryAdapter that also keeps the
 * checked positions in checkPosArray. The toolbar menu switches edit mode on and off, but only
 * when the list is not empty. In edit mode the All and Delete buttons work on checkPosArray. A
 * successful delete removes the checked rows from favoriteList from the last row to the first.
 * Every request sends a sign value, which is the MD5 of its other parameters joined in a fixed
 * order.
 */
package com.sollano.uu

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SimpleItemAnimator
import android.view.View
import android.widget.TextView
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.MD5
import com.sollano.retrofitutils.api.DeleteFavoriteApi
import com.sollano.retrofitutils.api.FavoriteListApi
import com.sollano.retrofitutils.response.AddHistoryResponse
import com.sollano.retrofitutils.response.FavoriteResponse
import com.sollano.retrofitutils.response.HistoryListResponse
import com.sollano.uu.adapter.HistoryAdapter
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.db.UserDBManager
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.colorDialog.ColorDialog
import kotlinx.android.synthetic.main.activity_favorite.*
import java.io.Serializable

class FavoriteActivity : BaseActivity() {

    /**
     * Stays null until a non-empty list loads, and then points at the same list object as the
     * response, so removals made here also show in response.collectionList.
     */
    private var favoriteList: ArrayList<HistoryListResponse>? = null
    private var favoriteAdapter: HistoryAdapter? = null
    /**
     * Tracks the All button state; it is flipped by the button and cleared when an item is tapped
     * in edit mode while it is true.
     */
    private var isSelectedAll: Boolean = false

    override fun getLayoutResId(): Int = R.layout.activity_favorite

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()
        initRecycler()
        doHttpFavoriteList()
        bindEvent()
    }

    private fun initRecycler() {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = linearLayoutManager
        val itemAnimator = recycler.itemAnimator//局部刷新页面时，item刷新不闪烁
        (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler.setHasFixedSize(true)
    }

    private fun initToolbar() {
        toolbar.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitle(getString(R.string.my_tv_favorite))
        toolbar.setMenuTitle(getString(R.string.menu_edit))
    }

    private fun bindEvent() {
        btnAll.setOnClickListener {
            if (isSelectedAll) {//取消全选
                btnAll.text = getString(R.string.btn_all)
                favoriteAdapter?.removeAll()
            } else {//全选
                btnAll.text = getString(R.string.btn_all_cancel)
                favoriteAdapter?.selectAll()
            }
            isSelectedAll = !isSelectedAll

            favoriteAdapter?.notifyDataSetChanged()
        }
        btnDelete.setOnClickListener {//删除
            // With no adapter (empty or failed load) the count falls back to 0, so Delete does
            // nothing.
            val checkedCount: Int = favoriteAdapter?.checkPosArray?.size ?: 0
            if (checkedCount > 0) {//有勾选的收藏才允许删除
                doHttpDeleteFavorite()
            }
        }

        toolbar.setMenuListener(View.OnClickListener {
            val favoriteCount: Int = favoriteList?.size ?: 0
            val textView = it as TextView
            val txt = textView.text
            if (favoriteCount > 0) {//有收藏列表时
                // Edit mode is read from the menu text, not from a flag: the text equals the
                // cancel string only while editing.
                val isEdit = txt == getString(R.string.btn_cancel)
                if (isEdit) {//取消编辑,退出编辑模式
                    textView.text = getString(R.string.menu_edit)
                    layout_edit.visibility = View.GONE
                } else {//进入编辑模式
                    textView.text = getString(R.string.btn_cancel)
                    layout_edit.visibility = View.VISIBLE
                }
                // The adapter gets the new mode, which is the opposite of the mode read above.
                favoriteAdapter?.isShowEditStatus = !isEdit
                favoriteAdapter?.notifyDataSetChanged()
            }
        })
    }

    private fun doHttpFavoriteList() {
        loadingView.showLoading()

        val map = HashMap<String, String?>()
        val user = UserDBManager.query()
        map["token"] = user?.token ?: ""
        map["platform"] = "mobile-android"
        map["channel"] = ToolUtils.getAppChannel(this@FavoriteActivity)
        map["language"] = ToolUtils.getAppLanguage(this@FavoriteActivity)
        // The sign is the MD5 of token, platform, channel and language joined with no separator,
        // in that order.
        map["sign"] = MD5.getMD5Str(map["token"] + map["platform"] + map["channel"] + map["language"])

        FavoriteListApi.doHttpFavoriteList(map as Map<String, String>, object : CallBackListener<FavoriteResponse> {
            override fun onSuccess(response: FavoriteResponse) {
                // The callback can arrive after the screen has started closing, so the views are
                // not touched then.
                if (isFinishing) return
                loadingView.hideLoading()
                if (response.collectionList  != null && response.collectionList .size != 0) {
                    favoriteList = response.collectionList
                    favoriteAdapter = HistoryAdapter(this@FavoriteActivity, favoriteList!!)
                    favoriteAdapter?.setOnItemClickListener(object : HistoryAdapter.OnItemClickListener {
                        override fun onItemClick(position: Int) {
                            // In edit mode a tap only changes the selection, so it never opens the
                            // detail screen.
                            if (favoriteAdapter?.isShowEditStatus == true) {
                                if (isSelectedAll) {//如果点击item的时候手动取消了选择，全选按钮文案修改
                                    isSelectedAll = false
                                    btnAll.text = getString(R.string.btn_all)
                                }
                                return
                            }
                            val intent = Intent(this@FavoriteActivity, VideoDetailActivity::class.java)
                            // response.collectionList is the same object as favoriteList, so after
                            // deletions the position still matches the shown row.
                            intent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL, response.collectionList [position]?.albumId as Serializable?)
                            startActivity(intent)
                        }
                    })
                    recycler.adapter = favoriteAdapter
                } else {
                    loadingView.showEmptyStatus(getString(R.string.history_empty), R.drawable.ic_history_empty)
                }

            }

            override fun onFailed(e: Throwable?) {
                if (isFinishing) return
                loadingView.hideLoading()
                loadingView.showErrorStatus(getString(R.string.service_faild), getString(R.string.btn_try),
                        View.OnClickListener {
                            // Retry repeats the whole load, including the loading view.
                            doHttpFavoriteList()
                        })

            }
        })

    }
    private fun doHttpDeleteFavorite() {
        showLoading()
        //拼接删除的id
        var collectionIds = ""
        val checkedPositions = favoriteAdapter?.checkPosArray
        for (i in checkedPositions!!.indices) {
            val pos = favoriteAdapter?.checkPosArray!![i]
            // Builds a comma-separated id list in checkPosArray order; for example, ids [3,5,7]
            // with checked positions [2,0] give "7,3".
            collectionIds += if (i < checkedPositions.size - 1) "${favoriteList?.get(pos)?.id}," else "${favoriteList?.get(pos)?.id}"
        }
        val map = HashMap<String, String?>()
        val user = UserDBManager.query()
        map["token"] = user?.token ?: ""
        map["collectionIds"] = collectionIds
        map["platform"] = "mobile-android"
        map["channel"] = ToolUtils.getAppChannel(this@FavoriteActivity)
        map["language"] = ToolUtils.getAppLanguage(this@FavoriteActivity)
        // collectionIds goes into the signed string between token and platform, so the server sees
        // the same order.
        map["sign"] = MD5.getMD5Str(map["token"] + map["collectionIds"] + map["platform"] + map["channel"] + map["language"])

        DeleteFavoriteApi.doHttpDeleteFavorite(map as Map<String, String>, object : CallBackListener<AddHistoryResponse> {
            override fun onSuccess(t: AddHistoryResponse) {
                if (isFinishing) return
                hideLoading()
                // Only status "2" counts as success; any other status shows the retry dialog.
                if (t.status == "2") {
                    AlertUtils.alert("删除成功！")

                    //从后向前删除item
                    favoriteAdapter?.checkPosArray!!.sort()
                    // Removing from the highest position down keeps the lower indices valid. For
                    // example, with positions [0,2] on 3 items, index 2 goes first, then 0,
                    // whereas going up would leave index 2 out of range. Each handled position is
                    // also dropped from checkPosArray, which ends empty.
                    for (i in favoriteAdapter?.checkPosArray!!.size - 1 downTo 0) {
                        val pos = favoriteAdapter?.checkPosArray!![i]
                        favoriteList?.removeAt(pos)
                        favoriteAdapter?.checkPosArray!!.removeAt(i) //提前把勾选的删除删除掉
                    }
                    favoriteAdapter?.notifyDataSetChanged()

                    // When the last favorite is gone, the edit bar is hidden and the All button
                    // and menu text are reset to their starting state.
                    if (favoriteList?.size == 0) {//集合为空
                        loadingView.showEmptyStatus(getString(R.string.history_empty), R.drawable.ic_history_empty)
                        layout_edit.visibility = View.GONE
                        btnAll.text = getString(R.string.btn_all)
                        toolbar.setMenuTitle(getString(R.string.menu_edit))
                    }
                } else {
                    doError()
                }
            }

            override fun onFailed(e: Throwable?) {
                if (isFinishing) return
                e?.printStackTrace()
                hideLoading()
                doError()
            }

            private fun doError() {
                DialogUtils.showErrorDialog(this@FavoriteActivity,
                        getString(R.string.service_faild), getString(R.string.btn_try), ColorDialog.OnPositiveListener {
                    // Retry rebuilds the id list from the current checkPosArray, which is
                    // unchanged after a failure.
                    doHttpDeleteFavorite()
                    it.dismiss()
                }, getString(R.string.btn_cancel),
                        ColorDialog.OnNegativeListener {
                            it.dismiss()
                        })
            }
        })
    }
}
