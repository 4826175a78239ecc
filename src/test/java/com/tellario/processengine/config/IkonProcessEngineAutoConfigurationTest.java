/*
 * Checks what the autoconfiguration gives the host: the Activiti engine and its three services
 * under fixed bean names, a loaded process model cache, properties bound from the test settings,
 * and the sample process deployed into the engine's tables at startup.
 */
package com.tellario.processengine.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.tellario.processengine.IkonApplicationTest;
import com.tellario.processengine.ProcessEngineProperties;
import com.tellario.processengine.ProcessModelLocalCache;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class IkonProcessEngineAutoConfigurationTest extends IkonApplicationTest {

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Test
	void hostGetsTheEngineTheCacheAndTheDeployedProcesses() {
		// Beans are looked up by name, so renaming any of them fails this test.
		assertThat(applicationContext.getBean("processEngine")).isInstanceOf(ProcessEngine.class);
		assertThat(applicationContext.getBean("processEngineRepositoryService")).isInstanceOf(RepositoryService.class);
		assertThat(applicationContext.getBean("processEngineRuntimeService")).isInstanceOf(RuntimeService.class);
		assertThat(applicationContext.getBean("processEngineTaskService")).isInstanceOf(TaskService.class);
		// A real node name coming back shows that the cache bean read the sample folder.
		assertThat(applicationContext.getBean(ProcessModelLocalCache.class)
				.getNodeName(SAMPLE_PROCESS_ID, 1, "BPMstart")).isEqualTo("Claim submitted");
		ProcessEngineProperties properties = applicationContext.getBean("processEngineProperties", ProcessEngineProperties.class);
		assertThat(properties.getBpmn().isEnabled()).isTrue();
		assertThat(properties.getBpmn().getPath()).isEqualTo(SAMPLE_PROCESS_PATH);
		// This reads the engine's process definition table directly. The sample was deployed at
		// startup under key "P" plus its process id.
		assertThat(jdbcTemplate.queryForList("select KEY_ from ACT_RE_PROCDEF", String.class))
				.contains("P" + SAMPLE_PROCESS_ID);
	}
}
