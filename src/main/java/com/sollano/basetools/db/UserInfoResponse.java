package com.sollano.basetools.db;

/**
 * The signed-in user: the answer of the login, register, forgot-password, verify and coupon
 * calls, and the single row kept by the local database.
 */
public class UserInfoResponse {
    /** "0" error, "1" ok (already registered for register), "2" token expired (verify) */
    public String status;
    public String token;
    public String userName;
    /** 0 = not VIP */
    public int isVip;
    /** VIP expiry date */
    public String dueTime;

    public UserInfoResponse() {
    }

    public UserInfoResponse(String status, String token, String userName, int isVip, String dueTime) {
        this.status = status;
        this.token = token;
        this.userName = userName;
        this.isVip = isVip;
        this.dueTime = dueTime;
    }
}
