/*
 * Contract for listing, counting, batch-adding, updating and deleting the privilege rows attached
 * to a dashboard widget, identified by dashboard and widget id.
 */
package com.velnevia;

import java.util.List;
import java.util.Map;

public interface WidgetPrivilegeDao {

    public List<Map<String,Object>> getWidgetPrivileges(String dashboardId,String widgetId,String privilegeId);
    
    public int getPrivilegeCount();

    public int[] addWidgetPrivileges(List<WidgetPrivilegeBean> privileges);
    
    public int updatePrivileges(List<Map<String, Object>> params);

    public int deleteWidgetPrivileges(String dashboardId,String widgetId);
}
