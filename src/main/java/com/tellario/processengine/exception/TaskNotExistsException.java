package com.tellario.processengine.exception;

/**
 * Exception to retrieve when the task is already completed by another user
 * */
public class TaskNotExistsException extends RuntimeException {
    /**
     * The message is fixed; this is unchecked, so callers need not declare it.
     */
    public TaskNotExistsException() {
        super("Task does not exist, probably because another user has completed the same task. " +
                "Please refresh context.");
    }
}
