/*
 * Checks the cache bean built from the sample folder: lookups succeed only with the engine's
 * prefixed ids and the right version, and anything not held comes back as null rather than an
 * error.
 */
package com.tellario.processengine;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ProcessModelLocalCacheTest extends IkonApplicationTest {

	@Autowired
	private ProcessModelLocalCache processModelLocalCache;

	@Test
	void answersForTheIdsTheEngineSees() {
		// "BPMreview" is the prefixed form of the model's review node id.
		assertThat(processModelLocalCache.getNodeName(SAMPLE_PROCESS_ID, 1, "BPMreview")).isEqualTo("Review claim");
		assertThat(processModelLocalCache.getAssignment(SAMPLE_PROCESS_ID, 1, "BPMreview"))
				.containsEntry("participants", List.of("submit"))
				.containsEntry("groupAssignmentScript", "reviewerGroups");
		assertThat(processModelLocalCache.getLinkCondition(SAMPLE_PROCESS_ID, 1, "BPMlarge")).isEqualTo("isLarge");
		assertThat(processModelLocalCache.getTransitionJob(SAMPLE_PROCESS_ID, 1, "BPMmerged")).isEqualTo(Map.of("jobName", "notifyFinance"));
		// The cache has already turned the stored timestamp text into a LocalDateTime, so it
		// compares equal to a built value.
		assertThat(processModelLocalCache.getScriptObjectById(SAMPLE_PROCESS_ID, 1, "isLarge"))
				.containsEntry("scriptLanguage", "groovy")
				.containsEntry("scriptContent", "formData.amount > 100")
				.containsEntry("updatedOn", LocalDateTime.of(2026, 11, 2, 10, 15, 30));
	}

	@Test
	void whatItDoesNotHoldIsNull() {
		// The bare model id misses because node keys carry the prefix.
		assertThat(processModelLocalCache.getNodeName(SAMPLE_PROCESS_ID, 1, "review")).isNull();
		// Version 2 of this process was never loaded.
		assertThat(processModelLocalCache.getAssignment(SAMPLE_PROCESS_ID, 2, "BPMreview")).isNull();
		// This node exists but has no assignment entry.
		assertThat(processModelLocalCache.getAssignment(SAMPLE_PROCESS_ID, 1, "BPMreceipt")).isNull();
		// This link exists but has no condition.
		assertThat(processModelLocalCache.getLinkCondition(SAMPLE_PROCESS_ID, 1, "BPMmerged")).isNull();
		assertThat(processModelLocalCache.getTransitionJob(SAMPLE_PROCESS_ID, 1, "BPMsmall")).isNull();
		// The same script id under another process id misses, since each process keeps its own
		// script section.
		assertThat(processModelLocalCache.getScriptObjectById("7b1e5c2a-4d3f-4a9b-8c6e-0f2d1a3b5c7e", 1, "isLarge")).isNull();
	}
}
