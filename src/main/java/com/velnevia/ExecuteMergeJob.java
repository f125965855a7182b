package com.velnevia;

/**
 * The work of the ExecuteMerge request type is not part of this code; the job runs and changes nothing.
 */
public class ExecuteMergeJob extends NoOpJob {
}
