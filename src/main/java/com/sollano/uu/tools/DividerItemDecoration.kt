package com.sollano.uu.tools

import android.content.Context

/**
 * The support library's list divider.
 */
class DividerItemDecoration(context: Context, orientation: Int) :
    android.support.v7.widget.DividerItemDecoration(context, orientation)
