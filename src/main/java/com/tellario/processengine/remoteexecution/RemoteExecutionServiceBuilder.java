package com.tellario.processengine.remoteexecution;

import com.tellario.core.IkonApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RemoteExecutionServiceBuilder is used to build the in-memory structure that persists Remote Execution Service Details. 
 * It provides fluent interface to allow framework user to construct it.
 * Since RemoteExecutionService Data structure is a Map with several Map's nested,
 * It provides a way to construct and register it.  
 */
public class RemoteExecutionServiceBuilder {
	
	/**
	 * Kept apart from the map because register uses them to choose the Redis hash and field the
	 * map is stored under.
	 */
	private String accountId;
	private String serviceId;
	private Map<String, Object> serviceDataMap = new HashMap<String, Object>();
	
	/**
	 * These stay null until the first add, so register leaves out the key of any section that was
	 * never used.
	 */
	private List<Map<String, Object>> serviceResources = null;
	private List<Map<String, Object>> imScripts = null;
	private List<Map<String, Object>> serviceLibraries = null;
	
	private boolean retainClassloader = false;
	
	/**
	 * Create an instance of RemoteExecutionServiceBuilder with the initial service details
	 * @param accountId
	 * @param serviceId
	 * @param serviceName
	 * @param serviceType
	 * @param serviceLanguage
	 * @param serviceScript
	 */
	public RemoteExecutionServiceBuilder(String accountId, String serviceId, String serviceName, 
			String serviceType, String serviceLanguage, String serviceScript) {
		this.accountId = accountId;
		this.serviceId = serviceId;
		
		serviceDataMap.put("serviceId", serviceId);
		serviceDataMap.put("serviceName", serviceName);
		serviceDataMap.put("serviceType", serviceType);
		// Two timestamps exist: lastUpdated here and updatedOn inside "service". The manager
		// stores only updatedOn as the service's timestamp.
		serviceDataMap.put("lastUpdated", new Date());
		
		// The "accounts" key is always present and stays null unless withAccounts is called.
		serviceDataMap.put("accounts", null);
		
		Map<String, Object> service = new HashMap<String, Object>();
		service.put("scriptId", serviceId);
		service.put("scriptLanguage", serviceLanguage);
		service.put("updatedOn", new Date());
		service.put("scriptContent", serviceScript);
		
		serviceDataMap.put("service", service);
	}
	
	/**
	 * Add the service stop script details
	 * @param serviceStopScript
	 * @return
	 */
	public RemoteExecutionServiceBuilder withServiceStopScript(Map<String, Object> serviceStopScript) {
		serviceDataMap.put("serviceStopScript", serviceStopScript);
		return this;
	}
	
	/**
	 * Add accounts using which this service can be invoked
	 * @param accounts
	 * @return
	 */
	public RemoteExecutionServiceBuilder withAccounts(List<String> accounts) {
		// Replaces any earlier list rather than merging with it.
		serviceDataMap.put("accounts", accounts);
		return this;
	}
	
	/**
	 * Add a resource file to be deployed along with the service
	 * @param resource
	 * @return
	 */
	public RemoteExecutionServiceBuilder withResource(Map<String, Object> resource) {
		if(serviceResources == null) {
			serviceResources = new ArrayList<Map<String,Object>>();
		}
		// Entries keep call order and duplicates are not removed.
		serviceResources.add(resource);
		return this;
	}
	
	/**
	 * Add an instruction manager script
	 * @param script
	 * @return
	 */
	public RemoteExecutionServiceBuilder withAdditionalScript(Map<String, Object> script) {
		if(imScripts == null) {
			imScripts = new ArrayList<Map<String,Object>>();
		}
		imScripts.add(script);
		return this;
	}
	
	/**
	 * Add a library resource which contains one or more java classes
	 * @param library
	 * @return
	 */
	public RemoteExecutionServiceBuilder withServiceLibrary(Map<String, Object> library) {
		if(serviceLibraries == null) {
			serviceLibraries = new ArrayList<Map<String,Object>>();
		}
		serviceLibraries.add(library);
		return this;
	}
	
	/**
	 * Mark the classloader of this service's libraries to be retained
	 * @return
	 */
	public RemoteExecutionServiceBuilder retainClassloader() {
		this.retainClassloader = true;
		return this;
	}
	
	/**
	 * Register Remote Execution Service with the RemoteExecutionServiceManager 
	 * @throws Exception
	 */
	public void register() throws Exception {
		
		// Calling register again writes the same map again, with the timestamps taken at
		// construction.
		if(serviceResources != null) {
			serviceDataMap.put("serviceResources", serviceResources);
		}
		
		if(imScripts != null) {
			serviceDataMap.put("imScripts", imScripts);
		}
		
		if(serviceLibraries != null) {
			serviceDataMap.put("serviceLibraries", serviceLibraries);
			// The flag is written only when at least one library was added. Otherwise
			// retainClassloader() has no effect on the stored data.
			serviceDataMap.put("retainClassloader", retainClassloader);
		}
		
		((RemoteExecutionServiceManager) IkonApplication.getInstance().getBean("remoteExecutionServiceManager"))
			.registerRemoteExecutionService(this.accountId, this.serviceId, this.serviceDataMap);
		
	}
}
