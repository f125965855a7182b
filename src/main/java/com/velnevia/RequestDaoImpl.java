/*
 * Runs the RequestDao operations as SQL through one NamedParameterJdbcTemplate and one
 * SimpleJdbcInsert per table, all built in init, so init must run before any other method. Every
 * table name carries the department prefix that init computes, for reads, updates, deletes and
 * inserts alike. Rows are mapped onto beans by property name, and single-row reads go through
 * queryForBean, which turns a missing row into null. Several interface methods are aliases that
 * delegate to one body. deleteEvent and insertEventMails use the shared delete helper to clear an
 * event's dependent rows before the event row is removed or its mails are replaced.
 */
package com.velnevia;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * Data access for requests, their parameters, tasks and recurring schedules, events and LOV runs;
 * params and sql are scratch fields that each method overwrites.
 */
public class RequestDaoImpl implements RequestDao {
    /**
     * Null until init runs, so any query made before init fails.
     */
    NamedParameterJdbcTemplate namedJdbcTemplate;
    /**
     * One inserter per table, each bound in init to its prefixed table and told that id is the
     * generated key column.
     */
    SimpleJdbcInsert requestInsert,parameterInsert,taskInsert,recurringInsert,eventInsert,eventMailInsert,eventRequestInsert,lovInsert;
    Map<String,Object> params=new HashMap<String,Object>();
    String sql;
    /**
     * Prefix put in front of every table name; it stays null until init sets it.
     */
    String departmentPrefix=null;
    /** Owner "SYSTEM" or "ALL" sees every user's requests, any other owner only its own. */
    static final String OWNER_FILTER=" and (:owner in ('SYSTEM','ALL') or userName=:owner)";

    /**
     * departmentPrefix has to be set before the inserters are built, because insert() reads it.
     * With vdc Default, in any letter case, the tables are the plain names; with vdc sales,
     * ai_request becomes sales_ai_request.
     */
    public void init(DataSource dataSource,String dc,String vdc)
    {
        this.departmentPrefix=vdc.equalsIgnoreCase("Default")?"":vdc+"_";
        namedJdbcTemplate=new NamedParameterJdbcTemplate(dataSource);
        requestInsert=insert(dataSource, "ai_request");
        parameterInsert=insert(dataSource, "ai_request_parameter");
        taskInsert=insert(dataSource, "ai_request_task");
        recurringInsert=insert(dataSource, "ai_recurring_request");
        eventInsert=insert(dataSource, "ai_event");
        eventMailInsert=insert(dataSource, "ai_event_mail");
        eventRequestInsert=insert(dataSource, "ai_event_request");
        lovInsert=insert(dataSource, "ai_report_management");
    }

    /**
     * SimpleJdbcInsert reads the table's columns from database metadata and fills them from
     * same-named properties or map keys, skipping the generated id.
     */
    private SimpleJdbcInsert insert(DataSource dataSource, String table) {
        return new SimpleJdbcInsert(dataSource).withTableName(departmentPrefix+table).usingGeneratedKeyColumns("id");
    }

    private String table(String name) {
        return departmentPrefix+name;
    }

    /**
     * A missing row becomes null. More than one row still throws, because only the empty-result
     * exception is caught, so callers' queries need to match at most one row.
     */
    private <T> T queryForBean(String query, Map<String,Object> values, Class<T> type) {
        try {
            return namedJdbcTemplate.queryForObject(query, values, new BeanPropertyRowMapper<T>(type));
        }
        catch(EmptyResultDataAccessException ex)
        {
            return null;
        }
    }

    /* "col=:col" for each column, for an update by id */
    private static String assignments(String... columns) {
        // For example, assignments("status","comments") gives status=:status,comments=:comments,
        // and an empty argument list gives an empty string.
        StringBuilder set=new StringBuilder();
        for (String column : columns) {
            set.append(set.length()==0?"":",").append(column).append("=:").append(column);
        }
        return set.toString();
    }

    @Override
    public Request getRequest(int requestId, String owner) {
        params.clear();
        params.put("id", requestId);
        params.put("owner", owner);
        sql="select * from "+table("ai_request")+" where id=:id"+OWNER_FILTER;
        return queryForBean(sql, params, Request.class);
    }

    @Override
    public Request getRequestById(int requestId, String owner) {
        return getRequest(requestId, owner);
    }

    @Override
    public List<Request> getRequestsByGroupId(String groupId, String owner) {
        params.clear();
        // Integer.valueOf throws NumberFormatException for a null or non-numeric group id before
        // any query runs.
        params.put("groupId", Integer.valueOf(groupId));
        params.put("owner", owner);
        sql="select * from "+table("ai_request")+" where groupId=:groupId"+OWNER_FILTER+" order by id";
        return namedJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
    }

    @Override
    public List<Request> getRequests(String userName, Date from, Date to, int groupId, String timeZone) {
        params.clear();
        params.put("owner", userName);
        params.put("from", from);
        params.put("to", to);
        params.put("groupId", groupId);
        // A null from or to drops that bound, and groupId 0 matches every group. The userName
        // argument serves as the owner, so SYSTEM or ALL returns every user's rows.
        sql="select * from "+table("ai_request")+" where (:from is null or created_on>=:from) and (:to is null or created_on<=:to)"
                + " and (:groupId=0 or groupId=:groupId)"+OWNER_FILTER+" order by id";
        return namedJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
    }

    @Override
    public List<Request> findRequestsByRecurringId(int recurringId) {
        params.clear();
        params.put("recurringId", recurringId);
        sql="select * from "+table("ai_request")+" where recurringId=:recurringId order by id";
        return namedJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<Request>(Request.class));
    }

    @Override
    public Request getLastCompletedRequest(int recurringId, String owner) {
        params.clear();
        params.put("recurringId", recurringId);
        params.put("owner", owner);
        // limit 1 keeps the result to one row, which queryForBean needs; the latest endDate comes
        // first, and the higher id breaks ties.
        sql="select * from "+table("ai_request")+" where recurringId=:recurringId and status='COMPLETED'"+OWNER_FILTER
                + " order by endDate desc,id desc limit 1";
        return queryForBean(sql, params, Request.class);
    }

    @Override
    public String getStatus(int requestId) {
        params.clear();
        params.put("id", requestId);
        sql="select status from "+table("ai_request")+" where id=:id";
        // Called directly, not through queryForBean, so a missing id throws
        // EmptyResultDataAccessException instead of returning null.
        return namedJdbcTemplate.queryForObject(sql, params, String.class);
    }

    @Override
    public Integer insertRequest(Request request) {
        // The generated key is returned but not set on the Request passed in.
        return requestInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(request)).intValue();
    }

    @Override
    public int createRequest(Request request) {
        return insertRequest(request);
    }

    @Override
    public int updateRequest(Request request) {
        // Every listed column is overwritten from the bean, nulls and zeros included, so a partly
        // filled Request clears the columns it leaves unset. id is only the match key, and the
        // result is 0 when no row has it.
        sql="update "+table("ai_request")+" set "+assignments("groupId","groupName","frequency","status","reportStatus",
                "startDate","endDate","userName","created_by","created_on","last_updated_by","fileId","requestFor",
                "sched_pattern","reportEndUser","output_path","output_name","output_suffix","output_privileges",
                "output_visibility","output_format","output_id","delivery_path","no_of_try_runReport",
                "try_frequency_runReport","recurringId","nextCreated","email_required","email_address","email_toUsers",
                "email_toRoles","email_templateId","no_of_try_email","try_frequency_email","approvalRequired",
                "approvalTo_entity","approvalTo_id","no_of_try_approval","try_frequency_approval",
                "approvalNotificationId","approvedBy","groupApprovalRequired","groupApprovalTo_entity",
                "groupApprovalTo_id","no_of_try_groupApproval","try_frequency_groupApproval",
                "grpApprovalNotificationId","groupApprovedBy","onSuccessNextJobId","onFailNextJobId")+" where id=:id";
        return namedJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(request));
    }

    @Override
    public int updateRequestStatus(int requestId, String status) {
        params.clear();
        params.put("id", requestId);
        params.put("status", status);
        sql="update "+table("ai_request")+" set status=:status where id=:id";
        return namedJdbcTemplate.update(sql, params);
    }

    @Override
    public int removeRequest(int requestId) {
        return deleteWhere("ai_request", "id", requestId);
    }

    /**
     * Only the value is bound as a parameter. The table and column names are put straight into the
     * SQL text, which is why callers pass fixed column names.
     */
    private int deleteWhere(String name, String column, int value) {
        params.clear();
        params.put("value", value);
        sql="delete from "+table(name)+" where "+column+"=:value";
        return namedJdbcTemplate.update(sql, params);
    }

    @Override
    public int nextGroupId() {
        params.clear();
        // coalesce turns the null max of an empty table into 0. The result is the current largest
        // groupId, for example 7 when the groups are 3 and 7, and no one is added to it.
        sql="select coalesce(max(groupId),0) from "+table("ai_request");
        return namedJdbcTemplate.queryForObject(sql, params, Integer.class);
    }

    @Override
    public int getMaxGroupId() {
        return nextGroupId();
    }

    @Override
    public List<RequestParameterBean> getParameters(int requestId) {
        params.clear();
        params.put("requestId", requestId);
        sql="select * from "+table("ai_request_parameter")+" where requestId=:requestId order by id";
        return namedJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<RequestParameterBean>(RequestParameterBean.class));
    }

    @Override
    public List<RequestParameterBean> getRequestParameters(int requestId) {
        return getParameters(requestId);
    }

    @Override
    public int[] insertParameters(List<RequestParameterBean> parameters) {
        // Inserts one row per bean in a single batch and returns the per-row update counts; an
        // empty list inserts nothing.
        return parameterInsert.executeBatch(SqlParameterSourceUtils.createBatch(parameters));
    }

    @Override
    public int[] saveRequestParameters(List<RequestParameterBean> parameters) {
        return insertParameters(parameters);
    }

    @Override
    public int deleteParameters(int requestId) {
        return deleteWhere("ai_request_parameter", "requestId", requestId);
    }

    @Override
    public int insertRequestTask(RequestTaskBean task) {
        return taskInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(task)).intValue();
    }

    @Override
    public RequestTaskBean getRequestTask(int requestId, String taskName) {
        params.clear();
        params.put("requestId", requestId);
        params.put("taskName", taskName);
        sql="select * from "+table("ai_request_task")+" where requestId=:requestId and taskName=:taskName";
        // Null when the request has no task by that name; two tasks sharing the name make
        // queryForBean throw.
        return queryForBean(sql, params, RequestTaskBean.class);
    }

    @Override
    public List<RequestTaskBean> getRequestTasks(List<Integer> requestIds, String owner) {
        params.clear();
        params.put("ids", requestIds);
        params.put("owner", owner);
        // The inner select applies OWNER_FILTER to ai_request, so tasks are returned only for the
        // ids the owner may see. The list is expanded into one placeholder per element.
        sql="select * from "+table("ai_request_task")+" where requestId in (select id from "+table("ai_request")
                + " where id in (:ids)"+OWNER_FILTER+") order by id";
        return namedJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<RequestTaskBean>(RequestTaskBean.class));
    }

    @Override
    public int updateRequestTask(RequestTaskBean task) {
        // Only these six columns change. requestId and taskName stay as inserted.
        sql="update "+table("ai_request_task")+" set "+assignments("status","comments","trial","startTime","endTime","errorLog")
                + " where id=:id";
        return namedJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(task));
    }

    @Override
    public int deleteRequestDetails(int requestId) {
        return deleteWhere("ai_request_task", "requestId", requestId);
    }

    @Override
    public Integer insertRecurringRequest(RecurringRequest recurringRequest) {
        return recurringInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(recurringRequest)).intValue();
    }

    @Override
    public RecurringRequest getRecurringRequest(int recurringId, String owner) {
        params.clear();
        params.put("id", recurringId);
        params.put("owner", owner);
        // Checks the schedule's owner column, not a userName, and accepts SYSTEM or ALL as seeing
        // every schedule.
        sql="select * from "+table("ai_recurring_request")+" where id=:id and (:owner in ('SYSTEM','ALL') or owner=:owner)";
        return queryForBean(sql, params, RecurringRequest.class);
    }

    @Override
    public List<RecurringRequest> getAllRecurringRequests(String owner, String userName) {
        params.clear();
        params.put("owner", owner);
        // Here only ALL lists every schedule, so SYSTEM returns just the rows whose owner is
        // SYSTEM.
        sql="select * from "+table("ai_recurring_request")+" where (:owner='ALL' or owner=:owner) order by id";
        return namedJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<RecurringRequest>(RecurringRequest.class));
    }

    @Override
    public int updateRecurringRequest(RecurringRequest recurringRequest) {
        // All ten columns are overwritten from the bean, and the row is matched by its id.
        sql="update "+table("ai_recurring_request")+" set "+assignments("requestId","owner","description","sched_pattern",
                "scheduleTime","startDate","endDate","status","nextRuntime","lastRunTime")+" where id=:id";
        return namedJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(recurringRequest));
    }

    @Override
    public int deleteRecurringRequest(int recurringId) {
        return deleteWhere("ai_recurring_request", "id", recurringId);
    }

    @Override
    public int insertEvent(EventBean event) {
        return eventInsert.executeAndReturnKey(new BeanPropertySqlParameterSource(event)).intValue();
    }

    @Override
    public int updateEvent(EventBean event) {
        // The owner in the where clause also comes from the bean, so an event owned by someone
        // else is left unchanged and 0 is returned.
        sql="update "+table("ai_event")+" set event_no=:event_no,type=:type,email_templateId=:email_templateId"
                + " where id=:id and owner=:owner";
        return namedJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(event));
    }

    @Override
    public EventBean getEventById(int eventId, String owner) {
        params.clear();
        params.put("id", eventId);
        params.put("owner", owner);
        // Owner matching is plain equality here; SYSTEM and ALL get no special treatment, unlike
        // in OWNER_FILTER.
        sql="select * from "+table("ai_event")+" where id=:id and owner=:owner";
        return queryForBean(sql, params, EventBean.class);
    }

    @Override
    public EventBean getEventByNumber(String eventNumber, String owner) {
        params.clear();
        params.put("event_no", eventNumber);
        params.put("owner", owner);
        sql="select * from "+table("ai_event")+" where event_no=:event_no and owner=:owner";
        return queryForBean(sql, params, EventBean.class);
    }

    @Override
    public List<EventBean> getAllEvents(String owner) {
        params.clear();
        params.put("owner", owner);
        sql="select * from "+table("ai_event")+" where owner=:owner order by id";
        return namedJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<EventBean>(EventBean.class));
    }

    @Override
    public int deleteEvent(int eventId, String owner) {
        // An event that is missing or owned by another user stops the method here, before anything
        // is deleted.
        if(getEventById(eventId, owner)==null)
            return 0;
        // The mails and request links are removed first, and only then the event row itself; the
        // returned count is for the event row alone.
        deleteWhere("ai_event_mail", "event_id", eventId);
        clearEventRequests(eventId);
        return deleteWhere("ai_event", "id", eventId);
    }

    @Override
    public int[] insertEventMails(List<EventMail> eventMails, int eventId) {
        // the mails given replace the event's earlier ones
        deleteWhere("ai_event_mail", "event_id", eventId);
        // Each EventMail passed in is changed in place to point at this event before the batch
        // insert. An empty list still clears the event's earlier mails.
        for (EventMail eventMail : eventMails) {
            eventMail.setEvent_id(eventId);
        }
        return eventMailInsert.executeBatch(SqlParameterSourceUtils.createBatch(eventMails));
    }

    @Override
    public List<EventMail> getEventMails(int eventId) {
        params.clear();
        params.put("event_id", eventId);
        sql="select * from "+table("ai_event_mail")+" where event_id=:event_id order by id";
        return namedJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<EventMail>(EventMail.class));
    }

    @Override
    public int clearEventRequests(int eventId) {
        return deleteWhere("ai_event_request", "event_id", eventId);
    }

    @Override
    public int[] updateRequestsForEvent(int eventId, String requestIds, String user) {
        List<SqlParameterSource> maps=new ArrayList<SqlParameterSource>();
        // For "4, 9,12" three rows are built, for requests 4, 9 and 12. Every token is parsed
        // before any insert, so one non-numeric token, or an empty string, throws
        // NumberFormatException and inserts nothing.
        for (String requestId : requestIds.split(",")) {
            maps.add(new MapSqlParameterSource("event_id", eventId).addValue("request_id", Integer.valueOf(requestId.trim()))
                    .addValue("updated_by", user));
        }
        return eventRequestInsert.executeBatch(maps.toArray(new SqlParameterSource[0]));
    }

    @Override
    public List<Integer> getRequestsForEvent(int eventId, String owner) {
        params.clear();
        params.put("id", eventId);
        params.put("owner", owner);
        // The join to ai_event applies the owner check, since the link rows carry no owner.
        sql="select m.request_id from "+table("ai_event_request")+" m join "+table("ai_event")
                + " e on e.id=m.event_id where e.id=:id and e.owner=:owner order by m.id";
        return namedJdbcTemplate.queryForList(sql, params, Integer.class);
    }

    @Override
    public List<Integer> getRequestIdsByEventNo(String eventNumber, String owner) {
        params.clear();
        params.put("event_no", eventNumber);
        params.put("owner", owner);
        sql="select m.request_id from "+table("ai_event_request")+" m join "+table("ai_event")
                + " e on e.id=m.event_id where e.event_no=:event_no and e.owner=:owner order by m.id";
        return namedJdbcTemplate.queryForList(sql, params, Integer.class);
    }

    @Override
    public Map<String, Object> getEventOfRequest(int requestId) {
        List<Map<String,Object>> maps=getEventRequestMaps(requestId);
        // The first link by id, or null when the request is linked to no event.
        return maps.isEmpty()?null:maps.get(0);
    }

    @Override
    public List<Map<String, Object>> getEventRequestMaps(int requestId) {
        params.clear();
        params.put("request_id", requestId);
        sql="select * from "+table("ai_event_request")+" where request_id=:request_id order by id";
        return namedJdbcTemplate.queryForList(sql, params);
    }

    @Override
    public int deleteEventRecord(int id) {
        return deleteWhere("ai_event_request", "id", id);
    }

    @Override
    public Map<String, Object> getLastLovRun(Map<String, Object> lov, String owner) {
        // The lov map must hold lovId, lovMappingId and lovRowId; a missing key throws before the
        // query runs. Only the first row found is returned.
        sql="select * from "+table("ai_report_management")+" where lovId=:lovId and lovMappingId=:lovMappingId and lovRowId=:lovRowId";
        List<Map<String,Object>> runs=namedJdbcTemplate.queryForList(sql, lov);
        return runs.isEmpty()?null:runs.get(0);
    }

    @Override
    public int updateLovRequest(Map<String, Object> lov, String owner) {
        // Every named value here, :owner included, is read from the lov map, so the map must carry
        // all ten keys.
        sql="update "+table("ai_report_management")+" set owner=:owner,name=:name,previousRunId=:previousRunId,"
                + "previousRunTime=:previousRunTime,currentRunId=:currentRunId,currentRunTime=:currentRunTime,comments=:comments"
                + " where lovId=:lovId and lovMappingId=:lovMappingId and lovRowId=:lovRowId";
        // Zero updated rows means no record exists yet for this LOV row; lovInsert then adds one
        // from the same map, using the keys that match table columns.
        int rows=namedJdbcTemplate.update(sql, lov);
        // the first run of a LOV row adds its record
        return rows>0?rows:lovInsert.execute(lov);
    }

    @Override
    public List<Map<String, Object>> getManagementByLovId(int lovId, String userName, String owner) {
        params.clear();
        params.put("lovId", lovId);
        // Returns every record of the LOV, ordered by id, with no user or owner condition in the
        // query.
        sql="select * from "+table("ai_report_management")+" where lovId=:lovId order by id";
        return namedJdbcTemplate.queryForList(sql, params);
    }

    @Override
    public int addComments(Map<String, Object> comments) {
        // The comments map must contain id and comments; the result is 0 when no record has that
        // id.
        sql="update "+table("ai_report_management")+" set comments=:comments where id=:id";
        return namedJdbcTemplate.update(sql, comments);
    }

    @Override
    public ReportManagementBean getLovData(int requestId, String owner) {
        params.clear();
        params.put("currentRunId", requestId);
        // Finds the record whose current run is this request. It is null when none matches, and
        // queryForBean throws if two records share that run id.
        sql="select * from "+table("ai_report_management")+" where currentRunId=:currentRunId";
        return queryForBean(sql, params, ReportManagementBean.class);
    }
}
