package com.baidu.fengchao.stargate.common.codec.json;

import java.io.IOException;
import java.lang.reflect.Type;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson (1.x) conversion between objects and JSON text.
 */
public class JsonMapper {

    private static final Logger LOG = LoggerFactory.getLogger(JsonMapper.class);

    private final ObjectMapper mapper;

    public JsonMapper(Inclusion inclusion) {
        mapper = new ObjectMapper();
        mapper.setSerializationInclusion(inclusion);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * A mapper that writes every property, nulls included, and ignores unknown properties when
     * reading.
     */
    public static JsonMapper buildNormalMapper() {
        return new JsonMapper(Inclusion.ALWAYS);
    }

    /**
     * @return the JSON text, or null when the object cannot be written (logged)
     */
    public String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            LOG.warn("write to json string error:" + object, e);
            return null;
        }
    }

    /**
     * @return the object, or null for blank text or text that cannot be read as clazz (logged)
     */
    public <T> T fromJson(String jsonString, Class<T> clazz) {
        if (jsonString == null || jsonString.trim().length() == 0) {
            return null;
        }
        try {
            return mapper.readValue(jsonString, clazz);
        } catch (IOException e) {
            LOG.warn("parse json string error:" + jsonString, e);
            return null;
        }
    }

    /**
     * Converts a parsed JSON node to the given (possibly generic) type.
     *
     * @throws IllegalArgumentException when the node does not fit the type
     */
    public <T> T fromJson(JsonNode node, Type type) {
        try {
            return mapper.<T> readValue(node, mapper.getTypeFactory().constructType(type));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot convert " + node + " to " + type + ": " + e.getMessage(), e);
        }
    }
}
