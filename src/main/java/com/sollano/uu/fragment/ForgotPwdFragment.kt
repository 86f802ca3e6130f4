/*
 * Checks that the typed user name looks like an email address, then sends a password-reset request
 * through ForgotPwdApi while a loading dialog is shown. On click, the input is validated;
 * doHttpForgotPwd then greys out and disables the button, shows the loading dialog and sends the
 * request. The callback hides the dialog and either shows a success alert or, when the status is
 * not "1" or the call fails, runs showErrorStatus. showErrorStatus re-enables the button and
 * offers a retry that goes back into doHttpForgotPwd.
 */
package com.sollano.uu.fragment

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sollano.basetools.db.UserInfoResponse
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.ForgotPwdApi
import com.sollano.uu.R
import com.sollano.uu.UserActivity
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.dialog.LoadingDialog
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.widget.colorDialog.ColorDialog.OnNegativeListener
import com.sollano.uu.widget.colorDialog.ColorDialog.OnPositiveListener

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.fragment_forgot_pwd.*

class ForgotPwdFragment : BaseFragment() {

    // Created on first use by showLoading and reused after that; onStop sets it back to null when
    // it was showing, so the next showLoading builds a new one.
    private var loadingDialog: LoadingDialog? = null

    /**
     * ^\w+((-\w+)|(\.\w+))*\@[A-Za-z0-9]+((\.|-)[A-Za-z0-9]+)*\.[A-Za-z0-9]+$
     */
    private val MATCHER_EMAIL = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$"


    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_forgot_pwd,container,false)
    }

    override fun initView() {
        super.initView()
        (activity as UserActivity)?.setToolbarTitle(getString(R.string.forgot_pwd))
    }

    override fun initListener() {
        super.initListener()
        btnLogin.setOnClickListener {
            // The empty check runs first, so an empty field gets its own message instead of the
            // format error.
            if (TextUtils.isEmpty(etUserName.text)) {
                AlertUtils.alert(context!!, getString(R.string.username_no_null))
                return@setOnClickListener
            }
            // Trimmed before matching, so leading or trailing spaces don't fail the pattern.
            val userName = etUserName.text.toString().trim()
            val matcher = Pattern.compile(MATCHER_EMAIL).matcher(userName)
            if (!matcher.matches()) {
                AlertUtils.alert(activity!!, getString(R.string.username_format_error))
                return@setOnClickListener
            }

            doHttpForgotPwd()
        }
    }

    private fun doHttpForgotPwd() {
        showLoading()
        // Stops repeated submissions while a request is in flight; showErrorStatus makes the
        // button clickable again.
        btnLogin.isClickable = false
        btnLogin.setTextColor(resources.getColor(R.color.c4a4a4a))
        btnLogin.setBackgroundColor(resources.getColor(R.color.cE6E6E6))

        val trimUserName = etUserName.text.toString().trim()
        ForgotPwdApi.doHttpForgotPwd(trimUserName, object : CallBackListener<UserInfoResponse> {
            override fun onSuccess(userInfoResponse: UserInfoResponse) {

                // The reply can arrive after the fragment is detached, and getString and context!!
                // need an attached fragment, so UI work is skipped then.
                if (!isAdded){
                    return
                }
                hideLoading()
                // Only the exact status "1" counts as success; any other value, null included,
                // takes the error path.
                if ("1" != userInfoResponse.status) {
                    showErrorStatus()
                }else{
                    AlertUtils.alert(context!!, getString(R.string.forgot_pwd_success))
                }

            }

            override fun onFailed(e: Throwable?) {
                if (!isAdded){
                    return
                }
                hideLoading()
                showErrorStatus()
            }
        })
    }


    private fun showErrorStatus() {

        btnLogin.isClickable = true
        btnLogin.setTextColor(resources.getColor(R.color.cf1f1f1))
        btnLogin.setBackgroundResource(R.drawable.shape_btn_login)

        // Retry reads the field again and sends it without repeating the click-time checks.
        DialogUtils.showErrorDialog(context!!,
            getString(R.string.error_forgot),
            getString(R.string.btn_try),
            OnPositiveListener {
                doHttpForgotPwd()
                it.dismiss()
            },
            getString(R.string.btn_cancel),
            OnNegativeListener {
                it.dismiss()
            }
        )

    }







    /**
     * 显示加载动画
     */
    fun showLoading() {
        // Returns early when detached, because building the dialog needs context!!.
        if (!isAdded){
            return
        }
        if (null == loadingDialog) {
            loadingDialog = LoadingDialog(context!!)
            loadingDialog?.setCanceledOnTouchOutside(false)
        }
        loadingDialog?.show()
    }

    /**
     * 隐藏加载动画
     */
    fun hideLoading() {
        loadingDialog?.dismiss()
    }


    override fun onStop() {
        super.onStop()
        // Only a dialog that is still showing is cancelled and dropped; a hidden one is kept for
        // reuse.
        if (null != loadingDialog && loadingDialog?.isShowing!!) {
            loadingDialog?.cancel()
            loadingDialog = null
        }
    }

}
