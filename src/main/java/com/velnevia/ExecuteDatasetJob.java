package com.velnevia;

/**
 * The work of the ExecuteDataset request type is not part of this code; the job runs and changes nothing.
 */
public class ExecuteDatasetJob extends NoOpJob {
}
