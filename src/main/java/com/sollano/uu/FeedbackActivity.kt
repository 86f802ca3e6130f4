/*
 * Shows the feedback screen. It sets up the toolbar with a back arrow and title, and on first
 * creation only it adds a SuggestFragment into the feedback_root container.
 */
package com.sollano.uu

import android.os.Bundle
import android.view.ViewGroup
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.fragment.SuggestFragment
import kotlinx.android.synthetic.main.activity_suggest.*

/**
 * 意见反馈
 */
class FeedbackActivity : BaseActivity() {

    override fun getLayoutResId(): Int = R.layout.activity_suggest

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userToolbar.setDisplayHomeAsUpEnabled(true)
        userToolbar.setTitle(getString(R.string.setting_title_suggest))

        // A recreated activity gets its form back from the fragment manager.
        if (savedInstanceState != null) return
        var feedbackRoot : ViewGroup = findViewById(R.id.feedback_root)
        var transaction = supportFragmentManager.beginTransaction()
        transaction.add(feedbackRoot.id, SuggestFragment())
        // This commit is still applied if the activity state has already been saved.
        transaction.commitAllowingStateLoss()


    }
}
