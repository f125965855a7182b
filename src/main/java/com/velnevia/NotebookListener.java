package com.velnevia;

import org.quartz.listeners.JobListenerSupport;

/**
 * The work of the Notebook request type is not part of this code; this listener only has its name.
 */
public class NotebookListener extends JobListenerSupport {

    public String getName() {
        return "NotebookListener";
    }
}
