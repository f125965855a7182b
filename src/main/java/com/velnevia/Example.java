/*
 * Sets up what one run needs and then waits for it. It makes sure the user and the design file
 * exist in the Default dc and vdc, copies the bundled design into the repository, adds a right-now
 * ReportRun request and polls it until it ends. The scheduler is started first because the request
 * is run by its jobs. Both the scheduler and the report engine are shut down in the finally block,
 * even when a step throws.
 */
package com.velnevia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.quartz.Scheduler;

/**
 * Runs one pdf report for a user through RequestService and the scheduler, with the message given
 * on the command line, and prints the request's id, status and output file.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String message = args.length > 0 ? String.join(" ", args) : "Hello from Velnevia";
        Scheduler scheduler = SchedulerProvider.getScheduleFactory().getScheduler();
        scheduler.start();
        try {

            UserDao users = DaoFactory.getUserDao(AppConfig.DATABASE, "Default", "Default");
            // The user is added only once; a second run finds it by name and keeps its existing
            // options.
            if (users.getUserByName2("example") == null) {
                UserBean user = new UserBean();
                user.setUserName("example");
                user.setDepartment("Default");
                user.setStatus("Active");
                user.setRequestOption(AppConfig.ACTION_MODIFY);
                user.setScheduleOption(AppConfig.ACTION_MODIFY);
                users.addUser2(user);
            }
            FileFolderDAO files = DaoFactory.getFileFolderDao(AppConfig.DATABASE, "Default", "Default");
            int designId = files.getFileIdByPath("REPORTS", "/", "example", "rptdesign", "example");
            // getFileIdByPath gives 0 when no matching row exists, so the file row is registered
            // only on the first run.
            if (designId == 0) {
                designId = ReportFileSaver.saveFile("REPORTS", "/", "example", "example", "rptdesign", "PVT", null,
                        "/example", "Default", "Default");
            }
            Path design = Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default" + files.getAbsoluteFilePath(designId));
            Files.createDirectories(design.getParent());
            // The design is copied on every run with REPLACE_EXISTING, so the file on disk always
            // matches the bundled resource.
            Files.copy(Example.class.getResourceAsStream("/example.rptdesign"), design, StandardCopyOption.REPLACE_EXISTING);

            Map<String, Object> record = new HashMap<String, Object>();
            record.put("requestFor", "ReportRun");
            record.put("frequency", "rightNow");
            record.put("fileId", String.valueOf(designId));
            record.put("output_name", "example-output");
            record.put("output_path", "/");
            record.put("output_format", "pdf");
            record.put("no_of_try_runReport", 1);
            record.put("parameterObject", Map.of("message", message));
            RequestService requestService = (RequestService) SchedulerProvider.getBean("r");
            // addRequest answers with a map whose requestId entry is the new request's id.
            int requestId = (Integer) requestService.addRequest(record, "example", null, "Default", "Default", "REQUEST", null)
                    .get("requestId");

            Request request = requestService.getRequestById(requestId, "example", "example", "Default", "Default");
            // Polls every 500 ms; only COMPLETED and FAILED end the loop.
            while (!"COMPLETED".equals(request.getStatus()) && !"FAILED".equals(request.getStatus())) {
                Thread.sleep(500);
                request = requestService.getRequestById(requestId, "example", "example", "Default", "Default");
            }
            System.out.println("request " + requestId + ": " + request.getStatus());
            if (request.getOutput_id() > 0) {
                System.out.println("output: " + Paths.get(AppConfig.REPOSITORYLOCATION_PATH + "/Default"
                        + files.getAbsoluteFilePath(request.getOutput_id())).toAbsolutePath());
            }
        } finally {
            // shutdown(true) waits for running jobs to finish before returning.
            scheduler.shutdown(true);
            BirtEngineManager.getInstance().shutdownEngine();
        }
    }
}
