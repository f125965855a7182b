package com.velnevia;

import org.quartz.listeners.JobListenerSupport;

/**
 * The work of the Alert request type is not part of this code; this listener only has its name.
 */
public class AlertListener extends JobListenerSupport {

    public String getName() {
        return "AlertListener";
    }
}
