/*
 * Declares the reads and writes for requests, their parameters, tasks, recurring schedules, events
 * and LOV run records. RequestDaoImpl is the implementation shown, and it carries the owner
 * checks. Several methods come in pairs that do the same work under two names; the comments below
 * name each pair where it appears.
 */
package com.velnevia;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes requests with their parameters, tasks and recurring schedules, the events that
 * trigger requests, and the LOV run records. Owner "SYSTEM" or "ALL" reads every user's requests.
 */
public interface RequestDao {

    /**
     * In RequestDaoImpl this returns null when no row has the id or when the owner filter rejects
     * it.
     */
    public Request getRequest(int requestId, String owner);

    /**
     * Same result as getRequest in RequestDaoImpl.
     */
    public Request getRequestById(int requestId, String owner);

    public List<Request> getRequestsByGroupId(String groupId, String owner);

    public List<Request> getRequests(String userName, Date from, Date to, int groupId, String timeZone);

    public List<Request> findRequestsByRecurringId(int recurringId);

    /**
     * Returns null when no completed request of the schedule passes the owner filter.
     */
    public Request getLastCompletedRequest(int recurringId, String owner);

    /**
     * Unlike getRequest, this has no owner check, and it throws when the id is absent instead of
     * returning null.
     */
    public String getStatus(int requestId);

    public Integer insertRequest(Request request);

    /**
     * Delegates to insertRequest and returns the same generated key.
     */
    public int createRequest(Request request);

    public int updateRequest(Request request);

    public int updateRequestStatus(int requestId, String status);

    public int removeRequest(int requestId);

    /**
     * Returns the current largest groupId, 0 for an empty table, without adding one; getMaxGroupId
     * returns the same value.
     */
    public int nextGroupId();

    public int getMaxGroupId();

    public List<RequestParameterBean> getParameters(int requestId);

    public List<RequestParameterBean> getRequestParameters(int requestId);

    public int[] insertParameters(List<RequestParameterBean> parameters);

    /**
     * Same batch insert as insertParameters.
     */
    public int[] saveRequestParameters(List<RequestParameterBean> parameters);

    public int deleteParameters(int requestId);

    public int insertRequestTask(RequestTaskBean task);

    public RequestTaskBean getRequestTask(int requestId, String taskName);

    public List<RequestTaskBean> getRequestTasks(List<Integer> requestIds, String owner);

    public int updateRequestTask(RequestTaskBean task);

    public int deleteRequestDetails(int requestId);

    public Integer insertRecurringRequest(RecurringRequest recurringRequest);

    public RecurringRequest getRecurringRequest(int recurringId, String owner);

    public List<RecurringRequest> getAllRecurringRequests(String owner, String userName);

    public int updateRecurringRequest(RecurringRequest recurringRequest);

    public int deleteRecurringRequest(int recurringId);

    public int insertEvent(EventBean event);

    public int updateEvent(EventBean event);

    public EventBean getEventById(int eventId, String owner);

    public EventBean getEventByNumber(String eventNumber, String owner);

    public List<EventBean> getAllEvents(String owner);

    /**
     * Returns 0 and deletes nothing when the event is absent or belongs to another owner.
     */
    public int deleteEvent(int eventId, String owner);

    public int[] insertEventMails(List<EventMail> eventMails, int eventId);

    public List<EventMail> getEventMails(int eventId);

    public int clearEventRequests(int eventId);

    /**
     * requestIds is a comma-separated list of numbers. Each number becomes one link row, added
     * next to the links already stored.
     */
    public int[] updateRequestsForEvent(int eventId, String requestIds, String user);

    public List<Integer> getRequestsForEvent(int eventId, String owner);

    public List<Integer> getRequestIdsByEventNo(String eventNumber, String owner);

    public Map<String, Object> getEventOfRequest(int requestId);

    public List<Map<String, Object>> getEventRequestMaps(int requestId);

    public int deleteEventRecord(int id);

    public Map<String, Object> getLastLovRun(Map<String, Object> lov, String owner);

    public int updateLovRequest(Map<String, Object> lov, String owner);

    public List<Map<String, Object>> getManagementByLovId(int lovId, String userName, String owner);

    public int addComments(Map<String, Object> comments);

    public ReportManagementBean getLovData(int requestId, String owner);
}
