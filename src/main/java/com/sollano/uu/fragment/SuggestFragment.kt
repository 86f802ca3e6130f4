/*
 * Collects a feedback message and sends it to the server. The submit button's background and text
 * color switch between two styles as the input becomes empty or non-empty. A tap ignores empty
 * input, shows an alert instead of resending text equal to the last submission, and otherwise
 * records that text and posts it with device and app fields through SuggestApi. A loading dialog
 * stays up until a callback runs while the fragment is still added. Success shows an alert and
 * goes back. Failure clears the recorded text and offers a retry dialog.
 */
package com.sollano.uu.fragment

import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.api.SuggestApi
import com.sollano.retrofitutils.response.SuggestResponse
import com.sollano.uu.R
import com.sollano.uu.base.BaseFragment
import com.sollano.uu.dialog.DialogUtils
import com.sollano.uu.dialog.LoadingDialog
import com.sollano.uu.tools.AlertUtils
import com.sollano.uu.tools.LogCat
import com.sollano.uu.tools.ToolUtils
import com.sollano.uu.widget.colorDialog.ColorDialog
import java.util.HashMap

class SuggestFragment : BaseFragment() {
    /**
     * Holds the text of the last submission. Matching it shows the "suggested" alert instead of
     * sending it again.
     */
    private var suggest: String? = null
    /**
     * Created lazily on the first showLoading and reused for later requests, so only one dialog
     * instance exists per fragment.
     */
    var loadingDialog: LoadingDialog? = null
    override fun inflateContentView(
        inflater: LayoutInflater?,
        container: ViewGroup?
    ): View? {
        return inflater?.inflate(R.layout.fragment_suggest, container, false)
    }

    override fun initListeners() {
        super.initListeners()
        // Relies on the view already existing; view!! throws NullPointerException if this runs
        // before the layout is inflated or after it is destroyed.
        view!!.findViewById<EditText>(R.id.etSuggest).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // isEmpty is true for null or zero length only, so whitespace-only text still
                // gives the active button style.
                if (TextUtils.isEmpty(s)) {
                    view!!.findViewById<Button>(R.id.btnSuggest).setBackgroundResource(R.drawable.shape_btn_custom)
                    view!!.findViewById<Button>(R.id.btnSuggest).setTextColor(resources.getColor(R.color.c9B9B9B))
                } else {
                    view!!.findViewById<Button>(R.id.btnSuggest).setBackgroundResource(R.drawable.shape_btn_login)
                    view!!.findViewById<Button>(R.id.btnSuggest).setTextColor(resources.getColor(R.color.cf1f1f1))
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        view!!.findViewById<Button>(R.id.btnSuggest).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Checked again here because the button still receives taps while styled as
                // inactive.
                if (TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.etSuggest).text)) {
                    return
                }
                // On the first tap suggest is null, so this can never match a String and the
                // request always goes out.
                if (suggest == view!!.findViewById<EditText>(R.id.etSuggest).text.toString()) {
                    AlertUtils.alert(context!!, getString(R.string.suggested))
                    return
                }
                // Stored before the request, so a second tap with the same text while waiting for
                // the response hits the check above instead of sending a duplicate.
                suggest = view!!.findViewById<EditText>(R.id.etSuggest).text.toString()
                doHttpSuggest()
            }

        })
    }

    private fun doHttpSuggest() {
        val map = HashMap<String, String>()
        map["id"] = Build.VERSION.SDK_INT.toString()
        map["platform"] = "mobile-android"
        map["channel"] = ToolUtils.getAppChannel(context!!)
        map["version_number"] = ToolUtils.getVersionCode(context!!).toString()
        map["version_code"] = ToolUtils.getVersionName(context!!) ?: ""
        // Read from the field at call time, so a retry from the error dialog sends whatever the
        // field holds then, even if it differs from suggest.
        map["msg"] = view!!.findViewById<EditText>(R.id.etSuggest).text.toString()
        showLoading()
        SuggestApi.doHttpFeedBack(map, object : CallBackListener<SuggestResponse> {
            override fun onSuccess(t: SuggestResponse) {
                // If the fragment is no longer attached, this returns before hideLoading, so this
                // callback leaves the dialog alone.
                if (!isAdded) {
                    return
                }
                hideLoading()
                LogCat.e("提交成功")
                AlertUtils.alert(context!!, getString(R.string.suggeste_success))
                // After a successful send the screen closes, so the sent text is never compared
                // again.
                activity?.onBackPressed()
            }

            override fun onFailed(e: Throwable?) {
                // Cleared before the isAdded check, so the same text can be submitted again even
                // if the fragment was detached.
                suggest = null
                if (!isAdded) {
                    return
                }
                hideLoading()
                // Retry calls doHttpSuggest again, which shows the loading dialog before this
                // error dialog is dismissed.
                DialogUtils.showErrorDialog(context!!, getString(R.string.service_faild), getString(R.string.btn_try), object : ColorDialog.OnPositiveListener {
                    override fun onClick(dialog: ColorDialog) {
                        doHttpSuggest()
                        dialog.dismiss()
                    }
                }, getString(R.string.btn_cancel), object : ColorDialog.OnNegativeListener {
                    override fun onClick(dialog: ColorDialog) {
                        dialog.dismiss()
                    }
                })
                LogCat.e("提交失败")
            }
        })
    }

    /**
     * 显示loading
     */
    fun showLoading() {
        // Touching outside does not dismiss the dialog once it is created here.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(context!!)
            loadingDialog?.setCanceledOnTouchOutside(false)
        }
        loadingDialog?.show()
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }

}
