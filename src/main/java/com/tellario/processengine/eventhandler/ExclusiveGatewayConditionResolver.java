/*
 * Decides whether an exclusive gateway takes a given link by running that link's condition script
 * from the process model cache against the execution's transient formData and existingData. When
 * the script returns true and the link also has a transition job, the job is submitted and a
 * jobId/transition entry is appended to the Jobs list of the process document in MongoDB. The
 * execution must carry the transient variables ticket, _id and mongoCollection for that step.
 * Cache lookups use the platform process id mapped from the engine's process key, together with
 * the definition version.
 */
package com.tellario.processengine.eventhandler;

import com.tellario.core.CurrentExecutionContext;
import com.tellario.dataaccess.IdentityMapper;
import com.tellario.platform.scripting.CacheBasedScriptExecutor;
import com.tellario.platform.server.job.JobManagerClient;
import com.tellario.platform.server.job.ProcessJobUtil;
import com.tellario.processengine.ProcessModelLocalCache;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.activiti.engine.delegate.DelegateExecution;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ExclusiveGatewayConditionResolver {

    private final ProcessModelLocalCache processModelLocalCache;
    private final CacheBasedScriptExecutor cacheBasedScriptExecutor;
    private final JobManagerClient jobManagerClient;

    public boolean resolveExclusiveGatewayCondition(DelegateExecution delegateExecution, String linkId)
            throws Exception {
        String processDefinitionId = delegateExecution.getProcessDefinitionId();
        // Activiti definition ids have the form key:version:deploymentId, so "order:3:2501" yields
        // key "order" and version "3".
        String processEngineProcessId = processDefinitionId.split(":")[0];
        String version = processDefinitionId.split(":")[1];
        // The link's condition is an id, which the next lookup resolves to the script object
        // holding language, content and updatedOn.
        String conditionId = processModelLocalCache.getLinkCondition(
                IdentityMapper.mapProcessEngineProcessIdToIkonProcessId(processEngineProcessId),
                Integer.parseInt(version), linkId);
        Map<String, Object> scriptObject = processModelLocalCache.getScriptObjectById(
                IdentityMapper.mapProcessEngineProcessIdToIkonProcessId(processEngineProcessId),
                Integer.parseInt(version), conditionId);
        Map<String, Object> implicits = new HashMap<String, Object>();
        implicits.put("formData", delegateExecution.getTransientVariable("formData"));
        implicits.put("existingData", delegateExecution.getTransientVariable("existingData"));
        // The script's "returnValue" is cast to Boolean; a null value fails on unboxing, and a
        // non-Boolean value fails on the cast.
        boolean result = (Boolean) cacheBasedScriptExecutor.executeScript(scriptObject.get("scriptId").toString(),
                scriptObject.get("scriptLanguage").toString(), (LocalDateTime) scriptObject.get("updatedOn"),
                true, scriptObject.get("scriptContent").toString(), implicits).get("returnValue");
        if (result) {
            Map<String, Object> transitionJob = processModelLocalCache.getTransitionJob(
                    IdentityMapper.mapProcessEngineProcessIdToIkonProcessId(processEngineProcessId),
                    Integer.parseInt(version), linkId);
            // A link without a transition job only decides the route, and nothing is written.
            if (transitionJob != null) {
                String jobId = ProcessJobUtil.submitJob(delegateExecution.getTransientVariable("ticket").toString(),
                        CurrentExecutionContext.activeAccountId(), CurrentExecutionContext.currentSoftwareId(),
                        IdentityMapper.mapProcessEngineProcessIdToIkonProcessId(processEngineProcessId),
                        Integer.parseInt(version), delegateExecution.getProcessInstanceId(), transitionJob,
                        jobManagerClient);
                Document jobDocument = new Document();
                jobDocument.put("jobId", jobId);
                jobDocument.put("transition", linkId);
                // The document is loaded whole, the job is appended (starting a new list if Jobs
                // is absent), and the document is written back by the same _id.
                ObjectId _id = (ObjectId) delegateExecution.getTransientVariable("_id");
                MongoCollection<Document> mongoCollection = (MongoCollection<Document>) delegateExecution
                        .getTransientVariable("mongoCollection");
                // first() gives null when no document matches, and the next line then throws.
                Document processDocument = mongoCollection.find(Filters.eq("_id", _id)).first();
                List<Document> jobs = (List<Document>) processDocument.get("Jobs");
                if (jobs == null) {
                    jobs = new ArrayList<>();
                }
                jobs.add(jobDocument);
                processDocument.put("Jobs", jobs);
                mongoCollection.replaceOne(Filters.eq("_id", _id), processDocument);
            }
        }
        // The gateway follows this link when true, whether or not a job was submitted.
        return result;
    }

}
