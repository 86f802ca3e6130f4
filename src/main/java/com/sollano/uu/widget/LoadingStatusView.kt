/*
 * Switches an inflated loading layout between four states by setting the visibility of its spinner
 * (R.id.loading), error image, message text and retry button, and of the container itself. Every
 * show method makes the container VISIBLE, and both hide methods set it and all four children to
 * GONE. Each state is set in full by one call, so calls can come in any order and the last one
 * wins. Text, click listener and image background are written only by the error and empty methods,
 * and they stay on the views until another call overwrites them.
 */
package com.sollano.uu.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.sollano.uu.R

/**
 * 类的介绍: 提供Loading状态控制的View, 里面包含了三种状态: 加载中, 加载失败, 没有数据.
 * 通过 {@link #showLoading} {@link #showErrorStatus} {@link #showEmptyStatus} 来控制显示
 */
class LoadingStatusView : RelativeLayout {

    /**
     * Inflates view_loading with this view as the parent, so its children sit directly inside this
     * RelativeLayout. The findViewById lookups below search that tree, and a missing id makes the
     * safe call skip that step without error.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.view_loading, this)
    }

    /**
     * Loading state: only the spinner stays visible. Message, button and image are hidden but keep
     * their old text and background for the next error or empty call. Each child is written only
     * when its visibility differs from the target.
     */
    fun showLoading() {
        if (findViewById<ImageView>(R.id.iv_error)?.getVisibility() != View.GONE) {
            findViewById<ImageView>(R.id.iv_error)?.setVisibility(View.GONE)
        }
        if (findViewById<TextView>(R.id.tv_error)?.getVisibility() != View.GONE) {
            findViewById<TextView>(R.id.tv_error)?.setVisibility(View.GONE)
        }
        if (findViewById<Button>(R.id.btn_retry)?.getVisibility() != View.GONE) {
            findViewById<Button>(R.id.btn_retry)?.setVisibility(View.GONE)
        }
        if (findViewById<ProgressBar>(R.id.loading)?.getVisibility() != View.VISIBLE) {
            findViewById<ProgressBar>(R.id.loading)?.setVisibility(View.VISIBLE)
        }
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE)
        }
    }

    /**
     * Hides the spinner and all error views, then sets the whole container to GONE so it takes no
     * layout space. It has the same effect as hideErrorStatus.
     */
    fun hideLoading() {
        if (findViewById<TextView>(R.id.tv_error)?.getVisibility() != View.GONE) {
            findViewById<TextView>(R.id.tv_error)?.setVisibility(View.GONE)
        }
        if (findViewById<Button>(R.id.btn_retry)?.getVisibility() != View.GONE) {
            findViewById<Button>(R.id.btn_retry)?.setVisibility(View.GONE)
        }
        if (findViewById<ProgressBar>(R.id.loading)?.getVisibility() != View.GONE) {
            findViewById<ProgressBar>(R.id.loading)?.setVisibility(View.GONE)
        }
        if (findViewById<ImageView>(R.id.iv_error)?.getVisibility() != View.GONE) {
            findViewById<ImageView>(R.id.iv_error)?.setVisibility(View.GONE)
        }
        if (getVisibility() != View.GONE) {
            setVisibility(View.GONE)
        }
    }

    /**
     * Error state with message, image and retry button visible and the spinner gone. The image
     * keeps whatever background an earlier showEmptyStatus or four-argument showErrorStatus set.
     */
    fun showErrorStatus(errorMsg: String, btnStr: String, listener: View.OnClickListener) {

        // Resource id 0 removes any background the message text had.
        findViewById<TextView>(R.id.tv_error)?.setBackgroundResource(0)

        if (findViewById<ProgressBar>(R.id.loading)?.getVisibility() != View.GONE) {
            findViewById<ProgressBar>(R.id.loading)?.setVisibility(View.GONE)
        }
        if (findViewById<TextView>(R.id.tv_error)?.getVisibility() != View.VISIBLE) {
            findViewById<TextView>(R.id.tv_error)?.setVisibility(View.VISIBLE)
        }
        if (findViewById<ImageView>(R.id.iv_error)?.getVisibility() != View.VISIBLE) {
            findViewById<ImageView>(R.id.iv_error)?.setVisibility(View.VISIBLE)
        }
        if (findViewById<Button>(R.id.btn_retry)?.getVisibility() != View.VISIBLE) {
            findViewById<Button>(R.id.btn_retry)?.setVisibility(View.VISIBLE)
        }
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE)
        }
        // The text and listener are set after the views are made visible. The listener replaces
        // any earlier one, because a View holds a single click listener.
        findViewById<TextView>(R.id.tv_error)?.setText(errorMsg)
        findViewById<Button>(R.id.btn_retry)?.setText(btnStr)
        findViewById<Button>(R.id.btn_retry)?.setOnClickListener(listener)
    }

    /**
     * Same end state as hideLoading: all four children are GONE and the container is GONE.
     */
    fun hideErrorStatus() {
        if (findViewById<ProgressBar>(R.id.loading)?.getVisibility() != View.GONE) {
            findViewById<ProgressBar>(R.id.loading)?.setVisibility(View.GONE)
        }
        if (findViewById<TextView>(R.id.tv_error)?.getVisibility() != View.GONE) {
            findViewById<TextView>(R.id.tv_error)?.setVisibility(View.GONE)
        }
        if (findViewById<Button>(R.id.btn_retry)?.getVisibility() != View.GONE) {
            findViewById<Button>(R.id.btn_retry)?.setVisibility(View.GONE)
        }
        if (findViewById<ImageView>(R.id.iv_error)?.getVisibility() != View.GONE) {
            findViewById<ImageView>(R.id.iv_error)?.setVisibility(View.GONE)
        }
        if (getVisibility() != View.GONE) {
            setVisibility(View.GONE)
        }
    }

    /**
     * Empty state: the message and image are shown, while the spinner and retry button are hidden.
     * The image background is always ic_history_empty.
     */
    fun showEmptyStatus(msg: String) {

        if (findViewById<ProgressBar>(R.id.loading)?.getVisibility() != View.GONE) {
            findViewById<ProgressBar>(R.id.loading)?.setVisibility(View.GONE)
        }
        if (findViewById<TextView>(R.id.tv_error)?.getVisibility() != View.VISIBLE) {
            findViewById<TextView>(R.id.tv_error)?.setVisibility(View.VISIBLE)
        }
        if (findViewById<Button>(R.id.btn_retry)?.getVisibility() != View.GONE) {
            findViewById<Button>(R.id.btn_retry)?.setVisibility(View.GONE)
        }
        if (findViewById<ImageView>(R.id.iv_error)?.getVisibility() != View.VISIBLE) {
            findViewById<ImageView>(R.id.iv_error)?.setVisibility(View.VISIBLE)
        }
        if (findViewById<ImageView>(R.id.iv_error)?.getVisibility() != View.VISIBLE) {
            findViewById<ImageView>(R.id.iv_error)?.setVisibility(View.VISIBLE)
        }
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE)
        }
        findViewById<ImageView>(R.id.iv_error)?.setBackgroundResource(R.drawable.ic_history_empty)
        findViewById<TextView>(R.id.tv_error)?.text = msg
    }

    /**
     * Same as the one-argument empty state, but the caller picks the image background with resId.
     */
    fun showEmptyStatus(msg: String, resId: Int) {
        if (findViewById<ProgressBar>(R.id.loading)?.getVisibility() != View.GONE) {
            findViewById<ProgressBar>(R.id.loading)?.setVisibility(View.GONE)
        }
        if (findViewById<TextView>(R.id.tv_error)?.getVisibility() != View.VISIBLE) {
            findViewById<TextView>(R.id.tv_error)?.setVisibility(View.VISIBLE)
        }
        if (findViewById<ImageView>(R.id.iv_error)?.getVisibility() != View.VISIBLE) {
            findViewById<ImageView>(R.id.iv_error)?.setVisibility(View.VISIBLE)
        }
        if (findViewById<Button>(R.id.btn_retry)?.getVisibility() != View.GONE) {
            findViewById<Button>(R.id.btn_retry)?.setVisibility(View.GONE)
        }
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE)
        }
        findViewById<ImageView>(R.id.iv_error)?.setBackgroundResource(resId)
        findViewById<TextView>(R.id.tv_error)?.text = msg
    }

    /**
     * Error state like the three-argument form, but it also sets the image background from resId.
     * The button gets its text before its listener, and the message text background is not touched
     * here.
     */
    fun showErrorStatus(msg: String, btnStr: String, resId: Int, listener: View.OnClickListener) {
        if (findViewById<ProgressBar>(R.id.loading)?.getVisibility() != View.GONE) {
            findViewById<ProgressBar>(R.id.loading)?.setVisibility(View.GONE)
        }
        if (findViewById<TextView>(R.id.tv_error)?.getVisibility() != View.VISIBLE) {
            findViewById<TextView>(R.id.tv_error)?.setVisibility(View.VISIBLE)
        }
        if (findViewById<ImageView>(R.id.iv_error)?.getVisibility() != View.VISIBLE) {
            findViewById<ImageView>(R.id.iv_error)?.setVisibility(View.VISIBLE)
        }
        if (findViewById<Button>(R.id.btn_retry)?.getVisibility() != View.VISIBLE) {
            findViewById<Button>(R.id.btn_retry)?.setVisibility(View.VISIBLE)
        }
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE)
        }

        findViewById<Button>(R.id.btn_retry)?.text = btnStr
        findViewById<ImageView>(R.id.iv_error)?.setBackgroundResource(resId)
        findViewById<TextView>(R.id.tv_error)?.text = msg
        findViewById<Button>(R.id.btn_retry)?.setOnClickListener(listener)
    }
}
