/*
 * Runs archive and purge requests end to end. Each test sets per-format age limits in
 * AppConfig.allConfiguration and seeds users and files through TestSupport helpers. It submits a
 * request with add, polls with awaitStatus, then checks database rows, repository files, the audit
 * log, request tasks and Quartz job data. The AfterEach hook zeroes the limits so one test's
 * settings do not reach the next. recurringSoon builds a recurring record that
 * ReportExecutionJobTest reuses.
 */
package com.velnevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

class ArchivePurgeJobTest extends TestSupport {

    @AfterEach
    void resetAges() {
        // The regex matches only keys beginning "archive-" or "purge-", so other settings such as
        // mail-port keep their values. Matching keys are set to the Integer 0, including the
        // String values that aFailingRunFailsItsTaskAndRequest stores.
        AppConfig.allConfiguration.replaceAll((key, value) -> key.matches("(archive|purge)-.*") ? 0 : value);
    }

    @Test
    void archiveMarksOldFilesOfEachSetFormat() throws Exception {
        user("ann", 2, 2);
        AppConfig.allConfiguration.put("archive-pdf", 30);
        // Only old is expected to be archived. Its 40 is above the pdf limit of 30 and recent's 10
        // is below it, the docx file has no archive-docx setting, and the fourth file belongs to
        // bob rather than the requesting user.
        int old = file("/ann/Reports/old.pdf", "pdf", "ann", 40, null);
        int recent = file("/ann/Reports/recent.pdf", "pdf", "ann", 10, null);
        int never = file("/ann/Reports/old.docx", "docx", "ann", 400, null);
        file("/bob/Reports/old.pdf", "pdf", "bob", 40, null);
        int id = add(record("Archive", "rightNow"), "ann");
        awaitStatus(id, "COMPLETED");
        assertEquals(List.of(old), jdbc.queryForList("select id from ai_file where archived=1", Integer.class));
        RequestTaskBean task = DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRequestTask(id, "ARCHIVE");
        // A trial count of 1 shows the task finished on its first attempt.
        assertEquals(List.of("COMPLETED", 1), List.of(task.getStatus(), task.getTrial()));
        // assertFalse(before) lets the end time equal the start time, which a fast run can
        // produce.
        assertFalse(task.getEndTime().before(task.getStartTime()));
        assertNotNull(request(id).getStartDate());
        assertNotNull(request(id).getEndDate());
        String audit = Files.readString(Paths.get(AppConfig.LOGS_PATH, "audit.log"));
        assertTrue(audit.contains("ARCHIVE FILE:" + old + " USER:ann"), audit);
        // The trailing space after the id keeps the check exact: for recent = 1, "FILE:1 " does
        // not match an entry for file 12.
        assertFalse(audit.contains("FILE:" + recent + " ") || audit.contains("FILE:" + never + " "), audit);
    }

    @Test
    void purgeDeletesOldFilesFromDiskAndDatabase() throws Exception {
        user("ann", 2, 2);
        AppConfig.allConfiguration.put("purge-pdf", 30);
        AppConfig.allConfiguration.put("purge-rtf", 30);
        int old = file("/ann/Reports/old.pdf", "pdf", "ann", 40, "old");
        file("/ann/Reports/recent.pdf", "pdf", "ann", 10, "recent");
        file("/ann/Reports/old.rtf", "rtf", "ann", 40, "rtf");
        // The null content still yields a database row, and the assertion below expects that row
        // to be purged along with the others.
        int missing = file("/ann/Reports/gone.pdf", "pdf", "ann", 40, null);
        // Both purged files get a privilege row and an output-type row, so the zero counts below
        // show the purge also removes dependent rows.
        for (int fileId : List.of(old, missing)) {
            jdbc.update("insert into ai_file_privilege(fileId,entityId,privilege) values(?,'bob','VIEW')", fileId);
            jdbc.update("insert into ai_file_output_type(fileId,outputType) values(?,'pdf')", fileId);
        }
        int id = add(record("Purge", "rightNow"), "ann");
        awaitStatus(id, "COMPLETED");
        // The rtf file goes too because purge-rtf was also set to 30; only the pdf aged 10
        // survives.
        assertEquals(List.of("/ann/Reports/recent.pdf"), jdbc.queryForList("select filePath from ai_file", String.class));
        assertEquals(0, jdbc.queryForObject("select count(*) from ai_file_privilege", Integer.class));
        assertEquals(0, jdbc.queryForObject("select count(*) from ai_file_output_type", Integer.class));
        assertFalse(Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/ann/Reports/old.pdf")));
        assertFalse(Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/ann/Reports/old.rtf")));
        assertTrue(Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/ann/Reports/recent.pdf")));
        assertEquals("COMPLETED", DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRequestTask(id, "PURGE").getStatus());
    }

    @Test
    void aFailingRunFailsItsTaskAndRequest() throws Exception {
        user("ann", 2, 2);
        for (String job : List.of("Archive", "Purge")) {
            // The limit is stored as the String "30" rather than an Integer, and each job is
            // expected to end FAILED with that setting.
            AppConfig.allConfiguration.put(job.toLowerCase() + "-pdf", "30");
            int id = add(record(job, "rightNow"), "ann");
            awaitStatus(id, "FAILED");
            assertEquals("FAILED", DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRequestTask(id, job.toUpperCase()).getStatus());
        }
    }

    /** A daily cron that fires a few seconds from now. */
    static Map<String, Object> recurringSoon(String requestFor) {
        // Calendar.add carries over into the minute and hour, so 14:05:58 plus 3 seconds gives "1
        // 6 14 * * ?". The fields are seconds, minutes, hours, day of month, month and day of
        // week, with Quartz's "?" for no specific weekday.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.SECOND, 3);
        Map<String, Object> record = record(requestFor, "Recurring");
        record.put("sched_pattern", soon.get(Calendar.SECOND) + " " + soon.get(Calendar.MINUTE) + " "
                + soon.get(Calendar.HOUR_OF_DAY) + " * * ?");
        // The region parameter is later checked on the next occurrence to show that parameters are
        // copied forward.
        record.put("parameterObject", Map.of("region", "north"));
        return record;
    }

    @Test
    void recurringRunCreatesAndSchedulesTheNextOccurrence() throws Exception {
        user("ann", 2, 2);
        int first = add(recurringSoon("Purge"), "ann");
        int recurringId = request(first).getRecurringId();
        awaitStatus(first, "COMPLETED");
        // The next occurrence is expected to be the very next request id.
        Request next = request(first + 1);
        // nextCreated on the first run is expected to be 1 once its successor exists.
        assertEquals(List.of("WAITING", 1, recurringId), List.of(next.getStatus(), request(first).getNextCreated(), next.getRecurringId()));
        assertTrue(next.getGroupId() > request(first).getGroupId());
        assertEquals("north", service.getRequestParameters(next.getId(), "ann", D, D).get(0).getParamValue());
        assertEquals("SCHEDULED", DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRequestTask(next.getId(), "PURGE").getStatus());
        RecurringRequest recurring = DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRecurringRequest(recurringId, "ann");
        assertEquals("RUNNING", recurring.getStatus());
        // The series' next runtime must match the new request's start date to the millisecond.
        assertEquals(next.getStartDate().getTime(), recurring.getNextRuntime().getTime());
        // The recurring job is keyed "Rec_Purge-" plus the recurring id in group PurgeGroup, and
        // its data map must now point at the new request.
        assertEquals(next.getId(), scheduler.getJobDetail(new JobKey("Rec_Purge-" + recurringId, "PurgeGroup")).getJobDataMap().get("requestId"));
    }

    @Test
    void recurringRunAfterTheEndDateCompletesTheSeries() throws Exception {
        user("ann", 2, 2);
        Map<String, Object> record = recurringSoon("Archive");
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, 1);
        // validTo is one minute ahead. The run fires after about 3 seconds, and the next daily
        // firing is about 24 hours later, past validTo, so the series completes and no next
        // request is made.
        record.put("validTo", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end.getTime()));
        record.put("timeZone", AccessChecker.defaultTimeZone());
        int first = add(record, "ann");
        awaitStatus(first, "COMPLETED");
        RecurringRequest recurring = DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRecurringRequest(request(first).getRecurringId(), "ann");
        assertEquals("COMPLETED", recurring.getStatus());
        assertNull(recurring.getNextRuntime());
        assertNull(request(first + 1));
    }

    @Test
    void completionTriggersTheOnSuccessEvent() throws Exception {
        user("ann", 2, 2);
        int eventId = mappedEvent();
        Map<String, Object> archive = record("Archive", "rightNow");
        archive.put("onSuccessNextJobId", eventId);
        int id = add(archive, "ann");
        awaitStatus(id, "COMPLETED");
        // The follow-up request is created after completion, so the test polls until id + 1 exists
        // rather than reading it at once.
        await(() -> request(id + 1) != null);
        assertEquals(List.of("Cleaner", "rightNow"), List.of(request(id + 1).getRequestFor(), request(id + 1).getFrequency()));
    }
}
