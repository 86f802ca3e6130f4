/*
 * Builds a tabbed pager of RecommendListFragment pages from a list of HomeDataList items carried
 * by the launching intent. onCreate reads that list and shows an error dialog if it is absent.
 * Otherwise it adds a leading "全部" page that carries the intent's own "id", then one page for each
 * item with genre_id above zero, which gets that item's id. Fragments and tab titles go into two
 * parallel lists for HomeFragmentAdapter, and the pager opens on the page after the intent's
 * "pos".
 */
package com.sollano.uu

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.sollano.retrofitutils.response.HomeDataList
import com.sollano.uu.adapter.HomeFragmentAdapter
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.fragment.RecommendListFragment
import com.sollano.uu.tools.LogCat
import com.sollano.uu.widget.ToolbarView
import com.sollano.uu.widget.colorDialog.ColorDialog

class RecommendListActivity : BaseActivity() {
    override fun getLayoutResId() = R.layout.activity_recommend_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 初始化各种参数
        val data = intent.getParcelableArrayListExtra<HomeDataList>("data")

        // With no list, the toolbar and pager are never set up, and only the dialog is shown.
        if (data == null) {
            showErrorDialog()
            return
        }
        initToolbar()

        // list and tabList stay index-aligned, because each fragment is added together with its
        // tab title.
        val list = arrayListOf<BaseFragment>()
        val tabList = arrayListOf<String>()
        // 先放 全部
        RecommendListFragment().let {
            it.arguments = Bundle().also { b ->
                b.putInt("id", intent.getIntExtra("id", -1))
            }

            list.add(it)
            tabList.add("全部")
        }

        // 过滤掉 genreId <= 0
        data.filter { it.genre_id > 0 }.forEach {
            RecommendListFragment().let { fragment ->
                fragment.arguments = Bundle().also { b ->
                    b.putInt("id", it.id)
                }
                LogCat.e("fragment genreId ${it.id}")
                list.add(fragment)
                tabList.add(it.name)
            }

        }

        val adapter = HomeFragmentAdapter(supportFragmentManager, tabList, list)
        findViewById<ViewPager>(R.id.viewpager).adapter = adapter
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager))

        // For example, with four pages: pos 2 gives 3, pos 3 gives 4 and wraps to 0, and a missing
        // pos (-1) gives 0.
        var nextPos = intent.getIntExtra("pos", -1) + 1
        if (nextPos >= list.size) {
            nextPos = 0
        }

        // post delays the jump until after the pager has its adapter, and false skips the scroll
        // animation.
        findViewById<ViewPager>(R.id.viewpager).post {
            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(nextPos, false)
        }
    }

    private fun initToolbar() {
        findViewById<ToolbarView>(R.id.toolbar).setDisplayHomeAsUpEnabled(true)
        val toolbarTitle = intent.getStringExtra("title")
        findViewById<ToolbarView>(R.id.toolbar).title = toolbarTitle
    }

    private fun showErrorDialog() {
        // The button closes the dialog and finishes the activity.
        DialogUtils.showErrorDialog(this, "数据请求异常，请返回重试!", getString(R.string.btn_back), object : ColorDialog.OnPositiveListener {
            override fun onClick(dialog: ColorDialog?) {
                dialog?.cancel()
                finish()
            }
        })
    }
}
