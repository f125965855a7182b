/*
 * Plain holder of four fields with getters and setters and no checks. An unset id or event_id
 * reads 0, and an unset entity or recipient reads null.
 */
package com.velnevia;

/**
 * A recipient of an event's mail: an EXTERNAL address, a USER or a ROLE.
 */
public class EventMail {

    private int id;
    private int event_id;
    private String entity;
    private String recipient;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEvent_id() {
        return event_id;
    }

    public void setEvent_id(int event_id) {
        this.event_id = event_id;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }
}
