package com.tellario.platform.server.job;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Stand-in for the platform's job server client: keeps each submitted job under a new id.
 */
@Getter
public class JobManagerClient {

    private final Map<String, Map<String, Object>> submittedJobs = new ConcurrentHashMap<>();

    public String submit(Map<String, Object> job) {
        String jobId = UUID.randomUUID().toString();
        submittedJobs.put(jobId, job);
        return jobId;
    }
}
