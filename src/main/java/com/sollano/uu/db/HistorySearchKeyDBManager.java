/*
 * Stores recent search entries through the greenDAO session held statically by BaseApplication,
 * returns them newest first by _id, and trims the table to six rows after each insert. Each method
 * gets the DAO from that shared session and stops early when it is null, either returning null or
 * logging.
 */
package com.sollano.uu.db;

import com.sollano.basetools.db.HistorySearch;
import com.sollano.basetools.db.HistorySearchDao;
import com.sollano.uu.base.BaseApplication;
import com.sollano.uu.tools.LogCat;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;

public class HistorySearchKeyDBManager {

    /**
     * Returns the entries ordered by _id descending, or null when the DAO or query builder is
     * missing.
     */
    public static ArrayList<HistorySearch> queryAll() {
        HistorySearchDao dao = BaseApplication.daoSession.getHistorySearchDao();
        if (dao == null) {
            return null;
        }
        QueryBuilder<HistorySearch> qb = dao.queryBuilder();
        if (qb != null) {
            List<HistorySearch> list = qb.orderDesc(HistorySearchDao.Properties._id).list();
            return (ArrayList<HistorySearch>) list;
        }
        return null;
    }


    public static void insert(HistorySearch historySearch) {
        HistorySearchDao dao = BaseApplication.daoSession.getHistorySearchDao();
        if (dao == null) {
            LogCat.INSTANCE.e("dao is null");
            return;
        }
        // Deletes any row whose Id matches the new entry before inserting, so the same id is
        // stored only once.
        QueryBuilder<HistorySearch> qb = dao.queryBuilder().where(HistorySearchDao.Properties.Id.eq(historySearch.id));
        DeleteQuery<HistorySearch> bd = qb.buildDelete();
        bd.executeDeleteWithoutDetachingEntities();
        dao.insert(historySearch);
        // Keep only the 6 newest entries
        List<HistorySearch> list = dao.queryBuilder().orderDesc(HistorySearchDao.Properties._id).list();
        if (list != null && list.size() > 6) {
            // Indices 6 and up hold the oldest rows in this descending list, so with 8 rows,
            // indices 6 and 7 are deleted one at a time.
            for (int i = 6; i < list.size(); i++) {
                dao.delete(list.get(i));
            }
        }

    }

    public static void deleteAll() {
        HistorySearchDao dao = BaseApplication.daoSession.getHistorySearchDao();
        if (dao == null) {
            LogCat.INSTANCE.e("dao is null");
            return;
        }
        dao.deleteAll();
    }

}
