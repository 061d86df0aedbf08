// Stand-in for the host platform's data set: rows read once in order, with the operations the
// program calls done on the rows in memory.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** Reads the remaining rows into a cache kept under an id (see Algo.getCacheDataSet). */
    default CachedDataSet cache(CacheHint hint) {
        return Algo.cache(this, hint);
    }

    boolean isEmpty();

    DataSet copy();

    DataSet filter(String expression);

    /** The rows the function tests true. */
    DataSet filter(FilterFunction filter);

    DataSet select(String... fields);

    DataSet select(String fields);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet top(int count);

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
