/*
 * Quartz job that runs one purge request. It loads the request named in the job data and
 * reschedules it if it recurs. It then marks the request RUNNING and its PURGE task STARTED, has
 * the file DAO purge by per-type cutoff times, and removes each returned file from disk and from
 * the database. The same request and task beans are written back at each stage. The stored status
 * ends COMPLETED, or FAILED when a RuntimeException escapes the purge block; that exception is
 * rethrown as a JobExecutionException, and only success triggers the request's next job.
 */
package com.velnevia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PurgeJob implements Job {

    /**
     * Job data keys read: dc, vdc, dsname, requestId and frequency; dc and vdc select the database
     * partition for every DAO used below.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {

        // The wrapped map is raw, so each value is cast or turned into a string where it is used.
        Map dataMap = context.getJobDetail().getJobDataMap().getWrappedMap();
        // A missing dc or vdc key falls back to "Default", so a job scheduled without them works
        // on the Default partition.
        String dc = dataMap.containsKey("dc") ? dataMap.get("dc").toString() : "Default";
        String vdc = dataMap.containsKey("vdc") ? dataMap.get("vdc").toString() : "Default";

        // dsname stays null when the key is absent or holds null; it is only passed on to the next
        // triggered job.
        String dsname = dataMap.containsKey("dsname") && dataMap.get("dsname") != null
                ? dataMap.get("dsname").toString() : null;
        // get the task dao
        RequestDao requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
        // The requestId value must unbox as an Integer, and the request is read as the SYSTEM
        // user.
        Request request = requestDao.getRequest((int)dataMap.get("requestId"), "SYSTEM");

        // reschedule recurring and advanced requests
        if ("Recurring".equals(dataMap.get("frequency").toString()) || "Advanced".equals(dataMap.get("frequency").toString())) {
            // Rescheduling comes before this run's own status updates, so the next occurrence is
            // already scheduled even if this run then fails.
            ReportScheduler.scheduleNextRecurrence(request, context, dc, vdc);
        }

        // update the request
        request.setStartDate(Calendar.getInstance().getTime());
        request.setStatus("RUNNING");
        // This update and the task updates below sit outside the try, so an exception here leaves
        // no FAILED mark.
        requestDao.updateRequest(request);

        // update the task bean
        RequestTaskBean taskBean = requestDao.getRequestTask(request.getId(), "PURGE");
        taskBean.setStatus("STARTED");
        taskBean.setComments("Purge Job start Executing");
        // The trial count grows by one on each execution, so retries of the same request task can
        // be counted.
        taskBean.setTrial(taskBean.getTrial() + 1);
        taskBean.setStartTime(Calendar.getInstance().getTime());
        requestDao.updateRequestTask(taskBean);

        try {
            // get all purge time
            Map purgeTimes = new HashMap<>();

            // Each purge-* setting must unbox as an Integer. Above zero, it is turned into a
            // cutoff by PurgeTimeCalculator; zero or less stores null under that type's key. With
            // purge-pdf at 0, for example, pdfPurgeTime is null. A missing setting throws while
            // unboxing, inside the try, so the run is marked FAILED.
            purgeTimes.put("pdfPurgeTime", (int) AppConfig.allConfiguration.get("purge-pdf") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-pdf")) : null);

            purgeTimes.put("documentPurgeTime", (int) AppConfig.allConfiguration.get("purge-rptdocument") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-rptdocument")) : null);

            purgeTimes.put("docxPurgeTime", (int) AppConfig.allConfiguration.get("purge-docx") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-docx")) : null);
            purgeTimes.put("xlsxPurgeTime", (int) AppConfig.allConfiguration.get("purge-xlsx") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-xlsx")) : null);
            purgeTimes.put("phtmlPurgeTime", (int) AppConfig.allConfiguration.get("purge-phtml") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-phtml")) : null);
            purgeTimes.put("htmlPurgeTime", (int) AppConfig.allConfiguration.get("purge-html") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-html")) : null);
            purgeTimes.put("xlsPurgeTime", (int) AppConfig.allConfiguration.get("purge-xls") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-xls")) : null);

            purgeTimes.put("prptdocumentPurgeTime", (int) AppConfig.allConfiguration.get("purge-prptdocument") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-prptdocument")) : null);

            purgeTimes.put("jsonPurgeTime", (int) AppConfig.allConfiguration.get("purge-json") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-json")) : null);
            purgeTimes.put("csvPurgeTime", (int) AppConfig.allConfiguration.get("purge-csv") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-csv")) : null);

            purgeTimes.put("rtfPurgeTime", (int) AppConfig.allConfiguration.get("purge-rtf") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-rtf")) : null);

            purgeTimes.put("txtPurgeTime", (int) AppConfig.allConfiguration.get("purge-txt") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-txt")) : null);
            purgeTimes.put("pptxPurgeTime", (int) AppConfig.allConfiguration.get("purge-pptx") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-pptx")) : null);
            purgeTimes.put("cdsPurgeTime", (int) AppConfig.allConfiguration.get("purge-cds") > 0
                    ? PurgeTimeCalculator.getPurgeTime((int) AppConfig.allConfiguration.get("purge-cds")) : null);

            // get file dao
            FileFolderDAO fileFolderDao = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc);

            // start purging
            fileFolderDao.purgeFiles(purgeTimes);

            // get all purged files
            List<Map<String, Object>> list = fileFolderDao.getPurgedFiles();

            // A null or empty list skips the removal loop, and the run still completes.
            if (list != null && !list.isEmpty()) {
                // start physical file removing
                for (Map<String, Object> map : list) {
                    // The stored absolutePath is appended to the repository root as is: a root of
                    // /data and a path of /v1/a.pdf give /data/v1/a.pdf.
                    Path path = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + map.get("absolutePath").toString());
                    // A path that is missing or is a directory is not touched on disk, but its
                    // rows below are still deleted.
                    if (Files.exists(path) && !Files.isDirectory(path)) {
                        try {
                            Files.delete(path);
                        } catch (IOException ex) {
                            // A failed disk delete keeps the file's rows, so a later purge finds
                            // it again.
                            AuditLogger.log(0, 2, PurgeJob.class, ex.getMessage(), ex);
                            continue;
                        }
                    }
                    // delete file entry
                    fileFolderDao.deleteFilePrivileges(Integer.valueOf(map.get("id").toString()));
                    fileFolderDao.deleteFileOutputTypes(Integer.valueOf(map.get("id").toString()));
                    fileFolderDao.deleteFile(Integer.valueOf(map.get("id").toString()));

                    // log the action and move on
                    AuditLogger.logAction(map.get("id").toString(), "FILE",
                            AuditLogger.AuditAction.PURGE,
                            request.getUserName(),
                            "File id:" + map.get("id").toString()
                            + " path:"
                            + map.get("absolutePath") + " purged",
                            null, null, dc, vdc);
                    // A second log entry names the request's user as the one who purged, after the
                    // audit record.
                    AuditLogger.log(0, 1, PurgeJob.class, "File id:" + map.get("id").toString()
                            + " path:"
                            + map.get("absolutePath") + " purged by USER:" + request.getUserName(), null);
                }
            }
        } catch (RuntimeException e) {
            // the run failed: its task and request say so
            taskBean.setStatus("FAILED");
            taskBean.setComments("Purge Job failed");
            taskBean.setEndTime(Calendar.getInstance().getTime());
            requestDao.updateRequestTask(taskBean);
            request.setStatus("FAILED");
            request.setEndDate(Calendar.getInstance().getTime());
            requestDao.updateRequest(request);
            // Wrapping in JobExecutionException reports the failure to Quartz and skips the
            // completion and next-job steps below.
            throw new JobExecutionException(e);
        }

        // mark task completed
        taskBean.setStatus("COMPLETED");
        taskBean.setComments("Purged Job Executed");
        taskBean.setEndTime(Calendar.getInstance().getTime());
        requestDao.updateRequestTask(taskBean);

        // mark request completed
        request.setStatus("COMPLETED");
        request.setEndDate(Calendar.getInstance().getTime());
        requestDao.updateRequest(request);

        // Call the next job in sequence if any
        if (request.getOnSuccessNextJobId() > 0) {
            // The RequestService comes from the scheduler's bean lookup under the name "r"; it is
            // sent the same dc, vdc and dsname.
            RequestService requestService = (RequestService) SchedulerProvider.getBean("r");
            requestService.
                    triggerEvent(request.getUserName(),
                            request.getOnSuccessNextJobId(), false, dc, vdc, dsname);
        }

    }
}
