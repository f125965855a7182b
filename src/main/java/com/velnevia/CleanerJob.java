package com.velnevia;

/**
 * The work of the Cleaner request type is not part of this code; the job runs and changes nothing.
 */
public class CleanerJob extends NoOpJob {
}
