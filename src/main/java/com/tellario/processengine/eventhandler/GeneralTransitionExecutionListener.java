/*
 * An execution listener that treats the execution's current activity id as a link id. On each
 * notification it looks up that link's transition job in the process model cache. If a job exists,
 * the listener submits it through the job manager and appends a jobId/transition entry to the Jobs
 * list of the process document in MongoDB. Unlike the gateway resolver, no condition script runs,
 * so every notified link that has a job submits it. The id parsing and document update follow the
 * same steps as that resolver and rely on the same transient ticket, _id and mongoCollection.
 */
package com.tellario.processengine.eventhandler;

import com.tellario.core.CurrentExecutionContext;
import com.tellario.dataaccess.IdentityMapper;
import com.tellario.platform.server.job.JobManagerClient;
import com.tellario.platform.server.job.ProcessJobUtil;
import com.tellario.processengine.ProcessModelLocalCache;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.apache.commons.logging.Log;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class GeneralTransitionExecutionListener implements ExecutionListener {

    private final Log log;
    private final ProcessModelLocalCache processModelLocalCache;
    private final JobManagerClient jobManagerClient;

    @Override
    public void notify(DelegateExecution delegateExecution) {
        String processDefinitionId = delegateExecution.getProcessDefinitionId();
        String processEngineProcessId = processDefinitionId.split(":")[0];
        // "key:version:deploymentId" splits so that index 0 is the engine key and index 1 is the
        // version.
        String version = processDefinitionId.split(":")[1];
        String linkId = delegateExecution.getCurrentActivityId();
        Map<String, Object> transitionJob = processModelLocalCache.getTransitionJob(
                IdentityMapper.mapProcessEngineProcessIdToIkonProcessId(processEngineProcessId), 
                Integer.parseInt(version), linkId);
        // A null result means no job is configured for this link, so the listener does nothing.
        if (transitionJob != null) {
            String jobId = null;
            try {
                jobId = ProcessJobUtil.submitJob(
                        delegateExecution.getTransientVariable("ticket").toString(),
                        CurrentExecutionContext.activeAccountId(),
                        CurrentExecutionContext.currentSoftwareId(),
                        IdentityMapper.mapProcessEngineProcessIdToIkonProcessId(processEngineProcessId), 
                        Integer.parseInt(version), 
                        delegateExecution.getProcessInstanceId(),
                        transitionJob, jobManagerClient);
            } catch (Exception e) {
                // notify cannot declare checked exceptions, so the failure is logged and rethrown
                // unchecked; the Jobs list is then left unchanged.
                log.error(e,e);
                throw new RuntimeException(e);
            }
            Document jobDocument = new Document();
            jobDocument.put("jobId", jobId);
            jobDocument.put("transition", linkId);
            ObjectId _id = (ObjectId) delegateExecution.getTransientVariable("_id");
            MongoCollection<Document> mongoCollection = (MongoCollection<Document>) delegateExecution
                    .getTransientVariable("mongoCollection");
            // If no document has this _id, first() returns null and reading Jobs throws.
            Document processDocument = mongoCollection.find(Filters.eq("_id", _id)).first();
            List<Document> jobs = (List<Document>) processDocument.get("Jobs");
            // The first job on a document starts a new list.
            if (jobs == null) {
                jobs = new ArrayList<>();
            }
            jobs.add(jobDocument);
            processDocument.put("Jobs", jobs);
            // Overwrites the stored document with the copy that now holds the appended job.
            mongoCollection.replaceOne(Filters.eq("_id", _id), processDocument);
        }
    }

}
