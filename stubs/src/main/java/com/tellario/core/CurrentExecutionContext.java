package com.tellario.core;

import java.util.UUID;

/**
 * Stand-in for the platform's CurrentExecutionContext: the active account and software of the
 * current thread, as the host sets them.
 */
public class CurrentExecutionContext {

    private static final ThreadLocal<UUID> ACTIVE_ACCOUNT_ID = new ThreadLocal<>();
    private static final ThreadLocal<UUID> CURRENT_SOFTWARE_ID = new ThreadLocal<>();

    public static void set(UUID activeAccountId, UUID currentSoftwareId) {
        ACTIVE_ACCOUNT_ID.set(activeAccountId);
        CURRENT_SOFTWARE_ID.set(currentSoftwareId);
    }

    public static UUID activeAccountId() {
        return ACTIVE_ACCOUNT_ID.get();
    }

    public static UUID currentSoftwareId() {
        return CURRENT_SOFTWARE_ID.get();
    }
}
