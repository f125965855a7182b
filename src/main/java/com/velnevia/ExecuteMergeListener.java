package com.velnevia;

import org.quartz.listeners.JobListenerSupport;

/**
 * The work of the ExecuteMerge request type is not part of this code; this listener only has its name.
 */
public class ExecuteMergeListener extends JobListenerSupport {

    public String getName() {
        return "ExecuteMergeListener";
    }
}
