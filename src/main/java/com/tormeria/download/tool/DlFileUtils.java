/*
 * Lays out downloaded episode files under the app's external "video" directory, one folder per
 * album id and one file per episode. Each file is named from the episode number plus one followed
 * by MP4. getSdPath feeds getAlbumFile, which feeds the getDownloadFile overloads; these create
 * missing folders and empty files. isFileExist and isFileDirExist only check and create nothing.
 * getContentLength sends a blocking GET to record a task's total length and md5 header.
 */
package com.tormeria.download.tool;

import com.tormeria.download.bean.DownloadInfo;
import com.tormeria.download.bean.DownloadTask;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DlFileUtils {
    public static final String MP4 = "";

    public static File getSdPath() {
        File externalFilesDir = DownloadContext.context.getExternalFilesDir("video");
        // getExternalFilesDir returns null when external storage is unavailable, and the caller
        // then receives null.
        if (externalFilesDir == null) return null;
        if (!externalFilesDir.exists()) {
            externalFilesDir.mkdirs();
        }
        return externalFilesDir;
    }


    /**
     * 获取下载文件
     */

    public static File getDownloadFile(DownloadTask task) throws IOException {
        // The task's vimeoId serves as the album folder name.
        File albumFile = getAlbumFile(task.vimeoId);
        // Addition runs before string concatenation, so episode 0 gives a name starting "1" and
        // episode 9 one starting "10".
        File downloadFile = new File(albumFile, task.episode + 1 + MP4);
        if (!downloadFile.exists()) {
            // Creates an empty file when absent; an existing file is returned with its contents
            // kept.
            downloadFile.createNewFile();
        }
        return downloadFile;
    }


    /**
     * 获取专辑下载文件夹
     */

    public static File getAlbumFile(String albumId) {
        File sdPath = getSdPath();
        // If getSdPath returned null, File(null, albumId) resolves albumId as a relative path.
        File albumFile = new File(sdPath, albumId);
        if (!albumFile.exists()) {
            albumFile.mkdirs();
        }
        return albumFile;
    }


    public static File getDownloadFile(File albumFile, String fileName) throws IOException {
        File downloadFile = new File(albumFile, fileName);
        if (!downloadFile.exists()) {
            downloadFile.createNewFile();
        }
        return downloadFile;
    }

    public static File getDownloadFile(String albumId, int episodeNo) throws IOException {
        File albumFile = getAlbumFile(albumId);
        // Same naming as the DownloadTask overload, taking a bare album id and episode number.
        File downloadFile = new File(albumFile, episodeNo + 1 + MP4);
        if (!downloadFile.exists()) {
            downloadFile.createNewFile();
        }
        return downloadFile;
    }




    public static void getContentLength(OkHttpClient okHttpClient, DownloadInfo dl) throws IOException {
        Request request = new Request.Builder().url(dl.url).build();
        // execute() runs the GET synchronously, blocking the calling thread until the response
        // headers arrive.
        Response response = okHttpClient.newCall(request).execute();
        // On an unsuccessful response, dl is left unchanged.
        if (response != null && response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                long contentLength = body.contentLength();
                response.close();
                // contentLength is -1 when the length is unknown, and zero is also mapped to -1,
                // so totalLength ends up positive or -1.
                if (contentLength == 0) {
                    contentLength = -1;
                }
                dl.totalLength = contentLength;
            }
            // Taken from a response header named "md5"; null when that header is absent.
            dl.md5 = response.header("md5");
        }
        IOUtil.closeAll(response);
    }

    /**
     * Same steps as the DownloadInfo overload, writing into a DownloadTask instead.
     */
    public static void getContentLength(OkHttpClient okHttpClient, DownloadTask dl) throws IOException {
        Request request = new Request.Builder().url(dl.url).build();
        Response response = okHttpClient.newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                long contentLength = body.contentLength();
                response.close();
                if (contentLength == 0) {
                    contentLength = -1;
                }
                dl.totalLength = contentLength;
            }
            dl.md5 = response.header("md5");
        }
        IOUtil.closeAll(response);
    }

    /**
     * Returns the episode file only if it already exists as a regular file, otherwise null;
     * nothing is created.
     */
    public static File isFileExist(String albumId, int episodeNo) {
        File externalFilesDir = DownloadContext.context.getExternalFilesDir("video");
        if (externalFilesDir != null && externalFilesDir.exists() && externalFilesDir.isDirectory()) {
            // The video folder was just checked to exist, so this getSdPath call creates nothing.
            File albumFile = new File(DlFileUtils.getSdPath(), albumId);
            if (albumFile.exists() && albumFile.isDirectory()) {
                File downloadFile = new File(albumFile, episodeNo + 1 + MP4);
                return downloadFile.isFile() ? downloadFile : null;
            }
        }
        return null;
    }

    /**
     * Returns the album folder only if it already exists as a directory, otherwise null.
     */
    public static File isFileDirExist(String albumId) {
        File externalFilesDir = DownloadContext.context.getExternalFilesDir("video");
        if (externalFilesDir != null && externalFilesDir.exists() && externalFilesDir.isDirectory()) {
            File albumFile = new File(DlFileUtils.getSdPath(), albumId);
            if (albumFile.exists() && albumFile.isDirectory()) {
                return albumFile;
            }
        }
        return null;
    }

}
