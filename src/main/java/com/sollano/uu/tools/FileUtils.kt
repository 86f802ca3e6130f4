package com.sollano.uu.tools

import com.sollano.basetools.FilesUtils

object FileUtils {
    /**
     * Deletes the folder and everything in it.
     */
    @JvmStatic
    fun deleteFolder(path: String) {
        FilesUtils.deleteDir(path)
    }
}
