/*
 * Runs when an execution leaves a join node. It removes the message list that
 * JoinStateEntryHandler accumulated under the node id in "Current Messages". It then hands that
 * list back to the engine as the transient "messages" array for the next step, and saves the
 * document without the entry.
 */
package com.tellario.processengine.eventhandler;

import com.tellario.core.IkonApplication;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.Arrays;
import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.apache.commons.logging.Log;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Component;

@Component
public class JoinStateExitHandler implements ExecutionListener {

    private static Log log = IkonApplication.getInstance().getLog();

    @SuppressWarnings("unchecked")
    @Override
    public void notify(DelegateExecution delegateExecution) {
        String nodeId = delegateExecution.getCurrentActivityId();
        // The cast fails with ClassCastException if the transient value is not a Document array.
        Arrays.asList((Document[]) delegateExecution.getTransientVariable("messages"));
        ObjectId _id = (ObjectId) delegateExecution.getTransientVariable("_id");
        MongoCollection<Document> mongoCollection = (MongoCollection<Document>) delegateExecution.getTransientVariable("mongoCollection");
        Document processDocument = mongoCollection.find(Filters.eq("_id", _id)).first();
        Document currentMessages = processDocument.get("Current Messages", Document.class);
        if (currentMessages == null) {
            currentMessages = new Document();
            processDocument.put("Current Messages", currentMessages);
        }
        // remove both returns the stored list and drops the node's key, so the messages are
        // consumed once. The dropped key reaches the database only through replaceOne.
        List<Document> existingMessages = (List<Document>) currentMessages.remove(nodeId);
        // A correctly sized array is passed so toArray fills and returns it, giving the Document[]
        // type the next handler casts to.
        Document[] array = new Document[existingMessages.size()];
        delegateExecution.setTransientVariable("messages", existingMessages.toArray(array));
        mongoCollection.replaceOne(Filters.eq("_id", _id), processDocument);
    }
}
