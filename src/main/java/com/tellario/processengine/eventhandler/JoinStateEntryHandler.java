/*
 * Runs when an execution enters a join node and collects the messages each arriving branch brings.
 * The transient "messages" array is added to the list stored under the node id in the instance
 * document's "Current Messages" subdocument, which is created if absent. The whole document is
 * read by _id, changed in memory and written back with replaceOne. JoinStateExitHandler later
 * removes this list.
 */
package com.tellario.processengine.eventhandler;

import com.tellario.core.IkonApplication;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.apache.commons.logging.Log;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Component;

@Component
public class JoinStateEntryHandler implements ExecutionListener {

    private static Log log = IkonApplication.getInstance().getLog();

    @SuppressWarnings("unchecked")
    @Override
    public void notify(DelegateExecution delegateExecution) {
        String nodeId = delegateExecution.getCurrentActivityId();
        // The transient value must be a Document array; the cast fails for any other type.
        List<Document> messages = Arrays.asList((Document[]) delegateExecution.getTransientVariable("messages"));
        ObjectId _id = (ObjectId) delegateExecution.getTransientVariable("_id");
        MongoCollection<Document> mongoCollection = (MongoCollection<Document>) delegateExecution.getTransientVariable("mongoCollection");
        Document processDocument = mongoCollection.find(Filters.eq("_id", _id)).first();
        Document currentMessages = processDocument.get("Current Messages", Document.class);
        if (currentMessages == null) {
            currentMessages = new Document();
            processDocument.put("Current Messages", currentMessages);
        }
        List<Document> finalMessages = new ArrayList<>();
        // New messages go first, followed by those already stored. Stored [m1] with incoming [m2]
        // becomes [m2, m1].
        finalMessages.addAll(messages);
        List<Document> existingMessages = currentMessages.get(nodeId, List.class);
        if (existingMessages != null) {
            finalMessages.addAll(existingMessages);
        }
        // The list replaces the node's entry inside the in-memory document, and the change is
        // persisted only by the replaceOne below.
        currentMessages.put(nodeId, finalMessages);
        mongoCollection.replaceOne(Filters.eq("_id", _id), processDocument);
    }
}
