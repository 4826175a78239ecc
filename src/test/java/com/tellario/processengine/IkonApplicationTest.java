package com.tellario.processengine;

import com.github.fppt.jedismock.RedisServer;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.tellario.core.IkonApplication;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The stand-in host with this module, on the sample process folders, with Redis from jedis-mock and
 * a MongoDB collection from mongo-java-server, both in-process. Every test class shares the context.
 */
@SpringBootTest(classes = IkonApplication.class, properties = {
		"ikon.processengine.bpmn.enabled=true",
		"ikon.processengine.bpmn.path=src/test/resources/processes" })
public abstract class IkonApplicationTest {

	protected static final String SAMPLE_PROCESS_ID = "2f0c6d1e-8a43-4b7e-9c15-3d2a9e7b6f01";

	protected static final String SAMPLE_PROCESS_PATH = "src/test/resources/processes";

	private static final RedisServer REDIS_SERVER = startRedis();

	protected static final MongoCollection<Document> MONGO_COLLECTION = MongoClients
			.create(new MongoServer(new MemoryBackend()).bindAndGetConnectionString())
			.getDatabase("processengine").getCollection("instances");

	private static RedisServer startRedis() {
		try {
			return RedisServer.newRedisServer(0).start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void redisProperties(DynamicPropertyRegistry registry) {
		registry.add("spring.redis.host", REDIS_SERVER::getHost);
		registry.add("spring.redis.port", REDIS_SERVER::getBindPort);
	}
}
