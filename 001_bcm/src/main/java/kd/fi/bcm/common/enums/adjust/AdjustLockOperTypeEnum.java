/*
 * Describes three kinds of operation lock for the adjustment engine, each pairing an int type with
 * the entity key it locks and a strictness flag. All three are marked strict, and no field can
 * change after construction.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 调整引擎操作锁类型
 */
public enum AdjustLockOperTypeEnum {

    /**
     * 通用锁
     */
    CommonLocker(0, "bcm_rptadjust", true),
    /**
     * 重算锁
     */
    RecomputeLocker(1, "bcm_rptadjustdata", true),
    /**
     * 组织成员操作数据锁
     */
    OrgEntryDataLocker(2, "bcm_entitymembertree", true);

    /**
     * 操作锁类型
     */
    private final int opType;
    /**
     * 锁定的实体
     */
    private final String entityKey;

    /**
     * 是否为严格锁
     */
    private final boolean isStrict;

    AdjustLockOperTypeEnum(int opType, String entityKey, boolean isStrict) {
        this.opType = opType;
        this.entityKey = entityKey;
        this.isStrict = isStrict;
    }

    public int opType() {
        return opType;
    }

    public String entityKey() {
        return entityKey;
    }

    public boolean isStrict() {
        return isStrict;
    }

}
