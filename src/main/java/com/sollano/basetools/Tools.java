/*
 * Two display helpers: formatting a millisecond int in UTC, and coloring a range of a string with
 * a foreground span.
 */
package com.sollano.basetools;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Tools {


    public static String getFormatTime(int time, String format) {
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Formatting in GMT keeps an elapsed duration from being shifted by the device zone, so
        // 65000 with "mm:ss" gives "01:05". An int limits time to about 24.8 days.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return simpleDateFormat.format(date);
    }


    public static SpannableString getColorSpannableString(String moneyStr, int color, int startIndex, int endIndex) {
        // Returns null for empty text or an empty or reversed range. endIndex must not exceed the
        // string length, or setSpan fails.
        if (TextUtils.isEmpty(moneyStr) || startIndex >= endIndex) {
            return null;
        }
        SpannableString spannableString = new SpannableString(moneyStr);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        // INCLUSIVE_EXCLUSIVE means text inserted at the start takes the color and text inserted
        // at the end does not.
        spannableString.setSpan(foregroundColorSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

}
