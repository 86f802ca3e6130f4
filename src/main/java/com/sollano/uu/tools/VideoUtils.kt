/*
 * Turns video API responses into VideoPlayBean objects through getVideoBeanInfo. That method
 * builds each bean's title from the genre and name, collects its links sorted by height, and picks
 * a picture that is 960 wide.
 */
package com.sollano.uu.tools

import android.text.TextUtils
import com.sollano.retrofitutils.response.VideoFile
import com.sollano.retrofitutils.response.VideoList
import com.sollano.retrofitutils.response.VideoResponse
import com.sollano.uu.bean.VideoPlayBean

object VideoUtils {

    /**
     * Throws if videoList.data is null. Each entry's list position is passed on so that numbered
     * genres can title their items by position.
     */
    fun getVideoUrlList(genre_id: Int?, name: String?, videoList: VideoList): ArrayList<VideoPlayBean> {

        val data = videoList.data!!

        return data.mapIndexedTo(ArrayList<VideoPlayBean>()) { index, videoInfo ->
            getVideoBeanInfo(index, genre_id, name, videoInfo)
        }
    }

    /**
     * Genre rules apply only when name is non-empty. Genres 2 and 5 use the one-based position, so
     * index 0 gets the title "1". Genre 4 strips every occurrence of name from the video's name.
     * Any other genre keeps video.name.
     */
    private fun getVideoBeanInfo(index: Int, genre_id: Int?, name: String?, video: VideoResponse): VideoPlayBean {
        val videoPlayBean = VideoPlayBean()
        // title
        if (!TextUtils.isEmpty(name)) {
            if (genre_id != null && genre_id == 2 || genre_id != null && genre_id == 5) {
                videoPlayBean.title = (index + 1).toString()
            } else if (genre_id != null && genre_id == 4) {
                videoPlayBean.title = video.name?.replace(name!!, "")
            } else {
                videoPlayBean.title = video.name
            }
        } else {
            videoPlayBean.title = video.name
        }
        // urls
        if (video.files != null) {
            val qualityList = ArrayList<VideoPlayBean.VideoUrlInfo>()
            // Any hls entry sets hlsUrl instead of joining the list, so the last hls entry wins.
            video.files!!
                    .forEach {
                        if ("hls" == it.quality.name.toLowerCase()) {
                            videoPlayBean.hlsUrl = it.link
                        } else {
                            val bean = VideoPlayBean.VideoUrlInfo()
                            bean.height = it.height
                            bean.url = it.link
                            bean.urlSecure = it.linkSecure
                            bean.quality = it.quality?.name
                            bean.size = it.size
                            bean.md5 = it.md5
                            qualityList.add(bean)
                        }
                    }
            // Sorts lowest height first, for example 360, 720, 1080; a null height makes the !!
            // throw.
            qualityList.sortWith(Comparator { now, next -> now.height!! - next.height!! })
            videoPlayBean.fileUrls = qualityList
        } else if (video.download != null) {
            val qualityList = ArrayList<VideoPlayBean.VideoUrlInfo>()
            video.download?.filter { it.type == VideoFile.MimeType.MP4 }
                    ?.forEach {
                        val bean = VideoPlayBean.VideoUrlInfo()
                        bean.height = it.height
                        bean.url = it.link
                        bean.quality = it.quality?.name
                        bean.size = it.size
                        bean.md5 = it.md5
                        qualityList.add(bean)
                    }
            qualityList.sortWith(Comparator { now, next -> now.height!! - next.height!! })
            videoPlayBean.downloadUrls = qualityList
        }
        // image
        video.pictures?.filter { it.width == 960 }
                ?.forEach {
                    // The last picture that is 960 wide wins.
                    videoPlayBean.imageUrl = it.link
                }

        return videoPlayBean
    }


    /**
     * With no genre or name, the title is always video.name.
     */
    fun getVideoSourceList(videoInfo: VideoResponse): VideoPlayBean? {
        val videoPlayBean = getVideoBeanInfo(0, null, null, videoInfo)
        videoInfo.pictures?.filter { it.width == 960 }
                ?.forEach {
                    videoPlayBean.imageUrl = it.link
                }
        return videoPlayBean
    }
}
