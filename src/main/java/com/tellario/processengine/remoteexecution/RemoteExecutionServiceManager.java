/*
 * Stores and reads remote execution service definitions in Redis, using one hash per account. Each
 * service takes two fields of that hash: its whole definition map as JSON, and the JSON of the
 * nested service map's updatedOn value, so the timestamp can be read without loading the
 * definition. start must run before the other methods, because it replaces the injected string
 * template with the root template from the accessor. Registration is package-private and is
 * reached through RemoteExecutionServiceBuilder.register.
 */
package com.tellario.processengine.remoteexecution;

import com.tellario.core.control.Control;
import com.tellario.core.converter.FreeJsonConverter;
import com.tellario.core.utils.CommonUtils;
import com.tellario.dataaccess.redis.RedisTemplateAccessor;

import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RemoteExecutionServiceManager extends Control {

	@Autowired
	private Log log;
	
	@Autowired
	private RedisTemplateAccessor redisTemplateAccessor;
	
	@Autowired
	private StringRedisTemplate rootStringRedisTemplate;
	
	/**
	 * Writes the definition field first, then the timestamp field. serviceDataMap must hold a
	 * "service" map; the builder's constructor always puts one containing updatedOn.
	 */
	private void updateRedis(String accountId, String serviceId, Map<String, Object> serviceDataMap) throws Exception {
		rootStringRedisTemplate.opsForHash().put(
				CommonUtils.strcat("remoteexecutionservice:serviceaccount:", accountId),
				CommonUtils.strcat("remoteexecutionservice:servicedata:", 
						serviceId),
				FreeJsonConverter.convertObjectToJson(serviceDataMap));
		
		rootStringRedisTemplate.opsForHash().put(
				CommonUtils.strcat("remoteexecutionservice:serviceaccount:", accountId),
				CommonUtils.strcat("remoteexecutionservice:timestamp:", 
						serviceId),
				FreeJsonConverter.convertObjectToJson(((Map)serviceDataMap.get("service")).get("updatedOn")));
		
	}
	
	void registerRemoteExecutionService(String accountId, 
			String serviceId, Map<String, Object> serviceDataMap) throws Exception {
		
		updateRedis(accountId, serviceId, serviceDataMap);
		
	}
	
	/**
	 * Deletes both fields of the service. Redis drops the account hash by itself once its last
	 * field is gone.
	 */
	public void unregisterRemoteExecutionService(String accountId, String serviceId) {
		rootStringRedisTemplate.opsForHash().delete(
				CommonUtils.strcat("remoteexecutionservice:serviceaccount:", accountId), 
				CommonUtils.strcat("remoteexecutionservice:servicedata:", 
						serviceId));
		
		rootStringRedisTemplate.opsForHash().delete(
				CommonUtils.strcat("remoteexecutionservice:serviceaccount:", accountId), 
				CommonUtils.strcat("remoteexecutionservice:timestamp:", 
						serviceId));
		
	}
	
	public RemoteExecutionServiceManager() {}

	/**
	 * Initalize Remote Execution Service Manager 
	 */
	@Override
	protected void start() throws Exception {
		
		//caching Stringredis template
		rootStringRedisTemplate = redisTemplateAccessor.getRootStringRedisTemplate();
		
	}

	@Override
	protected void stop() throws Exception {}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getServiceDefinition(String accountId, String serviceId) throws Exception {
		
		String serviceJson = (String)rootStringRedisTemplate.opsForHash().get(
				CommonUtils.strcat("remoteexecutionservice:serviceaccount:", accountId), 
				CommonUtils.strcat("remoteexecutionservice:servicedata:", 
						serviceId));
		
		// A missing field means the service was never registered or was later unregistered. This
		// is reported as a RuntimeException that names both ids.
		if(serviceJson == null)
			throw new RuntimeException(CommonUtils.strcat("Service is not registered. Service Id = ", serviceId, 
					", accountId = ", accountId));
		log.debug("serviceJson: "+serviceJson);
		
		return (Map<String, Object>) FreeJsonConverter.convertJsonToObject(serviceJson, Map.class);
	}
	
	/**
	 * Reads only the timestamp field, so a caller can compare it with a cached value without
	 * fetching and parsing the full definition.
	 */
	public Date getLastUpdatedTimestamp(String accountId, String serviceId) throws Exception {
		
		String timestamp = (String)rootStringRedisTemplate.opsForHash().get(
				CommonUtils.strcat("remoteexecutionservice:serviceaccount:", accountId), 
				CommonUtils.strcat("remoteexecutionservice:timestamp:", 
						serviceId));
		
		return (Date) FreeJsonConverter.convertJsonToObject(timestamp, Date.class);
	}
}
