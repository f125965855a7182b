/*
 * Shared base for the database tests: it holds one JDBC template, the request service bean and the
 * scheduler, and resets them before each test. The scheduler is started once per test class in
 * startScheduler, after which clean empties its jobs, truncates every table and deletes the test
 * data folder before each test. The static helpers build users, file rows, request records and
 * lookups that tests combine, and await polls for results produced asynchronously by scheduled
 * jobs.
 */
package com.velnevia;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

/** Empties the test database, the scheduler and the test folders before each test. */
abstract class TestSupport {
    /**
     * Passed for both of the two trailing Default arguments that the service and DAO calls take.
     */
    static final String D = "Default";
    static final JdbcTemplate jdbc = new JdbcTemplate(DaoFactory.getDataSource(AppConfig.DATABASE));
    static final RequestService service = (RequestService) SchedulerProvider.getBean("r");
    /**
     * Set and started once per class in startScheduler, then shared by every test of that class.
     */
    static Scheduler scheduler;

    @BeforeAll
    static void startScheduler() throws Exception {
        scheduler = SchedulerProvider.getScheduleFactory().getScheduler();
        scheduler.start();
    }

    @BeforeEach
    void clean() throws Exception {
        // Jobs are cleared before the tables are truncated so no trigger fires against rows that
        // are about to vanish.
        scheduler.clear();
        // Every table listed by the database is truncated, which also restarts generated ids for
        // the next test.
        for (String table : jdbc.queryForList("show tables", String.class)) {
            jdbc.execute("truncate table " + table);
        }
        Path root = Paths.get("target/test-data");
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order visits children before their folders, so each directory is already
                // empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** A user of the Default department with these request and schedule options. */
    static void user(String name, int requestOption, int scheduleOption) {
        jdbc.update("insert into ai_user(userName,department,status,email,requestOption,scheduleOption)"
                + " values(?,'Default','Active',?,?,?)", name, name + "@velnevia.test", requestOption, scheduleOption);
    }

    /** A file row and, when content is given, the file below the Default vdc folder. */
    static int file(String path, String format, String owner, int ageDays, String content) throws IOException {
        // last_modified is set ageDays days before the database's current time; 0 means now.
        jdbc.update("insert into ai_file(category,folder,name,format,filePath,owner,last_modified)"
                + " values('REPORTS','/',?,?,?,?,now() - interval ? day)", Paths.get(path).getFileName().toString(),
                format, path, owner, ageDays);
        if (content != null) {
            Path file = Paths.get(AppConfig.REPOSITORYLOCATION_PATH, D + path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        }
        // The newest id is the row just inserted, since the tests insert one at a time.
        return jdbc.queryForObject("select max(id) from ai_file", Integer.class);
    }

    static Map<String, Object> record(String requestFor, String frequency) {
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("requestFor", requestFor);
        record.put("frequency", frequency);
        record.put("output_name", "out");
        record.put("output_path", "/");
        record.put("output_format", "pdf");
        // Once requests get a fixed start far ahead so their triggers never fire during a test.
        if ("Once".equals(frequency)) {
            record.put("startDate", "2031-01-01 00:00:00");
        }
        return record;
    }

    /**
     * Expects the add to succeed; a refused add returns null and the unboxing then throws.
     */
    static int add(Map<String, Object> record, String owner) {
        return (Integer) service.addRequest(record, owner, "UTC", D, D, "REQUEST", null).get("requestId");
    }

    static Request request(int id) {
        // Reads the row as SYSTEM rather than as an owner, so requests of any user can be fetched.
        return DaoFactory.getRequestDao(AppConfig.DATABASE, D, D).getRequestById(id, "SYSTEM");
    }

    /** An event of ann's that one Cleaner request waits for. */
    static int mappedEvent() {
        int mapped = add(record("Cleaner", "Event"), "ann");
        int eventId = service.addUpdateEvent(new EventBean(), "ann", 0, D, D);
        service.updateRequestsForEvent(Map.of("eventId", eventId, "requestId", String.valueOf(mapped)), "ann", D, D);
        return eventId;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times with 100 ms pauses, so about one minute before failing.
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met in time");
    }

    static void awaitStatus(int id, String status) throws InterruptedException {
        await(() -> status.equals(request(id).getStatus()));
    }
}
