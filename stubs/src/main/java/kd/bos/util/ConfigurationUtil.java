// Stand-in for the host platform's configuration: values are the system properties; a listener
// observes a key and is told when setProperty changes it.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigurationUtil {

    private static final Map<String, List<BiConsumer<String, String>>> LISTENERS = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, BiConsumer<String, String> listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Sets the value (as a system property) and tells the key's listeners. */
    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
        for (BiConsumer<String, String> l : LISTENERS.getOrDefault(key, java.util.Collections.emptyList())) {
            l.accept(key, value);
        }
    }
}
