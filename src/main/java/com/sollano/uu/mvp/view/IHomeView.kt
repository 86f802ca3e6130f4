/*
 * Declares the view callbacks a home screen implements: tab setup, loading display, a view pager
 * built from a nullable HomeResponse, a divider and a finish query.
 */
package com.sollano.uu.mvp.view

import com.sollano.retrofitutils.response.HomeResponse

interface IHomeView {

    fun initTab()

    fun showLoading()

    fun initViewPager(response: HomeResponse?)

    fun hideLoading()

    fun displayDivider()

    fun isFinish():Boolean
}
