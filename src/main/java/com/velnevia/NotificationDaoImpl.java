/*
 * Reads, adds and deletes rows of the vdc's notification table through Spring JDBC. init must run
 * first, because it sets the table prefix and both templates that every other method uses.
 */
package com.velnevia;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * Data access for notifications; owner "SYSTEM" reads any notification, another owner only the
 * ones sent to it.
 */
public class NotificationDaoImpl implements NotificationDao {
    NamedParameterJdbcTemplate namedJdbcTemplate;
    SimpleJdbcInsert notificationInsert;
    /**
     * params and sql are shared by all calls on this object, so each method clears params and
     * rebuilds sql before its query.
     */
    Map<String,Object> params=new HashMap<String,Object>();
    String sql;
    String departmentPrefix=null;

    public void init(DataSource dataSource,String dc,String vdc)
    {
        // Any letter case of Default gives no prefix, so the table is ai_notification; vdc Sales
        // gives Sales_ai_notification.
        this.departmentPrefix=vdc.equalsIgnoreCase("Default")?"":vdc+"_";
        namedJdbcTemplate=new NamedParameterJdbcTemplate(dataSource);
        notificationInsert=new SimpleJdbcInsert(dataSource)
                .withTableName(departmentPrefix+"ai_notification").usingGeneratedKeyColumns("id");
    }

    @Override
    public int addNotification(NotificationBean notification) {
        // The database fills the id column, and the returned key is the new row's id.
        return notificationInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(notification)).intValue();
    }

    @Override
    public NotificationBean getNotification(int id, String owner) {
        params.clear();
        params.put("id", id);
        params.put("owner", owner);
        try {
            // When owner is SYSTEM the bracketed test is true for every row, so only id filters.
            sql="select * from "+departmentPrefix+"ai_notification where id=:id and (:owner='SYSTEM' or entityId=:owner)";
            return namedJdbcTemplate.queryForObject(sql, params, new BeanPropertyRowMapper<NotificationBean>(NotificationBean.class));
        }
        catch(EmptyResultDataAccessException ex)
        {
            // queryForObject throws when no row matches both id and owner, and that case becomes
            // null here.
            return null;
        }
    }

    @Override
    public int deleteNotification(int id) {
        params.clear();
        params.put("id", id);
        sql="delete from "+departmentPrefix+"ai_notification where id=:id";
        // Returns the number of deleted rows, which is 0 when the id is absent; no owner is
        // checked.
        return namedJdbcTemplate.update(sql, params);
    }
}
