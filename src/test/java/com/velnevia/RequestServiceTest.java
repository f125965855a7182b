/*
 * Integration tests that drive the request service end to end: each test seeds users through the
 * shared helpers, adds requests as record maps, then checks the rows written to the request
 * tables, the scheduler's jobs and triggers, and the files under the repository folder. Jobs are
 * looked up by the keys the service builds: "<requestFor>-<requestId>" for single requests and
 * "Rec_<requestFor>-<recurringId>" for recurring series, both in group "<requestFor>Group".
 * Request ids are assumed to start fresh and rise by one per added request, since the inherited
 * setup truncates every table before each test.
 */
package com.velnevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**
 * Inherits the per-test reset of tables, scheduler and test folders, so the ids and counts below
 * start from an empty state.
 */
class RequestServiceTest extends TestSupport {

    @Test
    void addRequestStoresRowsAndSchedulesJobsByFrequency() throws Exception {
        // Request option 2 and schedule option 2 let ann add requests of every frequency used
        // below.
        user("ann", 2, 2);
        Map<String, Object> now = record("Cleaner", "rightNow");
        now.put("parameterObject", Map.of("region", "north", "year", 2024));
        // The explicit type applies only to region; year gets no entry here, so its type is taken
        // from the Integer value, and the value itself is stored as the text "2024".
        now.put("parameterTypeObject", Map.of("region", "java.lang.CharSequence"));
        // The caller's time zone is UTC, which is also the zone the date strings in the record are
        // read in.
        Map<String, Object> response = service.addRequest(now, "ann", "UTC", D, D, "REQUEST", null);
        int id = (Integer) response.get("requestId");
        assertEquals(List.of(0, "Cleaner", "SCHEDULED"),
                List.of(response.get("outputFileId"), response.get("requestFor"), response.get("status")));
        JobDetail job = scheduler.getJobDetail(new JobKey("Cleaner-" + id, "CleanerGroup"));
        assertEquals(CleanerJob.class, job.getJobClass());
        assertEquals(List.of(id, "rightNow", D), List.of(job.getJobDataMap().get("requestId"),
                job.getJobDataMap().get("frequency"), job.getJobDataMap().get("vdc")));
        assertEquals(List.of(Map.of("paramName", "region", "paramValue", "north", "paramType", "java.lang.CharSequence"),
                Map.of("paramName", "year", "paramValue", "2024", "paramType", "java.lang.Integer")),
                jdbc.queryForList("select paramName,paramValue,paramType from ai_request_parameter where requestId=? order by paramName", id));
        // A request added on its own forms a group whose id is the request's own id.
        assertEquals(id, request(id).getGroupId());

        Map<String, Object> once = record("Archive", "Once");
        once.put("startDate", "2031-05-06 07:08:09");
        int onceId = add(once, "ann");
        Trigger trigger = scheduler.getTrigger(new TriggerKey("Archive-" + onceId, "ArchiveGroup"));
        // A Once trigger starts exactly at the start date stored on the request row, not at the
        // time it was added.
        assertEquals(request(onceId).getStartDate().getTime(), trigger.getStartTime().getTime());
        // An Archive request also gets a task row named ARCHIVE that shares the request's
        // SCHEDULED status.
        assertEquals("SCHEDULED", jdbc.queryForObject("select status from ai_request_task where requestId=? and taskName='ARCHIVE'", String.class, onceId));

        Map<String, Object> recurring = record("Purge", "Recurring");
        recurring.put("sched_pattern", "0 0 6 * * ?");
        recurring.put("validTo", "2040-01-01 00:00:00");
        recurring.put("description", "daily purge");
        recurring.put("timeZone", "Europe/Paris");
        // Recurring jobs are keyed by the series id, so the request id is first mapped to its
        // recurringId.
        int recurringId = request(add(recurring, "ann")).getRecurringId();
        CronTrigger cron = (CronTrigger) scheduler.getTrigger(new TriggerKey("Rec_Purge-" + recurringId, "PurgeGroup"));
        assertEquals(List.of("0 0 6 * * ?", "Europe/Paris"), List.of(cron.getCronExpression(), cron.getTimeZone().getID()));
        // The cron runs in the record's own zone, while validTo is parsed in the caller's zone
        // (UTC) and becomes the trigger's end time.
        assertEquals(AccessChecker.parseDate("yyyy-MM-dd HH:mm:ss", "UTC", "2040-01-01 00:00:00"), cron.getEndTime());
        assertEquals("daily purge", DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRecurringRequest(recurringId, "ann").getDescription());

        int eventId = add(record("Cleaner", "Event"), "ann");
        // Event requests get no job at all; they stay WAITING_FOR_EVENT until an event is mapped
        // to them.
        assertEquals("WAITING_FOR_EVENT", request(eventId).getStatus());
        assertFalse(scheduler.checkExists(new JobKey("Cleaner-" + eventId, "CleanerGroup")));
    }

    @Test
    void addRequestChecksScheduleRightAndSsoAccess() throws Exception {
        // Schedule option 0 refuses the Once request (null response) but still lets a rightNow
        // request through.
        user("bob", 2, 0);
        assertNull(service.addRequest(record("Cleaner", "Once"), "bob", "UTC", D, D, "REQUEST", null));
        assertNotNull(service.addRequest(record("Cleaner", "rightNow"), "bob", "UTC", D, D, "REQUEST", null));
        // The file belongs to ann, so bob has no right to it until a privilege row is added.
        int fileId = file("/ann/Reports/a.pdf", "pdf", "ann", 0, null);
        Map<String, Object> sso = record("Cleaner", "rightNow");
        sso.put("ssoFlag", "true");
        sso.put("fileId", String.valueOf(fileId));
        // With ssoFlag set the service checks the fileId against bob's file rights and answers
        // with error code 3001 instead of a requestId.
        assertEquals("3001", service.addRequest(sso, "bob", "UTC", D, D, "REQUEST", null).get("errorCode"));
        jdbc.update("insert into ai_file_privilege(fileId,entityId,privilege) values(?,'bob','VIEW')", fileId);
        assertNotNull(service.addRequest(sso, "bob", "UTC", D, D, "REQUEST", null).get("requestId"));
    }

    @Test
    void addRequestWritesGroupDatasetAndBurstingFiles() throws Exception {
        user("ann", 2, 2);
        // The group dataset and bursting files are written into these folders, so they must exist
        // beforehand.
        Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/ann/Datasets"));
        Files.createDirectories(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/ann/Reports"));
        Map<String, Object> dataset = record("ExecuteDataset", "Once");
        dataset.put("dsgroup", true);
        dataset.put("groupObject", Map.of("sets", List.of("a", "b")));
        // A dataset group request is stored with output format "stash" and leaves a .gds file
        // under Datasets.
        assertEquals("stash", request(add(dataset, "ann")).getOutput_format());
        Map<String, Object> bursting = record("ReportRun", "Once");
        bursting.put("reportBursting", true);
        bursting.put("report_output_type", "pdf");
        bursting.put("groupData", Map.of("data", Map.of("report_output_type", "pdf")));
        int burst = add(bursting, "ann");
        // A bursting request is stored with output format "gbr" and leaves a .br file under
        // Reports.
        assertEquals("gbr", request(burst).getOutput_format());
        bursting.put("approvalRequired", 1); // no Approval folder: its .br file cannot be written
        int rows = jdbc.queryForObject("select count(*) from ai_request", Integer.class);
        assertNull(service.addRequest(bursting, "ann", "UTC", D, D, "REQUEST", null));
        // The failed write must not leave a request row behind, so the count is unchanged.
        assertEquals(rows, jdbc.queryForObject("select count(*) from ai_request", Integer.class));
        List<String> written = new ArrayList<>();
        try (var paths = Files.walk(Paths.get(AppConfig.REPOSITORYLOCATION_PATH))) {
            // The pattern keeps only the folder above the "out ..." file name plus the extension,
            // so a file under Datasets ending in .gds becomes "Datasets.gds".
            paths.filter(Files::isRegularFile).forEach(p -> written.add(p.toString().replaceAll(".*/(\\w+)/out .*\\.", "$1.")));
        }
        written.sort(null);
        // Exactly the two files of the successful adds exist; the refused approval add wrote
        // nothing.
        assertEquals(List.of("Datasets.gds", "Reports.br"), written);
        Path done = Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/ann/Reports/out/out.br"); // as its run leaves it
        Files.createDirectories(done.getParent());
        Files.writeString(done, "{\"data\":{\"report_output_type\":\"pdf\"}}");
        // Rerunning a bursting request reads the .br file its earlier run left, so that file is
        // written first.
        assertEquals(1, service.reRunRequest(List.of(Map.of("rerunId", burst)), "ann", "UTC", D, D, "REQUEST", null));
    }

    @Test
    void lovRunsAreRecordedInReportManagement() throws Exception {
        user("ann", 2, 2);
        Map<String, Object> lov = record("LovRun", "Once");
        // Both adds share lov_id 7, so they belong to the same report management entry.
        lov.putAll(Map.of("lov_id", 7, "lov_mapping_id", 3, "lov_row_id", 11, "reportEndUser", "ann", "name", "Q1"));
        int first = add(lov, "ann");
        int second = add(lov, "ann");
        List<Map<String, Object>> runs = service.getAllManagementByLovId(7, "ann", "ann", D, D);
        assertEquals(List.of(1, "Q1"), List.of(runs.size(), runs.get(0).get("name")));
        // The second run of the same LOV updates the one entry: the first run moves to
        // previousRunId and the second becomes currentRunId.
        assertEquals(List.of(first, second), List.of(runs.get(0).get("previousRunId"), runs.get(0).get("currentRunId")));
        assertEquals(1, service.addCommentsInRptMngt(Map.of("id", runs.get(0).get("id"), "comments", "checked"), D, D));
        ReportManagementBean data = service.getRequestLovData(second, "ann", D, D, "REQUEST");
        // The LOV row id comes back as text, and the comment written through the management id is
        // visible from the request side.
        assertEquals(List.of("11", "checked"), List.of(data.getLovRowId(), data.getComments()));
    }

    @Test
    void groupRequestsShareANewGroupAndMarkTheLast() throws Exception {
        user("ann", 2, 2);
        // This earlier request gives the group comparison below a predecessor whose group id is
        // its own id.
        add(record("Cleaner", "rightNow"), "ann");
        List<Map<String, Object>> responses = service.addGroupRequest(
                new ArrayList<>(List.of(record("Cleaner", "Once"), record("Cleaner", "Once"))), "ann", "UTC", D, D, "REQUEST", null);
        int first = (Integer) responses.get(0).get("requestId");
        int last = (Integer) responses.get(1).get("requestId");
        assertEquals(request(first).getGroupId(), request(last).getGroupId());
        // first - 1 is the request added above, so the new group id must be higher than that
        // request's group id.
        assertTrue(request(first).getGroupId() > request(first - 1).getGroupId());
        assertEquals(List.of(first, last), service.getRequestByGroupId(String.valueOf(request(last).getGroupId()), "ann", D, D)
                .stream().map(Request::getId).toList());
        // Only the last request of a group carries isGroupLast true in its job data.
        assertEquals(false, scheduler.getJobDetail(new JobKey("Cleaner-" + first, "CleanerGroup")).getJobDataMap().get("isGroupLast"));
        assertEquals(true, scheduler.getJobDetail(new JobKey("Cleaner-" + last, "CleanerGroup")).getJobDataMap().get("isGroupLast"));
    }

    @Test
    void requestsAreReadBackWithTheirDetails() throws Exception {
        user("ann", 2, 2);
        user("eve", 0, 0);
        user("bob", 2, 2);
        Map<String, Object> record = record("Cleaner", "Once");
        // The user name parameter is stored like any other, giving two parameter rows, but it is
        // left out of the parameters that getAdditionalInfo returns.
        record.put("parameterObject", Map.of("region", "north", "__AIS_USERNAME", "ann"));
        int id = add(record, "ann");
        add(record("Cleaner", "Once"), "bob");
        assertEquals("ann", service.getRequestById(id, "ann", "ann", D, D).getUserName());
        // A user name returns only that user's requests, while "ALL" returns every owner's.
        assertEquals(1, service.getAllRequests("ann", null, null, null, 0, D, D).size());
        assertEquals(2, service.getAllRequests("ALL", null, null, null, 0, D, D).size());
        // eve has request option 0, so she gets null rather than an empty list.
        assertNull(service.getAllRequests("eve", null, null, null, 0, D, D));
        // A start bound after every request's creation filters everything out.
        assertEquals(0, service.getAllRequests("ann", "2099-01-01 00:00:00", null, "UTC", 0, D, D).size());
        assertEquals(1, service.getAllRequests("ann", "2000-01-01 00:00:00", "2099-01-01 00:00:00", "UTC", 0, D, D).size());
        assertEquals(2, service.getRequestParameters(id, "ann", D, D).size());

        int fileId = file("/ann/Reports/sub/out.pdf", "pdf", "ann", 0, null);
        // Folder and name are rewritten so the output path reads "/sub/out.pdf".
        jdbc.update("update ai_file set folder='/sub/', name='out' where id=?", fileId);
        Request request = request(id);
        request.setOutput_path("/sub/");
        request.setOutput_id(fileId);
        assertEquals(1, service.updateRequest(request, D, D));
        // The file id is reported only once the request is COMPLETED; before that it is absent.
        assertNull(service.getRequestStatus(id, "ann", D, D).get("fileId"));
        DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).updateRequestStatus(id, "COMPLETED");
        assertEquals(Map.of("status", "COMPLETED", "fileId", fileId), service.getRequestStatus(id, "ann", D, D));

        EventBean event = new EventBean();
        event.setType("nightly");
        int eventId = service.addUpdateEvent(event, "ann", 0, D, D);
        service.updateRequestsForEvent(Map.of("eventId", eventId, "requestId", String.valueOf(id)), "ann", D, D);
        Map<String, Object> info = service.getAdditionalInfo(id, "ann", D, D, "ann");
        assertEquals(Map.of("region", "north"), info.get("parameters"));
        assertEquals(List.of("/sub/out.pdf", eventId, "nightly"), List.of(info.get("outputpath"), info.get("eventId"), info.get("eventName")));
    }

    @Test
    void tasksAndRecurringRequestsAreListed() throws Exception {
        user("ann", 2, 2);
        // eve may schedule but has request option 0, which makes both listings below return null.
        user("eve", 0, 2);
        Map<String, Object> archive = record("Archive", "Recurring");
        archive.put("sched_pattern", "0 0 6 * * ?");
        int id = add(archive, "ann");
        List<RequestTaskBean> tasks = service.getRequestTasks(Map.of("requestIds", List.of(id)), "ann", "ann", D, D);
        assertEquals("ARCHIVE", tasks.get(0).getTaskName());
        assertNull(service.getRequestTasks(Map.of("requestIds", List.of(id)), "ann", "eve", D, D));
        List<RecurringRequest> recurring = service.getAllRecurringRequests("ann", "ann", D, D);
        assertEquals(id, recurring.get(0).getRequestId());
        assertNull(service.getAllRecurringRequests("eve", "eve", D, D));
        // A series with no completed occurrence has no last completed request.
        assertNull(service.getLastCompletedRequest(recurring.get(0).getId(), "ann", D, D));
        DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).updateRequestStatus(id, "COMPLETED");
        assertEquals(id, service.getLastCompletedRequest(recurring.get(0).getId(), "ann", D, D).getId());
        recurring.get(0).setStatus("PAUSED");
        assertEquals(1, service.updateRecurringRequest(recurring.get(0), D, D));
        // Status changes to the series are saved and seen through the "ALL" listing.
        assertEquals("PAUSED", service.getAllRecurringRequests("ALL", "ann", D, D).get(0).getStatus());
    }

    @Test
    void deleteRemovesRequestsWithTheirRows() throws Exception {
        user("ann", 2, 2);
        // Request option 1 is not enough to delete another user's request, which the service
        // reports as -1.
        user("eve", 1, 2);
        int plain = add(record("Cleaner", "Once"), "ann");
        assertEquals(-1, service.deleteRequest(plain, "eve", D, D));
        assertEquals(1, service.deleteRequest(plain, "ann", D, D));

        Map<String, Object> once = record("Archive", "Once");
        once.put("parameterObject", Map.of("a", "b"));
        int finished = add(once, "ann");
        Map<String, Object> recurring = record("Cleaner", "Recurring");
        recurring.put("sched_pattern", "0 0 6 * * ?");
        int rec = add(recurring, "ann");
        int event = add(record("Cleaner", "Event"), "ann");
        EventBean bean = new EventBean();
        int eventId = service.addUpdateEvent(bean, "ann", 0, D, D);
        service.updateRequestsForEvent(Map.of("eventId", eventId, "requestId", String.valueOf(event)), "ann", D, D);
        for (int id : List.of(finished, rec)) {
            DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).updateRequestStatus(id, "COMPLETED");
        }
        // A bulk delete returns the ids it removed, and with them go parameter, task, recurring
        // and event mapping rows across all five tables.
        assertEquals(List.of(finished, rec, event), service.deleteRequest(Map.of("ids", List.of(finished, rec, event)), "ann", D, D));
        for (String table : List.of("ai_request", "ai_request_parameter", "ai_request_task", "ai_recurring_request", "ai_event_request")) {
            assertEquals(0, jdbc.queryForObject("select count(*) from " + table, Integer.class), table);
        }
    }

    @Test
    void cancelStopsScheduledAndWaitingRequests() throws Exception {
        user("ann", 2, 2);
        int future = add(record("Archive", "Once"), "ann");
        Map<String, Object> approval = record("Cleaner", "rightNow");
        // approvalRequired makes this request one that waits for approval after its job runs.
        approval.put("approvalRequired", 1);
        int waiting = add(approval, "ann");
        scheduler.unscheduleJob(new TriggerKey("Cleaner-" + waiting, "CleanerGroup")); // as once its job has run
        Request request = request(waiting);
        request.setStatus("WAITING");
        request.setApprovalNotificationId(DaoFactory.getNotificationDao(AppConfig.DATABASE, D, D)
                .addNotification(new NotificationBean("boss", "USER", "approve", "APPROVAL", new Date())));
        service.updateRequest(request, D, D);
        assertEquals(List.of(future, waiting), service.cancelRequest(Map.of("ids", List.of(future, waiting)), "ann", D, D));
        assertFalse(scheduler.checkExists(new TriggerKey("Archive-" + future, "ArchiveGroup")));
        assertEquals(List.of("CANCELLED", "CANCELLED"), List.of(request(future).getStatus(), request(waiting).getStatus()));
        // Cancelling a waiting request also removes the approval notification attached to it.
        assertEquals(0, jdbc.queryForObject("select count(*) from ai_notification", Integer.class));
    }

    @Test
    void cancelledOccurrenceThatHasNotFiredIsSkipped() throws Exception {
        user("ann", 2, 2);
        int first = add(ArchivePurgeJobTest.recurringSoon("Archive"), "ann");
        // The first occurrence is cancelled before its trigger has fired.
        assertEquals(List.of(first), service.cancelRequest(Map.of("ids", List.of(first)), "ann", D, D));
        assertEquals("CANCELLED", request(first).getStatus());
        int recurringId = request(first).getRecurringId();
        Date next = scheduler.getTrigger(new TriggerKey("Rec_Archive-" + recurringId, "ArchiveGroup")).getNextFireTime();
        // The skipped occurrence pushes the next fire time past the current day, at least 23 hours
        // ahead.
        assertTrue(next.getTime() - System.currentTimeMillis() > 23 * 3600_000L, next.toString());
        int held = (int) scheduler.getJobDetail(new JobKey("Rec_Archive-" + recurringId, "ArchiveGroup")).getJobDataMap().get("requestId");
        assertNotEquals(first, held);
        // A new WAITING request is created for the next fire time and tied to the same series, and
        // the job data now points at it.
        assertEquals(List.of("WAITING", next, recurringId), List.of(request(held).getStatus(), request(held).getStartDate(), request(held).getRecurringId()));
    }

    @Test
    void cancelRecurringEndsTheSeriesAndItsPendingOccurrence() throws Exception {
        user("ann", 2, 2);
        Map<String, Object> recurring = record("Archive", "Recurring");
        recurring.put("sched_pattern", "0 0 6 * * ?");
        int first = add(recurring, "ann");
        int recurringId = request(first).getRecurringId();
        Request next = request(first);
        // A copy of the first occurrence stands for the series' next pending occurrence.
        int pending = DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).createRequest(next);
        JobDetail job = scheduler.getJobDetail(new JobKey("Rec_Archive-" + recurringId, "ArchiveGroup"));
        // The stored job data is replaced so the series' job points at the pending copy, which is
        // how the cancel finds it.
        job.getJobDataMap().put("requestId", pending);
        scheduler.addJob(job, true, true);
        assertEquals(List.of(recurringId), service.cancelRecurringRequest(Map.of("ids", List.of(recurringId)), "ann", D, D));
        RecurringRequest cancelled = DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRecurringRequest(recurringId, "ann");
        assertEquals("CANCELLED", cancelled.getStatus());
        assertNotNull(cancelled.getEndDate());
        assertEquals(List.of("CANCELLED", "CANCELLED"), List.of(request(first).getStatus(), request(pending).getStatus()));
        assertFalse(scheduler.checkExists(new TriggerKey("Rec_Archive-" + recurringId, "ArchiveGroup")));
        // A second series whose trigger is removed before cancelling shows that a missing trigger
        // does not stop the cancel.
        int gone = request(add(recurring, "ann")).getRecurringId();
        scheduler.unscheduleJob(new TriggerKey("Rec_Archive-" + gone, "ArchiveGroup"));
        assertEquals(List.of(gone), service.cancelRecurringRequest(Map.of("ids", List.of(gone)), "ann", D, D));
    }

    @Test
    void rerunAndCloneMakeNewRequestsFromOldOnes() throws Exception {
        user("ann", 2, 2);
        user("eve", 1, 2);
        Map<String, Object> recurring = record("Cleaner", "Recurring");
        recurring.put("sched_pattern", "0 0 6 * * ?");
        recurring.put("parameterObject", Map.of("region", "north"));
        int old = add(recurring, "ann");
        // eve, with request option 1, may neither rerun nor clone ann's request, and both calls
        // return -1.
        assertEquals(-1, service.reRunRequest(List.of(Map.of("rerunId", old)), "eve", "UTC", D, D, "REQUEST", null));
        assertEquals(-1, service.cloneRequest(Map.of("ids", List.of(old)), "eve", "UTC", D, D, "REQUEST", null));
        assertEquals(1, service.reRunRequest(List.of(Map.of("rerunId", old, "frequency", "rightNow")), "ann", "UTC", D, D, "REQUEST", null));
        assertEquals(1, service.cloneRequest(Map.of("ids", List.of(old)), "ann", "UTC", D, D, "REQUEST", null));
        // Ids are sequential, so the rerun and the clone are the next two requests after old.
        Request rerun = request(old + 1);
        Request clone = request(old + 2);
        // A rerun with frequency rightNow runs once: it drops both the series id and the cron
        // pattern.
        assertEquals(List.of("rightNow", 0), List.of(rerun.getFrequency(), rerun.getRecurringId()));
        assertNull(rerun.getSched_pattern());
        assertEquals("Recurring", clone.getFrequency());
        // A clone keeps the Recurring frequency but starts its own new series with its own job and
        // copied parameters.
        assertTrue(clone.getRecurringId() > request(old).getRecurringId());
        assertEquals("north", service.getRequestParameters(clone.getId(), "ann", D, D).get(0).getParamValue());
        assertTrue(scheduler.checkExists(new JobKey("Rec_Cleaner-" + clone.getRecurringId(), "CleanerGroup")));
    }

    @Test
    void reExecuteRunsTheNamedTask() throws Exception {
        user("ann", 2, 2);
        Map<String, Object> once = record("Archive", "Once");
        int id = add(once, "ann");
        // The task runs in the scheduler's threads, so the status is polled until COMPLETED
        // instead of read at once.
        service.reExecuteTasks(List.of(Map.of("requestId", id, "taskName", "ARCHIVE")), "ann", D, D);
        awaitStatus(id, "COMPLETED");
        assertEquals("COMPLETED", service.getRequestTasks(Map.of("requestIds", List.of(id)), "ann", "ann", D, D).get(0).getStatus());
    }
}
