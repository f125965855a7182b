package com.velnevia;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the application log, the audit log and the user activity log as lines of text under the
 * logs path.
 */
public class AuditLogger {

    public enum AuditAction {
        ARCHIVE, PURGE, SCHEDULE, RETRY, CLONE, TRIGGERED
    }

    private static final String[] LEVELS = { "DEBUG", "INFO", "ERROR" };

    /** Application log: level 0 debug, 1 info, 2 error; the source is a class or an object. */
    public static void log(int module, int level, Object source, String message, Throwable error) {
        String name = source instanceof Class ? ((Class<?>) source).getName() : source.getClass().getName();
        StringBuilder line = new StringBuilder(LEVELS[Math.min(Math.max(level, 0), 2)]).append(" [").append(module)
                .append("] ").append(name).append(" - ").append(message);
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace.toString().trim());
        }
        write("application.log", line.toString());
    }

    public static void logError(int module, int level, Object source, String message, Throwable error) {
        log(module, level, source, message, error);
    }

    /** User activity log: what a user asked for, on which entity. */
    public static void log(String user, String message, String dc, String vdc, String entity, String id) {
        write("activity.log", dc + "/" + vdc + " USER:" + user + " " + entity + ":" + id + " - " + message);
    }

    /** Audit log: an action done on an entity by a user. */
    public static void logAction(String id, String type, AuditAction action, String user, String message,
            String oldValue, String newValue, String dc, String vdc) {
        write("audit.log", dc + "/" + vdc + " " + action + " " + type + ":" + id + " USER:" + user + " - " + message
                + (oldValue != null || newValue != null ? " (" + oldValue + " -> " + newValue + ")" : ""));
    }

    private static synchronized void write(String file, String line) {
        try {
            Path path = Paths.get(AppConfig.LOGS_PATH, file);
            Files.createDirectories(path.getParent());
            Files.write(path, (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line
                    + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println(line);
        }
    }
}
