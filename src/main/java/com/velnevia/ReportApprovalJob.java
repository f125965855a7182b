package com.velnevia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job run after a report is approved: moves the output into the reports repository under a
 * new file id, optionally copies it to a delivery folder, notifies approver and end user, then
 * routes the request.
 */
public class ReportApprovalJob implements Job {

    /**
     * Set on each execute and read by routeAfterApproval, so that method needs execute to have run
     * first.
     */
    RequestDao requestDao = null;
    NotificationDao notificationDao = null;

    public void execute(JobExecutionContext jec) throws JobExecutionException {

        // get the request id
        int requestId = (int) jec.getJobDetail().getJobDataMap().getWrappedMap().get("requestId");
        // get the dc/vdc
        Map dataMap = jec.getJobDetail().getJobDataMap().getWrappedMap();
        // dc and vdc fall back to "Default" only when the key is absent; a key present with a null
        // value throws on toString.
        String dc = dataMap.containsKey("dc") ? dataMap.get("dc").toString() : "Default";
        String vdc = dataMap.containsKey("vdc") ? dataMap.get("vdc").toString() : "Default";

        String dsname = dataMap.containsKey("dsname") && dataMap.get("dsname") != null
                ? dataMap.get("dsname").toString() : null;

        requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);

        notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc);

        // get the request from db
        Request request = requestDao.getRequest(requestId, "SYSTEM");

        // An unknown request id ends the run with no status or task change.
        if (request != null) {
            
            // mark as running
            request.setStatus("RUNNING");
            requestDao.updateRequest(request);

            // get the task bean
            RequestTaskBean taskBean = requestDao.getRequestTask(request.getId(),
                    "REPORTAPPROVED");
            taskBean.setStatus("STARTED");
            taskBean.setComments("Got approval");
            taskBean.setStartTime(Calendar.getInstance().getTime());
            taskBean.setTrial(taskBean.getTrial() + 1);
            requestDao.updateRequestTask(taskBean);

            // schedule a job for approval if required
            if (request.getNo_of_try_approval() > 0) {

                // While approval tries remain, another job named "Approval-<id>" in the approval
                // group is scheduled.
                ReportScheduler scheduler = new ReportScheduler();
                String jobName = "Approval-" + request.getId();
                String jobGroup = "RequestApprovalGroup";

                scheduler.scheduleJob(jobName, jobGroup);

            }

            String outputName = null;
            String deliveryDir = null;
            String deliveryPath = null;

            // check suffix
            if (request.getOutput_suffix() != null) {
                // The suffix is joined with a space: name "Sales" and suffix "Q1" give "Sales Q1".
                outputName = request.getOutput_name() + " " + request.getOutput_suffix();
            } else {
                outputName = request.getOutput_name();
            }

            // generate source path
            String source = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
                    + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
                            .getAbsoluteFilePath(request.getOutput_id());

            // generate destination path
            if (request.getDelivery_path() != null) {
                deliveryDir = AppConfig.DELIVERY_PATH + request.getDelivery_path();
                // No separator is added, so the configured paths must end with one: "/out/" +
                // "team/" + "Sales Q1" + "." + "pdf" gives "/out/team/Sales Q1.pdf".
                deliveryPath = deliveryDir + outputName + "." + request.getOutput_format();
            }

            // move from approval to reports folder
            try {
                Path deliveryTarget = null;
                if (request.getDelivery_path() != null) {
                    // Only the file name of deliveryPath is kept and joined to deliveryDir; after
                    // normalizing, the target must still lie under DELIVERY_PATH, so ".." segments
                    // that climb out raise IOException before any database row is changed.
                    deliveryTarget = Paths.get(deliveryDir)
                            .resolve(Paths.get(deliveryPath).getFileName());
                    Path deliveryBase = Paths.get(AppConfig.DELIVERY_PATH).toAbsolutePath().normalize();
                    if (!deliveryTarget.toAbsolutePath().normalize().startsWith(deliveryBase)) {
                        throw new IOException("Delivery path is outside the delivery folder: " + deliveryPath);
                    }
                }

                FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc);

                // privileges stays null when no string is stored; the format is "a:b;c:d", giving
                // one bean per pair, and a pair without ':' throws an index exception the
                // IOException handler does not catch.
                List<PrivilegeBean> privileges = null;
                // create privilege bean
                if (request.getOutput_privileges() != null) {
                    privileges = new ArrayList<>();
                    String[] permissions = request.getOutput_privileges().split(";");

                    for (String permission : permissions) {
                        String[] idAndPriv = permission.split(":");
                        privileges.add(new PrivilegeBean(idAndPriv[0], idAndPriv[1], null));
                    }
                }

                // register the new report file
                int id =
                        ReportFileSaver.
                                saveFile("REPORTS",
                                        request.getOutput_path(),
                                        request.getReportEndUser(),
                                        outputName,
                                        request.getOutput_format(),
                                        request.getOutput_visibility(),
                                        privileges,
                                        "PVT".equalsIgnoreCase(request.getOutput_visibility()) ? "/" + (StringUtils.isNotBlank(request.getReportEndUser()) ? request.getReportEndUser() : request.getUserName()) : null,
                                        dc, vdc);

                // Built the same way as source, from the id of the newly saved file.
                String destination =
                        AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc
                        + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc)
                                .getAbsoluteFilePath(id);

                // The move replaces any existing file. When it fails, the new entry, with no file
                // behind it, goes and the old entry stays.
                Path moved;
                try {
                    moved = Files.move(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    fileFolderDao.deleteFilePrivileges(id);
                    fileFolderDao.deleteFileOutputTypes(id);
                    fileFolderDao.deleteFile(id);
                    throw ex;
                }
                // delete the old file entry, now that the file stands under the new one
                fileFolderDao.deleteFilePrivileges(request.getOutput_id());
                fileFolderDao.deleteFileOutputTypes(request.getOutput_id());
                fileFolderDao.deleteFile(request.getOutput_id());

                // The steps below run only when the returned path, with backslashes turned into
                // forward slashes, equals destination, and otherwise no status is changed here.
                if (moved
                        .toString()
                        .replace("\\", "/")
                        .equals(destination)) {

                    // copy the file to the delivery folder if needed
                    if (request.getDelivery_path() != null) {
                        // Copied from the moved file, so the repository keeps the file and the
                        // delivery folder gets a copy.
                        Files.copy(Paths.get(destination),
                                deliveryTarget,
                                StandardCopyOption.REPLACE_EXISTING);
                    }

                    // set notification to end user and previous one for approvedBy
                    NotificationBean approvalNotification =
                            notificationDao.getNotification(request.getApprovalNotificationId(),
                                    "SYSTEM");

                    // The approval notification must exist; approvedBy is whoever acknowledged it.
                    request.setApprovedBy(approvalNotification.getAcknowledgedBy());
                    request.setOutput_id(id); // set the new id of report
                    // for the person to approve
                    String message =
                            "REPORT:" + outputName + "." + request.getOutput_format()
                            + " for requestId:" + request.getId()
                            + " had been approved by USER:"
                            + approvalNotification.getAcknowledgedBy();

                    // The approver target and the end user get the same message text.
                    notificationDao.addNotification(new NotificationBean(
                            request.getApprovalTo_id(),
                            request.getApprovalTo_entity(), message,
                            "INFORMATIVE",
                            Calendar.getInstance().getTime()));

                    // for the end user
                    message =
                            "REPORT:" + outputName + "." + request.getOutput_format()
                            + " for requestId:" + request.getId()
                            + " had been approved by USER:"
                            + approvalNotification.getAcknowledgedBy();

                    notificationDao.addNotification(new NotificationBean(
                            request.getReportEndUser(),
                            "USER", message,
                            "INFORMATIVE",
                            Calendar.getInstance().getTime()));

                    // update the request
                    requestDao.updateRequest(request);

                    // update the task as completed
                    taskBean.setStatus("COMPLETED");
                    taskBean.setComments("Report Approved");
                    taskBean.setEndTime(Calendar.getInstance().getTime());
                    requestDao.updateRequestTask(taskBean);

                    // Routing runs only after the task is saved as COMPLETED.
                    routeAfterApproval(request, dc, vdc, dsname);

                }

            } catch (IOException ex) {
                // mark the task as failed
                taskBean.setStatus("FAILED");
                taskBean.setComments("Error while report approval");
                taskBean.setEndTime(Calendar.getInstance().getTime());
                taskBean.setErrorLog(
                        ex.getMessage().length() > 255
                                ? ex.getMessage().substring(0, 254) : ex.getMessage());
                requestDao.updateRequestTask(taskBean);

                // mark request as failed
                request.setStatus("FAILED");
                request.setEndDate(Calendar.getInstance().getTime());
                requestDao.updateRequest(request);

                // Call the next job in sequence if any
                if (request.getOnFailNextJobId() > 0) {
                    // On failure only the fail-chain id is followed; zero or less ends the
                    // sequence.
                    RequestService requestService = (RequestService) SchedulerProvider.getBean("r");
                    requestService.triggerEvent(request.getUserName(),
                            request.getOnFailNextJobId(), false, dc, vdc, dsname);
                }

                AuditLogger.
                        log(0, 2, ReportApprovalJob.class,
                                "Error while moving files from /Approval folder", ex);
            }

        }

    }

    /**
     * Three independent checks, not else-if; flags are compared with 0 and 1. With no group
     * approval, email required but no email tries left, nothing matches and the status set earlier
     * stays. Needs requestDao from execute.
     */
    public void routeAfterApproval(Request request, String dc, String vdc, String dsname) {
        // if the group approval is not required and email is not required
        // then mark the request as completed and trigger the next
        if (request.getGroupApprovalRequired() == 0 && request.getEmail_required() == 0) {

            // mark request as completed job
            request.setStatus("COMPLETED");
            request.setEndDate(Calendar.getInstance().getTime());
            requestDao.updateRequest(request);

            // Call the next job in sequence if any
            if (request.getOnSuccessNextJobId() > 0) {
                RequestService requestService = (RequestService) SchedulerProvider.getBean("r");
                requestService.
                        triggerEvent(request.getUserName(),
                                request.getOnSuccessNextJobId(), false, dc, vdc, dsname);
            }
        }

        // if no group approval required but email is required then start the mail job
        if (request.getGroupApprovalRequired() == 0 && request.getEmail_required() == 1
                && request.getNo_of_try_email() > 0) {

            // Runs MailJob right away with no start date and no rescheduling, carrying the same
            // dc, vdc and request id.
            Map vars = new HashMap<>();
            vars.put("jobName", "Mail-" + request.getId());
            vars.put("jobGroupName", "MailGroup");
            vars.put("jobListener", new MailJobListener());
            vars.put("jobClass", MailJob.class);
            vars.put("rightNow", true);
            vars.put("startDate", null);
            vars.put("reSchedule", false);
            vars.put("dc", dc);
            vars.put("vdc", vdc);
            vars.put("requestId", request.getId());

            ReportScheduler scheduler = new ReportScheduler();
            scheduler.scheduleJob(vars);

        }

        // if group approval is required then wait for it
        if (request.getGroupApprovalRequired() == 1) {

            // mark the report as waiting
            request.setStatus("WAITING");
            requestDao.updateRequest(request);
        }
    }

}
