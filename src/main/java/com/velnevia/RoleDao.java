package com.velnevia;

import java.util.List;
import java.util.Map;

/**
 * Reads the roles of a department.
 */
public interface RoleDao {

    public List<Map<String, Object>> getRolesByNames(String roles);
}
