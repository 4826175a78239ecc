/*
 * Wires an Activiti process engine into Spring Boot, with every engine setting fixed here except
 * schema update. It builds a SpringProcessEngineConfiguration from the context's DataSource and
 * transaction manager, hands it to a ProcessEngineFactoryBean, and takes the engine from that
 * factory. The engine's repository, runtime and task services are then exposed as beans. It also
 * scans the package for components and binds ProcessEngineProperties, whose BPMN path feeds a
 * local process model cache. Spring orders creation through the bean method parameters:
 * configuration first, then factory, then engine.
 */
package com.tellario.processengine.config;

import com.tellario.processengine.ProcessEngineProperties;
import com.tellario.processengine.ProcessModelLocalCache;

import javax.sql.DataSource;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.apache.commons.logging.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.transaction.PlatformTransactionManager;

@AutoConfiguration
@ComponentScan(basePackages = { "com.tellario.processengine" })
@EnableConfigurationProperties(ProcessEngineProperties.class)
public class IkonProcessEngineAutoConfiguration {
    
    // Read by the cache and configuration bean methods, so property binding must finish before
    // either runs.
    @Autowired
    private ProcessEngineProperties processEngineProperties;

    // Created only when ikon.processengine.bpmn.enabled is exactly "true"; a Log bean must also
    // exist in the context.
    @Bean
    @ConditionalOnProperty(value = "ikon.processengine.bpmn.enabled", havingValue = "true")
    ProcessModelLocalCache processModelLocalCache(Log log) {
        return new ProcessModelLocalCache(this.processEngineProperties.getBpmn().getPath(), log);
    }

    @Bean
    SpringProcessEngineConfiguration processEngineConfiguration(final DataSource dataSource,
            final PlatformTransactionManager transactionManager) {
        final SpringProcessEngineConfiguration config = new SpringProcessEngineConfiguration();
        config.setDataSource(dataSource);
        config.setTransactionManager(transactionManager);
        System.out.println("Database Schema Update: -----------> " + this.processEngineProperties.getDatabaseSchemaUpdate());
        // Schema update follows ikon.processengine.database-schema-update, "true" by default, so
        // the engine creates or updates its tables at startup unless told otherwise.
        config.setDatabaseSchemaUpdate(this.processEngineProperties.getDatabaseSchemaUpdate());
        // The async executor is not activated, so this engine starts no background threads for
        // async jobs.
        config.setAsyncExecutorActivate(false);
        // History level "none" keeps no history records of instances, tasks or variables.
        config.setHistory("none");
        return config;
    }

    @Bean
    ProcessEngineFactoryBean processEngineFactory(final ProcessEngineConfigurationImpl processEngineConfiguration) {
        final ProcessEngineFactoryBean factoryBean = new ProcessEngineFactoryBean();
        factoryBean.setProcessEngineConfiguration(processEngineConfiguration);
        return factoryBean;
    }

    @Bean
    ProcessEngine processEngine(final ProcessEngineFactoryBean factoryBean) throws Exception {
        // getObject builds the engine from the configuration and propagates any failure as a
        // checked Exception.
        return factoryBean.getObject();
    }

    // The services are published as separate beans so other components can inject them without
    // going through the engine.
    @Bean
    RepositoryService processEngineRepositoryService(final ProcessEngine processEngine) {
        return processEngine.getRepositoryService();
    }

    @Bean
    RuntimeService processEngineRuntimeService(final ProcessEngine processEngine) {
        return processEngine.getRuntimeService();
    }

    @Bean
    TaskService processEngineTaskService(final ProcessEngine processEngine) {
        return processEngine.getTaskService();
    }

}
