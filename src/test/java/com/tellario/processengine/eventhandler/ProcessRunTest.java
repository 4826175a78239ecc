/*
 * Runs the sample processes through the Activiti engine and checks what the event handlers write.
 * Each start, trigger and task completion passes transient variables (the Mongo collection, a
 * document _id, messages, the desired transition, accounts and form data) that the handlers read.
 * The results are checked in the instance's Mongo document: node clocks, per-node message queues
 * and submitted jobs. The engine's task identity links give the resolved candidates. Every run
 * inserts its own empty document under a new ObjectId, so runs share only the groups added once
 * before all tests.
 */
package com.tellario.processengine.eventhandler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mongodb.client.model.Filters;
import com.tellario.appaccessmanagement.projection.GroupBasicView;
import com.tellario.appaccessmanagement.service.IkonGroupService;
import com.tellario.core.CurrentExecutionContext;
import com.tellario.platform.server.job.JobManagerClient;
import com.tellario.processengine.IkonApplicationTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.task.Task;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProcessRunTest extends IkonApplicationTest {

    private static final UUID ACCOUNT_ID = UUID.randomUUID();
    private static final UUID SOFTWARE_ID = UUID.randomUUID();
    /**
     * This id is fixed, unlike the random ones, so that it can match the group id the sample
     * models refer to.
     */
    private static final UUID STATIC_GROUP_ID = UUID.fromString("5d9c1f3e-2b7a-4c8e-9f10-6a4b3c2d1e0f");
    private static final UUID SALES_GROUP_ID = UUID.randomUUID();
    private static final UUID AUDITORS_GROUP_ID = UUID.randomUUID();
    private static final UUID INVITER_ACCOUNT_ID = UUID.randomUUID();
    /**
     * The assignment sample's definition key: "P" plus its process id.
     */
    private static final String ASSIGNMENT_PROCESS_KEY = "P7b1e5c2a-4d3f-4a9b-8c6e-0f2d1a3b5c7e";

    @Autowired
    private RuntimeService processEngineRuntimeService;

    @Autowired
    private TaskService processEngineTaskService;

    @Autowired
    private IkonGroupService ikonGroupService;

    @Autowired
    private JobManagerClient jobManagerClient;

    @BeforeAll
    void addGroups() {
        // Two static groups and one non-static group owned by ACCOUNT_ID, all in the same
        // software. The lookups can find a static group by id or name, but find a non-static group
        // only by its owning account and name.
        ikonGroupService.addGroup(new GroupBasicView(STATIC_GROUP_ID, "Claims office", SOFTWARE_ID, null, true));
        ikonGroupService.addGroup(new GroupBasicView(AUDITORS_GROUP_ID, "Auditors", SOFTWARE_ID, null, true));
        ikonGroupService.addGroup(new GroupBasicView(SALES_GROUP_ID, "Sales reviewers", SOFTWARE_ID, ACCOUNT_ID, false));
    }

    @Test
    void runPassesEveryNodeThroughTheHandlers() {
        // The execution context for this thread must be set before the engine runs any handler.
        CurrentExecutionContext.set(ACCOUNT_ID, SOFTWARE_ID);
        ObjectId _id = new ObjectId();
        // The document starts empty; the handlers fill it in as the run moves on.
        MONGO_COLLECTION.insertOne(new Document("_id", _id));

        // The run starts by taking link "BPMsubmit" and carries one message, which the handlers
        // queue at the next waiting node.
        String processInstanceId = processEngineRuntimeService.createProcessInstanceBuilder()
                .processDefinitionKey("P" + SAMPLE_PROCESS_ID)
                .transientVariables(transientVariables(_id, "BPMsubmit", new Document("text", "claim"))).start().getId();

        // singleResult expects exactly one task. After the fork, review is the only user task,
        // because the receipt node is a receive task.
        Task review = processEngineTaskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
        // Each candidate is a user name or group id followed by "@" and the account or software id
        // that scopes it.
        assertThat(candidates(review)).containsExactlyInAnyOrder("user alice@" + ACCOUNT_ID, "user bob@" + ACCOUNT_ID,
                        "user carol@" + ACCOUNT_ID, "group " + STATIC_GROUP_ID + "@" + ACCOUNT_ID,
                        "group " + SALES_GROUP_ID + "@" + ACCOUNT_ID);
        // The "taskVariables" map ends up as the review task's local variables.
        assertThat(processEngineTaskService.getVariablesLocal(review.getId())).isEqualTo(Map.of("priority", "high"));
        // "Node Clock" maps a node id to a list of entries. Arrival writes Entry, and Exit is
        // written only when the node is left.
        Document clock = document(_id).get("Node Clock", Document.class).getList("BPMreceipt", Document.class).get(0);
        assertThat(clock).containsKey("Entry").doesNotContainKey("Exit");
        // The start message is queued under the waiting receive node.
        assertThat(document(_id).get("Current Messages", Document.class).getList("BPMreceipt", Document.class))
                .containsExactly(new Document("text", "claim"));

        // Triggering the receive node completes its clock entry and drops that node's message
        // queue.
        processEngineRuntimeService.trigger(execution(processInstanceId, "BPMreceipt"), null,
                transientVariables(_id, "BPMreceived", new Document("text", "receipt")));
        clock = document(_id).get("Node Clock", Document.class).getList("BPMreceipt", Document.class).get(0);
        assertThat(clock).containsKeys("Entry", "Exit");
        assertThat(document(_id).get("Current Messages", Document.class)).doesNotContainKey("BPMreceipt");

        // Completing review lets both branches reach the join. The settle node's queue then holds
        // both messages, with "approved" ahead of "receipt".
        processEngineTaskService.complete(review.getId(), null, transientVariables(_id, "BPMreviewed", new Document("text", "approved")));
        assertThat(document(_id).get("Current Messages", Document.class).getList("BPMsettle", Document.class))
                .containsExactly(new Document("text", "approved"), new Document("text", "receipt"));

        processEngineRuntimeService.trigger(execution(processInstanceId, "BPMsettle"), null,
                transientVariables(_id, "BPMsettled", new Document("text", "settled")));
        // The instance has finished once settle is triggered.
        assertThat(processEngineRuntimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).count()).isZero();
        List<Document> jobs = document(_id).getList("Jobs", Document.class);
        // Jobs are recorded in the order their links fire. "BPMlarge" fires because the form
        // amount, 250, passes the "isLarge" script's check amount > 100.
        assertThat(jobs).extracting(job -> job.get("transition")).containsExactly("BPMmerged", "BPMlarge");
        // Each recorded jobId must resolve to a job submitted through the job client, with the job
        // name taken from its link.
        assertThat(jobs.stream().map(job -> jobManagerClient.getSubmittedJobs().get(job.getString("jobId")).get("jobName")))
                .containsExactly("notifyFinance", "payClaim");
        // The payClaim job carries the instance id and account so it can act on this run.
        assertThat(jobManagerClient.getSubmittedJobs().get(jobs.get(1).getString("jobId")))
                .containsEntry("processInstanceId", processInstanceId).containsEntry("accountId", ACCOUNT_ID);
    }

    @Test
    void taskWithoutAssignmentOrWithNobodyStopsTheRun() {
        // A human task with no assignment, or one whose assignment resolves to no one, throws out
        // of the start call itself.
        assertThatThrownBy(() -> startAssignmentProcess("BPMtoNoAssignment", false))
                .hasMessageContaining("No assignment found for next human task Task without assignment");
        assertThatThrownBy(() -> startAssignmentProcess("BPMtoNobody", false))
                .hasMessageContaining("No assignment found for Task for nobody. Cannot proceed");
        // Neither failed start leaves an instance behind.
        assertThat(processEngineRuntimeService.createProcessInstanceQuery().processDefinitionKey(ASSIGNMENT_PROCESS_KEY).count()).isZero();
    }

    @Test
    void sharedInstancesScopeGroupsBySoftwareAndOthersByAccountOrInviter() {
        // In a shared instance, both groups are scoped by software id. Otherwise the static group
        // is scoped by ACCOUNT_ID and Auditors by the inviterAccountId from the form data.
        assertThat(candidates(startAssignmentProcess("BPMtoScoped", true))).containsExactlyInAnyOrder(
                "group " + STATIC_GROUP_ID + "@" + SOFTWARE_ID, "group " + AUDITORS_GROUP_ID + "@" + SOFTWARE_ID);
        assertThat(candidates(startAssignmentProcess("BPMtoScoped", false))).containsExactlyInAnyOrder(
                "group " + STATIC_GROUP_ID + "@" + ACCOUNT_ID, "group " + AUDITORS_GROUP_ID + "@" + INVITER_ACCOUNT_ID);
    }

    /**
     * Starts the assignment sample along the given link and returns its single open task.
     * Activiti's singleResult gives null when there is none and throws when there are several.
     */
    private Task startAssignmentProcess(String desiredTransition, boolean sharedProcessInstance) {
        ObjectId _id = new ObjectId();
        MONGO_COLLECTION.insertOne(new Document("_id", _id));
        Map<String, Object> variables = transientVariables(_id, desiredTransition);
        // Set after the defaults so it overrides the false that transientVariables puts in.
        variables.put("isSharedProcessInstance", sharedProcessInstance);
        String processInstanceId = processEngineRuntimeService.createProcessInstanceBuilder().processDefinitionKey(ASSIGNMENT_PROCESS_KEY)
                .transientVariables(variables).start().getId();
        return processEngineTaskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
    }

    private List<String> candidates(Task task) {
        // An identity link that has a user id is shown as a user; every other link is shown as a
        // group.
        return processEngineTaskService.getIdentityLinksForTask(task.getId()).stream()
                .map(link -> link.getUserId() != null ? "user " + link.getUserId() : "group " + link.getGroupId()).toList();
    }

    /**
     * Builds the full set of transient variables the handlers read on every engine call. They are
     * not stored with the instance, so each start, trigger and completion must pass them again.
     * The messages varargs becomes an empty array when none are given.
     */
    private Map<String, Object> transientVariables(ObjectId _id, String desiredTransition, Document... messages) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("mongoCollection", MONGO_COLLECTION);
        variables.put("_id", _id);
        variables.put("messages", messages);
        variables.put("desiredTransition", desiredTransition);
        variables.put("ticket", "ticket-1");
        variables.put("accountId", ACCOUNT_ID);
        variables.put("activeAccountId", ACCOUNT_ID);
        variables.put("softwareId", SOFTWARE_ID);
        variables.put("isSharedProcessInstance", false);
        variables.put("currentParticipant", new Document("Action", "submit").append("Actor", "alice"));
        variables.put("formData", Map.of("amount", 250, "department", "Sales", "inviterAccountId", INVITER_ACCOUNT_ID));
        variables.put("taskVariables", Map.of("priority", "high"));
        return variables;
    }

    /**
     * Finds the one execution waiting at the given activity, which is what trigger needs.
     */
    private String execution(String processInstanceId, String activityId) {
        return processEngineRuntimeService.createExecutionQuery().processInstanceId(processInstanceId)
                .activityId(activityId).singleResult().getId();
    }

    /**
     * The document is read again on each call, since handlers change it between steps.
     */
    private Document document(ObjectId _id) {
        return MONGO_COLLECTION.find(Filters.eq("_id", _id)).first();
    }
}
