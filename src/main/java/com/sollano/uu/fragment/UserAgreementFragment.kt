/*
 * Shows a fixed agreement layout, inflated without attaching it to the container; with no inflater
 * it returns null.
 */
package com.sollano.uu.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sollano.uu.R
import com.sollano.uu.base.BaseFragment

class UserAgreementFragment : BaseFragment() {
    override fun inflateContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?
    ): View? {
        return inflater?.inflate(R.layout.fragment_user_agreement,container,false)
    }
}
