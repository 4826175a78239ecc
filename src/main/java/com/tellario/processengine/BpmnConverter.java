/*
 * Turns a diagram model, given as JSON text or as an already parsed map, into a BPMN XML process
 * document by filling XML templates from the classpath with ids and names. When the bean is
 * initialised, afterPropertiesSet reads eleven template files into bpmnFragmentMap. Conversions
 * only read that map, so they rely on initialisation having finished. Each node is rendered first,
 * with the template chosen by its nodeType, and then each edge, with a template chosen by its
 * source node's type. The joined fragments then become the body of the process template.
 */
package com.tellario.processengine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellario.core.utils.CommonUtils;
import com.tellario.dataaccess.IdentityMapper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class BpmnConverter implements InitializingBean {

	/**
	 * Added to every node and link id in the same way when rendering nodes, keying nodeMap and
	 * rendering link endpoints, so transition references keep matching node ids.
	 */
	private static final String BPMN_PREFIX = "BPM";

	/**
	 * Maps a template file name to its text; it is written only in afterPropertiesSet and only
	 * read by the conversion methods.
	 */
	private Map<String, String> bpmnFragmentMap = new HashMap<>();

	/**
	 * Converts the json-based BPMN model into pure BPMN structure.
	 */
	public String convertToBpmn(UUID processId, String processDiagramModelJson) throws Exception {
		// A fresh ObjectMapper parses the JSON into untyped maps and lists; malformed JSON throws
		// here before any XML is built.
		@SuppressWarnings("unchecked")
		Map<String, Object> processModel = new ObjectMapper().readValue(processDiagramModelJson, Map.class);

		return convertToBpmn(processId, processModel);
	}

	/**
	 * Converts the BPMN model (map) into pure BPMN structure.
	 */
	@SuppressWarnings("unchecked")
	public String convertToBpmn(UUID processId, Map<String, Object> processModel) throws Exception {

		StringBuffer processModelBpmn = new StringBuffer();

		// The model must hold "nodes" and "edges" lists whose items each carry a "data" map; a
		// missing key gives null and the loop throws NullPointerException.
		List<Map<String, Object>> nodeDataList = (List<Map<String, Object>>) processModel.get("nodes");

		// Keyed by the prefixed node id so each edge can find its source node's type; a duplicate
		// nodeId overwrites the entry, yet both nodes are still rendered.
		Map<String, Map<String, Object>> nodeMap = new HashMap<>();

		for (Map<String, Object> nodeItem : nodeDataList) {
			Map<String, Object> nodeData = (Map<String, Object>) nodeItem.get("data");

			// nodeType and nodeId are required because toString on null throws; nodeName may be
			// null.
			processModelBpmn.append(
					getNodeObjectXmlString(nodeData.get("nodeType").toString(), CommonUtils.strcat(BPMN_PREFIX, nodeData.get("nodeId").toString()), nodeData.get("nodeName")));

			nodeMap.put(CommonUtils.strcat(BPMN_PREFIX, nodeData.get("nodeId").toString()), nodeData);
		}

		List<Map<String, Object>> linkDataList = (List<Map<String, Object>>) processModel.get("edges");

		for (Map<String, Object> linkItem : linkDataList) {
			Map<String, Object> linkData = (Map<String, Object>) linkItem.get("data");

			// Link and endpoint ids come from edgeAdditionalInfo, not from the edge's data map
			// itself.
			Map<String, Object> edgeInfo = (Map<String, Object>) linkData.get("edgeAdditionalInfo");

			processModelBpmn.append(getLinkObjectXmlString(nodeMap.get(CommonUtils.strcat(BPMN_PREFIX, edgeInfo.get("sourceNodeId"))).get("nodeType").toString(),
					CommonUtils.strcat(BPMN_PREFIX, edgeInfo.get("linkId").toString()), CommonUtils.strcat(BPMN_PREFIX, edgeInfo.get("sourceNodeId").toString()),
					CommonUtils.strcat(BPMN_PREFIX, edgeInfo.get("targetNodeId").toString())));
		}

		Map<String, String> processBody = new HashMap<>();
		// The process id is replaced by the id returned from IdentityMapper before it goes into
		// the template.
		processBody.put("process.id", IdentityMapper.mapIkonProcessIdToProcessEngineProcessId(processId.toString()));
		// The body is inserted unescaped because it is already XML built from escaped values.
		processBody.put("process.body", processModelBpmn.toString());

		return new StringSubstitutor(processBody).replace(bpmnFragmentMap.get("process.fragment.xml"));
	}

	/**
	 * Returns the xml string for the "Node" type of the BPMN model.
	 */
	private String getNodeObjectXmlString(String nodeType, String nodeId, Object nodeName) {
		Map<String, String> substitutions = new HashMap<>();
		// Values are escaped with escapeXml10 before substitution, so the name "A & B" is written
		// as "A &amp; B".
		substitutions.put("node.id", StringEscapeUtils.escapeXml10(nodeId));

		// With no name, node.name is undefined and StringSubstitutor leaves any ${node.name}
		// placeholder as literal text.
		if (nodeName != null) {
			substitutions.put("node.name", StringEscapeUtils.escapeXml10(nodeName.toString()));
		}

		// Matching is case-sensitive, so "start" matches no case.
		switch (nodeType) {
		case "Start":
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("start.fragment.xml"));
		case "Task":
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("task.fragment.xml"));
		case "Wait":
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("wait.fragment.xml"));
		case "XOR":
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("xor.fragment.xml"));
		case "Fork":
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("fork.fragment.xml"));
		case "Join":
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("join.fragment.xml"));
		case "End":
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("end.fragment.xml"));
		default:
			return null;
		}
	}

	/**
	 * Returns the xml string for the "Link" type of the BPMN model.
	 */
	private String getLinkObjectXmlString(String fromNodeType, String linkId, String sourceId, String targetId) {
		Map<String, String> substitutions = new HashMap<>();
		substitutions.put("transition.id", StringEscapeUtils.escapeXml10(linkId));
		substitutions.put("from.node.id", StringEscapeUtils.escapeXml10(sourceId));
		substitutions.put("to.node.id", StringEscapeUtils.escapeXml10(targetId));

		// Wait, Task and Start sources use the conditional template and XOR uses its own; Fork,
		// Join, End and any other type fall through to the general template.
		if (fromNodeType.equals("Wait") || fromNodeType.equals("Task")
				|| fromNodeType.equals("Start")) {
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("conditional.transition.fragment.xml"));
		} else if (fromNodeType.equals("XOR")) {
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("xor.transition.fragment.xml"));
		} else {
			return new StringSubstitutor(substitutions).replace(bpmnFragmentMap.get("general.transition.fragment.xml"));
		}
	}

	/**
	 * Loads the BPMN Fragments during the initialization and stores them as a map.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls this once after the bean's properties are set; a missing template file
		// throws and fails bean creation.
		loadBpmnFragment("conditional.transition.fragment.xml");
		loadBpmnFragment("end.fragment.xml");
		loadBpmnFragment("fork.fragment.xml");
		loadBpmnFragment("general.transition.fragment.xml");
		loadBpmnFragment("join.fragment.xml");
		loadBpmnFragment("process.fragment.xml");
		loadBpmnFragment("start.fragment.xml");
		loadBpmnFragment("task.fragment.xml");
		loadBpmnFragment("wait.fragment.xml");
		loadBpmnFragment("xor.fragment.xml");
		loadBpmnFragment("xor.transition.fragment.xml");
	}

	private void loadBpmnFragment(String name) throws Exception {
		// Templates are read as UTF-8 from the bpmnfragments folder, and try-with-resources closes
		// the stream even when reading fails.
		try (InputStream fragmentStream = new ClassPathResource("bpmnfragments/" + name).getInputStream()) {
			String fragment = IOUtils.toString(fragmentStream, "UTF-8");

			bpmnFragmentMap.put(name, fragment);
		}
	}
}
