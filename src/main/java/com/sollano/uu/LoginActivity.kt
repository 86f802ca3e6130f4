/*
 * Shows a login screen: a toolbar with up navigation and the login title, with LoginFragment added
 * into login_root only on first creation.
 */
package com.sollano.uu

import android.os.Bundle
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.fragment.LoginFragment
import com.sollano.uu.widget.ToolbarView

class LoginActivity : BaseActivity() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_login
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ToolbarView>(R.id.toolbar).setDisplayHomeAsUpEnabled(true)
        findViewById<ToolbarView>(R.id.toolbar).setTitle(getString(R.string.login))
        //加入登录选项卡
        // A recreated activity gets its login fragment back from the fragment manager.
        if (savedInstanceState != null) return
        val loginFragment = LoginFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.login_root, loginFragment)
        // The add runs synchronously, so the fragment is attached before onCreate returns, and no
        // exception is raised if state was already saved.
        transaction.commitNowAllowingStateLoss()
    }
}
