/*
 * Builds per-app storage directories and deletes single files or whole directory trees. Both path
 * getters use the app's external files directory when external storage is mounted and fall back to
 * the internal files directory. Each getter creates the resulting directory before returning its
 * path. deleteDir walks a tree depth first, so every directory is emptied before its own delete
 * call.
 */
package com.sollano.basetools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 文件路径处理
 */
public class FilesUtils {
    /**
     * 获取存储路径
     */
    public static String getFilePath(Context context, String file) {
        String path = null;
        // External storage is chosen only when its state equals MEDIA_MOUNTED; any other state,
        // read-only included, falls back to internal storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 获取外部专属目录
            path = context.getExternalFilesDir(file).getAbsolutePath();
        } else {
            //存储到data目录
            // 如/data/data/package/files/
            path = context.getFilesDir() + File.separator + file;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * 获取视频存储路径
     */
    public static String getVideoFilePath(Context context, String file) {
        String path = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 获取外部专属目录
            path = context.getExternalFilesDir("video").getAbsolutePath();
        } else {
            //存储到data目录
            // 如/data/data/package/files/
            path = context.getFilesDir().getAbsolutePath() + File.separator + "video";
        }
        // Unlike getFilePath, `file` becomes a subdirectory of a fixed "video" folder, so file
        // "abc" gives .../video/abc, and that whole path is created as a directory.
        path += File.separator + file;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    public static boolean deleteFile(String path, String fileName) {
        return deleteFile(new File(path, fileName));
    }

    /**
     * Returns true only when an existing regular file was removed; null, missing paths and
     * directories all give false.
     */
    public static boolean deleteFile(File file) {
        boolean deleted = false;
        if (file != null && file.exists()) {
            if (file.isFile()) {
                deleted = file.delete();
            }
        }
        return deleted;
    }

    /**
     * 删除文件
     *
     * @param file 文件或文件夹
     */
    public static void deleteDir(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            String[] childFilePaths = file.list();
            // list() returns null when the directory's contents cannot be read; then only the
            // directory itself is tried.
            if (childFilePaths == null) {
                file.delete();
                return;
            }
            // Children are removed first, because delete on a non-empty directory fails.
            for (String childPath : childFilePaths) {
                File childFile = new File(file, childPath);
                deleteDir(childFile);
            }
            file.delete();
        }
    }

    public static void deleteDir(String fileAbsolutePath) {
        File file = new File(fileAbsolutePath);
        deleteDir(file);
    }
}
