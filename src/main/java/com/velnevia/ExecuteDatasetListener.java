package com.velnevia;

import org.quartz.listeners.JobListenerSupport;

/**
 * The work of the ExecuteDataset request type is not part of this code; this listener only has its name.
 */
public class ExecuteDatasetListener extends JobListenerSupport {

    public String getName() {
        return "ExecuteDatasetListener";
    }
}
