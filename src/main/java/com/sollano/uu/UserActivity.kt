/*
 * Shows either a login or a registration form, chosen by an int extra on the launching intent, and
 * places it in one container on first creation. isTypeLogin is true only when the extra equals
 * Constants.USER_TPYE_LOGIN. setToolbarTitle is a public hook for renaming the toolbar, and the up
 * arrow acts as back.
 */
package com.sollano.uu

import android.os.Bundle
import android.view.MenuItem
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.fragment.LoginFragment
import com.sollano.uu.fragment.RegisterFragment
import com.sollano.uu.tools.Constants
import com.sollano.uu.widget.ToolbarView

class UserActivity : BaseActivity() {

    private var isTypeLogin = true
    override fun getLayoutResId() = R.layout.activity_user

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar: ToolbarView = findViewById(R.id.userToolbar)
        toolbar.setDisplayHomeAsUpEnabled(true)
        // This is read from the intent on every creation, so a recreated activity still knows its
        // mode even though no fragment is added again.
        isTypeLogin = intent?.getIntExtra(Constants.INTENT_KEY_TO_USER, 0) == Constants.USER_TPYE_LOGIN

        // A recreated activity gets its form back from the fragment manager.
        if (savedInstanceState != null) return
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (isTypeLogin)
            fragmentTransaction.add(R.id.fragmentLayout, LoginFragment())
        else
            fragmentTransaction.add(R.id.fragmentLayout, RegisterFragment())
        fragmentTransaction.commit()
    }

    public fun setToolbarTitle(title: String) {
        // A nullable lookup: the title is set only when the toolbar view is found.
        var toolbar: ToolbarView? = findViewById(R.id.userToolbar)
        toolbar?.let {
            it.title = title
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The form is not on the back stack, so up finishes the activity.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
