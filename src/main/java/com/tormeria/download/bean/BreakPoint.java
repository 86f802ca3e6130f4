package com.tormeria.download.bean;

/**
 * Resume point of one block of a download (a row of breakPointTable).
 */
public class BreakPoint {
    public int id;
    /** id of the task (episodeTable row) the block belongs to */
    public int episodeId;
    /** end offset of the block */
    public long currentLength;
    /** next byte to fetch in the block */
    public long breakPointLength;
}
