/*
 * Hands out a new DAO instance on every call, each initialised with the dc and vdc it is given and
 * with a DataSource shared by all DAOs that use the same database url. The DataSources are kept
 * for the life of the class, keyed by url, and take their user and password from the settings.
 */
package com.velnevia;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Builds the DAOs for a dc and vdc on one DataSource per database url, made from the settings.
 */
public class DaoFactory {

    private static final Map<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

    /**
     * computeIfAbsent makes the DataSource only on the first call for a url. Later calls return
     * the same object, so changes to database-user or database-password made after that are not
     * seen.
     */
    public static DataSource getDataSource(String database) {
        return dataSources.computeIfAbsent(database, url -> new DriverManagerDataSource(url,
                AppConfig.allConfiguration.get("database-user").toString(),
                AppConfig.allConfiguration.get("database-password").toString()));
    }

    public static RequestDao getRequestDao(String database, String dc, String vdc) {
        RequestDaoImpl dao = new RequestDaoImpl();
        dao.init(getDataSource(database), dc, vdc);
        return dao;
    }

    public static FileFolderDAO getFileFolderDao(String database, String dc, String vdc) {
        FileFolderDaoImpl dao = new FileFolderDaoImpl();
        dao.init(getDataSource(database), dc, vdc);
        return dao;
    }

    public static NotificationDao getNotificationDao(String database, String dc, String vdc) {
        NotificationDaoImpl dao = new NotificationDaoImpl();
        dao.init(getDataSource(database), dc, vdc);
        return dao;
    }

    public static UserDao getUserDao(String database, String dc, String vdc) {
        UserDaoImpl dao = new UserDaoImpl();
        dao.init(getDataSource(database), dc, vdc);
        return dao;
    }

    public static RoleDao getRoleDao(String database, String dc, String vdc) {
        RoleDaoImpl dao = new RoleDaoImpl();
        dao.init(getDataSource(database), dc, vdc);
        return dao;
    }
}
