/*
 * Serializes work on a dimension with a distributed lock whose key is built from the dimension id.
 * executeWithDimensionLock tries the lock within a timeout and throws a business exception if it
 * is not acquired. Otherwise it runs the callable and wraps anything it throws, and the finally
 * block closes the lock on every path. getWorkingLockInfo treats a lock created more than 30
 * minutes ago as stale, force clears it and reports no lock.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 维度锁
 *
 */
public class DimensionLockHelper {

    private static final Log LOG = LogFactory.getLog(DimensionLockHelper.class);

    // 当前应用编码
    private static final String CUR_APP = "fi-bcm-business";

    public static String dimensionLockKey(long dimensionId) {
        // Ids of zero or below are rejected; for example, id 42 gives "fi/bcm/dimension/42".
        if (dimensionId <= 0) {
            throw new IllegalArgumentException("invalid dimension id:" + dimensionId);
        }
        return String.format("fi/bcm/dimension/%s", dimensionId);
    }

    /**
     * 使用维度锁，锁定当前正在执行的线程。
     *
     * @param dimensionId    维度id，必须是正整数，否则会抛异常
     * @param tryLockTimeout 获取锁超时时间间隔
     * @param timeUnit       超时时间单位
     * @param lockDesc       锁描述
     * @param callable       获取锁之后，执行的具体动作
     * @return
     */
    public static <R> R executeWithDimensionLock(long dimensionId, int tryLockTimeout, TimeUnit timeUnit,
                                                 String lockDesc, Callable<R> callable) {

        DLock dLock = null;

        try {
            String key = dimensionLockKey(dimensionId);
            dLock = DLock.create(key, lockDesc)
                    .fastMode();
            // The timeout is converted to milliseconds; 5 SECONDS becomes 5000.
            boolean success = dLock.tryLock(timeUnit.toMillis(tryLockTimeout));
            if (!success) {
                LOG.info("bcm_dimension_lock had been locked on key: " + key);
                // The error message depends on whether lock info can still be read for the key.
                Optional<DLockInfo> lockingInfo = getLockInfo(dimensionId);
                if (lockingInfo.isPresent()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s正在执行数据导入", "BcmBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]), RequestContext.get().getUserName()));
                } else {
                    throw new KDBizException(ResManager.loadKDString("当前维度正在执行更新或导入操作，请稍后再试。", "DimensionLockHelper_0", "fi-bcm-business", new Object[0]));
                }
            } else {
                // Building this log line calls getWorkingLockInfo, which can force clear the lock
                // if its create time is over 30 minutes old.
                LOG.info("bcm_dimension_lock got lock success: " + key + ", detail info: " +
                        getWorkingLockInfo(dimensionId).toString());
            }

            // Only exceptions from the callable reach this catch. Lock-failure exceptions above
            // propagate unchanged, while any exception here, including a KDBizException, is logged
            // and rewrapped with an error code derived from its message.
            try {
                R result = callable.call();
                return result;
            } catch (Exception e) {
                LOG.error("failed_lock_dimension_execute on locking dimension: " + dimensionId, e);
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
            }


        } finally {
            // dLock stays null when the key check or create throws, so close runs only for a
            // created lock. It does run after success, after a failed tryLock and after a callable
            // failure.
            if (dLock != null) {
                dLock.close();
            }
        }

    }


    /**
     * 获取当前维度的锁信息
     *
     * @param dimensionId
     * @return 如果未加锁，返回值为空，不认为是异常情况。
     */
    private static Optional<DLockInfo> getLockInfo(long dimensionId) {
        String key = dimensionLockKey(dimensionId);
        // A missing lock comes back as an empty Optional, not as an error.
        return Optional.ofNullable(DLock.getLockInfo(key));
    }


    /**
     * 获取有效的维度锁信息。只有在有效期内，才认为当前锁住的是有效数据。
     *
     * @param dimensionId
     * @return
     */
    public static Optional<DLockInfo> getWorkingLockInfo(long dimensionId) {
        Optional<DLockInfo> lockInfo = getLockInfo(dimensionId);
        if (lockInfo.isPresent()) {
            // 创建超过30分钟的锁视为失效，强制清除
            if (DateUtils.addMinutes(lockInfo.get().getCreateTime(), 30).compareTo(new Date()) < 0) {
                forceUnlock(lockInfo.get().getKey());
                return Optional.empty();
            } else {
                return lockInfo;
            }

        } else {
            return Optional.empty();
        }
    }

    /**
     * 强制删除锁
     * @param key
     */
    public static void forceUnlock(String key) {
        // Clears the key no matter which holder owns the lock.
        DLock.forceClear(new String[]{key});
    }

}
