/*
 * Registers a remote execution service through its builder with every optional part set, and reads
 * the definition back through the manager. It checks the field each builder call fills, the
 * last-updated timestamp, and that unregistering makes the lookup throw.
 */
package com.tellario.processengine.remoteexecution;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.tellario.processengine.IkonApplicationTest;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RemoteExecutionServiceManagerTest extends IkonApplicationTest {

	@Autowired
	private RemoteExecutionServiceManager remoteExecutionServiceManager;

	@Test
	@SuppressWarnings("unchecked")
	void registeredServiceReadsBackWholeUntilUnregistered() throws Exception {
		// Going by the checks below, the arguments are account, service id, service name, service
		// type, script language and script content.
		new RemoteExecutionServiceBuilder("account-1", "ocr", "Invoice OCR", "REST", "groovy", "return 'read'")
				.withServiceStopScript(Map.of("scriptId", "ocr-stop", "scriptContent", "return 'stopped'"))
				.withAccounts(List.of("account-1", "account-2"))
				.withResource(Map.of("resourceName", "model.bin"))
				.withAdditionalScript(Map.of("scriptId", "ocr-im"))
				.withServiceLibrary(Map.of("libraryName", "ocr.jar"))
				.retainClassloader()
				.register();

		// Definitions are looked up by account and service id together.
		Map<String, Object> definition = remoteExecutionServiceManager.getServiceDefinition("account-1", "ocr");
		// Each single resource, additional script and library call ends up as a one-element list,
		// under serviceResources, imScripts and serviceLibraries. retainClassloader() stores true.
		assertThat(definition).containsEntry("serviceId", "ocr").containsEntry("serviceName", "Invoice OCR")
				.containsEntry("serviceType", "REST").containsEntry("accounts", List.of("account-1", "account-2"))
				.containsEntry("serviceStopScript", Map.of("scriptId", "ocr-stop", "scriptContent", "return 'stopped'"))
				.containsEntry("serviceResources", List.of(Map.of("resourceName", "model.bin")))
				.containsEntry("imScripts", List.of(Map.of("scriptId", "ocr-im")))
				.containsEntry("serviceLibraries", List.of(Map.of("libraryName", "ocr.jar")))
				.containsEntry("retainClassloader", true);
		// The main script sits under "service", with its language and content.
		Map<String, Object> service = (Map<String, Object>) definition.get("service");
		assertThat(service).containsEntry("scriptLanguage", "groovy").containsEntry("scriptContent", "return 'read'");
		// updatedOn is stored as epoch milliseconds, and getLastUpdatedTimestamp returns that same
		// instant as a Date.
		assertThat(remoteExecutionServiceManager.getLastUpdatedTimestamp("account-1", "ocr"))
				.isEqualTo(new Date((Long) service.get("updatedOn")));

		remoteExecutionServiceManager.unregisterRemoteExecutionService("account-1", "ocr");
		// After unregistering, the lookup throws rather than returning null.
		assertThatThrownBy(() -> remoteExecutionServiceManager.getServiceDefinition("account-1", "ocr"))
				.hasMessageContaining("Service is not registered");
	}
}
