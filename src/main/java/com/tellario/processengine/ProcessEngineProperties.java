/*
 * Binds settings under ikon.processengine, with Lombok generating the accessors;
 * databaseSchemaUpdate defaults to the string "true", and bpmn stays null unless it is configured.
 */
package com.tellario.processengine;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "ikon.processengine")
@Data
public class ProcessEngineProperties {

	private String databaseSchemaUpdate = "true";
	private ProcessEngineBpmnProperties bpmn;

	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	@Builder
	public static class ProcessEngineBpmnProperties {

		private boolean enabled;

		private String path;
	}
}
