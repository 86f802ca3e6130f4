/*
 * Favorites payload: a status string plus the favorited entries as history items.
 */
package com.sollano.retrofitutils.response;

import java.util.ArrayList;

/**
 * 描述:收藏
 */
public class FavoriteResponse {
    public String status;
    public ArrayList<HistoryListResponse> collectionList;
}
