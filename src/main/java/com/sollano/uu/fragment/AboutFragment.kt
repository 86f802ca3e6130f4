/*
 * Shows the static about page by inflating its layout against the container without attaching it.
 * It returns null when there is no inflater.
 */
package com.sollano.uu.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sollano.uu.R
import com.sollano.uu.base.BaseFragment

class AboutFragment : BaseFragment() {

    override fun createView(inflater: LayoutInflater?, group: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_about, group, false)
    }


}
