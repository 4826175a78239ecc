/*
 * Lets a sequence flow condition pass only when its id equals the execution's transient
 * desiredTransition value.
 */
package com.tellario.processengine.eventhandler;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.stereotype.Component;

@Component
public class ConditionalFlowResolver {

    public boolean resolveTransition(DelegateExecution delegateExecution, String transitionId) {
        String desiredTransition = (String) delegateExecution.getTransientVariable("desiredTransition");
        // A missing desiredTransition is null here and throws.
        if (desiredTransition.equals(transitionId))
            return true;
        return false;
    }

}
