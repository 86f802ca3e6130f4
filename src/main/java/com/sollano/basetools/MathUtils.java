/*
 * Number formatting helpers for display: two-place rounding, percentages, and byte counts shown as
 * B, KB, MB or GB with one decimal. Each call builds its own BigDecimal or DecimalFormat.
 */
package com.sollano.basetools;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 数学 工具类
 */
public class MathUtils {

    /*
     * 精确到小数点后两位
     * 四舍五入round half up
     */
    public static float saveOneBitTwoRound(float ave) {
        // BigDecimal is built from the float's exact binary value, rounded half up to two
        // decimals, then parsed back to float, so 3.14159f gives 3.14.
        return Float.parseFloat(new BigDecimal(ave).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
    }

    /**
     * 格式化为百分比 0.00%
     *
     * @param number float
     * @return 0.00%
     */
    public static String getFormatMath(float number) {
        //格式化为百分比，小数点后面代表百分数的n位
        DecimalFormat df = new DecimalFormat("0.00%");
        // The % pattern multiplies by 100, so 0.1234f gives "12.34%".
        return df.format(number);
    }

    /**
     * 显示空间大小
     *
     * @param size Byte为单位
     */
    public static String getStoreSize(long size) {
        DecimalFormat format = new DecimalFormat("0.0");
        String showSize = "";
        // Thresholds use 1000 and 999 units while the division uses 1024. So 1000 bytes gives
        // 1000/1024 ≈ 0.98, shown as "1.0KB", and 2,000,000 bytes (at least 1,022,976) gives
        // "1.9MB".
        if (size < 1000) {//1kB=1024B
            showSize = (size) + "B";
        } else {
            if (size < 1024 * 999) {//1MB=1024KB
                showSize = format.format(((float) size / 1024)) + "KB";
            } else {
                if (size < 1024 * 1024 * 999) {
                    showSize = format.format(((float) size / (1024 * 1024))) + "MB";
                } else {
                    showSize = format.format(((float) size / (1024 * 1024 * 1024))) + "GB";
                }

            }
        }
        return showSize;
    }

    /**
     * 下载百分比
     */
    public static String getPercentStr(Long cSize, Long tSize) {
        try {
            DecimalFormat df = new DecimalFormat("0.0%");
            // A null argument fails on unboxing and falls through to "0%". Otherwise 512 of 1024
            // gives "50.0%".
            return df.format((float) cSize / tSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0%";
    }

    /**
     * 显示网络速度
     *
     * @param size Byte为单位
     */
    public static String getSpeed(long size) {
        // Same thresholds and formatting as getStoreSize; no per-second unit is added.
        DecimalFormat format = new DecimalFormat("0.0");
        String showSize = "";
        if (size < 1000) {//1kB=1024B
            showSize = (size) + "B";
        } else {
            if (size < 1024 * 999) {//1MB=1024KB
                showSize = format.format(((float) size / 1024)) + "KB";
            } else {
                if (size < 1024 * 1024 * 999) {
                    showSize = format.format(((float) size / (1024 * 1024))) + "MB";
                } else {
                    showSize = format.format(((float) size / (1024 * 1024 * 1024))) + "GB";
                }

            }
        }
        return showSize;
    }
}
