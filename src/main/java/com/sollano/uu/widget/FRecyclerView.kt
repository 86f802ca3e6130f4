/*
 * A RecyclerView that calls a listener whenever scrolling leaves the last item completely visible.
 * The scroll hook is attached in init, and callbacks reach only the listener set through
 * setOnScrollLastListener.
 */
package com.sollano.uu.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

class FRecyclerView : RecyclerView {

    var isShowAd = false

    private var onScrollLastListener: OnScrollLastListener? = null

    fun setOnScrollLastListener(listener: OnScrollLastListener?) {
        onScrollLastListener = listener
    }

    inner class OnScrollLoadListener : OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Casts without checking, so any other layout manager throws here.
            val layoutManager = this@FRecyclerView.layoutManager as LinearLayoutManager
            val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            val totalItemCount = adapter?.itemCount ?: 0
            // With 10 items, a fully visible position 9 fires with 9 on every scroll event. An
            // empty list gives -1 >= -1, so it fires with -1.
            if (lastVisibleItem >= totalItemCount - 1) {
                onScrollLastListener?.onScrollLast(lastVisibleItem)
            }
        }
    }

    init {
        addOnScrollListener(OnScrollLoadListener())
    }

    interface OnScrollLastListener {
        fun onScrollLast(pos: Int)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


}
