/*
 * Opens the app's SQLite database through OrmLite and hands out DAOs for its entity tables.
 * onCreate builds all six tables on a fresh install. onUpgrade steps forward from the stored
 * version to DATABASE_VERSION, adding columns and the Event table. Each getter creates its DAO on
 * first call and caches it in a field, and close releases the helper and clears some of those
 * caches so they are rebuilt on next use. userActivities and userRoutes are public lists kept in
 * memory next to the helper.
 */
package com.mivelin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.mivelin.model.DBPhoto;
import com.mivelin.model.Event;
import com.mivelin.model.FacebookPhotos;
import com.mivelin.model.Route;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.server.IncidentPoint;

import java.sql.SQLException;
import java.util.ArrayList;

public class DatabaseManager extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "mivelin.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, so each new schema step has to
     * be added there, guarded by oldVersion below the new number.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * The DAOs come in pairs: a plain Dao throws the checked SQLException, while a
     * RuntimeExceptionDao wraps the same operations and rethrows failures unchecked.
     */
    private Dao<TrackingActivity, Integer> activityDao = null;
    private RuntimeExceptionDao<TrackingActivity, Integer> recordActivityDao = null;
    private Dao<Route, Integer> routeDao = null;
    private RuntimeExceptionDao<Route, Integer> recordRouteDao = null;
    private Dao<DBPhoto, Integer> dbPhotoDao = null;
    private RuntimeExceptionDao<DBPhoto, Integer> recordDBPhotosDao = null;
    private RuntimeExceptionDao<FacebookPhotos, Integer> facebookPhotosDao = null;
    private RuntimeExceptionDao<IncidentPoint, Integer> incidentPointsDao = null;
    private RuntimeExceptionDao<Event, Integer> eventsDao = null;



    /**
     * Nothing in this class fills or reads these lists; their contents belong to the callers.
     */
    public ArrayList<TrackingActivity> userActivities = new ArrayList<TrackingActivity>();
    public ArrayList<Route> userRoutes = new ArrayList<Route>();

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // The override cannot throw SQLException, so a failed table creation is rethrown
        // unchecked.
        try {
            TableUtils.createTable(connectionSource, TrackingActivity.class);
            TableUtils.createTable(connectionSource, Route.class);
            TableUtils.createTable(connectionSource, FacebookPhotos.class);
            TableUtils.createTable(connectionSource, IncidentPoint.class);
            TableUtils.createTable(connectionSource, DBPhoto.class);
            TableUtils.createTable(connectionSource, Event.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The steps add up and run in order. For example, upgrading from version 2 runs the blocks for
     * below 3, 4 and 5: it adds avator, then eid and privacy (privacy on both Record and Route),
     * creates Event, and finally adds participants. Fresh installs never come here because
     * onCreate already builds the current schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            if (oldVersion < 2) {
                String avatorColumn = "extraJson";
                // createTable is not rerun for existing tables, so new columns on old installs
                // come only from raw ALTER statements like this one.
                getDBPhotoRunTimeDao().executeRaw("ALTER TABLE `DBPhoto` ADD COLUMN " + avatorColumn + " STRING;");
            }

            if (oldVersion < 3) {
                String avatorColumn = "avator";
                // executeRaw runs any SQL whatever the DAO's own entity is, so the
                // TrackingActivity DAO is used here to alter the Record table.
                getActivityRuntimeDao().executeRaw("ALTER TABLE `Record` ADD COLUMN " + avatorColumn + " STRING;");
            }

            if (oldVersion < 4) {
                String eidColumn = "eid";
                getActivityRuntimeDao().executeRaw("ALTER TABLE `Record` ADD COLUMN " + eidColumn + " STRING;");

                String photoColumn = "privacy";
                getActivityRuntimeDao().executeRaw("ALTER TABLE `Record` ADD COLUMN " + photoColumn + " STRING;");
                getRouteRuntimeDao().executeRaw("ALTER TABLE `Route` ADD COLUMN " + photoColumn + " STRING;");

                // Upgrades from below version 4 get the Event table here; new installs get it in
                // onCreate.
                TableUtils.createTable(connectionSource, Event.class);
            }

            if (oldVersion < 5) {
                String participantColumn = "participants";
                getActivityRuntimeDao().executeRaw("ALTER TABLE `Record` ADD COLUMN " + participantColumn + " STRING;");
            }

        } catch (Exception e) {
            // A failure in any step aborts the whole upgrade as an unchecked exception.
            throw new RuntimeException(e);
        }

    }


    /**
     * Fetched on first call and reused after that until close clears it.
     */
    public Dao<TrackingActivity, Integer> getActivityDao() throws SQLException {
        if (activityDao == null) {
            activityDao = getDao(TrackingActivity.class);
        }
        return activityDao;
    }

    public RuntimeExceptionDao<TrackingActivity, Integer> getActivityRuntimeDao() {
        if (recordActivityDao == null) {
            recordActivityDao = getRuntimeExceptionDao(TrackingActivity.class);
        }
        return recordActivityDao;
    }

    public Dao<Route, Integer> getRouteDao() throws SQLException {
        if (routeDao == null) {
            routeDao = getDao(Route.class);
        }
        return routeDao;
    }

    public RuntimeExceptionDao<Route, Integer> getRouteRuntimeDao() {
        if (recordRouteDao == null) {
            recordRouteDao = getRuntimeExceptionDao(Route.class);
        }
        return recordRouteDao;
    }

    public RuntimeExceptionDao<FacebookPhotos, Integer> getFaceBookRunTimeDao() {
        if (facebookPhotosDao == null) {
            facebookPhotosDao = getRuntimeExceptionDao(FacebookPhotos.class);
        }
        return facebookPhotosDao;
    }

    public RuntimeExceptionDao<IncidentPoint, Integer> getIncidentPointRunTimeDao() {
        if (incidentPointsDao == null) {
            incidentPointsDao = getRuntimeExceptionDao(IncidentPoint.class);
        }
        return incidentPointsDao;
    }

    public RuntimeExceptionDao<DBPhoto, Integer> getDBPhotoRunTimeDao() {
        if (recordDBPhotosDao == null) {
            recordDBPhotosDao = getRuntimeExceptionDao(DBPhoto.class);
        }
        return recordDBPhotosDao;
    }

    public RuntimeExceptionDao<Event, Integer> getEventRuntimeDao() {
        if (eventsDao == null) {
            eventsDao = getRuntimeExceptionDao(Event.class);
        }
        return eventsDao;
    }

    /**
     * Only the activity, route and DBPhoto DAOs are cleared here; the FacebookPhotos,
     * IncidentPoint and Event DAOs keep their references.
     */
    @Override
    public void close() {
        super.close();
        activityDao = null;
        recordActivityDao = null;
        routeDao = null;
        recordRouteDao = null;
        recordDBPhotosDao = null;

    }


}
