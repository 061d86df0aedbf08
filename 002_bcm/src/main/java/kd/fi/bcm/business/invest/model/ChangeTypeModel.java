/*
 * Wraps a change-type record read from a DynamicObject into a serializable value object. Its
 * fields are filled once in the constructor and afterwards only read, except seq, which setSeq can
 * overwrite. Ordering through compareTo compares getRealChangeType strings, so a type linked to a
 * related type sorts by the related number rather than its own.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class ChangeTypeModel implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ChangeTypeModel.class);

    private long id;
    private int seq;
    private String number;
    private String name;
    private boolean isdefault;
    private String change;
    private String relatedChangeType;

    /**
     * A null record leaves every field at its default (id 0, seq 0, strings null, isdefault
     * false). A stored dseq of 0 on a default type whose number maps to an OrgBizChangeTypeEnum
     * entry is replaced by that entry's default dseq. Non-default types, unmapped numbers or a
     * non-zero dseq keep the stored value.
     */
    public ChangeTypeModel(DynamicObject changeTypeDy) {
        if (changeTypeDy == null) {
            return;
        }
        this.id = changeTypeDy.getLong("id");
        this.number = changeTypeDy.getString("number");
        this.name = changeTypeDy.getString("name");
        this.change = changeTypeDy.getString("change");
        this.seq = changeTypeDy.getInt("dseq");
        OrgBizChangeTypeEnum orgBizTypeEnum = OrgBizChangeTypeEnum.getEnumByValue4Rule(number);
        this.isdefault = changeTypeDy.getBoolean("isdefault");
        if (this.seq == 0 && this.isdefault && orgBizTypeEnum != null) {
            this.seq = orgBizTypeEnum.getDefaultDseq();
        }

        // The related number is read through a reference path that can throw. A failure is only
        // logged and leaves relatedChangeType null, so getRealChangeType then falls back to
        // number.
        try {
            this.relatedChangeType = changeTypeDy.getString("relatedchangetype.number");
        } catch (Throwable t) {
            LOG.error(t);
        }

    }

    public long getId() {
        return id;
    }

    public String name() {
        return name;
    }

    public boolean isdefault() {
        return isdefault;
    }

    /**
     * An empty change value is reported as "0" instead of being passed through.
     */
    public String change() {
        return StringUtil.isEmptyString(change) ? "0" : change;
    }

    public int seq() {
        return seq;
    }

    public String number() {
        return number;
    }

    public String relatedChangeType() {
        return relatedChangeType;
    }

    public String getRealChangeType() {
        return relatedChangeType == null ? number : relatedChangeType;
    }

    public boolean GetIsdefault() {
        return isdefault;
    }

    public ChangeTypeModel setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    /**
     * Any argument that is not a ChangeTypeModel raises KDBizException. Otherwise comparison is
     * plain string order of the real change types, so "A02" sorts before "B01".
     */
    @Override
    public int compareTo(@NotNull Object o) {
        if (o instanceof ChangeTypeModel) {
            return this.getRealChangeType().compareTo(((ChangeTypeModel) o).getRealChangeType());
        }
        throw new KDBizException("the method param type is error of ChangeTypeModel class");
    }

}
