/*
 * Carries one lock request: the raw lock string, the operation name, a locked flag set by the
 * caller, and a group id encoded from the lock operation type and the raw group id.
 */
package kd.fi.bcm.business.adjust.model;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * 锁定信息
 *
 */
class LockerInfo {

    private String groupId;

    /**
     * 初始的锁定字符串
     */
    private String originLockStr;

    /**
     * 是否锁定成功
     */
    private boolean isLocked = false;

    private String opName = "";

    public LockerInfo(String groupId, String originLockStr, AdjustLockOperTypeEnum lockerTypeEnum, String opName) {
        this.originLockStr = originLockStr;
        this.opName = opName;
        // The encoded value comes from the supplier given to ThreadCache.get under the raw groupId
        // key, so the operation type is not part of that key.
        this.groupId = (String) ThreadCache.get(groupId, () -> AdjustApplicationLocker.encrypt.ecode(lockerTypeEnum.opType() + "_" + groupId));
    }

    public String getOpName() {
        return opName;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public boolean isLocked() {
        return isLocked;
    }


    public String groupId() {
        return groupId;
    }


    public String originLockStr() {
        return originLockStr;
    }

    /**
     * 加密后的锁字符串
     */
    public String encryptLockStr() {
        // Joins the encoded group id, "&adjust&" and the raw lock string, then encodes the result
        // again.
        return AdjustApplicationLocker.encrypt.ecode(groupId + "&adjust&" + originLockStr);
    }

    @Override
    public String toString() {
        return originLockStr();
    }

}
