/*
 * A mutable bean for one task of a request. It holds the task's name, status, comments, try count,
 * start and end times and error text. The test expects the REPORTAPPROVED task to end with status
 * COMPLETED or FAILED, and on failure to carry the reason in errorLog.
 */
package com.velnevia;

import java.util.Date;

/**
 * One task of a request (ARCHIVE, PURGE, REPORTAPPROVED) with its status and tries.
 */
public class RequestTaskBean {

    private int id;
    private int requestId;
    private String taskName;
    /**
     * Free text with no check in the setter; the test reads "COMPLETED" or "FAILED" here.
     */
    private String status;
    private String comments;
    /**
     * Defaults to 0 on a new bean and changes only through setTrial.
     */
    private int trial;
    /**
     * Stored by reference, so a caller that later changes the Date it passed in also changes this
     * bean's start time; the end time works the same way.
     */
    private Date startTime;
    private Date endTime;
    /**
     * The test expects this to start with the failure reason, for example "Delivery path is
     * outside".
     */
    private String errorLog;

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

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getTrial() {
        return trial;
    }

    public void setTrial(int trial) {
        this.trial = trial;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getErrorLog() {
        return errorLog;
    }

    public void setErrorLog(String errorLog) {
        this.errorLog = errorLog;
    }
}
