/*
 * Builds the map of named objects given to process scripts. Each entry is either a passed-in
 * argument or a bean fetched from the IkonApplication context. Every call returns a new HashMap.
 */
package com.tellario.processengine;

import com.tellario.client.IkonServiceClient;
import com.tellario.core.IkonApplication;
import com.tellario.dataaccess.mcs.McsJdbcTemplate;
import com.tellario.dataaccess.mysql.IkonJdbcTemplate;
import com.tellario.dataaccess.redis.RedisTemplateAccessor;
import com.tellario.platform.email.EmailSender;
import com.tellario.platform.scripting.CacheBasedScriptExecutor;
import com.tellario.platform.server.event.ProcessEventBuilder;
import com.tellario.platform.server.job.JobManagerClient;
import com.tellario.platform.server.util.SurrogateLoginUtil;
import com.tellario.processengine.remoteexecution.InstructionManager;
import com.tellario.processengine.remoteexecution.PlatformInstructionManager;
import com.tellario.processengine.remoteexecution.RemoteExecutionServiceManager;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.apache.commons.logging.Log;
import org.bson.Document;

public class ProcessScriptImplicitBuilder {

	/**
	 * The map keys are the names scripts receive, and some differ from the parameter names:
	 * activeAccountId becomes currentAccountId and existingProcessDocument becomes existingData.
	 */
	public static Map<String, Object> buildImplcits(String processId, int version, String processInstanceId, UUID processAccountId, UUID processSoftwareId, UUID activeAccountId,
			Document existingProcessDocument, IkonJdbcTemplate ikonJdbcTemplate, McsJdbcTemplate mcsJdbcTemplate, MongoDatabase mongoDatabase, MongoCollection mongoCollection,
			CacheBasedScriptExecutor cacheBasedScriptExecutor, TaskService processEngineTaskService, RuntimeService processEngineRuntimeService,
			RemoteExecutionServiceManager remoteExecutionServiceManager, InstructionManager instructionManager, PlatformInstructionManager platformInstructionManager,
			IkonServiceClient ikonServiceClient, Map nodeMap, Map linkMap, Map scriptNameMap, JobManagerClient jobManagerClient, ProcessEventBuilder processEventBuilder,
			EmailSender emailSender, Log log) {

		Map<String, Object> implicits = new HashMap<>();

		// Get the redis from the core layer
		RedisTemplateAccessor redisTemplateAccessor = (RedisTemplateAccessor) IkonApplication.getInstance().getBean("redisTemplateAccessor");
		redisTemplateAccessor.getRootStringRedisTemplate();

		implicits.put("processId", processId);
		implicits.put("version", version);
		implicits.put("processInstanceId", processInstanceId);
		implicits.put("processAccountId", processAccountId);
		implicits.put("processSoftwareId", processSoftwareId);
		// If no active account is given, the process account is used instead, so currentAccountId
		// is null only when both ids are null.
		if (activeAccountId == null) {
			activeAccountId = processAccountId;
		}
		implicits.put("currentAccountId", activeAccountId);
		implicits.put("existingData", existingProcessDocument);
		implicits.put("ikonJdbcTemplate", ikonJdbcTemplate);
		implicits.put("mcsJdbcTemplate", mcsJdbcTemplate);
		implicits.put("mongoDatabase", mongoDatabase);
		implicits.put("mongoCollection", mongoCollection);
		implicits.put("cacheBasedScriptExecutor", cacheBasedScriptExecutor);
		implicits.put("processEngineTaskService", processEngineTaskService);
		implicits.put("processEngineRuntimeService", processEngineRuntimeService);
		implicits.put("remoteExecutionServiceManager", remoteExecutionServiceManager);
		implicits.put("instructionManager", instructionManager);
		implicits.put("platformInstructionManager", platformInstructionManager);
		implicits.put("ikonServiceClient", ikonServiceClient);
		implicits.put("nodeMap", nodeMap);
		implicits.put("linkMap", linkMap);
		implicits.put("scriptNameMap", scriptNameMap);
		implicits.put("jobManagerClient", jobManagerClient);
		implicits.put("processEventBuilder", processEventBuilder);
		implicits.put("emailSender", emailSender);
		implicits.put("log", log);
		// This lookup is unguarded, so anything it throws leaves the method, while the
		// platformUtil and parallelTaskPool lookups below fall back to null.
		implicits.put("cacheService", IkonApplication.getInstance().getBean("distributedCacheService"));

		try {
			implicits.put("platformUtil", IkonApplication.getInstance().getBean("platformUtil"));
		} catch (Throwable t) {
			implicits.put("platformUtil", null);
		}

		try {
			implicits.put("parallelTaskPool", IkonApplication.getInstance().getBean("parallelTaskPool"));
		} catch (Throwable t) {
			implicits.put("parallelTaskPool", null);
		}

		// Without a process account this key is absent rather than mapped to null, so containsKey
		// differs from the platformUtil case even though get returns null for both.
		if (processAccountId != null) {
			implicits.put("surrogateLoginUtil", new SurrogateLoginUtil(processAccountId));
		}

		// Like the cache service lookup, this one is unguarded.
		implicits.put("distributedLock", IkonApplication.getInstance().getBean("distributedLock"));
		return implicits;
	}
}
