/*
 * Converts the sample expense model to BPMN XML and checks its element ids and the expressions
 * wired to links. It then checks that the parsed-Map input gives identical XML, and that the
 * engine accepts the XML as exactly one new process definition.
 */
package com.tellario.processengine;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellario.processengine.utils.ProcessJsonParser;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.activiti.engine.RepositoryService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class BpmnConverterTest extends IkonApplicationTest {

	@Autowired
	private BpmnConverter bpmnConverter;

	@Autowired
	private RepositoryService processEngineRepositoryService;

	@Test
	@SuppressWarnings("unchecked")
	void everyNodeTypeConvertsAndDeploys() throws Exception {
		// The model is read as raw JSON text from the expense sample folder.
		String processModel = new ProcessJsonParser().parseProcessFromFileStorage(Path.of(SAMPLE_PROCESS_PATH, "expense")).getProcessModel();
		// A fresh random id gives a definition key no earlier run deployed, which keeps the count
		// check at exactly 1.
		UUID processId = UUID.randomUUID();

		String bpmn = bpmnConverter.convertToBpmn(processId, processModel);

		// The process id gets a "P" prefix and node ids a "BPM" prefix. Link ids are passed,
		// prefixed, into the resolver expressions.
		assertThat(bpmn).contains("<process id=\"P" + processId + "\"", "<startEvent id=\"BPMstart\" name=\"Claim submitted\"",
				"<parallelGateway id=\"BPMfork\"", "<userTask id=\"BPMreview\"", "<receiveTask id=\"BPMreceipt\"",
				"<parallelGateway id=\"BPMjoin\"", "<exclusiveGateway id=\"BPMdecide\"", "<endEvent id=\"BPMpaid\"",
				"conditionalFlowResolver.resolveTransition(execution, 'BPMsubmit')",
				"exclusiveGatewayConditionResolver.resolveExclusiveGatewayCondition(execution, 'BPMlarge')");
		// Passing the model as a parsed map must produce exactly the same text as passing the JSON
		// string.
		assertThat(bpmnConverter.convertToBpmn(processId, new ObjectMapper().readValue(processModel, Map.class))).isEqualTo(bpmn);
		// Deploy throws if the engine rejects the XML, so reaching the count check proves it
		// parsed.
		processEngineRepositoryService.createDeployment().addString("converted.bpmn20.xml", bpmn).deploy();
		assertThat(processEngineRepositoryService.createProcessDefinitionQuery().processDefinitionKey("P" + processId).count()).isEqualTo(1);
	}
}
