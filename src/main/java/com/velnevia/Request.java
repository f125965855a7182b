/*
 * Holds one request row as a plain JavaBean that RequestDaoImpl fills and reads through its
 * getters and setters. Reads copy columns onto the setters with BeanPropertyRowMapper.
 * insertRequest and updateRequest take their named values from the getters through
 * BeanPropertySqlParameterSource, so each property name has to match both its column and the named
 * parameter in updateRequest's column list. Underscored names such as created_by and output_id are
 * the property names that come from getCreated_by and getOutput_id. Nothing here checks or derives
 * a value; every field keeps what was last set.
 */
package com.velnevia;

import java.util.Date;
import java.util.Map;

/**
 * A request row: what to run, for whom, when, and what happens after it (approval, mail, events).
 */
public class Request {

    /**
     * Key generated by the database on insert. insertRequest returns it without storing it here,
     * and getRequest, getStatus and updateRequest all find the row by it.
     */
    private int id;
    /**
     * getRequestsByGroupId selects by this value, and getRequests treats a group argument of 0 as
     * any group. nextGroupId reports the largest value in the table, for example 7 when the groups
     * are 3 and 7.
     */
    private int groupId;
    private String groupName;
    private String frequency;
    /**
     * getLastCompletedRequest keeps only rows whose status is exactly COMPLETED, and
     * updateRequestStatus rewrites this column on its own.
     */
    private String status;
    private String reportStatus;
    private Date startDate;
    /**
     * Among the completed rows of one recurringId, getLastCompletedRequest takes the one with the
     * latest endDate, and breaks ties with the higher id.
     */
    private Date endDate;
    /**
     * OWNER_FILTER compares this column with the owner argument. A row with a null userName fails
     * that comparison, so only the owners SYSTEM and ALL can read it.
     */
    private String userName;
    private String created_by;
    /**
     * getRequests bounds this value by its from and to dates, with both ends inclusive; a null
     * bound leaves that side open.
     */
    private Date created_on;
    private String last_updated_by;
    private String fileId;
    private String requestFor;
    private String sched_pattern;
    private String reportEndUser;
    private String output_path;
    private String output_name;
    private String output_suffix;
    private String output_privileges;
    private String output_visibility;
    private String output_format;
    private int output_id;
    private String delivery_path;
    private int no_of_try_runReport;
    private String try_frequency_runReport;
    /**
     * Points at a row of ai_recurring_request. findRequestsByRecurringId and
     * getLastCompletedRequest select requests by it, and 0 is the default on a new Request.
     */
    private int recurringId;
    private int nextCreated;
    /**
     * This and the other int flags and counts below start at 0 on a new Request and are written
     * back as numbers by updateRequest, so an unset one is stored as 0 rather than null.
     */
    private int email_required;
    private String email_address;
    private String email_toUsers;
    private String email_toRoles;
    private int email_templateId;
    private int no_of_try_email;
    private String try_frequency_email;
    private int approvalRequired;
    private String approvalTo_entity;
    private String approvalTo_id;
    private int no_of_try_approval;
    private String try_frequency_approval;
    private int approvalNotificationId;
    private String approvedBy;
    private int groupApprovalRequired;
    private String groupApprovalTo_entity;
    private String groupApprovalTo_id;
    private int no_of_try_groupApproval;
    private String try_frequency_groupApproval;
    private int grpApprovalNotificationId;
    private String groupApprovedBy;
    private int onSuccessNextJobId;
    private int onFailNextJobId;
    /**
     * This is the only field missing from updateRequest's column list, so an update never writes
     * it. Filling it is up to the code that builds the Request.
     */
    private Map<String, Object> parameterObject;

    /**
     * Supplies :id, the where key of updateRequest; the update itself never rewrites this column.
     */
    public int getId() {
        return id;
    }

    /**
     * Setting an id that matches no row makes updateRequest return 0 and change nothing.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The property is named created_by after this getter, and that name is what fills :created_by
     * in updateRequest; renaming the getter breaks that binding.
     */
    public String getCreated_by() {
        return created_by;
    }

    /**
     * BeanPropertyRowMapper reaches this setter from a created_by column, because the property
     * name is taken from the method name.
     */
    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    /**
     * Returns the held Date object itself, so a change made through it also changes this Request.
     */
    public Date getCreated_on() {
        return created_on;
    }

    public void setCreated_on(Date created_on) {
        this.created_on = created_on;
    }

    public String getLast_updated_by() {
        return last_updated_by;
    }

    public void setLast_updated_by(String last_updated_by) {
        this.last_updated_by = last_updated_by;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getRequestFor() {
        return requestFor;
    }

    public void setRequestFor(String requestFor) {
        this.requestFor = requestFor;
    }

    public String getSched_pattern() {
        return sched_pattern;
    }

    public void setSched_pattern(String sched_pattern) {
        this.sched_pattern = sched_pattern;
    }

    public String getReportEndUser() {
        return reportEndUser;
    }

    public void setReportEndUser(String reportEndUser) {
        this.reportEndUser = reportEndUser;
    }

    public String getOutput_path() {
        return output_path;
    }

    public void setOutput_path(String output_path) {
        this.output_path = output_path;
    }

    public String getOutput_name() {
        return output_name;
    }

    public void setOutput_name(String output_name) {
        this.output_name = output_name;
    }

    public String getOutput_suffix() {
        return output_suffix;
    }

    public void setOutput_suffix(String output_suffix) {
        this.output_suffix = output_suffix;
    }

    public String getOutput_privileges() {
        return output_privileges;
    }

    public void setOutput_privileges(String output_privileges) {
        this.output_privileges = output_privileges;
    }

    public String getOutput_visibility() {
        return output_visibility;
    }

    public void setOutput_visibility(String output_visibility) {
        this.output_visibility = output_visibility;
    }

    public String getOutput_format() {
        return output_format;
    }

    public void setOutput_format(String output_format) {
        this.output_format = output_format;
    }

    /**
     * Fills :output_id in updateRequest. Because the type is int, an unset value is written as 0.
     */
    public int getOutput_id() {
        return output_id;
    }

    public void setOutput_id(int output_id) {
        this.output_id = output_id;
    }

    public String getDelivery_path() {
        return delivery_path;
    }

    public void setDelivery_path(String delivery_path) {
        this.delivery_path = delivery_path;
    }

    public int getNo_of_try_runReport() {
        return no_of_try_runReport;
    }

    public void setNo_of_try_runReport(int no_of_try_runReport) {
        this.no_of_try_runReport = no_of_try_runReport;
    }

    public String getTry_frequency_runReport() {
        return try_frequency_runReport;
    }

    public void setTry_frequency_runReport(String try_frequency_runReport) {
        this.try_frequency_runReport = try_frequency_runReport;
    }

    public int getRecurringId() {
        return recurringId;
    }

    public void setRecurringId(int recurringId) {
        this.recurringId = recurringId;
    }

    /**
     * Written back with the other int columns by updateRequest.
     */
    public int getNextCreated() {
        return nextCreated;
    }

    public void setNextCreated(int nextCreated) {
        this.nextCreated = nextCreated;
    }

    public int getEmail_required() {
        return email_required;
    }

    public void setEmail_required(int email_required) {
        this.email_required = email_required;
    }

    public String getEmail_address() {
        return email_address;
    }

    public void setEmail_address(String email_address) {
        this.email_address = email_address;
    }

    public String getEmail_toUsers() {
        return email_toUsers;
    }

    public void setEmail_toUsers(String email_toUsers) {
        this.email_toUsers = email_toUsers;
    }

    public String getEmail_toRoles() {
        return email_toRoles;
    }

    public void setEmail_toRoles(String email_toRoles) {
        this.email_toRoles = email_toRoles;
    }

    public int getEmail_templateId() {
        return email_templateId;
    }

    public void setEmail_templateId(int email_templateId) {
        this.email_templateId = email_templateId;
    }

    public int getNo_of_try_email() {
        return no_of_try_email;
    }

    public void setNo_of_try_email(int no_of_try_email) {
        this.no_of_try_email = no_of_try_email;
    }

    public String getTry_frequency_email() {
        return try_frequency_email;
    }

    public void setTry_frequency_email(String try_frequency_email) {
        this.try_frequency_email = try_frequency_email;
    }

    public int getApprovalRequired() {
        return approvalRequired;
    }

    public void setApprovalRequired(int approvalRequired) {
        this.approvalRequired = approvalRequired;
    }

    public String getApprovalTo_entity() {
        return approvalTo_entity;
    }

    public void setApprovalTo_entity(String approvalTo_entity) {
        this.approvalTo_entity = approvalTo_entity;
    }

    public String getApprovalTo_id() {
        return approvalTo_id;
    }

    public void setApprovalTo_id(String approvalTo_id) {
        this.approvalTo_id = approvalTo_id;
    }

    public int getNo_of_try_approval() {
        return no_of_try_approval;
    }

    public void setNo_of_try_approval(int no_of_try_approval) {
        this.no_of_try_approval = no_of_try_approval;
    }

    public String getTry_frequency_approval() {
        return try_frequency_approval;
    }

    public void setTry_frequency_approval(String try_frequency_approval) {
        this.try_frequency_approval = try_frequency_approval;
    }

    public int getApprovalNotificationId() {
        return approvalNotificationId;
    }

    public void setApprovalNotificationId(int approvalNotificationId) {
        this.approvalNotificationId = approvalNotificationId;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public int getGroupApprovalRequired() {
        return groupApprovalRequired;
    }

    public void setGroupApprovalRequired(int groupApprovalRequired) {
        this.groupApprovalRequired = groupApprovalRequired;
    }

    public String getGroupApprovalTo_entity() {
        return groupApprovalTo_entity;
    }

    public void setGroupApprovalTo_entity(String groupApprovalTo_entity) {
        this.groupApprovalTo_entity = groupApprovalTo_entity;
    }

    public String getGroupApprovalTo_id() {
        return groupApprovalTo_id;
    }

    public void setGroupApprovalTo_id(String groupApprovalTo_id) {
        this.groupApprovalTo_id = groupApprovalTo_id;
    }

    public int getNo_of_try_groupApproval() {
        return no_of_try_groupApproval;
    }

    public void setNo_of_try_groupApproval(int no_of_try_groupApproval) {
        this.no_of_try_groupApproval = no_of_try_groupApproval;
    }

    public String getTry_frequency_groupApproval() {
        return try_frequency_groupApproval;
    }

    public void setTry_frequency_groupApproval(String try_frequency_groupApproval) {
        this.try_frequency_groupApproval = try_frequency_groupApproval;
    }

    public int getGrpApprovalNotificationId() {
        return grpApprovalNotificationId;
    }

    public void setGrpApprovalNotificationId(int grpApprovalNotificationId) {
        this.grpApprovalNotificationId = grpApprovalNotificationId;
    }

    public String getGroupApprovedBy() {
        return groupApprovedBy;
    }

    public void setGroupApprovedBy(String groupApprovedBy) {
        this.groupApprovedBy = groupApprovedBy;
    }

    /**
     * Written by updateRequest together with onFailNextJobId; both are plain ints that default to
     * 0.
     */
    public int getOnSuccessNextJobId() {
        return onSuccessNextJobId;
    }

    public void setOnSuccessNextJobId(int onSuccessNextJobId) {
        this.onSuccessNextJobId = onSuccessNextJobId;
    }

    public int getOnFailNextJobId() {
        return onFailNextJobId;
    }

    public void setOnFailNextJobId(int onFailNextJobId) {
        this.onFailNextJobId = onFailNextJobId;
    }

    /**
     * Returns the held map itself, so entries changed through it show in this Request.
     */
    public Map<String, Object> getParameterObject() {
        return parameterObject;
    }

    /**
     * Keeps the given map without copying it, so the caller's later changes to that map show here.
     */
    public void setParameterObject(Map<String, Object> parameterObject) {
        this.parameterObject = parameterObject;
    }
}
