/*
 * Drives the settings screen: it shows version and login state, checks for upgrades, and logs the
 * user out. Whether an upgrade exists comes from comparing the installed version code with a
 * server version held in shared preferences. A tap on the upgrade row then asks UpgradePresenter
 * for details and opens either a forced or an optional download dialog. Logout reads the stored
 * token, calls LogoutApi, and clears local user data only when the server reports success. Both
 * requests share one loading dialog, and every callback returns early if the fragment is no longer
 * added.
 */
package com.sollano.uu.fragment

import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.LogoutApi
import com.sollano.retrofitutils.response.LogoutResponse
import com.sollano.retrofitutils.response.UpgradeResponse
import com.sollano.uu.BuildConfig
import com.sollano.uu.R
import com.sollano.uu.SettingActivity
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.db.UserDBManager
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.dialog.LoadingDialog
import com.sollano.uu.mvp.presenter.UpgradePresenter
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.DownloadApkUtils
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.SPHelper
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.colorDialog.ColorDialog

class SettingFragment : BaseFragment() {

    /**
     * Created on the first showLoading call and reused by both the upgrade and logout requests;
     * hideLoading does nothing while it is still null.
     */
    var loadingDialog: LoadingDialog? = null
    /**
     * Built on the first logout tap and only re-shown after that, so its confirm and cancel
     * actions stay those set at construction.
     */
    private var warningDialog: ColorDialog? = null


    override fun createView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_setting, container, false)
    }

    override fun initView() {
        super.initView()
        // isUpgrade reads the stored server version, so this badge shows the last saved value, not
        // a fresh server reply.
        if (isUpgrade()) {
            view!!.findViewById<TextView>(R.id.tvUpgrade).setBackgroundResource(R.drawable.shape_setting_upgrade_need)
            view!!.findViewById<TextView>(R.id.tvUpgrade).text = getString(R.string.setting_upgrade_need)
            view!!.findViewById<TextView>(R.id.tvVersion).text = getString(R.string.setting_title_version)
        }
        // An empty label is shown when the version name is null.
        view!!.findViewById<TextView>(R.id.tvAppVersion).text = ToolUtils.getVersionName(context!!) ?: ""

        // The logout button is made visible only when a stored user has a non-empty token.
        if (isLogined()) {
            view!!.findViewById<Button>(R.id.btnLogout).visibility = View.VISIBLE
        }

        // The logo drawable depends on the application ID of the build.
        val resource = if (BuildConfig.APPLICATION_ID == "com.sollano.zwys") R.drawable.uu_ic_setting_logo else R.drawable.ic_setting_logo
        view!!.findViewById<View>(R.id.view_logo).setBackgroundResource(resource)
    }

    override fun bindEvent() {
        super.bindEvent()
        // When no newer version is stored, a tap only shows the latest-version message and sends
        // no request.
        view!!.findViewById<RelativeLayout>(R.id.viewUpgrade).setOnClickListener {
            if (isUpgrade()) {
                showLoading()
                UpgradePresenter((activity as SettingActivity)).doHttpUpgrade(object : CallBackListener<UpgradeResponse> {
                    override fun onSuccess(t: UpgradeResponse) {
                        // The reply can arrive after the fragment is detached; returning here
                        // skips getString and resources, which need an attached fragment.
                        if (!isAdded) {
                            return
                        }
                        hideLoading()
                        // In the forced case both buttons finish the activity, so the user cannot
                        // carry on without the download.
                        if (t.data.is_force_update) {
                            val dialog = ColorDialog(activity)
                            dialog.showTitle(true)
                            dialog.setTitle(getString(R.string.setting_title_version))
                            dialog.setColor(resources.getColor(R.color.color_type_wrong))
                            dialog.setImageTitle(R.mipmap.icon_warning)
                            dialog.setCanceledOnTouchOutside(false)
                            val log = t.data.log
                            // A line break is added after every full-width semicolon so each
                            // change-log entry gets its own line, e.g. "a；b" becomes "a；\nb".
                            dialog.setContentText(log.replace("；", "；\n"))
                            dialog.setContentGravity(Gravity.LEFT)
                            // Starts the APK download under a fixed file name, shows a notice that
                            // installation must be done by hand, then closes the activity.
                            dialog.setPositiveListener(getString(R.string.btn_upgrade1)) { _dialog ->
                                DownloadApkUtils.download(activity!!, t.data.file, getString(R.string.upgradeing), "UUVideo.apk")
                                _dialog.dismiss()
                                AlertUtils.alert(activity!!, "请稍后，正在下载，下载完成后请手动安装！")
                                activity?.finish()
                            }?.setNegativeListener(getString(R.string.btn_cancel)) {
                                it.dismiss()
                                AlertUtils.alert(activity!!, "有重要内容需要更新，请升级后再进入应用！")
                                activity?.finish()
                            }?.show()
                        } else {
                            val log = t.data.log
                            val content = log.replace("；", "；\n")

                            val dialog = ColorDialog(activity)
                            dialog.showTitle(true)
                            dialog.setTitle(getString(R.string.setting_title_version))
                            dialog.setColor(resources.getColor(R.color.color_type_wrong))
                            dialog.setImageTitle(R.mipmap.icon_warning)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.setContentText(content)
                            dialog.setContentGravity(Gravity.LEFT)
                            // In the optional case either button only closes the dialog, and the
                            // activity stays open.
                            dialog.setPositiveListener(getString(R.string.btn_upgrade1)) { _dialog ->
                                DownloadApkUtils.download(activity!!, t.data.file, getString(R.string.upgradeing), "UUVideo.apk")
                                _dialog.dismiss()
                            }?.setNegativeListener(getString(R.string.btn_cancel)) { it.dismiss() }?.show()
                        }
                    }

                    override fun onFailed(e: Throwable?) {
                        if (!isAdded) {
                            return
                        }
                        hideLoading()
                        // A failed request shows the same latest-version message as the case where
                        // no upgrade is stored.
                        AlertUtils.alert(context!!, getString(R.string.http_last_app_version))
                    }
                })
            } else {
                AlertUtils.alert(context!!, getString(R.string.http_last_app_version))
            }
        }
        view!!.findViewById<RelativeLayout>(R.id.viewUser).setOnClickListener { (activity as SettingActivity).toUserAgreementFragment() }
        view!!.findViewById<RelativeLayout>(R.id.viewAbout).setOnClickListener { (activity as SettingActivity).toAboutFragment() }
        view!!.findViewById<RelativeLayout>(R.id.viewSuggest).setOnClickListener { (activity as SettingActivity).toSuggestFragment() }
        view!!.findViewById<Button>(R.id.btnLogout).setOnClickListener {
            if (isLogined()) {
                if (warningDialog == null) {
                    // Confirm calls doHttpLogout before dismissing the dialog.
                    warningDialog = DialogUtils.showWarnDialog(context!!, getString(R.string.logout_faild), getString(R.string.btn_confirm), {
                        doHttpLogout()
                        it.dismiss()
                    }, getString(R.string.btn_cancel), { it.dismiss() })
                } else {
                    warningDialog?.show()
                }
            }
        }
    }

    private fun doHttpLogout() {
        showLoading()
        // With no stored user, an empty token is sent.
        val token = UserDBManager.query()?.token ?: ""
        LogoutApi.doHttpLogout(token, object : CallBackListener<LogoutResponse> {
            override fun onSuccess(t: LogoutResponse) {
                if (!isAdded) {
                    return
                }
                hideLoading()
                // A status of "0" goes to the retry dialog, and any other status is handled as
                // success.
                if (t.status == "0") {
                    showErrorStatus()
                } else {
                    AlertUtils.alert(context!!, getString(R.string.logout_success))
                    view!!.findViewById<Button>(R.id.btnLogout).visibility = View.GONE
                    // Local user data is removed only after the server succeeds, so isLogined
                    // becomes false and the log line below prints true.
                    UserDBManager.deleteAll()
                    LogCat.e("注销成功：${!isLogined()}")
                }
            }

            override fun onFailed(e: Throwable?) {
                if (!isAdded) {
                    return
                }
                hideLoading()
                showErrorStatus()
            }
        })
    }

    private fun showErrorStatus() {
        // Confirm calls doHttpLogout again, which can reopen this dialog on a further failure, so
        // retries continue until the user cancels.
        DialogUtils.showErrorDialog(context!!, getString(R.string.service_faild), getString(R.string.btn_confirm), {
            doHttpLogout()
            it.dismiss()
        }, getString(R.string.btn_cancel), { it.dismiss() })
    }

    /**
     * Logged in means a stored user row exists and its token is non-empty.
     */
    private fun isLogined(): Boolean {
        val userInfoDO = UserDBManager.query()
        return userInfoDO != null && !TextUtils.isEmpty(userInfoDO.token)
    }


    private fun isUpgrade(): Boolean {
        val serverVersion = SPHelper(context!!).getInt(Constants.SHARE_KEY_SERVER_VERSION)
        // A null installed version code counts as 0; e.g. installed 12 against a stored 13 gives
        // true, while 13 against 13 gives false.
        return (ToolUtils.getVersionCode(context!!) ?: 0) < serverVersion
    }

    private fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(context!!)
            loadingDialog?.setCanceledOnTouchOutside(false)
        }
        loadingDialog?.show()
    }

    private fun hideLoading() {
        loadingDialog?.dismiss()
    }

}
