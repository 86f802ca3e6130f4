/*
 * Gives every RecyclerView item the same offsets by copying the one rect's values into outRect;
 * DivideCategoryItemDecoration extends this class.
 */
package com.sollano.uu.tools

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Offsets every item by the given rect.
 */
open class DivideChannelItemDecoration(private val rect: Rect) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(rect)
    }
}
