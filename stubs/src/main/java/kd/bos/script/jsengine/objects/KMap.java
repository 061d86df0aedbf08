// Stand-in for the host platform's script map: a Java map scripts use like a script Map
// (get, set, has, delete, clear, keys, values, forEach and the size property).
package kd.bos.script.jsengine.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
public class KMap<K, V, M extends Map<K, V>> implements ScriptObject {

    protected final M map;

    public KMap(M map) {
        this.map = map;
    }

    @KSMethod
    public V get(K key) {
        return map.get(key);
    }

    /** Puts the value and returns this map, so calls can be chained. */
    @KSMethod
    public KMap<K, V, M> set(K key, V value) {
        map.put(key, value);
        return this;
    }

    @KSMethod
    public boolean has(K key) {
        return map.containsKey(key);
    }

    /** True when the key was present. */
    @KSMethod
    public boolean delete(K key) {
        boolean present = map.containsKey(key);
        map.remove(key);
        return present;
    }

    @KSMethod
    public void clear() {
        map.clear();
    }

    @KSMethod
    public Object[] keys() {
        return map.keySet().toArray();
    }

    @KSMethod
    public Object[] values() {
        return map.values().toArray();
    }

    /** Calls f(value, key, map) for each entry, over a copy so f may change the map. */
    @KSMethod
    public void forEach(ScriptFunction f) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        for (Map.Entry<K, V> e : entries) {
            f.call(e.getValue(), e.getKey(), this);
        }
    }

    @KSMethod
    @Override
    public String toString() {
        return map.toString();
    }

    @Override
    public Object __getUndefinedProperty(String propertyName) {
        if ("size".equals(propertyName)) {
            return map.size();
        }
        return ScriptObject.super.__getUndefinedProperty(propertyName);
    }
}
