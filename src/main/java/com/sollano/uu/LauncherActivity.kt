/*
 * Shows a full-screen launch screen, asks for any of a fixed set of runtime permissions that are
 * not yet granted, then starts an upgrade check and opens MainActivity after a delay. Every path
 * through checkPermission ends in executeUpgrade: it is called directly when nothing needs asking,
 * below API 23, or on an exception, and otherwise from onRequestPermissionsResult once the user
 * answers. executeUpgrade posts the switch to MainActivity on adRoot, so adRoot must be assigned
 * before checkPermission runs.
 */
package com.sollano.uu

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import com.sollano.retrofitutils.CallBackListener
import com.sollano.retrofitutils.response.UpgradeResponse
import com.sollano.uu.base.BaseActivity
import com.sollano.uu.mvp.presenter.UpgradePresenter
import com.sollano.uu.tools.LogCat

class LauncherActivity : BaseActivity() {

    /**
     * Serves only as the view whose message queue runs the delayed switch to MainActivity.
     */
    private lateinit var adRoot: RelativeLayout

    private val permissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE")

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_launcher)

        adRoot = findViewById(R.id.adRoot)

        checkPermission()
    }

    private fun checkPermission() {
        try {
            // Below API 23 permissions are granted at install time, so the upgrade runs at once.
            if (Build.VERSION.SDK_INT >= 23) {
                // Collect the permissions that have not been granted yet
                val needRequestPermissionList = ArrayList<String>()
                permissions
                        .filter {
                            PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this.applicationContext, it)
                        }
                        .forEach { needRequestPermissionList.add(it) }
                // For example, if only the two location permissions are missing, just those two
                // are requested, and the flow resumes in onRequestPermissionsResult.
                if (needRequestPermissionList.size > 0) {
                    ActivityCompat.requestPermissions(this,
                            needRequestPermissionList.toTypedArray(), 3001)
                } else {
                    executeUpgrade()
                }
            } else {
                executeUpgrade()
            }
        } catch (e: Exception) {
            // An exception while checking does not stall the launch; it still continues to the
            // upgrade.
            e.printStackTrace()
            executeUpgrade()
        }

    }

    private fun executeUpgrade() {
        // Asks for the server's version, which UpgradePresenter keeps for the settings' upgrade row.
        UpgradePresenter(applicationContext).doHttpUpgrade(object : CallBackListener<UpgradeResponse> {
            override fun onSuccess(t: UpgradeResponse) {}
            override fun onFailed(e: Throwable?) {}
        })
        // Both callbacks are empty, so the switch happens 2500 ms after the request is sent,
        // whether or not the server has answered.
        adRoot.postDelayed({ toMainActivity() }, 2500)
    }

    private fun toMainActivity() {
        // The delayed post can fire after the user has already left, so a finishing activity is
        // not restarted.
        if (!isFinishing) {
            if (adRoot != null) {
                startActivity(Intent(this@LauncherActivity, MainActivity::class.java))
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogCat.e("requestCode:$requestCode")
        // 3001 is the request code used in checkPermission.
        if (requestCode == 3001) {
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])
                }
            }
        }
        // Whatever the user grants or denies, launch continues.
        executeUpgrade()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_launcher
    }

}
