// Stand-in for the host platform's JSON helpers (kd.bos.util): objects to JSON text and back, by Jackson.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return json == null ? null : MAPPER.readValue(json, type);
    }
}
