/*
 * Starts a Spring application that registers local in-memory beans for the module, such as a map
 * serving as the distributed cache and a ReentrantLock serving as the distributed lock. It serves
 * getBean through a static context that Spring sets through setApplicationContext. When
 * ikon.processengine.bpmn.enabled is true, it deploys each process folder under the configured
 * path to Activiti in ascending version order and logs every resulting definition id.
 */
package com.tellario.core;

import com.tellario.appaccessmanagement.service.IkonGroupService;
import com.tellario.client.IkonServiceClient;
import com.tellario.core.utils.CommonUtils;
import com.tellario.dataaccess.redis.RedisTemplateAccessor;
import com.tellario.platform.scripting.CacheBasedScriptExecutor;
import com.tellario.platform.server.job.JobManagerClient;
import com.tellario.processengine.BpmnConverter;
import com.tellario.processengine.utils.ProcessDirectoryFinder;
import com.tellario.processengine.utils.ProcessJsonParser.ProcessData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Stand-in for the platform's Spring Boot application, the host of this module. It registers the
 * platform beans the module asks for by type or by name, takes the module in through its
 * auto-configuration only, leaves MongoDB to the caller (who hands a collection in), and deploys the process folders under ikon.processengine.bpmn.path.
 */
@SpringBootApplication(exclude = MongoAutoConfiguration.class)
public class IkonApplication implements ApplicationContextAware {

    private static final IkonApplication INSTANCE = new IkonApplication();

    private static final Log LOG = LogFactory.getLog(IkonApplication.class);

    private static ApplicationContext applicationContext;

    public static void main(String[] args) {
        SpringApplication.run(IkonApplication.class, args);
    }

    public static IkonApplication getInstance() {
        return INSTANCE;
    }

    public Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public Log getLog() {
        return LOG;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    @Bean
    Log log() {
        return LOG;
    }

    @Bean
    RedisTemplateAccessor redisTemplateAccessor(StringRedisTemplate stringRedisTemplate) {
        return new RedisTemplateAccessor(stringRedisTemplate);
    }

    @Bean
    CacheBasedScriptExecutor cacheBasedScriptExecutor() {
        return new CacheBasedScriptExecutor();
    }

    @Bean
    JobManagerClient jobManagerClient() {
        return new JobManagerClient();
    }

    @Bean
    IkonGroupService ikonGroupService() {
        return new IkonGroupService();
    }

    @Bean
    IkonServiceClient ikonServiceClient() {
        return new IkonServiceClient();
    }

    @Bean
    Map<String, Object> distributedCacheService() {
        return new ConcurrentHashMap<>();
    }

    @Bean
    Lock distributedLock() {
        return new ReentrantLock();
    }

    @Bean
    @ConditionalOnProperty(value = "ikon.processengine.bpmn.enabled", havingValue = "true")
    ApplicationRunner processDeployer(@Value("${ikon.processengine.bpmn.path}") String bpmnPath, BpmnConverter bpmnConverter,
            RepositoryService processEngineRepositoryService) {
        return args -> {
            // The engine numbers the definitions of a key by deployment, so versions go in order.
            List<ProcessData> processes = new ArrayList<>(new ProcessDirectoryFinder().findAllProcessDataFromDirectory(bpmnPath).values());
            processes.sort(Comparator.comparingInt(ProcessData::getVersion));
            for (ProcessData process : processes) {
                Deployment deployment = processEngineRepositoryService.createDeployment().name(process.getProcessName())
                        .addString(CommonUtils.strcat(process.getProcessId(), ".bpmn20.xml"),
                                bpmnConverter.convertToBpmn(process.getProcessId(), process.getProcessModel()))
                        .deploy();
                for (ProcessDefinition definition : processEngineRepositoryService.createProcessDefinitionQuery()
                        .deploymentId(deployment.getId()).list()) {
                    LOG.info(CommonUtils.strcat("Deployed process ", process.getProcessName(), " as ", definition.getId()));
                }
            }
        };
    }
}
