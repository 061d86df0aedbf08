/*
 * Supplies hash maps, plain or insertion-ordered, that accept puts but refuse removal. Each
 * guarded method rereads the system property fi.bcm.useUnRemoveMap on every call, so the behaviour
 * can change at runtime. When the property parses as true (the default when it is unset), remove
 * and clear throw UnsupportedOperationException, and keySet and values come back as read-only
 * views. Otherwise a removal is logged with a stack trace and ignored, and the views are returned
 * as they are.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * <h1>Bcm处理集合的工具类</h1>
 */
public class BcmCollectionUtils {

    /**
     * Shared by both map classes to record blocked removals when the flag is off.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(BcmCollectionUtils.class);

    /**
     * Returns a new empty HashMap-backed map with the removal guard.
     */
    public static <K,V> Map<K,V> unRemoveMap(){
        return new UnRemoveMap<>();
    }

    /**
     * Same guard, but iteration follows insertion order, as in LinkedHashMap.
     */
    public static <K,V> Map<K, V> unRemoveLinkedMap() {
        return new UnRemoveLinkedMap<>();
    }

    static class UnRemoveMap<K,V> extends HashMap<K,V>{

        @Override
        public boolean remove(Object key, Object value) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
            // "yes" or "1" turns the guard off.
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap","true"));
            if(useFlag){
                throw new UnsupportedOperationException();
            }else{
                // The Exception is created only so the log carries the caller's stack. Nothing is
                // thrown and the map is left unchanged.
                log.error(new Exception("cache map can not remove."));
                return false;
            }
        }

        @Override
        public V remove(Object key) {
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap","true"));
            if(useFlag){
                throw new UnsupportedOperationException();
            }else{
                log.error(new Exception("cache map can not remove."));
                // Returns null even when the key is present, so callers cannot tell a blocked
                // removal from a missing key.
                return null;
            }
        }

        @Override
        public void clear() {
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap","true"));
            if(useFlag){
                throw new UnsupportedOperationException();
            }else{
                log.error(new Exception("cache map can not remove."));
                // Entries stay in place; the call just returns after logging.
                return;
            }
        }

        @Override
        public Set<K> keySet() {
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap","true"));
            if(useFlag){
                // Read-only view: removing through the key set throws
                // UnsupportedOperationException instead of reaching the map.
                return Collections.unmodifiableSet(super.keySet());
            }else{
                return super.keySet();
            }
        }

        @Override
        public Collection<V> values() {
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap","true"));
            if(useFlag){
                return Collections.unmodifiableCollection(super.values());
            }else{
                return super.values();
            }
        }
    }

    /**
     * Mirrors UnRemoveMap method for method, so any change to one class's rules needs the same
     * change here.
     */
    static class UnRemoveLinkedMap<K, V> extends LinkedHashMap<K, V> {

        @Override
        public boolean remove(Object key, Object value) {
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap", "true"));
            if (useFlag) {
                throw new UnsupportedOperationException();
            } else {
                log.error(new Exception("cache map can not remove."));
                return false;
            }
        }

        @Override
        public V remove(Object key) {
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap", "true"));
            if (useFlag) {
                throw new UnsupportedOperationException();
            } else {
                log.error(new Exception("cache map can not remove."));
                return null;
            }
        }

        @Override
        public void clear() {
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap", "true"));
            if (useFlag) {
                throw new UnsupportedOperationException();
            } else {
                log.error(new Exception("cache map can not remove."));
                return;
            }
        }

        @Override
        public Set<K> keySet() {
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap", "true"));
            if (useFlag) {
                return Collections.unmodifiableSet(super.keySet());
            } else {
                return super.keySet();
            }
        }

        @Override
        public Collection<V> values() {
            boolean useFlag = Boolean.parseBoolean(System.getProperty("fi.bcm.useUnRemoveMap", "true"));
            if (useFlag) {
                return Collections.unmodifiableCollection(super.values());
            } else {
                return super.values();
            }
        }
    }

}
