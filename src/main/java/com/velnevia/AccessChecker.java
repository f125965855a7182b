package com.velnevia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Date parsing in a user's time zone, reading of output and template files, and the SSO file check.
 */
public class AccessChecker {

    public static Date parseDate(String pattern, String timeZone, String value) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.parse(value);
    }

    public static String defaultTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public String readHtml(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public static JSONObject readJson(String path) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** True when the owner owns the file or holds a privilege on it. */
    public static boolean checkSsoAccess(int fileId, int reportId, String owner, String dc, String vdc) {
        return DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).hasFileAccess(fileId, owner);
    }
}
