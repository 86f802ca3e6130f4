/*
 * Draws the loading caption centered in the view and animates trailing dots once per second. A
 * Handler message with what 0 appends a dot, redraws, and re-posts itself until stop() is called.
 * start() begins the chain only if no message is pending, and detaching from the window removes
 * any pending message.
 */
package com.sollano.uu.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View

import com.sollano.uu.R

class TextBarView constructor(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * text
     */
    private var textStr: String = "正在努力加载"

    /**
     * 画笔
     */
    private var paint: Paint? = null

    private var mBounds: Rect? = null

    private var textWidth: Int = 0

    private var textHeight: Int = 0

    private var isStop: Boolean = false

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the view
     * must be built on a looper thread such as the main one.
     */
    private val mProgressHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                textStr = getShowText()
                postInvalidate()
                if (!isStop) {
                    sendEmptyMessageDelayed(0, 1000)
                }
            }
        }
    }

    /**
     * Measures the base caption once. Centering in onDraw always uses this width and height, so
     * added dots extend to the right of the centered base text.
     */
    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint?.color = resources.getColor(R.color.cf1f1f1)
        // 将dp转化为px，用于控制不同分辨率上字体大小一致
        val textSize = context.resources.getDimensionPixelSize(R.dimen.d_14).toFloat()
        paint?.textSize = textSize
        // 控制文字的显示居中
        mBounds = Rect()
        paint?.getTextBounds(textStr, 0, textStr.length, mBounds)
        textWidth = mBounds?.width()!!
        textHeight = mBounds?.height()!!
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // drawText takes the baseline as y, so adding half the text height drops the text to the
        // middle. For example, a 100 px tall view with 20 px text gets baseline 60.
        canvas?.drawText(textStr, (width / 2 - textWidth / 2).toFloat(), (height / 2 + textHeight / 2).toFloat(), paint)
    }

    /**
     * Cycles between zero and three dots. The base caption is 6 characters and the limit is 9, so
     * 6, 7 and 8 each gain a dot, and at 9 the text resets to the base caption.
     */
    private fun getShowText(): String {
        if (textStr.length < "正在努力加载".length + 3) {
            textStr += "."
        } else {
            textStr = "正在努力加载"
        }
        return textStr
    }

    /**
     * The hasMessages check keeps two chains from running at once, which would add dots twice per
     * second.
     */
    fun start() {
        isStop = false
        if (!mProgressHandler.hasMessages(0)) {
            mProgressHandler.sendEmptyMessageDelayed(0, 1000)
        }
    }

    /**
     * A message already queued still runs once, but it does not re-post while isStop is true.
     */
    fun stop() {
        isStop = true
        textStr = "正在努力加载";
    }

    /**
     * A chain still running when the view leaves its window is dropped, so it no longer holds the
     * view and its context; start() begins a new one.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mProgressHandler.removeMessages(0)
    }
}
