/*
 * Runs report requests end to end against the BIRT design in the test resource report.rptdesign.
 * Each test builds a request record with report, submits it, waits for a status, then checks the
 * rendered output in the repository or delivery folder. It also checks output file ids, approval
 * notifications, recurrence scheduling, retry counting with an on-fail event, synchronous viewing
 * and cancellation. PDF text is read from page 1 only.
 */
package com.velnevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

class ReportExecutionJobTest extends TestSupport {

    /** The test design as ann's file. */
    static int design() throws Exception {
        // Each call adds a new file row for the same design path.
        return file("/ann/Reports/report.rptdesign", "rptdesign", "ann", 0,
                new String(ReportExecutionJobTest.class.getResourceAsStream("/report.rptdesign").readAllBytes()));
    }

    static Map<String, Object> report(String requestFor, String format, String title) throws Exception {
        Map<String, Object> record = record(requestFor, "rightNow");
        record.put("fileId", String.valueOf(design()));
        record.put("output_format", format);
        // One trial allows a single attempt, and the counter is expected to reach 0 after the run.
        record.put("no_of_try_runReport", 1);
        record.put("parameterObject", Map.of("title", title));
        return record;
    }

    static Path repository(String path) {
        // The path is appended directly after "Default", so it must begin with "/".
        return Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default" + path);
    }

    static String pdfText(Path pdf) throws Exception {
        return new PdfTextExtractor(new PdfReader(pdf.toString())).getTextFromPage(1);
    }

    @Test
    void reportRunRendersThePdfWithItsParameter() throws Exception {
        user("ann", 2, 2);
        Map<String, Object> record = report("ReportRun", "pdf", "Quarterly sales");
        // With delivery path "/team/", a copy is expected at team/out.pdf under DELIVERY_PATH.
        record.put("delivery_path", "/team/");
        int id = add(record, "ann");
        awaitStatus(id, "COMPLETED");
        // With no output_name set, the output is expected at /ann/Reports/out.pdf.
        Path pdf = repository("/ann/Reports/out.pdf");
        String text = pdfText(pdf);
        assertTrue(text.contains("Quarterly sales") && text.contains("Oslo") && text.contains("20") && text.contains("Pune"), text);
        Request request = request(id);
        assertEquals(0, request.getNo_of_try_runReport());
        assertEquals("/ann/Reports/out.pdf", DaoFactory.getFileFolderDao(AppConfig.DATABASE, D, D).getAbsoluteFilePath(request.getOutput_id()));
        // The status map's fileId must be the same output file id stored on the request.
        assertEquals(request.getOutput_id(), service.getRequestStatus(id, "ann", D, D).get("fileId"));
        assertTrue(pdfText(Paths.get(AppConfig.DELIVERY_PATH, "team/out.pdf")).contains("Quarterly sales"));
    }

    @Test
    void rofHtmlAnaDashXlsxAndApprovalOutputs() throws Exception {
        user("ann", 2, 2);
        Map<String, Object> rof = report("ROFEXECUTION", "html", "Html title");
        rof.put("output_name", "rof");
        int html = add(rof, "ann");
        Map<String, Object> anaDash = report("ExecuteAnaDash", "xlsx", "Sheet title");
        anaDash.put("output_name", "dash");
        int xlsx = add(anaDash, "ann");
        Map<String, Object> approval = report("ReportRun", "pdf", "Approve me");
        // An approval run is expected to stop at WAITING, write /Approval/out_<id>.pdf, and notify
        // boss as a USER entity.
        approval.putAll(Map.of("approvalRequired", 1, "approvalTo_id", "boss", "approvalTo_entity", "USER"));
        int waiting = add(approval, "ann");
        awaitStatus(html, "COMPLETED");
        awaitStatus(xlsx, "COMPLETED");
        awaitStatus(waiting, "WAITING");
        assertTrue(Files.readString(repository("/ann/Reports/rof.html")).contains("Html title"));
        assertTrue(ReportRendererTest.sheetText(repository("/ann/Reports/dash.xlsx")).contains("Lima"));
        assertTrue(pdfText(repository("/Approval/out_" + waiting + ".pdf")).contains("Approve me"));
        NotificationBean notification = DaoFactory.getNotificationDao(AppConfig.DATABASE, D, D)
                .getNotification(request(waiting).getApprovalNotificationId(), "boss");
        assertEquals("USER", notification.getEntity());
        assertEquals("/Approval/out_" + waiting + ".pdf",
                DaoFactory.getFileFolderDao(AppConfig.DATABASE, D, D).getAbsoluteFilePath(request(waiting).getOutput_id()));
    }

    @Test
    void recurringReportSchedulesItsNextOccurrence() throws Exception {
        user("ann", 2, 2);
        Map<String, Object> record = report("ReportRun", "pdf", "Every day");
        // putAll replaces requestFor, frequency and parameterObject with the recurring values, so
        // the title parameter is put back on the next line.
        record.putAll(ArchivePurgeJobTest.recurringSoon("ReportRun"));
        record.put("parameterObject", Map.of("title", "Every day"));
        int first = add(record, "ann");
        awaitStatus(first, "COMPLETED");
        int recurringId = request(first).getRecurringId();
        assertEquals(List.of("WAITING", recurringId), List.of(request(first + 1).getStatus(), request(first + 1).getRecurringId()));
        assertEquals("Every day", service.getRequestParameters(first + 1, "ann", D, D).get(0).getParamValue());
        // The recurring report job is keyed "Rec_Report-" plus the recurring id in ReportGroup,
        // and it must point at the next occurrence.
        assertEquals(first + 1, scheduler.getJobDetail(new org.quartz.JobKey("Rec_Report-" + recurringId, "ReportGroup"))
                .getJobDataMap().get("requestId"));
    }

    @Test
    void failingRecurringDesignIsRetriedThenFailed() throws Exception {
        user("ann", 2, 2);
        int eventId = mappedEvent();
        // The title "fail" is expected to make each attempt fail.
        Map<String, Object> record = report("ReportRun", "pdf", "fail");
        record.putAll(ArchivePurgeJobTest.recurringSoon("ReportRun"));
        // Two trials with retry frequency "0", plus an event to fire when the request finally
        // fails.
        record.putAll(Map.of("no_of_try_runReport", 2, "try_frequency_runReport", "0", "onFailNextJobId", eventId,
                "parameterObject", Map.of("title", "fail")));
        int id = add(record, "ann");
        awaitStatus(id, "FAILED");
        assertEquals(0, request(id).getNo_of_try_runReport());
        List<String> messages = jdbc.queryForList("select message from ai_notification where entityId='ann' order by id", String.class);
        // Four notifications are expected for ann. The second one says no trials remain, and the
        // fourth says the trials are used up.
        assertEquals(4, messages.size(), messages.toString());
        assertTrue(messages.get(1).endsWith("You have 0 more trials to re-execute the report") && messages.get(3).startsWith("Sorry you have no more trials"));
        await(() -> request(id + 2) != null);
        // id + 1 is the next recurring occurrence, still WAITING, and id + 2 is the Cleaner
        // request from the on-fail event.
        assertEquals(List.of("WAITING", "Cleaner"), List.of(request(id + 1).getStatus(), request(id + 2).getRequestFor()));
    }

    @Test
    void synchRunOutputIsViewed() throws Exception {
        user("ann", 2, 2);
        int id = add(report("SynchRun", "html", "Synch title"), "ann");
        awaitStatus(id, "COMPLETED");
        assertTrue(service.viewOutputForRequest(id, "ann", D, D).get("html").toString().contains("Synch title"));
    }

    @Test
    void cancellingARunningReportEndsItCancelled() throws Exception {
        user("ann", 2, 2);
        int id = add(report("ReportRun", "pdf", "slow"), "ann");
        awaitStatus(id, "RUNNING");
        // The pause gives the running report time to be under way before it is cancelled.
        Thread.sleep(500);
        assertEquals(List.of(id), service.cancelRequest(Map.of("ids", List.of(id)), "ann", D, D));
        awaitStatus(id, "CANCELLED");
        // A second look after a pause shows the status stays CANCELLED and no output file is
        // written.
        Thread.sleep(1000);
        assertEquals("CANCELLED", request(id).getStatus());
        assertTrue(Files.notExists(repository("/ann/Reports/out.pdf")));
    }
}
