// Stand-in for the host platform's application cache (one region shared by the app's nodes).
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);

    void put(String key, Object value, int timeoutSeconds);

    <T> T get(String key, Class<T> type);

    void remove(String key);

    void clear();
}
