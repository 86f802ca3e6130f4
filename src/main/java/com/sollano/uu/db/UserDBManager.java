/*
 * Caches the current user record in a greenDAO table. insert clears the table before writing, so
 * it replaces whatever was stored with a single record. query returns the first row, and deleteAll
 * empties the table. Each call gets the DAO from BaseApplication's static session and gives up,
 * returning null or logging, when it is null.
 */
package com.sollano.uu.db;

import com.sollano.basetools.db.UserInfoResponse;
import com.sollano.basetools.db.UserInfoResponseDao;
import com.sollano.uu.base.BaseApplication;
import com.sollano.uu.tools.LogCat;

import java.util.List;

public class UserDBManager {


    public static UserInfoResponse query() {
        UserInfoResponseDao dao = BaseApplication.daoSession.getUserInfoResponseDao();
        if (dao == null) {
            return null;
        }

        // No ordering is applied. Because insert leaves one row, the first element is that row,
        // and an empty table yields null.
        List<UserInfoResponse> list = dao.queryBuilder()
                .list();
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }


    public static void insert(UserInfoResponse userInfoResponse) {
        UserInfoResponseDao dao = BaseApplication.daoSession.getUserInfoResponseDao();
        if (dao == null) {
            LogCat.INSTANCE.e("dao is null");
            return;
        }
        dao.deleteAll();
        dao.insert(userInfoResponse);
    }


    public static void deleteAll() {
        UserInfoResponseDao dao = BaseApplication.daoSession.getUserInfoResponseDao();
        if (dao == null) {
            LogCat.INSTANCE.e("dao is null");
            return;
        }
        dao.deleteAll();
    }


}
