/*
 * Serializes and parses JSON through one shared Jackson ObjectMapper.
 */
package com.tellario.core.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the platform's FreeJsonConverter: JSON both ways through Jackson.
 */
public class FreeJsonConverter {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static String convertObjectToJson(Object object) throws Exception {
        return OBJECT_MAPPER.writeValueAsString(object);
    }

    public static Object convertJsonToObject(String json, Class<?> type) throws Exception {
        return OBJECT_MAPPER.readValue(json, type);
    }
}
