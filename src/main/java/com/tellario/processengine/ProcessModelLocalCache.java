/*
 * Reads every process folder under the given path once, at construction, and splits each process
 * model into three sections kept per process key: node data by prefixed node id, edge info by
 * prefixed link id, and script metadata by plain script id. Every getter goes through find, which
 * rebuilds the key as "processId:version" and returns null for an unknown process, version or id.
 * The folder keys must therefore use that same form. Nothing is added or removed after the
 * constructor returns.
 */
package com.tellario.processengine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellario.core.utils.CommonUtils;
import com.tellario.processengine.utils.ProcessDirectoryFinder;
import com.tellario.processengine.utils.ProcessJsonParser;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Holds the process models found under the bpmn path, by process id and version, and answers for
 * nodes and links by the ids the engine sees (BpmnConverter's "BPM" prefix) and for scripts by id.
 */
public class ProcessModelLocalCache {

	/**
	 * For example, model node "review" is stored under "BPMreview" and model link "large" under
	 * "BPMlarge", while script ids are kept exactly as given.
	 */
	private static final String BPMN_PREFIX = "BPM";

	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Maps process key to prefixed node id to that node's whole "data" object, which getNodeName
	 * and getAssignment read fields from.
	 */
	private final Map<String, Map<String, Map<String, Object>>> nodes = new HashMap<>();

	/**
	 * Has the same shape as nodes, but holds each edge's nested "edgeAdditionalInfo" object rather
	 * than its whole data, so conditionId and transitionJob must sit inside that object.
	 */
	private final Map<String, Map<String, Map<String, Object>>> links = new HashMap<>();

	private final Map<String, Map<String, Map<String, Object>>> scripts = new HashMap<>();

	public ProcessModelLocalCache(String bpmnPath, Log log) {
		// The keys of this map become the section keys, so a folder key not in the
		// "processId:version" form still loads but can never be found by the getters.
		Map<String, ProcessJsonParser.ProcessData> processes = new ProcessDirectoryFinder().findAllProcessDataFromDirectory(bpmnPath);
		processes.forEach((processKey, processData) -> {
			try {
				loadProcess(processKey, processData);
			} catch (Exception e) {
				// Any parse or shape error aborts the whole constructor, including a missing
				// "nodes" or "edges" list or a node without "data", so a cache is never handed out
				// with a process silently left out.
				throw new IllegalStateException(CommonUtils.strcat("Cannot load process model ", processKey), e);
			}
			// Logged only after loadProcess returned without throwing.
			log.info(CommonUtils.strcat("Loaded process model ", processData.getProcessName(), " ", processKey));
		});
	}

	@SuppressWarnings("unchecked")
	private void loadProcess(String processKey, ProcessJsonParser.ProcessData processData) throws Exception {
		// The model is parsed untyped, so nested objects arrive as maps and arrays as lists, which
		// the casts below rely on.
		Map<String, Object> processModel = objectMapper.readValue(processData.getProcessModel(), Map.class);
		Map<String, Map<String, Object>> processNodes = new HashMap<>();
		for (Map<String, Object> nodeItem : (List<Map<String, Object>>) processModel.get("nodes")) {
			Map<String, Object> nodeData = (Map<String, Object>) nodeItem.get("data");
			// A repeated node id overwrites the earlier node with no error.
			processNodes.put(CommonUtils.strcat(BPMN_PREFIX, nodeData.get("nodeId")), nodeData);
		}
		Map<String, Map<String, Object>> processLinks = new HashMap<>();
		for (Map<String, Object> linkItem : (List<Map<String, Object>>) processModel.get("edges")) {
			// Both "data" and its "edgeAdditionalInfo" must be present, or the cast chain throws
			// and the load fails.
			Map<String, Object> edgeInfo = (Map<String, Object>) ((Map<String, Object>) linkItem.get("data")).get("edgeAdditionalInfo");
			processLinks.put(CommonUtils.strcat(BPMN_PREFIX, edgeInfo.get("linkId")), edgeInfo);
		}
		Map<String, Map<String, Object>> processScripts = new HashMap<>();
		// Scripts metadata is optional. Without it the section is an empty map, and every script
		// lookup for this process gives null.
		if (processData.getProcessScriptsMetadataNode() != null) {
			for (Map<String, Object> script : (List<Map<String, Object>>) objectMapper.readValue(processData.getProcessScriptsMetadataNode(), List.class)) {
				// Replaces the stored text with a LocalDateTime, so callers get a date-time
				// object. The text must be in ISO local date-time form, and a missing value throws
				// and fails the whole load.
				script.put("updatedOn", LocalDateTime.parse(script.get("updatedOn").toString()));
				processScripts.put(script.get("scriptId").toString(), script);
			}
		}
		// The sections are stored only after all three parsed, so a process that fails partway
		// leaves nothing behind.
		nodes.put(processKey, processNodes);
		links.put(processKey, processLinks);
		scripts.put(processKey, processScripts);
	}

	public String getNodeName(String processId, int version, String nodeId) {
		Map<String, Object> node = find(nodes, processId, version, nodeId);
		return node == null ? null : (String) node.get("nodeName");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getAssignment(String processId, int version, String nodeId) {
		// A node that exists but has no "assignment" entry gives null, the same as an unknown
		// node.
		Map<String, Object> node = find(nodes, processId, version, nodeId);
		return node == null ? null : (Map<String, Object>) node.get("assignment");
	}

	public String getLinkCondition(String processId, int version, String linkId) {
		Map<String, Object> link = find(links, processId, version, linkId);
		return link == null ? null : (String) link.get("conditionId");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getTransitionJob(String processId, int version, String linkId) {
		Map<String, Object> link = find(links, processId, version, linkId);
		return link == null ? null : (Map<String, Object>) link.get("transitionJob");
	}

	public Map<String, Object> getScriptObjectById(String processId, int version, String scriptId) {
		return find(scripts, processId, version, scriptId);
	}

	/**
	 * For example, ("2f0c…", 1, "BPMreview") looks in section key "2f0c…:1". An absent process or
	 * version falls back to an empty map, so the result is null rather than an exception.
	 */
	private Map<String, Object> find(Map<String, Map<String, Map<String, Object>>> section, String processId, int version, String id) {
		return section.getOrDefault(CommonUtils.strcat(processId, ":", version), Map.of()).get(id);
	}
}
