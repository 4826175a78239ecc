/*
 * A Spring-managed Control with no state, and with start and stop lifecycle hooks that both do
 * nothing.
 */
package com.tellario.processengine.remoteexecution;

import com.tellario.core.control.Control;

import org.springframework.stereotype.Component;

@Component
public class PlatformInstructionManager extends Control {
	public PlatformInstructionManager() {}

	@Override
	protected void start() throws Exception {}

	@Override
	protected void stop() throws Exception {}
	
}
