/*
 * Stores widget privileges in a table named by the department prefix plus "ai_anot_privilege",
 * e.g. vdc "Sales" gives "Sales_ai_anot_privilege" and "Default" gives the bare name. init must be
 * called first, since it fixes that name in the batch inserter and builds the templates. Reads and
 * deletes go through the shared params map and sql field, so calls on one instance must not
 * overlap.
 */
package com.velnevia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class WidgetPrivilegeDaoImpl implements WidgetPrivilegeDao {

    DataSource dataSource;
    NamedParameterJdbcTemplate namedJdbcTemplate;
    SimpleJdbcInsert privilegeInsert;
    JdbcTemplate jdbcTemplate;
    Map<String,Object> params=new HashMap<String,Object>();
    String sql;
    String tablePrefix=null,departmentPrefix=null;
    SqlParameterSource paramSources[];
    MapSqlParameterSource mapParamSources[];
    BeanPropertySqlParameterSource beanParamSource;
    
    public void init(DataSource dataSource,String dc,String vdc)
    {   
        this.tablePrefix=dc.equalsIgnoreCase("Default")?"":dc+"_";
        this.departmentPrefix=vdc.equalsIgnoreCase("Default")?"":vdc+"_";
        this.dataSource=dataSource;
        namedJdbcTemplate=new NamedParameterJdbcTemplate(this.dataSource);
        privilegeInsert=new SimpleJdbcInsert(this.dataSource)
                .withTableName(departmentPrefix+"ai_anot_privilege").usingGeneratedKeyColumns("id");
        jdbcTemplate=new JdbcTemplate(this.dataSource);
    }


    @Override
    public List<Map<String, Object>> getWidgetPrivileges(String dashboardId,String widgetId,String privilegeId) {
        params.clear();
        params.put("privilegeId", privilegeId);
        params.put("dashboardId", dashboardId);
        params.put("widgetId", widgetId);
        try
        {
            // With a null privilegeId the first test is true for every row, so all privileges of
            // that widget come back.
            sql="select * from "+departmentPrefix+"ai_anot_privilege where dashboard_id =:dashboardId and widget_id=:widgetId and (:privilegeId is null or id=:privilegeId)";
            // Returns every matching row as a column-name map; a privilege id narrows it to that row.
            return namedJdbcTemplate.queryForList(sql, params);
        }catch(EmptyResultDataAccessException ex)
        {
            AuditLogger.log(1,2, WidgetPrivilegeDaoImpl.class, ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public int[] addWidgetPrivileges(List<WidgetPrivilegeBean> privileges) {
        // Builds one bean source per privilege, in list order, so the returned counts line up with
        // the input list; each bean's properties are matched by name to the table's columns.
        paramSources=new BeanPropertySqlParameterSource[privileges.size()];
        int index=0;
        for (WidgetPrivilegeBean privilege : privileges) {
            beanParamSource=new BeanPropertySqlParameterSource(privilege);
            paramSources[index]=beanParamSource;
            index++;
        }
        return privilegeInsert.executeBatch(paramSources);
    }
    
    @Override
    public int updatePrivileges(List<Map<String,Object>> privileges) {
        return 0;
    }
    
    @Override
    public int getPrivilegeCount() {
        return 0;
    }

    @Override
    public int deleteWidgetPrivileges(String dashboardId, String widgetId) {
        try{
            params.clear();
            params.put("dashboardId", dashboardId);
            params.put("widgetId", widgetId);
            sql="Delete from "+departmentPrefix+"ai_anot_privilege where dashboard_id=:dashboardId and widget_id=:widgetId";
            // Returns how many privilege rows of that dashboard widget were removed, 0 when none.
            return namedJdbcTemplate.update(sql,params);
        }
        catch(EmptyResultDataAccessException ex)
        {
            AuditLogger.log(1,2, AuditLogger.class, ex.getMessage(), ex);
        }
        return 0;
    }

}
