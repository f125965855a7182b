/*
 * Holds one notification row. The five-argument constructor fills every field except id and
 * acknowledgedBy. NotificationDaoImpl maps the properties to and from ai_notification columns by
 * name. MailJobListener sends USER messages of type INFORMATIVE, and ReportExecutionJob sends an
 * APPROVAL message to the approver's entity and id.
 */
package com.velnevia;

import java.util.Date;

/**
 * A message to a user or a role; acknowledgedBy names who answered it.
 */
public class NotificationBean {

    /**
     * Stays 0 on a new bean, because addNotification returns the generated key instead of setting
     * it here. ReportExecutionJob keeps that return value as approvalNotificationId.
     */
    private int id;
    /**
     * With entity USER this is a user name, and getNotification compares it with its owner
     * argument.
     */
    private String entityId;
    private String entity;
    private String message;
    private String type;
    private Date created_on;
    private String acknowledgedBy;

    public NotificationBean() {
    }

    public NotificationBean(String entityId, String entity, String message, String type, Date created_on) {
        this.entityId = entityId;
        this.entity = entity;
        this.message = message;
        this.type = type;
        this.created_on = created_on;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreated_on() {
        return created_on;
    }

    public void setCreated_on(Date created_on) {
        this.created_on = created_on;
    }

    public String getAcknowledgedBy() {
        return acknowledgedBy;
    }

    public void setAcknowledgedBy(String acknowledgedBy) {
        this.acknowledgedBy = acknowledgedBy;
    }
}
