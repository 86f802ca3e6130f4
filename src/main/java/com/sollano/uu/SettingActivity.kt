/*
 * Hosts the settings screens in one container. It starts with SettingFragment and swaps in the
 * user agreement, about or suggestion page when the matching public method is called. Each of
 * those methods first sets the toolbar title, then replaces the container's fragment with a slide
 * animation and adds the change to the back stack, so pressing back returns to the settings page.
 * onBackPressed lets the superclass pop that stack and then restores the settings title. The
 * toolbar's up arrow goes through the same back path.
 */
package com.sollano.uu

import android.os.Bundle
import android.view.MenuItem
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.fragment.AboutFragment
import com.sollano.uu.fragment.SettingFragment
import com.sollano.uu.fragment.SuggestFragment
import com.sollano.uu.fragment.UserAgreementFragment
import com.sollano.uu.widget.ToolbarView

class SettingActivity : BaseActivity() {
    override fun getLayoutResId() = R.layout.activity_setting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAllowSwipe(true)
        findViewById<ToolbarView>(R.id.userToolbar).setDisplayHomeAsUpEnabled(true)
        findViewById<ToolbarView>(R.id.userToolbar).title = getString(R.string.system_setting)

        // The first page is added without addToBackStack, so pressing back on it finishes the
        // activity. A recreated activity gets its pages back from the fragment manager.
        if (savedInstanceState != null) return
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.settingFragmentLayout, SettingFragment())
        fragmentTransaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Up is handled like the back key, so it pops a sub page, or on the root page finishes
            // the activity.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    public fun toUserAgreementFragment() {
        findViewById<ToolbarView>(R.id.userToolbar).title = getString(R.string.setting_title_user)
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // Only enter and exit animations are given, so popping back to the settings page plays
        // none.
        fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_in, R.animator.fragment_slide_right_out)
        fragmentTransaction.replace(R.id.settingFragmentLayout, UserAgreementFragment())
        // This entry is what lets back undo the replace and bring SettingFragment back.
        fragmentTransaction.addToBackStack("")
        fragmentTransaction.commit()
    }

    public fun toAboutFragment() {
        findViewById<ToolbarView>(R.id.userToolbar).title = getString(R.string.setting_title_about)
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_in, R.animator.fragment_slide_right_out)
        fragmentTransaction.replace(R.id.settingFragmentLayout, AboutFragment())
        fragmentTransaction.addToBackStack("")
        fragmentTransaction.commit()
    }

    public fun toSuggestFragment() {
        findViewById<ToolbarView>(R.id.userToolbar).title = getString(R.string.setting_title_suggest)
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_left_in, R.animator.fragment_slide_right_out)
        fragmentTransaction.replace(R.id.settingFragmentLayout, SuggestFragment())
        fragmentTransaction.addToBackStack("")
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        // The superclass handles back first, so the count below already reflects the fragments
        // left after the pop.
        super.onBackPressed()
        var fragments = supportFragmentManager.fragments
        if (fragments != null) {
            // One remaining fragment means the settings page is showing again, so its title is put
            // back.
            if (supportFragmentManager.fragments.size == 1)
                findViewById<ToolbarView>(R.id.userToolbar).title = getString(R.string.system_setting)
        }
    }
}
