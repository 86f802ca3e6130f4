/*
 * Helpers for screens and requests: app and device facts such as channel, language, version and
 * network type, immersive system-UI flags, a paid-or-attribute label for videos, the statistics
 * query map, and a per-character pinyin initial. Most version and channel values come from
 * AppInfoUtils, and getFirstSpell encodes each character as GB2312 before looking up its two-byte
 * code in SPELL_CODES.
 */
package com.sollano.uu.tools

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import com.sollano.basetools.AppInfoUtils
import com.sollano.basetools.Tools
import com.sollano.retrofitutils.response.VideoInfoResponse
import com.sollano.retrofitutils.response.VideoList
import com.sollano.uu.bean.VideoPlayBean
import java.nio.charset.Charset

object ToolUtils {

    const val NETWORK_NONE = 0
    const val NETWORK_WIFI = 1
    const val NETWORK_MOBILE = 2

    fun getAppChannel(context: Context): String = AppInfoUtils.getChannel(context)

    /**
     * Reads the locale of the app's resource configuration, which can differ from the JVM default
     * locale that AppInfoUtils.getLanguage uses.
     */
    fun getAppLanguage(context: Context): String = context.resources.configuration.locale.language

    /**
     * Unlike getVersionName, this lets NameNotFoundException propagate and returns versionName as
     * it is.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    fun getVersionName(context: Context): String? = AppInfoUtils.getVersionName(context)

    fun getVersionCode(context: Context): Int? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    fun getAppVersion(context: Context): Int = getVersionCode(context) ?: 0

    /**
     * NETWORK_WIFI, NETWORK_MOBILE, or NETWORK_NONE without a connected network.
     */
    fun getNetworkState(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        if (info == null || !info.isConnected) return NETWORK_NONE
        // Any connected network that is not Wi-Fi, Ethernet for example, counts as NETWORK_MOBILE.
        return if (info.type == ConnectivityManager.TYPE_WIFI) NETWORK_WIFI else NETWORK_MOBILE
    }

    /**
     * These flags hide the navigation bar while keeping the layout stable; with IMMERSIVE_STICKY,
     * a swipe shows the bars only briefly before they hide again.
     */
    private const val IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    fun hideBottomUIMenu(activity: Activity) {
        // The flags are assigned rather than added, so any other system UI flags on the decor view
        // are cleared.
        activity.window.decorView.systemUiVisibility = IMMERSIVE
    }

    fun setNavigationBar(decorView: View, activity: Activity) {
        if (!activity.isFinishing) decorView.systemUiVisibility = IMMERSIVE
    }

    /**
     * True when the device has no hardware menu key, so it shows a navigation bar.
     */
    fun hasNavigationBar(context: Context): Boolean = !ViewConfiguration.get(context).hasPermanentMenuKey()

    /**
     * "mm:ss"
     */
    fun getTimeLengthStrByMillis(millis: Int): String = Tools.getFormatTime(millis, "mm:ss")

    /**
     * Shows "VIP" for a paid video, else its attributes, or hides the label when there are none.
     */
    fun setVideoTag(tv: TextView, pay: Boolean, attributes: String?) {
        // A paid video always shows VIP, even when it has attributes.
        if (pay) {
            tv.visibility = View.VISIBLE
            tv.text = "VIP"
        } else if (TextUtils.isEmpty(attributes)) {
            tv.visibility = View.GONE
        } else {
            tv.visibility = View.VISIBLE
            tv.text = attributes
        }
    }

    fun initVideoUrlList(videoInfo: VideoInfoResponse, videoList: VideoList): ArrayList<VideoPlayBean> =
        VideoUtils.getVideoUrlList(videoInfo.genre_id, videoInfo.name, videoList)

    /**
     * Uses the platform value mobile-android rather than AppInfoUtils.getPlatform's value; channel
     * falls back to googleplay and version to an empty string.
     */
    fun getStatisticParams(context: Context): HashMap<String, String> = hashMapOf(
        "deviceId" to AppInfoUtils.getDeviceId(),
        "platform" to "mobile-android",
        "channel" to getAppChannel(context),
        "version" to AppInfoUtils.getVersionName(context),
        "sysVersion" to Build.VERSION.RELEASE
    )

    // GB2312 codes where the level-1 hanzi of each initial letter begin (they are sorted by pinyin)
    private val SPELL_CODES = intArrayOf(45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 49062,
            49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689, 54481, 55290)
    /**
     * The letter at index n pairs with the code range from SPELL_CODES[n] up to, but not
     * including, SPELL_CODES[n + 1]; SPELL_CODES has one more entry than there are letters, so the
     * last range also has an upper end.
     */
    private const val SPELL_LETTERS = "abcdefghjklmnopqrstwxyz"

    /**
     * One lower-case letter per character of the text: the pinyin initial of a common hanzi, the
     * character itself otherwise, so indexes match the text's.
     */
    fun getFirstSpell(text: String?): String {
        if (text == null) return ""
        val gb2312 = Charset.forName("GB2312")
        val result = StringBuilder()
        for (c in text) {
            var letter = c.toLowerCase()
            // Characters that GB2312 cannot encode come out as a single replacement byte and, like
            // ASCII, keep their own lower-case form.
            val bytes = c.toString().toByteArray(gb2312)
            if (bytes.size == 2) {
                // Kotlin bytes are signed, so each one is masked to 0..255 before they are
                // combined; for example, bytes 0xB0 and 0xA1 give 176 * 256 + 161 = 45217, the
                // start of the first range, so the letter is a.
                val code = (bytes[0].toInt() and 0xff) * 256 + (bytes[1].toInt() and 0xff)
                for (i in 0 until SPELL_LETTERS.length) {
                    // Codes below the first entry, or at or above the last, fall through every
                    // range and keep the lower-cased character.
                    if (code >= SPELL_CODES[i] && code < SPELL_CODES[i + 1]) {
                        letter = SPELL_LETTERS[i]
                        break
                    }
                }
            }
            result.append(letter)
        }
        return result.toString()
    }
}
