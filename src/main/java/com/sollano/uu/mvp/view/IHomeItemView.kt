/*
 * Declares the view callbacks a home item screen implements: loading display, adapter setup from a
 * HomeItemResponse, error state and a boolean query.
 */
package com.sollano.uu.mvp.view

import com.sollano.retrofitutils.response.HomeItemResponse

interface IHomeItemView {

    fun showLoading()

    fun setAdapter(homeItemResponse: HomeItemResponse)

    fun hideLoading()

    fun showErrorStatus()

    fun isHomeItemAdd():Boolean
}
