/*
 * A bean for one widget privilege row: its own int id, plus a dashboard id and a widget id held as
 * Strings.
 */
package com.velnevia;

/**
 * A privilege row of a dashboard widget.
 */
public class WidgetPrivilegeBean {

    private int id;
    /**
     * Both ids are text, unlike the int row id, so comparing them with numeric ids needs a
     * conversion.
     */
    private String dashboard_id;
    private String widget_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDashboard_id() {
        return dashboard_id;
    }

    public void setDashboard_id(String dashboard_id) {
        this.dashboard_id = dashboard_id;
    }

    public String getWidget_id() {
        return widget_id;
    }

    public void setWidget_id(String widget_id) {
        this.widget_id = widget_id;
    }
}
