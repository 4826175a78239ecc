/*
 * Decides who may work on a newly created human task by filling one set of candidate users and one
 * set of candidate groups, then attaching them to the task. The node's assignment definition comes
 * from the process model cache, keyed by the process id and the version parsed from the engine's
 * definition id. Users come from participants recorded in the instance's Mongo document and from
 * an optional user script. Groups come from configured static groups and from up to three optional
 * group scripts, two of which are mutually exclusive by the shared-instance flag. The caller
 * supplies context through transient variables. If both sets stay empty the method throws;
 * otherwise it replaces the task's existing candidates with the new sets.
 */
package com.tellario.processengine.eventhandler;

import com.tellario.appaccessmanagement.projection.GroupBasicView;
import com.tellario.appaccessmanagement.service.IkonGroupService;
import com.tellario.core.IkonApplication;
import com.tellario.core.utils.CommonUtils;
import com.tellario.dataaccess.IdentityMapper;
import com.tellario.platform.scripting.CacheBasedScriptExecutor;
import com.tellario.processengine.ProcessModelLocalCache;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.task.IdentityLink;
import org.apache.commons.logging.Log;
import org.bson.Document;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class HumanTaskAssignmentHandler implements TaskListener {

    /**
     * Injected through the Lombok-generated constructor, like every other final field.
     */
    private final Log log;

    /**
     * Source of assignment definitions, node names and script objects, all looked up by process
     * id, integer version and node or script id.
     */
    private final ProcessModelLocalCache processModelLocalCache;

    private final CacheBasedScriptExecutor cacheBasedScriptExecutor;

    /**
     * Resolves static group ids or group names into group views whose ids are then mapped into
     * engine group ids.
     */
    private final IkonGroupService groupService;

    @SuppressWarnings("unused")
    private final JdbcTemplate rootJdbcTemplate;

    /**
     * Runs for the task event this listener is registered on. The transient variables
     * isSharedProcessInstance, accountId and mongoCollection are dereferenced without null checks,
     * so they must be set. The same applies to currentParticipant whenever the assignment lists
     * participants.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void notify(DelegateTask delegateTask) {
        String nodeId = delegateTask.getTaskDefinitionKey();
        String processDefinitionId = delegateTask.getProcessDefinitionId();
        // The definition id has the colon-separated form key:version:id. For "approval:3:2507",
        // the process key is "approval" and the version is "3"; the version is parsed to an int
        // for every cache lookup.
        String processEngineProcessId = processDefinitionId.split(":")[0];
        String processInstanceId = delegateTask.getProcessInstanceId();
        String version = processDefinitionId.split(":")[1];
        // Unboxed later without a null check, both when static groups are mapped and before the
        // inviter script branch, so a missing value fails the task.
        Boolean isSharedProcessInstance = (Boolean) delegateTask.getTransientVariable("isSharedProcessInstance");
        UUID accountId = (UUID) delegateTask.getTransientVariable("accountId");
        UUID currentAccountId = (UUID) delegateTask.getTransientVariable("activeAccountId");
        UUID softwareId = (UUID) delegateTask.getTransientVariable("softwareId");
        // The engine's process key is translated into the model's own process id, which is the key
        // the cache uses.
        String ikonProcessId = IdentityMapper.mapProcessEngineProcessIdToIkonProcessId(processEngineProcessId);
        Map<String, Object> assignment = processModelLocalCache.getAssignment(
                ikonProcessId, Integer.parseInt(version), nodeId);
        // A node with no assignment definition is a configuration error. The exception leaves the
        // listener, so the engine operation that created the task fails.
        if (assignment == null) {
            throw new RuntimeException(CommonUtils.strcat("No assignment found for next human task ",
                    processModelLocalCache.getNodeName(ikonProcessId, Integer.parseInt(version), nodeId),
                    ". Process execution cannot continue."));
        }
        // Store the passed task variables as local variables of the task
        Map<String, Object> taskVariables = (Map<String, Object>) delegateTask.getTransientVariable("taskVariables");
        // setVariablesLocal stores these values on the task's own scope, not on the process
        // instance.
        if (taskVariables != null) {
            delegateTask.setVariablesLocal(taskVariables);
        }
        // Participants
        Set<String> userAccumulator = new HashSet<>();
        Set<String> groupAccumulator = new HashSet<>();
        // The same account id as above, as a string. It is the account part of every mapped user
        // id and of group ids for non-shared instances.
        String processAccountId = delegateTask.getTransientVariable("accountId").toString();
        MongoCollection<Document> mongoCollection = (MongoCollection<Document>) delegateTask.getTransientVariable("mongoCollection");
        // Only the Participants array of the document whose "Process Instance Id" matches is
        // fetched. If no document matches, participants stays null and only the current
        // participant can match.
        Document partcipantsSection = mongoCollection.find(Filters.eq("Process Instance Id", delegateTask.getProcessInstanceId()))
                .projection(Projections.include("Participants")).first();
        List<Object> participants = null;
        if (partcipantsSection != null) {
            participants = partcipantsSection.get("Participants", List.class);
        }
        // The participant acting now, with Action and Actor fields. It is checked before the
        // stored participants.
        Document currentParticipant = (Document) delegateTask.getTransientVariable("currentParticipant");
        if (assignment.get("participants") != null) {
            @SuppressWarnings("unchecked")
            List<String> participantLinkIds = (List<String>) assignment.get("participants");
            // For each link id, a matching current participant adds only its own Actor, and stored
            // participants are skipped. Otherwise every stored participant with that Action adds
            // its Actor. For example, link "review" with stored entries {Action: review, Actor:
            // u1} and {Action: review, Actor: u2} adds both u1 and u2, each mapped with the
            // process account id.
            for (String participantLinkId: participantLinkIds) {
                if (participantLinkId.equals(currentParticipant.get("Action"))) {
                    userAccumulator.add(IdentityMapper.mapIkonUserIdToProcessEngineUserId(currentParticipant.get("Actor").toString(), processAccountId));
                } else if (participants != null) {
                    for (Object existingParticipant: participants) {
                        if (participantLinkId.equals(((Document) existingParticipant).get("Action"))) {
                            userAccumulator.add(IdentityMapper.mapIkonUserIdToProcessEngineUserId(((Document) existingParticipant).get("Actor").toString(), processAccountId));
                        }
                    }
                }
            }
        }
        log.debug(CommonUtils.strcat("Participant selection complete, accumulated size ", userAccumulator.size()));
        // Static groups
        if (assignment.get("staticGroups") != null) {
            List<String> staticGroups = (List<String>) assignment.get("staticGroups");
            // Ids are parsed with UUID.fromString. A malformed id throws IllegalArgumentException,
            // which is not caught here.
            if (staticGroups != null && staticGroups.size() > 0) {
                List<GroupBasicView> groupIdList = groupService.getStaticSoftwareGroupsByGroupIdsForAssignment(softwareId,
                        staticGroups.stream().map(UUID::fromString).toList());
                for (GroupBasicView group: groupIdList) {
                    // The same group is scoped by software id for shared instances and by account
                    // id otherwise, so it maps to different engine group ids in the two cases.
                    if (isSharedProcessInstance) {
                        groupAccumulator.add(IdentityMapper.mapIkonGroupIdToProcessEngineGroupId(group.getGroupId().toString(), softwareId.toString()));
                    } else {
                        groupAccumulator.add(IdentityMapper.mapIkonGroupIdToProcessEngineGroupId(group.getGroupId().toString(), processAccountId));
                    }
                }
            }
        }
        log.debug(CommonUtils.strcat("Static group selection complete, accumulated size ", groupAccumulator.size()));
        // Scripts
        Map<String, Object> implicits = new HashMap<>();
        implicits.put("formData", delegateTask.getTransientVariable("formData"));
        implicits.put("existingData", delegateTask.getTransientVariable("existingData"));
        implicits.put("ikonServiceClient", IkonApplication.getInstance().getBean("ikonServiceClient"));
        implicits.put("cacheService", IkonApplication.getInstance().getBean("distributedCacheService"));
        implicits.put("processAccountId", accountId);
        implicits.put("currentAccountId", currentAccountId);
        implicits.put("processId", processEngineProcessId);
        implicits.put("processInstanceId", processInstanceId);
        // This script should return comma-separated logins
        if (assignment.get("userAssignmentScript") != null) {
            Map<String, Object> scriptObject = processModelLocalCache.getScriptObjectById(
                    ikonProcessId, Integer.parseInt(version), assignment.get("userAssignmentScript").toString());
            System.out.println("ScriptObject: " + scriptObject);
            // Any failure inside this block is logged and swallowed, such as a missing script
            // field, a non-string result or a null result. Assignment then continues from the
            // other sources.
            try {
                String userLogins = (String) cacheBasedScriptExecutor.executeScript(scriptObject.get("scriptId").toString(),
                        scriptObject.get("scriptLanguage").toString(),
                        (LocalDateTime) scriptObject.get("updatedOn"), true, scriptObject.get("scriptContent").toString(), implicits).get("returnValue");
                for (String userLogin: userLogins.split(",")) {
                    userAccumulator.add(IdentityMapper.mapIkonUserIdToProcessEngineUserId(userLogin, processAccountId));
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
        log.debug(CommonUtils.strcat("User assignment script based selection, accumulated size ", userAccumulator.size()));
        // This script should return comma-separated group-names
        if (assignment.get("groupAssignmentScript") != null) {
            Map<String, Object> scriptObject = processModelLocalCache.getScriptObjectById(
                    ikonProcessId, Integer.parseInt(version), assignment.get("groupAssignmentScript").toString());
            try {
                System.out.println("scriptObject: " + scriptObject);
                String groupNames = (String) cacheBasedScriptExecutor.executeScript(scriptObject.get("scriptId").toString(),
                        scriptObject.get("scriptLanguage").toString(),
                        (LocalDateTime) scriptObject.get("updatedOn"), true, scriptObject.get("scriptContent").toString(), implicits).get("returnValue");
                List<String> groupNameList = Arrays.asList(groupNames.split(","));
                List<GroupBasicView> groupsList = groupService.getSoftwareGroupsForAssignment(softwareId, accountId, groupNameList);
                for (GroupBasicView group: groupsList) {
                    groupAccumulator.add(IdentityMapper.mapIkonGroupIdToProcessEngineGroupId(group.getGroupId().toString(), processAccountId));
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
        // This script should return a list of maps, each holding an 'inviterAccountId' and its 'groups',
        // given either as comma-separated group names or as a list of group names
        if (!isSharedProcessInstance && assignment.get("inviterAccountGroupAssignmentScript") != null) {
            Map<String, Object> scriptObject = processModelLocalCache.getScriptObjectById(
                    ikonProcessId, Integer.parseInt(version), assignment.get("inviterAccountGroupAssignmentScript").toString());
            try {
                List<Map<String, Object>> inviterAccountWiseAssignmentList = (List<Map<String, Object>>) cacheBasedScriptExecutor.executeScript(scriptObject.get("scriptId").toString(),
                        scriptObject.get("scriptLanguage").toString(),
                        (LocalDateTime) scriptObject.get("updatedOn"), true, scriptObject.get("scriptContent").toString(), implicits).get("returnValue");
                for (Map<String, Object> inviterAssignment: inviterAccountWiseAssignmentList) {
                    Object inviterAccountIdValue = inviterAssignment.get("inviterAccountId");
                    if (inviterAccountIdValue == null) {
                        // The enclosing catch swallows this exception. It stops the remaining
                        // entries, but groups added from earlier entries stay in the set.
                        throw new RuntimeException("Inviter account not found for assignment.");
                    }
                    String inviterAccountId = inviterAccountIdValue.toString();
                    List<String> groupNameList;
                    if (inviterAssignment.get("groups") instanceof String) {
                        String groupNames = inviterAssignment.get("groups").toString();
                        groupNameList = Arrays.asList(groupNames.split(","));
                    } else {
                        groupNameList = (List<String>) inviterAssignment.get("groups");
                    }
                    List<GroupBasicView> groupsList = groupService.getStaticSoftwareGroupsByGroupNamesForAssignment(softwareId, groupNameList);
                    for (GroupBasicView group: groupsList) {
                        groupAccumulator.add(IdentityMapper.mapIkonGroupIdToProcessEngineGroupId(group.getGroupId().toString(), inviterAccountId));
                    }
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
        // This script should return comma-separated static group names, which get mapped against the software id
        if (isSharedProcessInstance && assignment.get("appGroupAssignmentScript") != null) {
            Map<String, Object> scriptObject = processModelLocalCache.getScriptObjectById(
                    ikonProcessId, Integer.parseInt(version), assignment.get("appGroupAssignmentScript").toString());
            try {
                String groupNames = (String) cacheBasedScriptExecutor.executeScript(scriptObject.get("scriptId").toString(),
                        scriptObject.get("scriptLanguage").toString(),
                        (LocalDateTime) scriptObject.get("updatedOn"), true, scriptObject.get("scriptContent").toString(), implicits).get("returnValue");
                List<String> groupNameList = Arrays.asList(groupNames.split(","));
                List<GroupBasicView> groupsList = groupService.getStaticSoftwareGroupsByGroupNamesForAssignment(softwareId, groupNameList);
                for (GroupBasicView group: groupsList) {
                    groupAccumulator.add(IdentityMapper.mapIkonGroupIdToProcessEngineGroupId(group.getGroupId().toString(), softwareId.toString()));
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
        log.debug(CommonUtils.strcat("Group assignment script based selection, accumulated size ", groupAccumulator.size()));
        // The optional flag is read from formData. If formData is not a map or the value is not a
        // boolean, the cast throws, the error is swallowed, and the flag stays false.
        boolean disableDefaultSuperadminAssignment = false;
        try {
            Map<String, Object> formData = (Map<String, Object>) delegateTask.getTransientVariable("formData");
            disableDefaultSuperadminAssignment = (formData != null && formData.containsKey("disableDefaultSuperadminAssignment") && (boolean) formData.get("disableDefaultSuperadminAssignment"));
        } catch (Throwable e) {
            // Ignore
        }
        System.out.println("userAccumulator: " + userAccumulator);
        System.out.println("groupAccumulator: " + groupAccumulator);
        // Script failures were swallowed above, so this check is where a node with no usable
        // source finally fails.
        if (groupAccumulator.size() == 0 && userAccumulator.size() == 0) {
            throw new RuntimeException(CommonUtils.strcat("No assignment found for ",
                    processModelLocalCache.getNodeName(ikonProcessId, Integer.parseInt(version), nodeId),
                    ". Cannot proceed with process execution"));
        }
        // Existing candidates are cleared before the new ones are added. Without this, a repeated
        // assignment would merge with the earlier candidates instead of replacing them.
        cleanExistingParticipants(delegateTask);
        delegateTask.addCandidateGroups(groupAccumulator);
        delegateTask.addCandidateUsers(userAccumulator);
    }

    /**
     * User and group ids are first copied into lists and deleted afterwards, so the candidate set
     * is not iterated while it is being changed.
     */
    private void cleanExistingParticipants(DelegateTask delegateTask) {
        Set<IdentityLink> identityLinks = delegateTask.getCandidates();
        List<String> users = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        for (IdentityLink identityLink: identityLinks) {
            // A link is checked for a group id and for a user id independently, and each id found
            // is queued for deletion.
            if (identityLink.getGroupId() != null) {
                groups.add(identityLink.getGroupId());
            }
            if (identityLink.getUserId() != null) {
                users.add(identityLink.getUserId());
            }
        }
        for (String group: groups) {
            delegateTask.deleteCandidateGroup(group);
        }
        for (String user: users) {
            delegateTask.deleteCandidateUser(user);
        }
    }
}
