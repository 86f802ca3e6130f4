/*
 * Supplies a ViewPager with fragments and tab titles, both looked up by position in their lists.
 * The page count follows fragmentList, so tabTitle needs at least as many entries.
 */
package com.sollano.uu.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.sollano.uu.base.BaseFragment

class VideoClipFragmentAdapter(
    fm: FragmentManager,
    private val tabTitle:ArrayList<String>,
    private var fragmentList: ArrayList<BaseFragment>
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }


    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): String? {
        return tabTitle[position]
    }
}
