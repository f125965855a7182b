/*
 * Builds one Quartz scheduler factory on first use and keeps it for all later calls. The factory
 * uses an in-memory job store and five worker threads. getBean hands jobs the single
 * RequestService instance.
 */
package com.velnevia;

import java.util.Properties;

import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Holds the one Quartz scheduler factory (in-memory job store) and the services that jobs call back.
 */
public class SchedulerProvider {

    /**
     * Stays null until the first call to getScheduleFactory.
     */
    private static SchedulerFactory scheduleFactory;
    private static final RequestService requestService = new RequestService();

    /**
     * Synchronized so that two threads calling at the same time still create only one factory.
     */
    public static synchronized SchedulerFactory getScheduleFactory() {
        if (scheduleFactory == null) {
            Properties properties = new Properties();
            properties.setProperty("org.quartz.scheduler.instanceName", "VelneviaScheduler");
            properties.setProperty("org.quartz.threadPool.threadCount", "5");
            properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
            properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            try {
                scheduleFactory = new StdSchedulerFactory(properties);
            } catch (SchedulerException e) {
                // Wraps the checked SchedulerException in an unchecked one; the field stays null,
                // so the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        return scheduleFactory;
    }

    /** "r" is the RequestService. */
    public static Object getBean(String name) {
        // Only "r" matches; any other name, including null, returns null.
        return "r".equals(name) ? requestService : null;
    }
}
