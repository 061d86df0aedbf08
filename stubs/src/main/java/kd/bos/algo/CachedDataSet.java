// Stand-in for the host platform's cached data set: the rows of a data set kept in memory under an
// id, read by pages until it expires or is removed.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {

    private final String cacheId;
    private final List<Row> rows;
    private final long expireAt;

    CachedDataSet(String cacheId, List<Row> rows, long expireAt) {
        this.cacheId = cacheId;
        this.rows = rows;
        this.expireAt = expireAt;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** length rows from the start index (fewer at the end). */
    public List<Row> getList(int start, int length) {
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = Math.max(from, Math.min(rows.size(), start + length));
        return new ArrayList<>(rows.subList(from, to));
    }

    boolean isExpired(long now) {
        return now > expireAt;
    }
}
