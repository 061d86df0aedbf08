/*
 * Converts objects to JSON text and back through one shared ObjectMapper. The mapper ignores
 * unknown properties when reading and writes beans that have no properties instead of failing.
 * Checked IOExceptions are rethrown as UncheckedIOException.
 */
package kd.fi.bcm.common.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Objects to JSON text and back, by Jackson (properties by getters and setters).
 */
public class JacksonUtils {

    /**
     * This mapper is shared by every call, so reconfiguring it would change behaviour for all
     * callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JacksonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The JSON text with dates written in the given format. */
    public static String toJson(Object value, DateFormat dateFormat) {
        try {
            // The mapper is copied so the date format applies to this call only and the shared
            // mapper keeps its default.
            return MAPPER.copy().setDateFormat(dateFormat).writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // Only null short-circuits here, returning null; any other text, including an empty
            // one, goes to readValue.
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
