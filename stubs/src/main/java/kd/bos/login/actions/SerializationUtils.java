// Stand-in for the host platform's serialization helpers (login actions): objects to JSON text.
package kd.bos.login.actions;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }
}
