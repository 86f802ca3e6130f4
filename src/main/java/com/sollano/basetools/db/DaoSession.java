/*
 * Builds one DAO per entity for a single session, each from its own copy of the master's config
 * with the chosen identity scope. It then registers the DAOs by entity class so that generic
 * session calls reach the right one.
 */
package com.sollano.basetools.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity for a database, in the form greenDAO generates.
 */
public class DaoSession extends AbstractDaoSession {

    private final HistorySearchDao historySearchDao;
    private final UserInfoResponseDao userInfoResponseDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up here local to this session, and the master's
        // config stays untouched for later sessions.
        DaoConfig historySearchDaoConfig = daoConfigMap.get(HistorySearchDao.class).clone();
        historySearchDaoConfig.initIdentityScope(type);
        DaoConfig userInfoResponseDaoConfig = daoConfigMap.get(UserInfoResponseDao.class).clone();
        userInfoResponseDaoConfig.initIdentityScope(type);

        historySearchDao = new HistorySearchDao(historySearchDaoConfig, this);
        userInfoResponseDao = new UserInfoResponseDao(userInfoResponseDaoConfig, this);

        // Maps each entity class to its DAO, which greenDAO uses for calls that take an entity.
        registerDao(HistorySearch.class, historySearchDao);
        registerDao(UserInfoResponse.class, userInfoResponseDao);
    }

    public HistorySearchDao getHistorySearchDao() {
        return historySearchDao;
    }

    public UserInfoResponseDao getUserInfoResponseDao() {
        return userInfoResponseDao;
    }
}
