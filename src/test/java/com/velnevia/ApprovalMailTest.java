/*
 * Tests the approval of a waiting report request from start to end. Each test uses waitingRequest
 * to build a WAITING request whose report sits in the approval folder and whose approval
 * notification boss has acknowledged. It then calls approve to run a ReportApprovalJob at once and
 * waits for the request status. The checks cover database rows, files on disk, notifications,
 * Quartz jobs and received mail, for a successful move, mailing, group approval, a delivery path
 * that escapes its folder, a missing report file and a refused mail with a retry.
 */
package com.velnevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

class ApprovalMailTest extends MailTestSupport {
    /** A WAITING request whose report lies in the approval folder and whose approver answered. */
    static int waitingRequest(Map<String, Object> settings) throws Exception {
        user("ann", 2, 2);
        Map<String, Object> record = record("Cleaner", "Event");
        // Makes boss the approver of type USER; the private visibility with the "bob:VIEW"
        // privilege is why the success test later expects bob as the only privilege entity.
        record.putAll(Map.of("approvalRequired", 1, "approvalTo_id", "boss", "approvalTo_entity", "USER",
                "reportEndUser", "ann", "output_visibility", "PVT", "output_privileges", "bob:VIEW", "delivery_path", "/team/"));
        // Put after the defaults so that a test's settings override them, e.g. delivery_path in
        // the escape test.
        record.putAll(settings);
        int id = add(record, "ann");
        Request request = request(id);
        request.setOutput_id(ReportFileSaver.saveFile("APPROVAL", "/", "ann", "out_" + id, "pdf", "PVT", null, null, D, D));
        // Writes the report content by hand as "report <id>" so that tests can trace it into the
        // Reports folder and the delivery copy; one test deletes this file again.
        Files.writeString(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/Approval/out_" + id + ".pdf"), "report " + id);
        // Matches the default delivery_path "/team/", so the delivery copy has a folder to land
        // in.
        Files.createDirectories(Paths.get(AppConfig.DELIVERY_PATH, "team"));
        NotificationBean notification = new NotificationBean("boss", "USER", "approve", "APPROVAL", new Date());
        // The acknowledger is the name the success test later expects in approvedBy.
        notification.setAcknowledgedBy("boss");
        request.setApprovalNotificationId(DaoFactory.getNotificationDao(AppConfig.DATABASE, D, D).addNotification(notification));
        // Every test starts from a WAITING request saved in this state.
        request.setStatus("WAITING");
        service.updateRequest(request, D, D);
        return id;
    }

    static void approve(int id) {
        // Named "Approved-<id>" in ApprovedGroup with rightNow true, so the job starts at once
        // instead of on a schedule.
        Map<String, Object> vars = new HashMap<>(Map.of("jobName", "Approved-" + id, "jobGroupName", "ApprovedGroup",
                "jobClass", ReportApprovalJob.class, "rightNow", true, "requestId", id, "dc", D, "vdc", D));
        new ReportScheduler().scheduleJob(vars);
    }

    @Test
    void approvedReportMovesToReportsAndCompletes() throws Exception {
        int id = waitingRequest(Map.of());
        int oldFile = request(id).getOutput_id();
        Request request = request(id);
        // Sets a follow-on job for success, and the test then waits for a request with id two
        // above this one.
        request.setOnSuccessNextJobId(mappedEvent());
        service.updateRequest(request, D, D);
        approve(id);
        awaitStatus(id, "COMPLETED");
        request = request(id);
        // A successful approval replaces the output with a new file entry instead of updating the
        // old one.
        assertNotEquals(oldFile, request.getOutput_id());
        // The "_<id>" suffix is dropped, so out_5.pdf in the approval folder becomes
        // /ann/Reports/out.pdf.
        assertEquals("/ann/Reports/out.pdf", DaoFactory.getFileFolderDao(AppConfig.DATABASE, D, D).getAbsoluteFilePath(request.getOutput_id()));
        // The old ai_file row is removed, and the approval-folder file is gone as well, so this is
        // a move and not a copy.
        assertEquals(0, jdbc.queryForObject("select count(*) from ai_file where id=?", Integer.class, oldFile));
        assertEquals(List.of("bob"), jdbc.queryForList("select entityId from ai_file_privilege where fileId=?", String.class, request.getOutput_id()));
        assertEquals("report " + id, Files.readString(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/ann/Reports/out.pdf")));
        assertEquals("report " + id, Files.readString(Paths.get(AppConfig.DELIVERY_PATH, "team/out.pdf")));
        assertFalse(Files.exists(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/Approval/out_" + id + ".pdf")));
        assertEquals("boss", request.getApprovedBy());
        // Two notifications match, to boss and then to ann in id order.
        assertEquals(List.of("boss", "ann"), jdbc.queryForList(
                "select entityId from ai_notification where message like '%approved by USER:boss' order by id", String.class));
        assertEquals("COMPLETED", DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRequestTask(id, "REPORTAPPROVED").getStatus());
        // After completion no approval job "Approval-<id>" is left in RequestApprovalGroup.
        assertFalse(scheduler.checkExists(new JobKey("Approval-" + id, "RequestApprovalGroup")));
        await(() -> request(id + 2) != null);
    }

    @Test
    void approvedReportIsMailedWithItsAttachment() throws Exception {
        // Department 'Default' matches the value RoleDaoImpl binds when the department prefix is
        // empty.
        jdbc.update("insert into ai_role(name,email,department) values('auditors','auditors@velnevia.test','Default')");
        user("carl", 1, 1);
        // <<RECIPIENT>> and <<OWNER>> are filled per message; the expected subjects show a user's
        // name, a role's name, or the part of an external address before the at sign.
        int template = file("/ann/mail.json", "json", "ann", 0,
                "{\"data\":{\"subject\":\"Report for <<RECIPIENT>>\",\"description\":\"Sent by <<OWNER>>\"}}");
        int id = waitingRequest(Map.of("email_required", 1, "no_of_try_email", 1, "email_address", "ext@example.org",
                "email_toUsers", "carl", "email_toRoles", "auditors", "email_templateId", template));
        approve(id);
        awaitStatus(id, "COMPLETED");
        MimeMessage[] messages = mail.getReceivedMessages();
        TreeSet<String> subjects = new TreeSet<>();
        for (MimeMessage message : messages) {
            // Collected in a TreeSet keyed by first recipient and subject, so the order in which
            // mails arrive does not matter.
            subjects.add(message.getAllRecipients()[0] + " " + message.getSubject());
            MimeMultipart content = (MimeMultipart) message.getContent();
            // Part 0 is the description with <<OWNER>> replaced by ann, and part 1 is the
            // attachment, named out.pdf without the id suffix.
            assertEquals("Sent by ann", content.getBodyPart(0).getContent().toString());
            assertEquals("out.pdf", content.getBodyPart(1).getFileName());
        }
        assertEquals(new TreeSet<>(List.of("auditors@velnevia.test Report for auditors", "carl@velnevia.test Report for carl",
                "ext@example.org Report for ext")), subjects);
    }

    @Test
    void groupApprovalWaitsAndRemainingTriesKeepAnApprovalJob() throws Exception {
        // With group approval required, one approval by boss is not enough to finish the request.
        int id = waitingRequest(Map.of("groupApprovalRequired", 1, "no_of_try_approval", 1, "frequency", "rightNow"));
        approve(id);
        // Waits until approvedBy is boss while the status is still WAITING.
        await(() -> "boss".equals(request(id).getApprovedBy()) && "WAITING".equals(request(id).getStatus()));
        JobKey approvalJob = new JobKey("Approval-" + id, "RequestApprovalGroup");
        // The approval job remains scheduled but now runs NoOpJob.
        assertEquals(NoOpJob.class, scheduler.getJobDetail(approvalJob).getJobClass());
        Request request = request(id);
        request.setApprovedBy(null);
        service.updateRequest(request, D, D);
        // cancelRequest returns the ids it cancelled; here that is just this one, and it also
        // removes the approval job.
        assertEquals(List.of(id), service.cancelRequest(Map.of("ids", List.of(id)), "ann", D, D));
        assertFalse(scheduler.checkExists(approvalJob));
        assertEquals("CANCELLED", request(id).getStatus());
    }

    @Test
    void deliveryOutsideTheDeliveryFolderFailsTheApproval() throws Exception {
        // The ".." segments climb out of the delivery folder, which the approval rejects.
        int id = waitingRequest(Map.of("delivery_path", "/../../escape/"));
        int oldFile = request(id).getOutput_id();
        Request request = request(id);
        request.setOnFailNextJobId(mappedEvent());
        service.updateRequest(request, D, D);
        approve(id);
        awaitStatus(id, "FAILED");
        RequestTaskBean task = DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRequestTask(id, "REPORTAPPROVED");
        assertEquals("FAILED", task.getStatus());
        assertTrue(task.getErrorLog().startsWith("Delivery path is outside"), task.getErrorLog());
        // The failed approval leaves the old ai_file row in place.
        assertEquals(1, jdbc.queryForObject("select count(*) from ai_file where id=?", Integer.class, oldFile));
        await(() -> request(id + 2) != null);
    }

    @Test
    void aFailedMoveKeepsTheOldEntry() throws Exception {
        int id = waitingRequest(Map.of());
        int oldFile = request(id).getOutput_id();
        // Removing the approval-folder file makes the move fail.
        Files.delete(Paths.get(AppConfig.REPOSITORYLOCATION_PATH, "Default/Approval/out_" + id + ".pdf"));
        approve(id);
        awaitStatus(id, "FAILED");
        // Only the old entry remains, so the failed move leaves no new ai_file row behind.
        assertEquals(List.of(oldFile), jdbc.queryForList("select id from ai_file", Integer.class));
    }

    @Test
    void refusedMailIsTriedAgainThenFailsTheRequest() throws Exception {
        // Two mail tries with try_frequency_email "1"; the mail server is stopped next, so both
        // tries are refused.
        int id = waitingRequest(Map.of("email_required", 1, "no_of_try_email", 2, "try_frequency_email", "1", "email_address", "ext@example.org"));
        mail.stop();
        approve(id);
        await(() -> request(id).getNo_of_try_email() == 1);
        // Gives a premature failure time to show before the status is checked.
        Thread.sleep(500);
        assertNotEquals("FAILED", request(id).getStatus());
        Date retry = scheduler.getTriggersOfJob(new JobKey("Mail-" + id, "MailGroup")).get(0).getStartTime();
        // The retry trigger starts more than 55 seconds ahead, so the second try is not immediate.
        assertTrue(retry.getTime() - System.currentTimeMillis() > 55_000, retry.toString());
        // After the first of two tries, the notification reports 0 tries left.
        assertEquals(List.of("Requested to re-mail the report of requestId:" + id + ".You have 0 more trials to re-mail the report"),
                jdbc.queryForList("select message from ai_notification where entityId='ann' and message like '%mail%'", String.class));
        // Fires the retry by hand instead of waiting; with mail still stopped, the last try fails
        // the request.
        scheduler.triggerJob(new JobKey("Mail-" + id, "MailGroup"));
        awaitStatus(id, "FAILED");
        // Exactly one "Fail to mail" notification reaches ann.
        assertEquals(1, jdbc.queryForObject("select count(*) from ai_notification where entityId='ann' and message like 'Fail to mail%'", Integer.class));
    }
}
