package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;

/**
 * 权限基础项: a member (or, custom, a value of a defined property) of a member entity of a model,
 * with the range taken from it.
 */
public class MembBaseItem implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String entityNum;
    protected final Long mId;
    protected final String number;
    protected final int rangeId;
    protected final boolean custom;
    protected final Object modelId;
    /**
     * The only mutable field; it is not part of genKey.
     */
    protected String mLongNumber;

    public MembBaseItem(String entityNum, Long mId, String number, int rangeId, boolean custom, Object modelId) {
        this.entityNum = entityNum;
        this.mId = mId;
        this.number = number;
        this.rangeId = rangeId;
        this.custom = custom;
        this.modelId = modelId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Long getmId() {
        return mId;
    }

    public String getNumber() {
        return number;
    }

    /** The range code (see RangeEnum); member-list codes from 10000 on. */
    public int getRangeId() {
        return rangeId;
    }

    /**
     * Same value as getRangeId.
     */
    public int getRange() {
        return rangeId;
    }

    public boolean isCustom() {
        return custom;
    }

    public Object getModelId() {
        return modelId;
    }

    public String getmLongNumber() {
        return mLongNumber;
    }

    public void setmLongNumber(String mLongNumber) {
        this.mLongNumber = mLongNumber;
    }

    /** The key of the item, with a prefix telling the purpose. */
    public String genKey(Object prefix) {
        // number and mLongNumber are left out of the key, so items that differ only in them share
        // a key. A null part becomes "null", as in "p|E|12|10|false|null".
        return String.join("|", String.valueOf(prefix), entityNum, String.valueOf(mId), String.valueOf(rangeId),
                String.valueOf(custom), String.valueOf(modelId));
    }
}
