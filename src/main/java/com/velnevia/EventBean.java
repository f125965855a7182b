/*
 * Plain holder of an event row and its mail recipients, with getters and setters that do no checks
 * or copies. setEventMails keeps the list it is given, so later changes to that list show through
 * getEventMails.
 */
package com.velnevia;

import java.util.List;

/**
 * An event that triggers the requests mapped to it and mails its recipients.
 */
public class EventBean {

    private int id;
    private String event_no;
    private String type;
    private String owner;
    /**
     * An int, so an event set up without a template reads 0 rather than null.
     */
    private int email_templateId;
    private List<EventMail> eventMails;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEvent_no() {
        return event_no;
    }

    public void setEvent_no(String event_no) {
        this.event_no = event_no;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getEmail_templateId() {
        return email_templateId;
    }

    public void setEmail_templateId(int email_templateId) {
        this.email_templateId = email_templateId;
    }

    public List<EventMail> getEventMails() {
        return eventMails;
    }

    public void setEventMails(List<EventMail> eventMails) {
        this.eventMails = eventMails;
    }
}
