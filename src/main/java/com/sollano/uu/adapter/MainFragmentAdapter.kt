/*
 * Serves a fixed list of BaseFragment pages to a ViewPager, returning the fragment at each index
 * and the list size as the page count.
 */
package com.sollano.uu.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.sollano.uu.base.BaseFragment

class MainFragmentAdapter(fm: FragmentManager,private var fragmentList: ArrayList<BaseFragment>) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    /**
     * The page id is simply its index, so a page at index 2 gets id 2.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
