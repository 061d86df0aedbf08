package kd.fi.bcm.business.bizstatus.model;

import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The context of one judgement of cell editability: the cells' common query and the checker of
 * which process and audit-trail combinations may be entered.
 */
public class BizStatusContext {

    private final QueryStatusCommandInfo queryCommandInfo;
    private EffectCombChecker effCombChecker;

    public BizStatusContext(QueryStatusCommandInfo queryCommandInfo) {
        this.queryCommandInfo = queryCommandInfo;
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return queryCommandInfo;
    }

    /** The dimension takes one member for the whole area, so it comes with the common dimensions. */
    public boolean isCommonDimsIncludeDim(String dimNumber) {
        // A null common-dimension map counts as having no common dimensions.
        return queryCommandInfo.getCommonDims() != null && queryCommandInfo.getCommonDims().containsKey(dimNumber);
    }

    public EffectCombChecker getEffCombChecker() {
        // Built on first use and then reused for the whole context; the model id comes from the
        // query's model number.
        if (effCombChecker == null) {
            effCombChecker = new EffectCombChecker(MemberReader.findModelIdByNum(queryCommandInfo.getModelNumber()));
        }
        return effCombChecker;
    }
}
