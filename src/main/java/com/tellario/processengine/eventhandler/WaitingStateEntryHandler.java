/*
 * Runs when an execution enters a waiting node. The incoming transient messages are stored under
 * the node id in "Current Messages", replacing any earlier list there rather than appending to it
 * as the join handler does. A new clock document stamped with the entry time is appended to the
 * node's list in "Node Clock", so each visit to the node adds one entry. Both subdocuments are
 * created on first use, and the whole document is saved with replaceOne.
 */
package com.tellario.processengine.eventhandler;

import com.tellario.core.IkonApplication;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.apache.commons.logging.Log;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Component;

@Component
public class WaitingStateEntryHandler implements ExecutionListener {

    private static Log log = IkonApplication.getInstance().getLog();

    @SuppressWarnings("unchecked")
    @Override
    public void notify(DelegateExecution delegateExecution) {
        String nodeId = delegateExecution.getCurrentActivityId();
        List<Document> messages = Arrays.asList((Document[]) delegateExecution.getTransientVariable("messages"));
        ObjectId _id = (ObjectId) delegateExecution.getTransientVariable("_id");
        MongoCollection<Document> mongoCollection = (MongoCollection<Document>) delegateExecution.getTransientVariable("mongoCollection");
        Document processDocument = mongoCollection.find(Filters.eq("_id", _id)).first();
        Document currentMessages = processDocument.get("Current Messages", Document.class);
        if (currentMessages == null) {
            currentMessages = new Document();
            processDocument.put("Current Messages", currentMessages);
        }
        // Overwrites any list left under this node id instead of merging with it.
        currentMessages.put(nodeId, messages);
        Document nodeClock = processDocument.get("Node Clock", Document.class);
        if (nodeClock == null) {
            nodeClock = new Document();
            processDocument.put("Node Clock", nodeClock);
        }
        // The per-node clock list is created lazily and put into the document before the append,
        // so the new list is saved with it.
        List<Document> clocks = nodeClock.get(nodeId, List.class);
        if (clocks == null) {
            clocks = new ArrayList<>();
            nodeClock.put(nodeId, clocks);
        }
        Document clock = new Document();
        // java.util.Date is stored as a BSON date. WaitingStateExitHandler later adds the matching
        // Exit field to this entry.
        clock.put("Entry", new Date());
        clocks.add(clock);
        mongoCollection.replaceOne(Filters.eq("_id", _id), processDocument);
    }
}
