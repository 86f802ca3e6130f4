/*
 * Loads the home data for one genre and passes it to the item view. destroy() clears the view
 * reference, so any later callback does nothing through the safe calls. A result that comes back
 * while the view says it is no longer added is dropped.
 */
package com.sollano.uu.mvp.presenter

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.response.HomeItemResponse
import com.sollano.uu.mvp.view.IHomeItemView

class HomePagePresenter(private var homeItemView: IHomeItemView?, private val genreId: Int) {

    fun destroy() {
        this.homeItemView = null
    }

    fun doHttpGetData() {
        homeItemView?.showLoading()
        HomeItemResponse().doHttpGetHomeData(genreId, object : CallBackListener<HomeItemResponse> {
            override fun onSuccess(t: HomeItemResponse) {
                // A null view skips this check and every later safe call, so the response is
                // ignored.
                if (null != homeItemView && !homeItemView!!.isHomeItemAdd()) {
                    return
                }
                homeItemView?.hideLoading()
                // A response without a carousel is shown as an error, not passed to the adapter.
                if (null == t.carousel) {
                    homeItemView?.showErrorStatus()
                    return
                }
                homeItemView?.setAdapter(t)
            }

            override fun onFailed(e: Throwable?) {
                if (null != homeItemView && !homeItemView!!.isHomeItemAdd()) {
                    return
                }
                homeItemView?.hideLoading()
                homeItemView?.showErrorStatus()
            }
        })
    }
}
