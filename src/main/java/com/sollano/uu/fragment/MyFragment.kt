/*
 * A profile tab that shows whether the cached user is logged in and routes menu taps to other
 * screens. showData runs only after both onResume and setUserVisibleHint have set their flags. It
 * then either checks the cached token over the network, while the userInfoResponse field is still
 * null, or draws straight from the UserDBManager cache. The verify callback saves a good result to
 * the database and the field, clears the header on status "2", and offers a retry dialog on status
 * "0" or on failure. Login-gated taps start UserActivity for a result, and onActivityResult reads
 * the cache again to redraw the header.
 */
package com.sollano.uu.fragment

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.sollano.basetools.db.UserInfoResponse
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.UserVerifyApi
import com.sollano.uu.DownloadDetailActivity
import com.sollano.uu.FavoriteActivity
import com.sollano.uu.FeedbackActivity
import com.sollano.uu.HistoryActivity
import com.sollano.uu.R
import com.sollano.uu.SettingActivity
import com.sollano.uu.UserActivity
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.db.UserDBManager
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.LogCat
import com.sollano.uu.widget.LoadingStatusView
import com.sollano.uu.widget.colorDialog.ColorDialog

class MyFragment: BaseFragment() {
    /**
     * Set only after a successful verify; while it stays null, every visible resume with a cached
     * token makes another network check.
     */
    private var userInfoResponse: UserInfoResponse? = null
    /**
     * Both flags are cleared in onDestroyView, so a rebuilt view waits for onResume and a fresh
     * visibility hint before drawing anything.
     */
    private var isVisibleToUser = false
    private var isFragmentInit = false
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_my, container, false)
    }

    override fun initView() {
        super.initView()
    }

    /**
     * A pager can call this before the view exists; showData ignores that call until onResume has
     * set isFragmentInit.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        showData()
    }

    override fun onResume() {
        super.onResume()
        isFragmentInit = true
        showData()
    }

    private fun showData(){
        // Both flags are needed because the view!! lookups below throw when no view has been
        // created yet.
        if(isFragmentInit && isVisibleToUser){
            val userCache = UserDBManager.query()
            // Example: the first visible resume with a cached, non-empty token starts a verify.
            // After a success the field is set, so later resumes take the else branch and draw
            // from the cache. With no cache or an empty token, the logged-out header is drawn.
            if(userInfoResponse == null && userCache != null && !TextUtils.isEmpty(userCache.token)){
                doHttpVerifyUser(userCache)
            }else{
                view!!.findViewById<LoadingStatusView>(R.id.loadingView)?.hideLoading()
                changeUserStatus(userCache)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isFragmentInit = false
        isVisibleToUser = false
    }

    override fun initListeners() {
        super.initListeners()
        // The avatar only acts when logged out; for a logged-in user the tap does nothing.
        view!!.findViewById<Button>(R.id.ic_my_logo).setOnClickListener{
            val userInfoResponse = UserDBManager.query()
            if(userInfoResponse == null || TextUtils.isEmpty(userInfoResponse.token)){
                toLogin(Constants.LOGIN_AFTER_TO_NOTIONG)
            }
        }
        view!!.findViewById<RelativeLayout>(R.id.view_setting).setOnClickListener{
            val intent = Intent(activity, SettingActivity::class.java)
            startActivity(intent)
        }
        // The VIP row also only reacts when logged out, by showing a prompt and then opening
        // login.
        view!!.findViewById<RelativeLayout>(R.id.view_vip).setOnClickListener{
            val userInfoResponse = UserDBManager.query()
            if(userInfoResponse == null || TextUtils.isEmpty(userInfoResponse.token)){
                AlertUtils.alert(context!!, getString(R.string.vip_login))
                toLogin(Constants.LOGIN_AFTER_TO_VIP)
            }
        }
        view!!.findViewById<RelativeLayout>(R.id.view_history).setOnClickListener{
            val userInfoResponse = UserDBManager.query()
            if(userInfoResponse == null || TextUtils.isEmpty(userInfoResponse.token)){
                AlertUtils.alert(context!!, getString(R.string.history_login))
                toLogin(Constants.LOGIN_AFTER_TO_HISTORY)
            }else{
                val intent = Intent(activity, HistoryActivity::class.java)
                startActivity(intent)
            }
        }
        view!!.findViewById<RelativeLayout>(R.id.view_favorite).setOnClickListener{
            val userInfoResponse = UserDBManager.query()
            if(userInfoResponse == null || TextUtils.isEmpty(userInfoResponse.token)){
                AlertUtils.alert(context!!, getString(R.string.favorite_login))
                toLogin(Constants.LOGIN_AFTER_TO_FAVORITE)
            }else{
                val intent = Intent(activity, FavoriteActivity::class.java)
                startActivity(intent)
            }
        }
        view!!.findViewById<RelativeLayout>(R.id.view_feedback).setOnClickListener{
            val intent = Intent(activity, FeedbackActivity::class.java)
            startActivity(intent)
        }
        view!!.findViewById<RelativeLayout>(R.id.view_dl).setOnClickListener{
            val intent = Intent(activity, DownloadDetailActivity::class.java)
            startActivity(intent)
        }
    }

    private fun doHttpVerifyUser(userInfoResponse: UserInfoResponse){
        view!!.findViewById<LoadingStatusView>(R.id.loadingView).showLoading()
        // The token!! relies on showData having checked that the token is non-empty; a retry from
        // the dialog reuses the same cached record.
        UserVerifyApi.doHttpVerifyUser(userInfoResponse.token!!, object : CallBackListener<UserInfoResponse> {
            override fun onSuccess(result: UserInfoResponse) {
                // The response can arrive after the fragment has left its activity; returning
                // early avoids view!! and context!! on a detached fragment.
                if(!isAdded){
                    return
                }
                view!!.findViewById<LoadingStatusView>(R.id.loadingView).hideLoading()
                if(result.status == "0"){
                    showNetErrorDialog(userInfoResponse)
                }else if(result.status == "2"){
                    LogCat.e("token失效。。。。")
                    // Only the header is reset here; the database record is left as it is and the
                    // field stays null, so the next visible resume verifies again.
                    changeUserStatus(null)
                    toLogin(Constants.LOGIN_AFTER_TO_NOTIONG)
                    AlertUtils.alert(context!!, getString(R.string.token_out_time))
                }else{
                    // Saving the result and then setting the field stops further verifies for this
                    // fragment instance.
                    UserDBManager.insert(result)
                    changeUserStatus(result)
                    this@MyFragment.userInfoResponse = result
                }
            }

            override fun onFailed(e: Throwable?) {
                if(!isAdded){
                    return
                }
                view!!.findViewById<LoadingStatusView>(R.id.loadingView).hideLoading()
                showNetErrorDialog(userInfoResponse)
            }
        })
    }


    private fun changeUserStatus(userInfoResponse: UserInfoResponse?){
        // isFragmentActive comes from BaseFragment; both checks must pass before any view is
        // touched.
        if(!isFragmentActive() || view!!.findViewById<Button>(R.id.ic_my_logo) == null){
            return
        }
        if(userInfoResponse != null && !TextUtils.isEmpty(userInfoResponse.token)){
            view!!.findViewById<Button>(R.id.ic_my_logo).setBackgroundResource(R.drawable.ic_my_login_has)
            view!!.findViewById<TextView>(R.id.tv_username).setTextColor(resources.getColor(R.color.c4a4a4a))
            view!!.findViewById<TextView>(R.id.tv_vip_date).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_login_tag).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_username).text = userInfoResponse.userName
            var vipDate = ""
            // An isVip of 0 leaves vipDate empty, and any other value uses dueTime, or an empty
            // string when dueTime is null. The formatted text is written while tv_vip_date stays
            // GONE.
            if(userInfoResponse.isVip == 0){//not vip
                LogCat.e("用户登录，但不是vip。。。。")
            }else{//is vip
                LogCat.e("用户是vip。。。。")
                vipDate = userInfoResponse.dueTime ?: ""
            }
            view!!.findViewById<TextView>(R.id.tv_vip_date).text = String.format(getString(R.string.my_tv_vip_duetime), vipDate)
        }else{
            view!!.findViewById<Button>(R.id.ic_my_logo).setBackgroundResource(R.drawable.ic_my_logo)
            view!!.findViewById<TextView>(R.id.tv_username).setTextColor(resources.getColor(R.color.c9B9B9B))
            view!!.findViewById<TextView>(R.id.tv_username).text = getString(R.string.my_tv_login)
            view!!.findViewById<TextView>(R.id.tv_vip_date).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_login_tag).visibility = View.VISIBLE
        }
    }

    /**
     * The request code RESULT_CODE_LOGIN is what onActivityResult matches on; afterLoginType tells
     * UserActivity which follow-up the tap asked for.
     */
    private fun toLogin(afterLoginType: Int){
        val intent = Intent(activity, UserActivity::class.java)
        intent.putExtra(Constants.INTENT_KEY_TO_USER, Constants.USER_TPYE_LOGIN)
        intent.putExtra(Constants.INTENT_KEY_TO_AFTER_LOGIN, afterLoginType)
        startActivityForResult(intent, Constants.RESULT_CODE_LOGIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code and data are ignored, so any return from the login screen redraws from
        // the cache, whether or not the login succeeded.
        when(requestCode){
            Constants.RESULT_CODE_LOGIN ->changeUserStatus(UserDBManager.query())
        }
    }

    /**
     * Retry runs the verify again with the same record, and the loading view shows again. Cancel
     * only dismisses the dialog and leaves the header as it was.
     */
    private fun showNetErrorDialog(userInfoResponse: UserInfoResponse){
        DialogUtils.showErrorDialog(context!!, getString(R.string.verify_user_success),
            getString(R.string.btn_try),
            ColorDialog.OnPositiveListener {
                doHttpVerifyUser(userInfoResponse)
                it.dismiss()
            },
            getString(R.string.btn_cancel),
            ColorDialog.OnNegativeListener {
                it.dismiss()
            }
        )
    }

}
