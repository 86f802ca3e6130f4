package com.tormeria.download;

/**
 * State of a download task; status is the value stored in the download database.
 */
public enum DLStatus {
    /** queued, waiting for its turn */
    IDLE(0),
    /** connecting and preparing the file */
    READY(1),
    /** transferring */
    WORKING(2),
    /** paused by the user or for lack of network */
    PAUSE(3),
    /** failed */
    ERROR(4),
    /** done */
    FINISH(5);

    public final int status;

    DLStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The state stored as status; IDLE for an unknown value (a NULL column reads as 0).
     */
    public static DLStatus toDlStatus(int status) {
        for (DLStatus dlStatus : values()) {
            if (dlStatus.status == status) {
                return dlStatus;
            }
        }
        return IDLE;
    }
}
