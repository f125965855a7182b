package com.velnevia;

/**
 * The work of the Notebook request type is not part of this code; the job runs and changes nothing.
 */
public class NotebookJob extends NoOpJob {
}
