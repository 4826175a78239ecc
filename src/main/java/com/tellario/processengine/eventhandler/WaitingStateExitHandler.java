/*
 * Runs when an execution leaves a waiting node. It drops the node's stored messages and stamps an
 * "Exit" time on the most recent clock entry, then saves the document. Unlike the join exit
 * handler, it does not hand the messages on. It creates neither subdocument, so
 * WaitingStateEntryHandler must have run for the same node first.
 */
package com.tellario.processengine.eventhandler;

import com.tellario.core.IkonApplication;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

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
public class WaitingStateExitHandler implements ExecutionListener {

    private static Log log = IkonApplication.getInstance().getLog();

    @SuppressWarnings("unchecked")
    @Override
    public void notify(DelegateExecution delegateExecution) {
        String nodeId = delegateExecution.getCurrentActivityId();
        Arrays.asList((Document[]) delegateExecution.getTransientVariable("messages"));
        ObjectId _id = (ObjectId) delegateExecution.getTransientVariable("_id");
        MongoCollection<Document> mongoCollection = (MongoCollection<Document>) delegateExecution.getTransientVariable("mongoCollection");
        Document processDocument = mongoCollection.find(Filters.eq("_id", _id)).first();
        Document currentMessages = processDocument.get("Current Messages", Document.class);
        // The node's messages are discarded; the transient messages read above are left unchanged.
        currentMessages.remove(nodeId);
        Document nodeClock = processDocument.get("Node Clock", Document.class);
        List<Document> clocks = nodeClock.get(nodeId, List.class);
        // The last clock entry belongs to the latest visit. With [{Entry t1, Exit t2}, {Entry
        // t3}], only the second entry gets Exit.
        Document clock = clocks.get(clocks.size() - 1);
        clock.put("Exit", new Date());
        mongoCollection.replaceOne(Filters.eq("_id", _id), processDocument);
    }
}
