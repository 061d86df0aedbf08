/*
 * Lets a query result be read in pages across calls. cacheDataSet stores a DataSet in the platform
 * cache with a one-hour timeout and returns its id. getData and getAllData read rows back by that
 * id, and close removes the entry. Callers must keep the id between calls. getAllData turns a
 * failed lookup into a localized business error, while getData lets the platform exception
 * through.
 */
package kd.fi.bcm.common.db;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DataSetUtil {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DataSetUtil.class);

    /**
     * 数据集的缓存
     * 关键抽象点：数据字段是固定，数据是可以分页获得的。
     *
     * @param ds 数据集
     * @return 缓存id
     */
    public static String cacheDataSet(DataSet ds) {
        CacheHint hint = new CacheHint();
        // 1小时
        hint.setTimeout(60 * 60 * 1000L);
        CachedDataSet cachedDataSet = ds.cache(hint);
        return cachedDataSet.getCacheId();
    }

    /**
     * 数据集需要获得数据（分页）
     */
    public static List<Row> getData(String cacheId, int startIndex, int length) {
        CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
        // startIndex is a zero-based row offset and length is a row count, so getData(id, 100,
        // 100) returns the second page of 100 rows.
        return cachedDataSet.getList(startIndex, length);
    }

    public static List<Row> getAllData(String cacheId) {
        try {
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
            // Reads from offset 0 for getRowCount rows, so the whole cached set is loaded into one
            // list.
            return cachedDataSet.getList(0, cachedDataSet.getRowCount());
        } catch (AlgoException e) {
            log.error(e);
            // The failure is logged first, then replaced by a localized KDBizException that asks
            // the user to reopen; the AlgoException is not attached as its cause.
            throw new KDBizException(ResManager.loadKDString("结果集缓存未找到或已超时失效,请退出重新打开。", "DataSetUtil_1", "fi-bcm-common", new Object[0]));
        }
    }

    /**
     * 关闭结果集的缓存
     */
    public static void close(String cacheId) {
        Algo.removeCacheDataSet(cacheId);

    }

    public static void main(String[] args) {

        DataSet ds = QueryServiceHelper
                .queryDataSet("", "bcm_accountmembertree", "number,id",
                        new QFilter[]{new QFilter("model", "=", 1615336513585820672L)}, null);

        // Caches a query on the account member tree, then reads two consecutive 100-row pages by
        // the returned id.
        String is = cacheDataSet(ds);

        getData(is, 0, 100);
        getData(is, 100, 100);
    }


}
