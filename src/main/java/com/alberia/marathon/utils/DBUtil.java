package com.alberia.marathon.utils;

import android.content.Context;

import com.alberia.marathon.MPApp;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.io.IOException;

/**
 * The app's SQLite database (xutils), databases/marathon.db, holding the runs cached offline
 * (SportData, table sport_data). x.Ext.init runs in MPApp.onCreate.
 */
public class DBUtil {

    public static final String DB_NAME = "marathon.db";
    public static final int DB_VERSION = 1;

    private static DbManager dbManager;
    private static Context openedFor;

    /**
     * The same open database on every call. It is opened in the current Application's database
     * folder; xutils keeps the first Application it is given and its databases open in a static
     * map, so when the Application is a new one (Robolectric gives each test a new one, with its
     * own data folder) the old database is closed and the new one's opened.
     */
    public static synchronized DbManager getDbManager() throws DbException {
        Context app = MPApp.getAppContext();
        if (dbManager != null && openedFor != app) {
            try {
                dbManager.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dbManager = null;
        }
        if (dbManager == null) {
            dbManager = x.getDb(new DbManager.DaoConfig()
                    .setDbDir(app.getDatabasePath(DB_NAME).getParentFile())
                    .setDbName(DB_NAME)
                    .setDbVersion(DB_VERSION)
                    .setAllowTransaction(true));
            openedFor = app;
        }
        return dbManager;
    }
}
