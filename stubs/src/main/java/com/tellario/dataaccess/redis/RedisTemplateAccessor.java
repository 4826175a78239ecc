package com.tellario.dataaccess.redis;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Stand-in for the platform's RedisTemplateAccessor: hands out the application's StringRedisTemplate.
 */
@Getter
@RequiredArgsConstructor
public class RedisTemplateAccessor {

    private final StringRedisTemplate rootStringRedisTemplate;
}
