/*
 * Formats epoch milliseconds with a pattern, and formats a millisecond duration as mm:ss or
 * hh:mm:ss with two-digit parts via unitFormat.
 */
package com.sollano.basetools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间日期工具类
 */
public class TimeUtils {

    /**
     * @param format 如 yyyy-MM-dd
     */
    public static String getFormatTime(String format, long time) {
        Date date = new Date(time);
        // Uses the default locale and the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    public static String getFormatTime(long second) {
        // The argument is milliseconds. 1000 returns "1000ms"; 65000 gives 65 s, "01:05";
        // 3,725,000 gives 3725 s, which is 62 minutes, so "01:02:05".
        if (second <= 1000)
            return second + "ms";
        second = second / 1000;
        String mTime = null;
        if ((int) (second / 60) < 60) {
            int mS = (int) (second % 60);
            int mM = (int) (second / 60);
            String ms = unitFormat(mS);
            String mm = unitFormat(mM);
            mTime = mm + ":" + ms;
        } else {
            int mh = (int) (second / 60) / 60;
            // Caps the output at 99 hours; 99 itself passes, so hours stay two digits.
            if (mh > 99) {
                return "99:59:59";
            }
            int mM = (int) (second / 60) % 60;
            int mS = (int) (second - mh * 3600 - mM * 60);
            mTime = unitFormat(mh) + ":" + unitFormat(mM) + ":" + unitFormat(mS);
        }
        return mTime;
    }

    private static String unitFormat(int i) {
        String retStr = null;
        // Pads 0–9 with a leading zero; negative and larger values are left as they are.
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }
}
