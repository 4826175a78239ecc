/*
 * Boots the host application with BPMN deployment switched on over the sample processes folder.
 * Redis and MongoDB are started in static initializers, before Spring asks for any property. Redis
 * gets a free port, which reaches Spring through the dynamic property source. MongoDB is not wired
 * through properties: tests pass the database and collection handles below directly to the code
 * under test. The nested configuration pins the Redis client protocol so the in-process server can
 * answer it.
 */
package com.tellario.processengine;

import com.github.fppt.jedismock.RedisServer;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.tellario.core.IkonApplication;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.protocol.ProtocolVersion;

import org.bson.Document;
import org.springframework.boot.autoconfigure.data.redis.LettuceClientConfigurationBuilderCustomizer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The stand-in host with this module, on the sample process folders, with Redis from jedis-mock and
 * a MongoDB collection from mongo-java-server, both in-process. Every test class shares the context.
 */
@SpringBootTest(classes = { IkonApplication.class, IkonApplicationTest.JedisMockProtocol.class }, properties = {
		"ikon.processengine.bpmn.enabled=true",
		"ikon.processengine.bpmn.path=src/test/resources/processes" })
public abstract class IkonApplicationTest {

	// This is the expense sample's process id; its folder loads as version 1.
	protected static final String SAMPLE_PROCESS_ID = "2f0c6d1e-8a43-4b7e-9c15-3d2a9e7b6f01";

	// This must stay equal to the bpmn.path property above, since tests compare loaded paths and
	// folders against it.
	protected static final String SAMPLE_PROCESS_PATH = "src/test/resources/processes";

	// Started during class initialization, so its host and port already exist when the property
	// suppliers below are called.
	private static final RedisServer REDIS_SERVER = startRedis();

	// An in-memory server, bound and connected in one step; every test class reuses this one
	// database.
	protected static final MongoDatabase MONGO_DATABASE = MongoClients
			.create(new MongoServer(new MemoryBackend()).bindAndGetConnectionString()).getDatabase("processengine");

	protected static final MongoCollection<Document> MONGO_COLLECTION = MONGO_DATABASE.getCollection("instances");

	// Port 0 lets the server take any free port. The checked exception is wrapped because a static
	// initializer cannot throw one.
	private static RedisServer startRedis() {
		try {
			return RedisServer.newRedisServer(0).start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** jedis-mock speaks RESP2 only, and Lettuce asks for RESP3 first. */
	@TestConfiguration
	static class JedisMockProtocol {

		@Bean
		LettuceClientConfigurationBuilderCustomizer resp2() {
			// Every Lettuce connection is built with RESP2 fixed, so no higher protocol is
			// negotiated.
			return builder -> builder.clientOptions(ClientOptions.builder().protocolVersion(ProtocolVersion.RESP2).build());
		}
	}

	@DynamicPropertySource
	static void redisProperties(DynamicPropertyRegistry registry) {
		// Method references are passed so the values are read only when Spring resolves the
		// properties.
		registry.add("spring.redis.host", REDIS_SERVER::getHost);
		registry.add("spring.redis.port", REDIS_SERVER::getBindPort);
	}
}
