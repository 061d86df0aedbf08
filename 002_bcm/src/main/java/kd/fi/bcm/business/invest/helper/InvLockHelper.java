/*
 * Runs a task while holding a distributed DLock named after the fiscal year id, so callers using
 * the same year are serialized. If the lock is not obtained within the given wait, the task does
 * not run and the localized busy message is returned. Otherwise an empty Optional is returned.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

public class InvLockHelper {

    /**
     * 线程安全尝试获取key对应的锁方法
     * @param yearId
     * @param time
     * @param func
     */
    public static Optional<String> newAddOrRemoveCasePageDimTryLock(long yearId,long time, Runnable func) {
        String lockKey = "newAddOrRemoveCasePageDimTryLock_"+yearId;
        String cannotLockMsg = ResManager.loadKDString("当前财年正在处理变动组织，请稍后重试。", "InvLockHelper_1", "fi-bcm-business");
        return tryLock(time, lockKey, cannotLockMsg, func);
    }

    /**
     * 线程安全尝试获取key对应的锁方法
     * @param time
     * @param lockKey
     * @param cannotLockMsg
     * @param func
     */
    private static Optional<String> tryLock(long time, String lockKey, String cannotLockMsg, Runnable func) {
        // try-with-resources closes the lock object, and the inner finally unlocks even if func
        // throws. The exception then propagates instead of producing a result.
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(time)){
                try {
                    func.run();
                } finally {
                    lock.unlock();
                }
            } else {
                return Optional.of(cannotLockMsg);
            }
        }
        return Optional.empty();
    }


}
