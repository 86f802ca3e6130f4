/*
 * A registration form fragment: it checks a username (which must be an email address) and a
 * password, then sends a register request and reacts to the result. initListeners wires
 * everything. A show/hide toggle changes the password field's masking. Text watchers restyle the
 * field icons and the submit button. The submit click handler validates the input and calls
 * doHttpRegister. doHttpRegister shows a shared loading dialog and disables the button before
 * calling RegisterApi. Its callback either stores the user and finishes the activity, re-enables
 * the button after a duplicate, or opens a retry dialog that calls doHttpRegister again. The
 * loading dialog is created lazily and dropped in onStop.
 */
package com.sollano.uu.fragment

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.sollano.basetools.db.UserInfoResponse
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.RegisterApi
import com.sollano.uu.R
import com.sollano.uu.UserActivity
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.db.UserDBManager
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.dialog.LoadingDialog
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.Constants
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.colorDialog.ColorDialog
import java.util.regex.Pattern

/**
 * 注册
 */
class RegisterFragment : BaseFragment() {

    private var loadingDialog: LoadingDialog? = null
    /**
     * True while the password is masked; each tap of btnShowPwd flips it, and the new value picks
     * the icon and transformation.
     */
    private var isEtInputTypePwd = true
    private val MATCHER_EMAIL = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$"
    /**
     * The whole password must be at least 8 characters, each in [A-Za-z0-9_]. So "abc12345"
     * passes, while "abc 1234" fails on the space.
     */
    private val MATCHER_PASSWORD_MIN8 = "^\\w{8,}$"
    /**
     * Requires at least one letter, digit or underscore somewhere in the string.
     */
    private val MATCHER_PASSWORD_WORD = "^.*[a-zA-Z0-9_]+.*$"


    /**
     * Returns null when no inflater is passed.
     */
    override fun inflateView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        return inflater?.inflate(R.layout.fragment_register, container, false)
    }

    override fun setupContent() {
        super.setupContent()
        (activity as UserActivity).setToolbarTitle(getString(R.string.register))
    }

    override fun initListeners() {
        super.initListeners()
        // HideReturnsTransformationMethod shows the password as plain text;
        // PasswordTransformationMethod masks it again.
        view!!.findViewById<Button>(R.id.btnShowPwd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                isEtInputTypePwd = !isEtInputTypePwd
                if (!isEtInputTypePwd) {
                    view!!.findViewById<Button>(R.id.btnShowPwd).setBackgroundResource(R.drawable.ic_show_pwd)
                    view!!.findViewById<EditText>(R.id.etPwd).transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    view!!.findViewById<Button>(R.id.btnShowPwd).setBackgroundResource(R.drawable.ic_hide_pwd)
                    view!!.findViewById<EditText>(R.id.etPwd).transformationMethod = PasswordTransformationMethod.getInstance()
                }
            }
        })
        // The icon switches to its focus variant while the field holds any text. Each change then
        // restyles the submit button.
        view!!.findViewById<EditText>(R.id.etUserName).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    view!!.findViewById<View>(R.id.icUserName).setBackgroundResource(R.drawable.ic_username)
                } else {
                    view!!.findViewById<View>(R.id.icUserName).setBackgroundResource(R.drawable.ic_username_focus)
                }
                setLoginBtnStatus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        view!!.findViewById<EditText>(R.id.etPwd).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    view!!.findViewById<View>(R.id.icPwd).setBackgroundResource(R.drawable.ic_pwd)
                } else {
                    view!!.findViewById<View>(R.id.icPwd).setBackgroundResource(R.drawable.ic_pwd_focus)
                }
                setLoginBtnStatus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Checks run in order and stop at the first failure with an alert. Emptiness is tested on
        // the raw text before trimming. A username of only spaces therefore passes that check, but
        // trims to "" and then fails the email regex.
        view!!.findViewById<Button>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.etUserName).text)) {
                    AlertUtils.alert(context!!, getString(R.string.username_no_null))
                    return
                }
                if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.etPwd).text)) {
                    AlertUtils.alert(context!!, getString(R.string.pwd_no_null))
                    return
                }
                val userName = view!!.findViewById<EditText>(R.id.etUserName).text.toString().trim()
                val password = view!!.findViewById<EditText>(R.id.etPwd).text.toString().trim()
                val emailPatten = Pattern.compile(MATCHER_EMAIL)
                val emailMatcher = emailPatten.matcher(userName)
                if (!emailMatcher.matches()) {
                    AlertUtils.alert(activity!!, getString(R.string.username_format_error))
                    return
                }
                val min8Patten = Pattern.compile(MATCHER_PASSWORD_MIN8)
                val min8Matcher = min8Patten.matcher(password)

                val wordPatten = Pattern.compile(MATCHER_PASSWORD_WORD)
                val wordMatcher = wordPatten.matcher(password)
                // The password is rejected unless both patterns match the trimmed value.
                if (!(min8Matcher.matches() && wordMatcher.matches())) {
                    AlertUtils.alert(activity!!, getString(R.string.pwd_format_error))
                    return
                }
                doHttpRegister()
            }
        })
    }

    /**
     * Changes only the submit button's look (gray text when either field is empty); it does not
     * change whether the button can be clicked.
     */
    private fun setLoginBtnStatus() {
        if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.etUserName).text) ||
                TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.etPwd).text)) {
            view!!.findViewById<Button>(R.id.btnLogin).setBackgroundResource(R.drawable.shape_btn_custom)
            view!!.findViewById<Button>(R.id.btnLogin).setTextColor(resources.getColor(R.color.c9B9B9B))
        } else {
            view!!.findViewById<Button>(R.id.btnLogin).setBackgroundResource(R.drawable.shape_btn_login)
            view!!.findViewById<Button>(R.id.btnLogin).setTextColor(resources.getColor(R.color.cf1f1f1))
        }
    }

    /**
     * Toggles clickability along with the style. The disabled state uses a flat background color
     * instead of a drawable.
     */
    private fun setRegisterBtnStatus(isClickable: Boolean) {
        view!!.findViewById<Button>(R.id.btnLogin).setClickable(isClickable)
        if (isClickable) {
            view!!.findViewById<Button>(R.id.btnLogin).setTextColor(resources.getColor(R.color.cf1f1f1))
            view!!.findViewById<Button>(R.id.btnLogin).setBackgroundResource(R.drawable.shape_btn_login)
        } else {
            view!!.findViewById<Button>(R.id.btnLogin).setTextColor(resources.getColor(R.color.c4a4a4a))
            view!!.findViewById<Button>(R.id.btnLogin).setBackgroundColor(resources.getColor(R.color.cE6E6E6))
        }
    }

    /**
     * Re-reads and trims both fields rather than reusing the click handler's values, so a retry
     * from the error dialog sends whatever the fields hold at that moment. The loading dialog
     * appears and the button is disabled before the request, so further taps are ignored until a
     * callback re-enables it.
     */
    private fun doHttpRegister() {
        val userName = view!!.findViewById<EditText>(R.id.etUserName).text.toString().trim()
        val password = view!!.findViewById<EditText>(R.id.etPwd).text.toString().trim()
        val componentId = ToolUtils.getAppChannel(context!!)
        showLoading()
        setRegisterBtnStatus(false)
        RegisterApi.doHttpRegister(userName, password, componentId, object : CallBackListener<UserInfoResponse> {
            override fun onSuccess(t: UserInfoResponse) {
                // The callback can arrive after the fragment has been detached, when context!! and
                // getString would fail; such responses are dropped.
                if (!isAdded) return
                hideLoading()
                // Status "0" is handled as a failure and opens the retry dialog. Status "1" means
                // the account already exists, and the user may edit and resubmit. Any other status
                // counts as success: the response is saved with UserDBManager, the activity result
                // is set to RESULT_CODE_REGISTER, and the activity finishes.
                if ("0" == t.status) {
                    showErrorStatus()
                } else {
                    if ("1" == t.status) {
                        AlertUtils.alert(context!!, getString(R.string.register_double))
                        setRegisterBtnStatus(true)
                    } else {
                        AlertUtils.alert(context!!, getString(R.string.register_success))
                        UserDBManager.insert(t)
                        activity?.setResult(Constants.RESULT_CODE_REGISTER)
                        activity?.finish()
                    }
                }
            }

            // A transport failure is handled like status "0": the loader hides and the retry
            // dialog opens.
            override fun onFailed(e: Throwable?) {
                if (!isAdded) return
                e?.printStackTrace()
                hideLoading()
                showErrorStatus()
            }
        })
    }

    private fun showErrorStatus() {
        // The button is re-enabled before the dialog opens, so it stays usable after Cancel. A
        // retry disables it again through doHttpRegister.
        setRegisterBtnStatus(true)
        DialogUtils.showErrorDialog(context!!, getString(R.string.error_register), getString(R.string.btn_try),
                object : ColorDialog.OnPositiveListener {
                    override fun onClick(dialog: ColorDialog) {
                        doHttpRegister()
                        dialog.dismiss()
                    }
                }, getString(R.string.btn_cancel), object : ColorDialog.OnNegativeListener {
            override fun onClick(dialog: ColorDialog) {
                dialog.dismiss()
            }
        })
    }

    fun showLoading() {
        if (!isAdded) return
        // Created once and then reused. Touches outside the dialog do not close it while a request
        // is running.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(context!!)
            loadingDialog?.setCanceledOnTouchOutside(false)
        }
        loadingDialog?.show()
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }


    override fun onStop() {
        super.onStop()
        // Only a dialog that is currently showing is cancelled and released. The next showLoading
        // then builds a fresh one, while a hidden instance is kept for reuse.
        if (loadingDialog != null && loadingDialog?.isShowing == true) {
            loadingDialog?.cancel()
            loadingDialog = null
        }
    }

}
