package com.tellario.dataaccess;

import com.tellario.core.utils.CommonUtils;

/**
 * Stand-in for the platform's IdentityMapper. A process id becomes an engine key that is a valid
 * XML id and holds no ':', and maps back exactly; user and group ids carry their scope.
 */
public class IdentityMapper {

    private static final String PROCESS_PREFIX = "P";

    public static String mapIkonProcessIdToProcessEngineProcessId(String ikonProcessId) {
        return CommonUtils.strcat(PROCESS_PREFIX, ikonProcessId);
    }

    public static String mapProcessEngineProcessIdToIkonProcessId(String processEngineProcessId) {
        return processEngineProcessId.substring(PROCESS_PREFIX.length());
    }

    public static String mapIkonUserIdToProcessEngineUserId(String ikonUserId, String accountId) {
        return CommonUtils.strcat(ikonUserId, "@", accountId);
    }

    public static String mapIkonGroupIdToProcessEngineGroupId(String ikonGroupId, String scopeId) {
        return CommonUtils.strcat(ikonGroupId, "@", scopeId);
    }
}
