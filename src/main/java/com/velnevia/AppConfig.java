package com.velnevia;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Settings of the service, loaded once from settings.json on the classpath. Each section's keys are
 * flattened to "section-key" in allConfiguration; the user-log messages come from
 * userlogs.properties.
 */
public class AppConfig {

    public static final int ACTION_VIEW = 1;
    public static final int ACTION_MODIFY = 2;

    public static Map<String, Object> allConfiguration = new HashMap<String, Object>();
    public static Properties USER_LOGS_MSG = new Properties();
    /** Kernel results by message id; written by the websocket thread. */
    public static Map<String, Object> dsResult = new ConcurrentHashMap<String, Object>();

    public static String DATABASE;
    public static String REPOSITORYLOCATION_PATH;
    public static String DELIVERY_PATH;
    public static String IMG_PATH;
    public static String LOGS_PATH;

    static {
        try (InputStream settings = AppConfig.class.getClassLoader().getResourceAsStream("settings.json");
                InputStream messages = AppConfig.class.getClassLoader().getResourceAsStream("userlogs.properties")) {
            JSONObject json = new JSONObject(new String(settings.readAllBytes(), StandardCharsets.UTF_8));
            for (String section : json.keySet()) {
                JSONObject values = json.getJSONObject(section);
                for (String key : values.keySet()) {
                    allConfiguration.put(section + "-" + key, values.get(key));
                }
            }
            USER_LOGS_MSG.load(messages);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the settings", e);
        }
        DATABASE = allConfiguration.get("database-url").toString();
        REPOSITORYLOCATION_PATH = allConfiguration.get("paths-repository").toString();
        DELIVERY_PATH = allConfiguration.get("paths-delivery").toString();
        IMG_PATH = allConfiguration.get("paths-images").toString();
        LOGS_PATH = allConfiguration.get("paths-logs").toString();
    }

    /** Folder of a category inside a user's or the vdc's folder, e.g. REPORTS gives "/Reports". */
    public static String getCategory(String category) {
        return allConfiguration.get("categories-" + category).toString();
    }
}
