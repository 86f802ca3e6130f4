/*
 * Supplies a ViewPager with pages from a fixed fragment list, with each tab title taken from the
 * matching index of tabTitle.
 */
package com.sollano.uu.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.sollano.uu.base.BaseFragment

class HomeFragmentAdapter(fm: FragmentManager, private val tabTitle: ArrayList<String>, private var fragmentList: ArrayList<BaseFragment>) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    /**
     * The page count follows fragmentList, so tabTitle needs at least that many entries.
     */
    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): String? {
        return tabTitle[position]
    }

}
