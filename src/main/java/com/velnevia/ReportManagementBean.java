/*
 * Plain property bean with only the default constructor, so the int fields start at 0 and the
 * other fields at null until a setter runs.
 */
package com.velnevia;

import java.util.Date;

/**
 * The runs of a list of values (LOV) row: its current and previous run.
 */
public class ReportManagementBean {

    private int id;
    private int lovId;
    private int lovMappingId;
    private String lovRowId;
    private String owner;
    private String name;
    /**
     * previousRunId and currentRunId are Integer, unlike the int ids above, so either can hold
     * null, which stays distinct from an id of 0.
     */
    private Integer previousRunId;
    private Date previousRunTime;
    private Integer currentRunId;
    private Date currentRunTime;
    private String comments;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLovId() {
        return lovId;
    }

    public void setLovId(int lovId) {
        this.lovId = lovId;
    }

    public int getLovMappingId() {
        return lovMappingId;
    }

    public void setLovMappingId(int lovMappingId) {
        this.lovMappingId = lovMappingId;
    }

    public String getLovRowId() {
        return lovRowId;
    }

    public void setLovRowId(String lovRowId) {
        this.lovRowId = lovRowId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPreviousRunId() {
        return previousRunId;
    }

    public void setPreviousRunId(Integer previousRunId) {
        this.previousRunId = previousRunId;
    }

    public Date getPreviousRunTime() {
        return previousRunTime;
    }

    public void setPreviousRunTime(Date previousRunTime) {
        this.previousRunTime = previousRunTime;
    }

    public Integer getCurrentRunId() {
        return currentRunId;
    }

    public void setCurrentRunId(Integer currentRunId) {
        this.currentRunId = currentRunId;
    }

    public Date getCurrentRunTime() {
        return currentRunTime;
    }

    public void setCurrentRunTime(Date currentRunTime) {
        this.currentRunTime = currentRunTime;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
