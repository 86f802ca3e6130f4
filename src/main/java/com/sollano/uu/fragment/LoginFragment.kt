/*
 * Runs the login screen shown inside UserActivity. Taps on the register and find-password links
 * swap in other fragments, and typing updates the field icons and the login button's look. A login
 * tap checks the inputs and then calls LoginApi; success stores the user, may open History or
 * Favorite, and finishes the activity, while failure opens a retry dialog. The one loadingDialog
 * is created by showLoading, dismissed by hideLoading and cancelled and cleared in onStop.
 */
package com.sollano.uu.fragment

import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sollano.basetools.db.UserInfoResponse
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.LoginApi
import com.sollano.uu.FavoriteActivity
import com.sollano.uu.HistoryActivity
import com.sollano.uu.R
import com.sollano.uu.UserActivity
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.db.UserDBManager
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.dialog.LoadingDialog
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.LogCat
import com.sollano.uu.widget.colorDialog.ColorDialog
import java.util.regex.Pattern

class LoginFragment: BaseFragment() {
    private var loadingDialog: LoadingDialog? = null
    private var isEtInputTypePwd = true
    private val MATCHER_EMAIL = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$"
    /**
     * Needs the whole string to be at least 8 of [A-Za-z0-9_] and nothing else. "abc12345" passes,
     * "abc123" fails on length and "abc 1234" fails on the space.
     */
    private val MATCHER_PASSWORD_MIN8 = "^\\w{8,}$"
    /**
     * Matches any string that contains at least one letter, digit or underscore somewhere.
     */
    private val MATCHER_PASSWORD_WORD = "^.*[a-zA-Z0-9_]+.*$"
    /**
     * Inflates without attaching to the container and returns null when no inflater is given.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_login,container,false)
    }

    override fun setupContent() {
        super.setupContent()
        (activity as UserActivity).setToolbarTitle(getString(R.string.login))
    }
    override fun bindListeners() {
        super.bindListeners()
        requireView().findViewById<TextView>(R.id.btnRegister).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Replaces this fragment inside fragmentLayout with a slide animation. Because
                    // it is added to the back stack, pressing Back returns to the login form.
                    LogCat.e("ddd"); if (isFragmentActive() && fragmentManager != null) {
                        val transaction =
                            fragmentManager?.beginTransaction()
                        transaction?.setCustomAnimations(R.animator.fragment_slide_left_in, R.animator.fragment_slide_right_out)
                        transaction?.replace(R.id.fragmentLayout,RegisterFragment())
                        transaction?.addToBackStack("")
                        transaction?.commit()
                    }

                }
            })
        requireView().findViewById<TextView>(R.id.btnFindPwd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LogCat.e("ddd"); if (isFragmentActive() && fragmentManager != null) {
                    val transaction =
                        fragmentManager?.beginTransaction()
                    transaction?.setCustomAnimations(R.animator.fragment_slide_left_in, R.animator.fragment_slide_right_out)
                    transaction?.replace(R.id.fragmentLayout,ForgotPwdFragment())
                    transaction?.addToBackStack("")
                    transaction?.commit()
                }

            }
        })


        // Switches the username icon between focused and plain drawables by whether the field is
        // empty, then recomputes the button's look.
        requireView().findViewById<EditText>(R.id.etUserName).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Returns early so that requireView, which throws when there is no view, is only
                // reached while the fragment is active.
                if (!isFragmentActive())return
                if (s != null && !TextUtils.isEmpty(s.toString())){
                    requireView().findViewById<View>(R.id.icUserName)?.setBackgroundResource(R.drawable.ic_username_focus)
                }else{
                    requireView().findViewById<View>(R.id.icUserName)?.setBackgroundResource(R.drawable.ic_username)

                }
                setLoginBtnStatus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Works the same way as the username watcher, but for the password icon.
        requireView().findViewById<EditText>(R.id.etPwd).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if (!isFragmentActive())return
                if (s != null && !TextUtils.isEmpty(s.toString())) {
                    requireView().findViewById<View>(R.id.icPwd).setBackgroundResource(R.drawable.ic_pwd_focus)
                }else{
                    requireView().findViewById<View>(R.id.icPwd).setBackgroundResource(R.drawable.ic_pwd)
                }
                setLoginBtnStatus()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Checks in this order: empty username, empty password, email format, password format. The
        // first failure shows an alert and stops. The empty checks use raw text but the format
        // checks use trimmed text, so a username of only spaces passes the first check and fails
        // the email regex.
        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etUserName).text)){
                    AlertUtils.alert(requireContext(), getString(R.string.username_no_null))
                    return
                }else if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etPwd).text)){
                    AlertUtils.alert(requireContext(), getString(R.string.pwd_no_null))
                    return
                }
                val userName =
                    requireView().findViewById<EditText>(R.id.etUserName).text.toString()
                        .trim()
                val pwd =
                    requireView().findViewById<EditText>(R.id.etPwd).text.toString()
                        .trim()
                if (!Pattern.compile(MATCHER_EMAIL).matcher(userName).matches()) {
                    AlertUtils.alert(requireActivity(), getString(R.string.username_format_error))
                    return
                }
                // Both patterns must match. "abcd_123" passes, while "abcd-123" fails MIN8 because
                // "-" is not a word character.
                if (!Pattern.compile(MATCHER_PASSWORD_MIN8).matcher(pwd)
                        .matches() || !Pattern.compile(MATCHER_PASSWORD_WORD).matcher(pwd).matches()
                ) {
                    AlertUtils.alert(requireActivity(), getString(R.string.pwd_format_error))
                    return
                }
                doHttpLogin()

            }
        })

    }
    /**
     * Changes only colours and background, not clickability: filled when both fields have text,
     * grey otherwise.
     */
    private fun setLoginBtnStatus() {
        if (!isFragmentActive() || requireView().findViewById<EditText>(R.id.etUserName) == null)return
        if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etUserName).text) && !TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etPwd).text)) {
            requireView().findViewById<Button>(R.id.btnLogin).setBackgroundResource(R.drawable.shape_btn_login)
            requireView().findViewById<Button>(R.id.btnLogin).setTextColor(resources.getColor(R.color.cf1f1f1))
        } else {
            requireView().findViewById<Button>(R.id.btnLogin).setBackgroundResource(R.drawable.shape_btn_custom)
            requireView().findViewById<Button>(R.id.btnLogin).setTextColor(resources.getColor(R.color.c9B9B9B))
        }
    }

    /**
     * Reads the fields again here because the retry dialog calls this directly, skipping the
     * checks in the click handler.
     */
    private fun doHttpLogin() {
        if (!isFragmentActive())return
        val userName =
            requireView().findViewById<EditText>(R.id.etUserName).text.toString()
                .trim()
        val pwd =
           requireView().findViewById<EditText>(R.id.etPwd).text.toString()
                .trim()
        showLoading()
        // Makes the button unclickable and grey while the request is running. Only showErrorStatus
        // restores it; on success the activity is finished instead.
        requireView().findViewById<Button>(R.id.btnLogin).isClickable =false
        requireView().findViewById<Button>(R.id.btnLogin).setTextColor(resources.getColor(R.color.c4a4a4a))
        requireView().findViewById<Button>(R.id.btnLogin).setBackgroundColor(resources.getColor(R.color.cE6E6E6))
        LoginApi.doHttpLogin(userName,pwd,object :CallBackListener<UserInfoResponse>{
            override fun onSuccess(response: UserInfoResponse) {
                // The callback can arrive after the fragment is detached, and requireContext or
                // requireView would then throw.
                if (!isAdded)return
                hideLoading();
                // Any status other than "1" counts as rejected. Status "0" gives the generic error
                // message, and any other number, for example "2", gives the username/password
                // message.
                if ("1"!=response.status){
                    showErrorStatus(response.status.toInt())
                    return}
                AlertUtils.alert(requireContext(), getString(R.string.login_success))
                UserDBManager.insert(response)
                val intent = activity?.intent;
                // A missing extra reads as 0, and a null activity gives null, which matches none
                // of the branches. The NOTIONG and VIDEODETAIL branches start nothing, so in those
                // cases only the finish below runs.
                var fromAfterLogin = intent?.getIntExtra(Constants.INTENT_KEY_TO_AFTER_LOGIN,0)
                if (fromAfterLogin == Constants.LOGIN_AFTER_TO_NOTIONG){
                }else if (fromAfterLogin == Constants.LOGIN_AFTER_TO_HISTORY){
                    toHistory()
                }else if (fromAfterLogin == Constants.LOGIN_AFTER_TO_FAVORITE){
                    toFavorite()
                }else if (fromAfterLogin == Constants.LOGIN_AFTER_TO_VIDEODETAIL){

                }
                // Runs on every successful path, after any startActivity, so the new screen opens
                // as the login host closes.
                activity?.finish()

            }

            // Network or parsing failures pass 0, which selects the generic login error.
            override fun onFailed(e: Throwable?) {
                if (!isAdded)return
                hideLoading();
                showErrorStatus(0)

            }

        })
    }

    private fun toHistory() {
        startActivity(Intent(activity,HistoryActivity::class.java))
    }

    private fun toFavorite() {
        startActivity(Intent(activity,FavoriteActivity::class.java))
    }

    /**
     * Puts the button back into the same clickable, filled look that setLoginBtnStatus uses for
     * filled fields. Retry calls doHttpLogin again, which shows the loading dialog and disables
     * the button once more.
     */
    private fun showErrorStatus(status: Int) {
        val errorMsg = if (status==0)
        {  getString(R.string.error_login)}else{
            getString(R.string.error_login_u_p)
        }
        requireView().findViewById<Button>(R.id.btnLogin).isClickable =true
        requireView().findViewById<Button>(R.id.btnLogin).setTextColor(resources.getColor(R.color.cf1f1f1))
        requireView().findViewById<Button>(R.id.btnLogin).setBackgroundResource(R.drawable.shape_btn_login)
        DialogUtils.showErrorDialog(requireContext(),errorMsg,getString(R.string.btn_try),
            ColorDialog.OnPositiveListener { dialog ->
                doHttpLogin()
                dialog.dismiss()
            }, getString(R.string.btn_cancel),
            ColorDialog.OnNegativeListener { dialog -> dialog.dismiss() } )

    }

     /**
      * Creates the dialog once and reuses it on later calls. It is not cancelled by touches
      * outside it.
      */
     fun showLoading() {
        if (!isAdded)return
        if (loadingDialog==null){
            loadingDialog = LoadingDialog(requireContext());
            loadingDialog!!.setCanceledOnTouchOutside(false)

        }
        loadingDialog!!.show()
    }
   /**
    * Dismisses the dialog but keeps the instance, so the next showLoading reuses it.
    */
   fun hideLoading(){
        if (null != loadingDialog) {
            loadingDialog!!.dismiss()
        }
    }
    /**
     * Cancels and drops the dialog only if it is showing; a hidden instance is kept. After it is
     * dropped, the next showLoading builds a new dialog with the current context.
     */
    override fun onStop() {
        super.onStop()
        if (null != loadingDialog) {
            if (loadingDialog!!.isShowing) {
                loadingDialog!!.cancel()
                loadingDialog = null
            }
        }

    }
}
