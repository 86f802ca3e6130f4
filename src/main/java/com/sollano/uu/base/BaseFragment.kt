package com.sollano.uu.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the app's fragments. Subclasses give their view through one of the create hooks and
 * set it up in the hooks below, which run in this order once the view exists: views, init and
 * content, listeners. Like BaseActivity, the dummy subscriber lets every subclass
 * register with EventBus while it is started.
 */
open class BaseFragment : Fragment() {

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onBaseFragmentEvent(event: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createView(inflater, container) ?: inflateView(inflater, container)
        ?: inflateContentView(inflater, container) ?: onCreateContentView(inflater, container)
        ?: onCreateView(inflater, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(view)
        setupViews(view)
        initView(view)
        initViews(view)
        initView()
        initViews()
        init(savedInstanceState)
        setupContent()
        bindEvent()
        bindListeners()
        initListener()
        initListeners()
        showHotSearchList()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    /**
     * True while the fragment is added to a live activity and has its view.
     */
    fun isFragmentActive(): Boolean = isAdded && activity != null && view != null

    val isFragmentActive: Boolean
        @JvmName("isFragmentActiveNow") get() = isFragmentActive()

    open fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? = null
    open fun inflateView(inflater: LayoutInflater?, container: ViewGroup?): View? = null
    open fun inflateContentView(inflater: LayoutInflater?, container: ViewGroup?): View? = null
    open fun onCreateContentView(inflater: LayoutInflater?, container: ViewGroup?): View? = null
    open fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? = null

    open fun onViewCreated(rootView: View) {}
    open fun setupViews(rootView: View) {}
    open fun initView(view: View) {}
    open fun initViews(rootView: View) {}
    open fun initView() {}
    open fun initViews() {}
    open fun init(savedInstanceState: Bundle?) {}
    open fun setupContent() {}
    open fun bindEvent() {}
    open fun bindListeners() {}
    open fun initListener() {}
    open fun initListeners() {}
    open fun showHotSearchList() {}

    /** Runs the fragment's deferred work once it is both set up and visible. */
    open fun delayExecute() {}

    open fun releaseViews() {}
}
