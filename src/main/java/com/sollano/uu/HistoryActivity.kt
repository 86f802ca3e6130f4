/*
 * Shows the user's watch history in a list fetched from a server, and lets the user select entries
 * and delete them there. doHttpHistoryList sends the stored token with platform, channel and
 * language, signed with an MD5 of those values, and on a non-empty reply builds a HistoryAdapter
 * over the list. bindEvent wires the toolbar menu text to toggle edit mode, btnAll to select or
 * clear all, and btnDelete to send the checked entries. Deletion reads positions from the
 * adapter's checkPosArray and, on a reply with status "2", removes those rows from historyList.
 * historyList and historyAdapter stay null until the first non-empty reply, which the click
 * handlers guard with null-safe calls.
 */
package com.sollano.uu

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SimpleItemAnimator
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.MD5
import com.sollano.retrofitutils.api.DeleteHistoryApi
import com.sollano.retrofitutils.api.HistoryListApi
import com.sollano.retrofitutils.response.AddHistoryResponse
import com.sollano.retrofitutils.response.HistoryListResponse
import com.sollano.retrofitutils.response.HistoryResponse
import com.sollano.uu.adapter.HistoryAdapter
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.db.UserDBManager
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.colorDialog.ColorDialog
import kotlinx.android.synthetic.main.activity_history.*
import java.io.Serializable

class HistoryActivity : BaseActivity() {

    /**
     * Positions in the adapter's checkPosArray index into this list, both for building the delete
     * request and for removing rows afterwards.
     */
    private var historyList: ArrayList<HistoryListResponse>? = null
    private var historyAdapter: HistoryAdapter? = null
    //是否登录类型进入 (默认登录)
    private var isTypeLogin: Boolean = true
    // 全选按钮操作
    private var isSelectedAll: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbar.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitle(getString(R.string.my_tv_history))
        toolbar.setMenuTitle(getString(R.string.menu_edit))

        //获取进入类型
        isTypeLogin = intent?.getIntExtra(Constants.INTENT_KEY_TO_USER, 0) == Constants.USER_TPYE_LOGIN

        //init
        val layoutManager: LinearLayoutManager = LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = layoutManager
        // The RecyclerView default animator extends SimpleItemAnimator; a custom animator of
        // another type would make this cast throw.
        val itemAnimator = recycler.itemAnimator as SimpleItemAnimator

        // Turns off the cross-fade played when a row is rebound, so toggling edit mode or
        // selection redraws rows in place.
        itemAnimator.supportsChangeAnimations = false
        recycler.setHasFixedSize(true)
        //doHttp
        doHttpHistoryList()
        // Handlers are bound after the request starts; taps that come before the list loads find a
        // null adapter and do nothing.
        bindEvent()
    }

    private fun bindEvent() {
        toolbar.setMenuListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An unloaded or empty list counts as size 0, so the edit toggle is ignored until
                // rows exist.
                val size = historyList?.size ?: 0
                val tv = v as TextView
                val text = tv.text
                if (size <= 0) {
                    return
                }
                // The edit state is read from the label itself: "cancel" means edit mode is on, so
                // this tap turns it off and hides layout_edit.
                val isShowEdit = text == getString(R.string.btn_cancel)
                if (isShowEdit) {
                    tv.text = getString(R.string.menu_edit)
                    layout_edit.visibility = View.GONE
                } else {
                    tv.text = getString(R.string.btn_cancel)
                    layout_edit.visibility = View.VISIBLE
                }
                // The adapter gets the new state, which is the opposite of the state read from the
                // label.
                historyAdapter?.isShowEditStatus = !isShowEdit
                historyAdapter?.notifyDataSetChanged()
            }

        })

        btnAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // When everything is selected, the tap clears the selection and restores the
                // select-all label; otherwise it selects every row.
                if (isSelectedAll) {
                    btnAll.text = getString(R.string.btn_all)
                    historyAdapter?.removeAll()
                } else {
                    btnAll.text = getString(R.string.btn_all_cancel)
                    historyAdapter?.selectAll()
                }
                isSelectedAll = !isSelectedAll
                historyAdapter?.notifyDataSetChanged()
            }

        })

        btnDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A request is sent only when at least one position is checked.
                val size = historyAdapter?.checkPosArray?.size ?: 0
                if (size > 0) {
                    doHttpDeleteHistory()
                }
            }

        })
    }

    /**
     * 请求历史记录列表
     **/
    private fun doHttpHistoryList() {
        loadingView.showLoading()
        val params = HashMap<String, String>()
        // With no stored user the token is an empty string, and it is still signed and sent.
        params["token"] = UserDBManager.query()?.token ?: ""
        params["platform"] = "mobile-android"
        params["channel"] = ToolUtils.getAppChannel(this)
        params["language"] = ToolUtils.getAppLanguage(this)
        // get sig
        val sb = StringBuilder()
        // The sign is the MD5 of token, platform, channel and language joined in this order with
        // no separator; reordering or adding a field changes it.
        sb.append(params["token"])
        sb.append(params["platform"])
        sb.append(params["channel"])
        sb.append(params["language"])

        params["sign"] = MD5.getMD5Str(sb.toString())
        HistoryListApi.doHttpHistoryList(
                params,
                object : CallBackListener<HistoryResponse> {
                    override fun onSuccess(response: HistoryResponse) {
                        // Once the activity is finishing, the reply is dropped so no views are
                        // touched.
                        if (isFinishing) {
                            return
                        }
                        loadingView.hideLoading()
                        // A null or empty list shows the empty state and leaves historyList and
                        // the adapter as they were.
                        if (response.historyList != null && response.historyList.size != 0) {
                            // adapter 设置
                            historyList = response.historyList
                            historyAdapter = HistoryAdapter(this@HistoryActivity, historyList!!)
                            historyAdapter?.setOnItemClickListener(object : HistoryAdapter.OnItemClickListener {
                                override fun onItemClick(position: Int) {
                                    // 判断左侧选择按钮是否显示
                                    if (null != historyAdapter && historyAdapter?.isShowEditStatus == true) {
                                        if (isSelectedAll) {
                                            //点击非全选按钮后将全选判断值置为false开始
                                            isSelectedAll = false
                                            btnAll.text = getString(R.string.btn_all)
                                        }
                                    } else {
                                        // Outside edit mode the tapped row's albumId is passed to
                                        // VideoDetailActivity as a Serializable extra.
                                        val intent = Intent(this@HistoryActivity, VideoDetailActivity::class.java)
                                        intent.putExtra(Constants.INTENT_KEY_TO_VIDEODETAIL,
                                                response.historyList[position]?.albumId as Serializable?)
                                        startActivity(intent)
                                    }
                                }

                            })
                            recycler.adapter = historyAdapter
                        } else {
                            loadingView.showEmptyStatus(getString(R.string.history_empty), R.drawable.ic_history_empty)
                        }
                        LogCat.e("历史：" + response.historyList?.size.toString())
                    }

                    override fun onFailed(e: Throwable?) {
                        if (isFinishing) {
                            return
                        }
                        loadingView.hideLoading()
                        // The retry button repeats the whole list request, loading indicator
                        // included.
                        loadingView.showErrorStatus(getString(R.string.service_faild)
                                , getString(R.string.btn_try)
                                , object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                doHttpHistoryList()
                            }
                        })
                    }

                })
    }

    /**
     * 删除历史记录
     */
    private fun doHttpDeleteHistory() {
        showLoading()
        // Ids are joined with commas in checkPosArray order; for checked positions [2, 0] whose
        // rows have ids 41 and 7, the result is "41,7".
        var historyIds = ""

        for (i: Int in 0..(historyAdapter?.checkPosArray!!.size - 1)) {
            val index: Int? = historyAdapter?.checkPosArray!![i]
            historyIds +=
                    if (i < historyAdapter?.checkPosArray!!.size - 1) {
                        // A null row or id is added as the text "null", because toString is
                        // applied to the nullable result.
                        historyList?.get(index!!)?.id.toString() + ","
                    } else {
                        historyList?.get(index!!)?.id.toString()
                    }
        }

        val params = java.util.HashMap<String?, String?>()
        params["token"] = UserDBManager.query()?.token ?: ""
        params["historyIds"] = historyIds
        params["platform"] = "mobile-android"
        params["channel"] = ToolUtils.getAppChannel(this)
        params["language"] = ToolUtils.getAppLanguage(this)
        // get sig
        val sb = java.lang.StringBuilder()
        // The sign covers historyIds between token and platform, so the same selection always
        // yields the same sign for one user and setup.
        sb.append(params["token"])
        sb.append(params["historyIds"])
        sb.append(params["platform"])
        sb.append(params["channel"])
        sb.append(params["language"])
        params["sign"] = MD5.getMD5Str(sb.toString())
        DeleteHistoryApi.doHttpDeleteHistory(params as Map<String, String>, object : CallBackListener<AddHistoryResponse> {
            override fun onSuccess(t: AddHistoryResponse) {
                if (isFinishing) {
                    return
                }
                hideLoading()
                // Only status "2" counts as deleted; any other status shows the retry dialog and
                // leaves the list unchanged.
                if (t.status == "2") {
                    AlertUtils.alert("删除成功！")
                    // Walking the sorted checkPosArray from its last entry removes the highest
                    // positions first, so no removeAt shifts a row still to be removed.
                    historyAdapter?.checkPosArray!!.sort()
                    // Example: checked positions [3, 0] sort to [0, 3]; i = 1 removes row 3, then
                    // i = 0 removes row 0, and both removals hit the intended rows.
                    for (i in (historyAdapter?.checkPosArray!!.size - 1) downTo 0) {
                        val index: Int? = historyAdapter?.checkPosArray!![i]
                        historyList?.removeAt(index!!)
                        // Each removed position is also dropped from checkPosArray, so it ends
                        // empty and the next selection starts fresh.
                        historyAdapter?.checkPosArray!!.removeAt(i)
                    }
                    historyAdapter?.notifyDataSetChanged()

                    // Once every item is deleted, the edit bar and select-all text are reset and
                    // the menu text is set back to edit.
                    if(null != historyList && historyList!!.size == 0) {
                        loadingView.showEmptyStatus(getString(R.string.history_empty), R.drawable.ic_history_empty)
                        layout_edit.visibility = View.GONE
                        btnAll.text = getString(R.string.btn_all)
                        toolbar.setMenuTitle(getString(R.string.menu_edit))
                    }
                } else {
                    // A rejected delete reaches the same retry dialog as a network failure.
                    doError()
                }

            }

            override fun onFailed(e: Throwable?) {
                if (isFinishing) {
                    return
                }
                // The stack trace goes to the log before the loading view is hidden.
                e?.printStackTrace()
                hideLoading()
                doError()
            }

            // Retry calls doHttpDeleteHistory again, which rebuilds the id list from the unchanged
            // checkPosArray.
            private fun doError() {
                DialogUtils.showErrorDialog(this@HistoryActivity, "删除失败，请重试！", getString(R.string.btn_try),
                        object : ColorDialog.OnPositiveListener {
                            override fun onClick(dialog: ColorDialog) {
                                doHttpDeleteHistory()
                                dialog.dismiss()
                            }
                        }, getString(R.string.btn_cancel), object : ColorDialog.OnNegativeListener {
                    override fun onClick(dialog: ColorDialog) {
                        dialog.dismiss()
                    }
                })
            }

        })
    }

    /**
     * Inflates menu_edit into the options menu; returning true lets it be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val itemMenu = menuInflater
        itemMenu.inflate(R.menu.menu_edit, menu)
        return true
    }


    /**
     * The home arrow acts as back; every item, home included, is still passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Gives BaseActivity the activity_history layout.
     */
    override fun getLayoutResId(): Int {
        return R.layout.activity_history
    }
}
