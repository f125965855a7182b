/*
 * A Quartz job whose execute returns at once, doing no work and changing no state.
 */
package com.velnevia;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class NoOpJob implements Job {

    public void execute(JobExecutionContext jec) throws JobExecutionException {
        // intentionally does nothing
    }
    
}
