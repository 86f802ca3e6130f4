/*
 * Reports storage capacity using StatFs, which describes the filesystem containing a given path.
 * Byte figures are block counts times block size. getFreeSpace and getSDCardInfo use StatFs's
 * long-returning methods on API 18 and later and the int-returning ones before. External storage
 * is read only when its state is mounted. Two methods return the text "sdcard unable!" instead of
 * a number in that case.
 */
package com.sollano.basetools;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StoreUtils {

    /**
     * @param context
     * @return byte
     */
    public static long getTotalInternalMemorySize(Context context) {
        // Measures the filesystem holding the app's external "video" directory, not the data
        // directory.
        File path = context.getExternalFilesDir("video");
        StatFs stat = new StatFs(path.getPath());
        // Storing the int results in long variables first makes the product long arithmetic, so
        // large filesystems don't overflow int.
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * @return byte
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        // Available blocks are those usable by apps, which can be fewer than free blocks.
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static boolean isSDCardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return: byte
     */
    public static long getTotalExternalMemorySize() {
        if (isSDCardEnable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            // -1 marks unmounted storage, so callers must check before treating the result as a
            // size.
            return -1;
        }
    }

    /* 外部存储可用空间，单位 KB；API 18 起使用 getAvailableBlocksLong / getBlockSizeLong */
    public static String getFreeSpace() {
        if (!isSDCardEnable()) {
            return "sdcard unable!";
        }
        File path = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(path.getPath());
        long blockSize, availableBlocks;
        // For example, 1,000,000 available blocks of 4096 bytes give 4,096,000,000 bytes, divided
        // by 1024 into "4000000".
        if (Build.VERSION.SDK_INT >= 18) {
            availableBlocks = statFs.getAvailableBlocksLong();
            blockSize = statFs.getBlockSizeLong();
        } else {
            availableBlocks = statFs.getAvailableBlocks();
            blockSize = statFs.getBlockSize();
        }
        //可用存储空间大小
        return String.valueOf(availableBlocks * blockSize / 1024);
    }


    /**
     * Snapshot of StatFs values for one filesystem. Free counts include blocks reserved from apps;
     * available counts exclude them. The fields are package-private and are filled by
     * getSDCardInfo.
     */
    public static class SDCardInfo {
        long totalBlocks;
        long freeBlocks;
        long availableBlocks;

        long blockByteSize;

        long totalBytes;
        long freeBytes;
        long availableBytes;

        /**
         * Only ever set to true, since the unmounted path returns before any SDCardInfo is
         * rendered.
         */
        boolean isExist;

        @Override
        public String toString() {
            // One key=value pair per line, isExist first.
            return "isExist=" + isExist + "\ntotalBlocks=" + totalBlocks +
                    "\nfreeBlocks=" + freeBlocks +
                    "\navailableBlocks=" + availableBlocks +
                    "\nblockByteSize=" + blockByteSize +
                    "\ntotalBytes=" + totalBytes +
                    "\nfreeBytes=" + freeBytes +
                    "\navailableBytes=" + availableBytes;
        }

    }

    /*
     * 获取SDCard信息
     * */
    public static String getSDCardInfo() {

        SDCardInfo sdCardInfo = new SDCardInfo();
        boolean sDCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());// 判断SD卡是否存在

        if (!sDCardExist) {
            return "sdcard unable!";
        }
        sdCardInfo.isExist = true;
        File pathFile = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(pathFile.getPath());

        if (Build.VERSION.SDK_INT >= 18) {
            sdCardInfo.totalBlocks = statFs.getBlockCountLong();
            sdCardInfo.blockByteSize = statFs.getBlockSizeLong();
            sdCardInfo.availableBlocks = statFs.getAvailableBlocksLong();
            // On API 18 and later, byte totals come straight from StatFs rather than from blocks
            // times size.
            sdCardInfo.availableBytes = statFs.getAvailableBytes();
            sdCardInfo.freeBlocks = statFs.getFreeBlocksLong();
            sdCardInfo.freeBytes = statFs.getFreeBytes();
            sdCardInfo.totalBytes = statFs.getTotalBytes();
        } else {
            sdCardInfo.totalBlocks = statFs.getBlockCount();
            sdCardInfo.blockByteSize = statFs.getBlockSize();
            sdCardInfo.availableBlocks = statFs.getAvailableBlocks();
            sdCardInfo.freeBlocks = statFs.getFreeBlocks();

            // Before API 18, byte totals are derived from block counts and block size; the long
            // fields keep the products in long arithmetic.
            sdCardInfo.availableBytes = sdCardInfo.availableBlocks * sdCardInfo.blockByteSize;
            sdCardInfo.freeBytes = statFs.getBlockSize() * sdCardInfo.freeBlocks;
            sdCardInfo.totalBytes = sdCardInfo.totalBlocks * sdCardInfo.blockByteSize;
        }
        return sdCardInfo.toString();
    }

}
