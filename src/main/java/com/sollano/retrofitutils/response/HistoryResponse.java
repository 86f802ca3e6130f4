/*
 * History payload: a status string plus the list of watch-history entries.
 */
package com.sollano.retrofitutils.response;

import java.util.ArrayList;

/**
 * 描述:历史记录
 */
public class HistoryResponse {
    public String status;
    public ArrayList<HistoryListResponse> historyList;
}
