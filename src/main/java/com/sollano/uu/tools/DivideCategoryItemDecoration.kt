package com.sollano.uu.tools

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Grid spacing: the rect's offsets, with no left gap on the first column.
 */
class DivideCategoryItemDecoration(rect: Rect) : DivideChannelItemDecoration(rect) {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val params = view.layoutParams
        if (params is GridLayoutManager.LayoutParams && params.spanIndex == 0) {
            outRect.left = 0
        }
    }
}
