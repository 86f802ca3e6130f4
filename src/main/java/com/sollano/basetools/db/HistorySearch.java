package com.sollano.basetools.db;

/**
 * A picked search hit, kept as search-key history.
 */
public class HistorySearch {
    /** row key, ascending with insertion */
    public Long _id;
    /** video id */
    public int id;
    public String title;
    public String title_en;

    public HistorySearch() {
    }

    public HistorySearch(Long _id, int id, String title, String title_en) {
        this._id = _id;
        this.id = id;
        this.title = title;
        this.title_en = title_en;
    }
}
