/*
 * Checks the map of named values that buildImplcits hands to process scripts. That map holds the
 * process and instance ids, the existing instance data, the Mongo handles, and beans taken from
 * the running context. The test also checks how the two account ids decide currentAccountId and
 * whether a surrogate login helper is added. Each call is made through one helper that fixes every
 * argument except the two account ids and the existing data.
 */
package com.tellario.processengine;

import static org.assertj.core.api.Assertions.assertThat;

import com.tellario.client.IkonServiceClient;
import com.tellario.dataaccess.mcs.McsJdbcTemplate;
import com.tellario.dataaccess.mysql.IkonJdbcTemplate;
import com.tellario.platform.email.EmailSender;
import com.tellario.platform.scripting.CacheBasedScriptExecutor;
import com.tellario.platform.server.event.ProcessEventBuilder;
import com.tellario.platform.server.job.JobManagerClient;
import com.tellario.platform.server.util.SurrogateLoginUtil;
import com.tellario.processengine.remoteexecution.InstructionManager;
import com.tellario.processengine.remoteexecution.PlatformInstructionManager;
import com.tellario.processengine.remoteexecution.RemoteExecutionServiceManager;

import java.util.Map;
import java.util.UUID;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.apache.commons.logging.Log;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class ProcessScriptImplicitBuilderTest extends IkonApplicationTest {

	/**
	 * This is random for each run, so a match can only come from the value passed in.
	 */
	private static final UUID PROCESS_ACCOUNT_ID = UUID.randomUUID();

	@Autowired
	private ApplicationContext applicationContext;

	@Test
	void scriptsGetTheNamedValuesAndPlatformBeans() {
		// The instance id is read from this document's "Process Instance Id" field and exposed as
		// processInstanceId.
		Document existingData = new Document("Process Instance Id", "42");
		// A process account is given and no active account.
		Map<String, Object> implicits = buildImplicits(PROCESS_ACCOUNT_ID, null, existingData);

		// With no active account, currentAccountId takes the process account. platformUtil and
		// parallelTaskPool must be present as keys with null values.
		assertThat(implicits).containsEntry("processId", SAMPLE_PROCESS_ID).containsEntry("version", 1)
				.containsEntry("processInstanceId", "42").containsEntry("processAccountId", PROCESS_ACCOUNT_ID)
				.containsEntry("currentAccountId", PROCESS_ACCOUNT_ID).containsEntry("existingData", existingData)
				.containsEntry("mongoDatabase", MONGO_DATABASE).containsEntry("mongoCollection", MONGO_COLLECTION)
				.containsEntry("processEngineTaskService", applicationContext.getBean(TaskService.class))
				.containsEntry("remoteExecutionServiceManager", applicationContext.getBean(RemoteExecutionServiceManager.class))
				.containsEntry("cacheService", applicationContext.getBean("distributedCacheService"))
				.containsEntry("distributedLock", applicationContext.getBean("distributedLock"))
				.containsEntry("platformUtil", null).containsEntry("parallelTaskPool", null);
		// The login helper is built for the process account.
		assertThat(((SurrogateLoginUtil) implicits.get("surrogateLoginUtil")).getAccountId()).isEqualTo(PROCESS_ACCOUNT_ID);

		// Without a process account, currentAccountId falls back to the active account and no
		// login helper is added.
		UUID activeAccountId = UUID.randomUUID();
		assertThat(buildImplicits(null, activeAccountId, existingData))
				.containsEntry("currentAccountId", activeAccountId).doesNotContainKey("surrogateLoginUtil");
	}

	/**
	 * Apart from the three varied values, this passes fixed process id, version 1 and instance id
	 * "42", a fresh random UUID, three empty maps, and newly built JDBC templates, event builder
	 * and mail sender. Everything else is a context bean.
	 */
	private Map<String, Object> buildImplicits(UUID processAccountId, UUID activeAccountId, Document existingData) {
		return ProcessScriptImplicitBuilder.buildImplcits(SAMPLE_PROCESS_ID, 1, "42", processAccountId, UUID.randomUUID(), activeAccountId,
				existingData, new IkonJdbcTemplate(), new McsJdbcTemplate(), MONGO_DATABASE, MONGO_COLLECTION,
				applicationContext.getBean(CacheBasedScriptExecutor.class), applicationContext.getBean(TaskService.class),
				applicationContext.getBean(RuntimeService.class), applicationContext.getBean(RemoteExecutionServiceManager.class),
				applicationContext.getBean(InstructionManager.class), applicationContext.getBean(PlatformInstructionManager.class),
				applicationContext.getBean(IkonServiceClient.class), Map.of(), Map.of(), Map.of(),
				applicationContext.getBean(JobManagerClient.class), new ProcessEventBuilder(), new EmailSender(),
				applicationContext.getBean(Log.class));
	}
}
