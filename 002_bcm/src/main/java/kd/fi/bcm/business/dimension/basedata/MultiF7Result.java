/*
 * Holds one member picked in a multi-select field. Its fields are plain properties. Only toMap
 * does work: it writes the fields as text in a fixed key order and leaves out the ones that are
 * null.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A member chosen in a multi-select member field: id, number, name, shown text, range and, for a
 * property value, the property (pid); for an organisation its consolidation scheme.
 */
public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String text;
    /**
     * A primitive int, so an unset scope is 0 rather than null.
     */
    private int scope;
    private Long pid;
    private Long cslscheme;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Long getCslscheme() {
        return cslscheme;
    }

    public void setCslscheme(Long cslscheme) {
        this.cslscheme = cslscheme;
    }

    /** The fields as text, by name (empty ones left out). */
    public Map<String, String> toMap() {
        // A LinkedHashMap keeps the keys in the order written: id, number, name, text, scope, pid,
        // cslscheme.
        Map<String, String> map = new LinkedHashMap<>();
        put(map, "id", id);
        put(map, "number", number);
        put(map, "name", name);
        put(map, "text", text);
        // scope is always present, because an int cannot be null; an unset one comes out as "0".
        map.put("scope", String.valueOf(scope));
        put(map, "pid", pid);
        put(map, "cslscheme", cslscheme);
        return map;
    }

    /**
     * Skipping null keeps a missing key absent instead of storing the text "null"; a member with
     * no pid gives a map with no pid key.
     */
    private static void put(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }
}
