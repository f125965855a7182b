/*
 * Holds one recurring series row that ReportScheduler reads and updates. Each run of an occurrence
 * sets status, nextRuntime, requestId and lastRunTime, and getRequestMap copies sched_pattern and
 * the dates back into a request record.
 */
package com.velnevia;

import java.util.Date;

/**
 * The schedule of a recurring request and the request that holds its latest occurrence.
 */
public class RecurringRequest {

    private int id;
    /**
     * scheduleNextRecurrence sets this to the id of the request whose run just happened, not to
     * the id of the successor it creates.
     */
    private int requestId;
    private String owner;
    private String description;
    /**
     * A cron expression; scheduleJob turns it into a cron schedule for Recurring and Advanced
     * requests, in the job data's timeZone.
     */
    private String sched_pattern;
    /**
     * getRequestMap uses only its time of day, formatted as HH:mm:ss, or an empty string when it
     * is null.
     */
    private Date scheduleTime;
    private Date startDate;
    /**
     * When null, scheduleNextRecurrence never completes the series. Otherwise the series completes
     * once the next fire time is missing or falls after this date.
     */
    private Date endDate;
    /**
     * RUNNING while occurrences are being created, and COMPLETED when the series ends.
     */
    private String status;
    /**
     * Null once the series is COMPLETED; otherwise it is the series' next fire time.
     */
    private Date nextRuntime;
    private Date lastRunTime;

    public RecurringRequest() {
    }

    public RecurringRequest(int requestId, String owner, String description, String sched_pattern, Date scheduleTime, Date startDate, Date endDate, String status, Date nextRuntime, Date lastRunTime) {
        this.requestId = requestId;
        this.owner = owner;
        this.description = description;
        this.sched_pattern = sched_pattern;
        this.scheduleTime = scheduleTime;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.nextRuntime = nextRuntime;
        this.lastRunTime = lastRunTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSched_pattern() {
        return sched_pattern;
    }

    public void setSched_pattern(String sched_pattern) {
        this.sched_pattern = sched_pattern;
    }

    public Date getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Date scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getNextRuntime() {
        return nextRuntime;
    }

    public void setNextRuntime(Date nextRuntime) {
        this.nextRuntime = nextRuntime;
    }

    public Date getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(Date lastRunTime) {
        this.lastRunTime = lastRunTime;
    }
}
