/*
 * Fetches the home screen data, saves the ad flag from its config and sets up the divider, pager
 * and tabs on the view. Results are ignored once onDestroy has released the view or the view
 * reports it is finishing. A failure or a response without genres opens a retry dialog that runs
 * the same request again. The companion doHttpAction picks between a saved IP and the IpUtils
 * execute path.
 */
package com.sollano.uu.mvp.presenter

import android.content.Context
import android.text.TextUtils
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.response.HomeResponse
import com.sollano.uu.R
import com.sollano.uu.admob.AdUtils
import com.sollano.uu.mvp.view.IHomeView
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.IpUtils
import com.sollano.uu.tools.SPHelper
import com.sollano.uu.widget.colorDialog.ColorDialog

class HomePresenter(homeView: IHomeView) {

    private var iHomeView: IHomeView? = homeView

    fun doHttpGetHomeData(context: Context?) {
        iHomeView?.showLoading()
        HomeResponse().doHttpGetHomeData(object : CallBackListener<HomeResponse> {
            override fun onSuccess(t: HomeResponse) {
                if (null == iHomeView || iHomeView!!.isFinish()) return
                iHomeView?.hideLoading()
                if (t.genres == null) {
                    // Without a context no dialog can be built, so a missing genres list then ends
                    // silently.
                    if (context != null) {
                        showErrorDialog(context)
                    }
                    return
                }
                val config: HomeResponse.Config? = t.config
                if(null!= config){
                    // The ad flag from the server config is stored before the view is built.
                    SPHelper(context!!).setBoolean(AdUtils.SP_AD,config.has_ad)
                }
                iHomeView?.displayDivider()
                iHomeView?.initViewPager(t)
                iHomeView?.initTab()
            }

            override fun onFailed(e: Throwable?) {
                if (null == iHomeView || iHomeView!!.isFinish()) return
                iHomeView?.hideLoading()
                if (context != null) {
                    showErrorDialog(context)
                }
            }
        })

    }

    companion object {
        /**
         * 有保存的IP时直接请求，否则先获取IP
         *
         * @param context
         */
        fun doHttpAction(context: Context) {
            // An empty or missing saved IP goes through ipUtils.execute(); otherwise the saved IP
            // is passed straight to doHttpAction.
            val ip = SPHelper(context).getString(Constants.SHARE_KEY_PREFERENCE_IP)
            val ipUtils = IpUtils(context)
            if (TextUtils.isEmpty(ip)) {
                ipUtils.execute()
            } else {
                ipUtils.doHttpAction(ip)
            }
        }
    }

    fun onDestroy() {
        this.iHomeView = null
    }

    /**
     * 请求失败时，弹出请重试的Dialog
     */
    private fun showErrorDialog(context: Context) {
        // Checked here and again inside the retry listener, since the view can be released while
        // the dialog is open.
        if (null == iHomeView || iHomeView!!.isFinish()) return
        val colorDialog = ColorDialog(context)
        colorDialog.showTitle(false)
        colorDialog.setCanceledOnTouchOutside(false)
        colorDialog.setContentText(context.getString(R.string.dialog_err_content_null))
        colorDialog.setPositiveListener(context.getString(R.string.btn_retry), ColorDialog.OnPositiveListener {
            if (null == iHomeView || iHomeView!!.isFinish()) return@OnPositiveListener
            doHttpGetHomeData(context)
            it.dismiss()
        }).show()
    }
}
