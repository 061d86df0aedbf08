// Stand-in for the host platform's stored session: the attributes of one logged-in session.
package kd.bos.session;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAO {

    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /** The named attributes (those set), in the order asked. */
    public Map<String, String> getAttributesAsMap(String[] names) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String name : names) {
            String v = attributes.get(name);
            if (v != null) {
                map.put(name, v);
            }
        }
        return map;
    }
}
