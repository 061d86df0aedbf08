package kd.fi.bcm.common.msservice.param;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * A consolidation request: the model, the member (id and number) of each context dimension, and
 * what to run (calculate all, check, eliminate, record shares); sent to the consolidation
 * service as JSON.
 */
public class MergeControlParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long, String> model;
    /**
     * Keyed by the dimension's number and kept in insertion order, so the JSON lists dimensions as
     * added.
     */
    private Map<String, Pair<Long, String>> dimensions = new LinkedHashMap<>(8);
    private boolean calcAll;
    private boolean check;
    private boolean elim;
    private boolean recordShare;

    public void setModel(Long id, String number) {
        this.model = Pair.onePair(id, number);
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void addDimension(DimTypesEnum dim, Long memberId, String memberNumber) {
        // A second member for the same dimension replaces the first.
        dimensions.put(dim.getNumber(), Pair.onePair(memberId, memberNumber));
    }

    /** Member id and number by dimension number. */
    public Map<String, Pair<Long, String>> getDimensions() {
        return dimensions;
    }

    /** The switches; an absent (null) one is off. */
    public void setBooleanValue(Boolean calcAll, Boolean check, Boolean elim, Boolean recordShare) {
        // Boolean.TRUE.equals keeps a null argument from unboxing into a NullPointerException.
        this.calcAll = Boolean.TRUE.equals(calcAll);
        this.check = Boolean.TRUE.equals(check);
        this.elim = Boolean.TRUE.equals(elim);
        this.recordShare = Boolean.TRUE.equals(recordShare);
    }

    public boolean isCalcAll() {
        return calcAll;
    }

    public boolean isCheck() {
        return check;
    }

    public boolean isElim() {
        return elim;
    }

    public boolean isRecordShare() {
        return recordShare;
    }

    /** The request as JSON. */
    @Override
    public String toString() {
        return JacksonUtils.toJson(this);
    }
}
