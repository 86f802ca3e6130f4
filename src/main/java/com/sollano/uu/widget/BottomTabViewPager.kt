/*
 * A ViewPager whose setCurrentItem(item) always jumps to the page without the smooth-scroll
 * animation.
 */
package com.sollano.uu.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

class BottomTabViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun setCurrentItem(item: Int) {
        setCurrentItem(item, false)
    }
}
