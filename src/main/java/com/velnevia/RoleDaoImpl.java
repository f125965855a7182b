/*
 * Looks up the name and email of roles by name within one department through a named-parameter
 * JDBC template. init must run first, because it builds the template and the department prefix
 * that getRolesByNames reads.
 */
package com.velnevia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Data access for the roles of a department (ai_role).
 */
public class RoleDaoImpl implements RoleDao {
    NamedParameterJdbcTemplate namedJdbcTemplate;
    /**
     * Shared by every call on this instance and reused each time.
     */
    Map<String,Object> params=new HashMap<String,Object>();
    String sql;
    String departmentPrefix=null;

    public void init(DataSource dataSource,String dc,String vdc)
    {
        // "Default" in any letter case gives an empty prefix; any other value gets an underscore,
        // e.g. "sales" becomes "sales_".
        this.departmentPrefix=vdc.equalsIgnoreCase("Default")?"":vdc+"_";
        namedJdbcTemplate=new NamedParameterJdbcTemplate(dataSource);
    }

    @Override
    public List<Map<String, Object>> getRolesByNames(String roles) {
        // Removes the previous call's entries so that only this call's values are bound.
        params.clear();
        // Splits on commas without trimming, so "a, b" looks for "a" and " b"; the template
        // expands the list into the IN clause.
        params.put("roles", Arrays.asList(roles.split(",")));
        // Reverses the prefix from init: an empty prefix gives "Default", and "sales_" becomes
        // "sales" once the underscore is cut off.
        params.put("deptcode", departmentPrefix.isEmpty() ? "Default" : departmentPrefix.substring(0,departmentPrefix.length()-1));
        sql="select name,email from ai_role where name in (:roles) and department=:deptcode";
        return namedJdbcTemplate.queryForList(sql, params);
    }
}
