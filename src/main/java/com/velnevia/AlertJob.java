package com.velnevia;

/**
 * The work of the Alert request type is not part of this code; the job runs and changes nothing.
 */
public class AlertJob extends NoOpJob {
}
