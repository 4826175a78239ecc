package com.tellario.platform.server.job;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the platform's ProcessJobUtil: submits a transition job, with the process context
 * it runs in, to the job server and returns the job id.
 */
public class ProcessJobUtil {

    public static String submitJob(String ticket, UUID accountId, UUID softwareId, String processId, int version,
            String processInstanceId, Map<String, Object> transitionJob, JobManagerClient jobManagerClient) throws Exception {
        Map<String, Object> job = new HashMap<>(transitionJob);
        job.put("ticket", ticket);
        job.put("accountId", accountId);
        job.put("softwareId", softwareId);
        job.put("processId", processId);
        job.put("version", version);
        job.put("processInstanceId", processInstanceId);
        return jobManagerClient.submit(job);
    }
}
