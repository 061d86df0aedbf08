// Stand-in for the host platform's data-set engine: the in-memory cache of data sets by id.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    /** Reads the data set's rows into a cached data set living as long as the hint says. */
    static CachedDataSet cache(DataSet ds, CacheHint hint) {
        List<Row> rows = new ArrayList<>();
        while (ds.hasNext()) {
            rows.add(ds.next());
        }
        String id = UUID.randomUUID().toString();
        CachedDataSet cached = new CachedDataSet(id, rows, System.currentTimeMillis() + hint.getTimeout());
        CACHE.put(id, cached);
        return cached;
    }

    /** The cached data set of the id; AlgoException when there is none or it has expired. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached == null || cached.isExpired(System.currentTimeMillis())) {
            CACHE.remove(cacheId);
            throw new AlgoException("No cached data set " + cacheId);
        }
        return cached;
    }

    public static void removeCacheDataSet(String cacheId) {
        CACHE.remove(cacheId);
    }
}
