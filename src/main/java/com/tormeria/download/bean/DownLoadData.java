/*
 * Pairs the completed albums with the in-progress download infos as two public lists.
 */
package com.tormeria.download.bean;

import java.util.ArrayList;

public class DownLoadData {

    public ArrayList<DownloadAlbum> downloadCompleteList;

    public ArrayList<DownloadInfo> downloadingList;
}
