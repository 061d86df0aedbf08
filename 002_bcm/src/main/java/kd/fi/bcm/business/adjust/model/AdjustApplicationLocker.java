/*
 * Collects lock keys for adjustment entries and acquires or releases them as data mutexes in
 * batches. Each key is registered with addPreparedLockKey, which stores a LockerInfo under the
 * string from its encryptLockStr. batchRequest sends these entries to a DataMutex in chunks and
 * records for each one whether it was granted. batchRelease sends back only the granted entries
 * and then empties the registry. Both batch calls map result keys back through originLockStr, so
 * the expected order is: add keys, batchRequest, then batchRelease.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MapInitHelper;

/*
 * 处理调整单请求锁大批量锁的逻辑
 */
public class AdjustApplicationLocker {
    private final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustApplicationLocker.class);

    protected final static Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
    
    private static final String DEFAULTGROUPID = "";
    /**
     * Chunk size for each batchrequire or batchRelease call; for 1700 keys the mutex receives
     * three calls of 800, 800 and 100 entries.
     */
    private static final int MAX_LOCKNUM = 800;
    protected static final String SPILTER = "&adjust&";

    private final AdjustLockOperTypeEnum lockerTypeEnum;
    /**
     * Registry keyed by the encrypted lock string; it maps results back to original keys and
     * remembers which entries were locked between request and release.
     */
    private final Map<String, LockerInfo> lockKeyHasMap = new HashMap<>();

    public AdjustApplicationLocker(AdjustLockOperTypeEnum lockerTypeEnum) {
        this.lockerTypeEnum = lockerTypeEnum;
    }

    /**
     * 添加分录锁
     */
    public void addPreparedLockKey(String lockKey, String opName) {
        addPreparedLockKey(DEFAULTGROUPID, lockKey, opName);
    }

    /**
     * 添加分录锁
     */
    public void addPreparedLockKey(String groupId, String lockKey, String opName) {
        // The LockerInfo is fetched from BcmThreadCache under groupId and lockKey, built by the
        // supplier with this locker's operation type and opName when needed.
        LockerInfo lockerInfo = BcmThreadCache.get("addPreparedLockKey", groupId, lockKey, () -> new LockerInfo(groupId, lockKey, lockerTypeEnum, opName));
        // Registering the same encrypted key twice keeps the first entry, so each key is sent at
        // most once per batch.
        lockKeyHasMap.computeIfAbsent(lockerInfo.encryptLockStr(), key -> lockerInfo);
    }

    /**
     * 请求分录锁
     */
    public Map<String, Boolean> batchRequest() {
        LOG.startWatch();
        Map<String, Boolean> resultMap = new HashMap<>(MAX_LOCKNUM);
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(MAX_LOCKNUM);
            lockKeyHasMap.forEach((ecodeLockKey, lockerInfo) -> {
                // 批量维度组装
                mutexRequireList.add(createDataMutexLockInfo(lockerInfo, ecodeLockKey));
                // A full chunk is sent immediately and the list is cleared; whatever remains after
                // the loop is sent by the check below.
                if (mutexRequireList.size() >= MAX_LOCKNUM) {
                    resultMap.putAll(dataMutex.batchrequire(mutexRequireList));
                    mutexRequireList.clear();
                }
            });
            if (!CollectionUtils.isEmpty(mutexRequireList)) {
                resultMap.putAll(dataMutex.batchrequire(mutexRequireList));
            }
        } catch (IOException e) {
            // Closing the mutex in try-with-resources can throw IOException, which is rethrown as
            // KDBizException with the cause's text appended.
            throw new KDBizException("accure IOException when closing data mutex!".concat(AdjustmentServiceHelper.toString_Adj(e)));
        } finally {
            // Runs even when a request fails: each entry's locked flag comes from the result map,
            // and entries with no result, such as those in a chunk never sent, default to locked.
            lockKeyHasMap.forEach((lockKey, locker) -> locker.setLocked(resultMap.getOrDefault(lockKey, Boolean.TRUE)));
        }
        LOG.errorEnd("request mutex adjustLockKey");
        if (WatchLoggerUtil.isDebug()) {
            LOG.error("request key - " + lockKeyHasMap.size() + " - " + lockKeyHasMap.values());
        }
        // 将加密后的key替换为原始的key
        return unEncryptResultMap(resultMap);
    }

    /**
     * 释放分录锁
     */
    public Map<String, Boolean> batchRelease() {
        Map<String, Boolean> resultMap = new HashMap<>(MAX_LOCKNUM);
        LOG.startWatch();
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            List<Map<String, Object>> mutexReleaseList = new ArrayList<>(MAX_LOCKNUM);
            lockKeyHasMap.forEach((ecodeLockKey, lockerInfo) -> {
                // Only entries marked locked by batchRequest are released.
                if (lockerInfo.isLocked()) {
                    mutexReleaseList.add(createDataMutexLockInfo(lockerInfo, ecodeLockKey));
                    if (mutexReleaseList.size() >= MAX_LOCKNUM) {
                        resultMap.putAll(dataMutex.batchRelease(mutexReleaseList));
                        mutexReleaseList.clear();
                    }
                }
            });
            if (!CollectionUtils.isEmpty(mutexReleaseList)) {
                resultMap.putAll(dataMutex.batchRelease(mutexReleaseList));
            }
        } catch (IOException e) {
            throw new KDBizException("accure IOException when closing data mutex!".concat(AdjustmentServiceHelper.toString_Adj(e)));
        }
        LOG.errorEnd("release mutex adjustLockKey");
        if (WatchLoggerUtil.isDebug()) {
            LOG.error("release key - " + lockKeyHasMap.size() + " - " + lockKeyHasMap.values());
        }
        // 将加密后的key替换为原始的key
        Map<String, Boolean> newResultMap = unEncryptResultMap(resultMap);
        // Cleared only after the key translation, which needs the registry; the locker can then be
        // filled again for a new round.
        lockKeyHasMap.clear();
        return newResultMap;
    }

    /**
     * 解密结果表中的key
     *
     * @param resultMap 锁结果
     * @return 原始的key结果集合
     */
    private Map<String, Boolean> unEncryptResultMap(Map<String, Boolean> resultMap) {
        Map<String, Boolean> newResultMap = new HashMap<>(resultMap.size());
        resultMap.forEach((encryptKey, success) -> {
            // Every key in the result map must be in the registry, otherwise the lookup yields
            // null and originLockStr throws.
            Boolean b = newResultMap.put(lockKeyHasMap.get(encryptKey).originLockStr(), success);
        });
        return newResultMap;
    }

    /**
     * Builds one mutex entry: dataObjId is the encrypted key, groupId and operationKey come from
     * the LockerInfo, and entityKey and isStrict come from the shared operation type, so all
     * entries of one locker use the same entity.
     */
    private Map<String, Object> createDataMutexLockInfo(LockerInfo lockerInfo, String ecodeLockKey) {
        return MapInitHelper.ofMap("dataObjId", ecodeLockKey, "groupId", lockerInfo.groupId(),
                "entityKey", lockerTypeEnum.entityKey(), "isStrict", lockerTypeEnum.isStrict(),
                "operationKey", lockerInfo.getOpName());
    }
}
