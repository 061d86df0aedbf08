/*
 * Resolves how a conversion context's scenario takes input: it reads the scenario member's
 * dchangetype and matches it to a DChangeTypeEnum.
 */
package kd.fi.bcm.business.convert.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.CvtContext;
import kd.fi.bcm.common.enums.DChangeTypeEnum;

/**
 * Queries of the conversion context.
 */
public class ExchangeQueryService {

    private ExchangeQueryService() {
    }

    /**
     * How the context's scenario takes input (its member's dchangetype), null when not set.
     */
    public static DChangeTypeEnum queryScenarioInputChangType(CvtContext ctx) {
        // If there is no scenario, or it has no id, the method returns null without querying.
        if (ctx.getScenarioVo() == null || ctx.getScenarioVo().id == null) {
            return null;
        }
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "id,dchangetype",
                new QFilter[]{new QFilter("id", "=", ctx.getScenarioVo().id)});
        if (scene == null) {
            return null;
        }
        // The stored text is matched against each enum's index; an unmatched value returns null,
        // just like a missing member.
        String index = scene.getString("dchangetype");
        for (DChangeTypeEnum e : DChangeTypeEnum.values()) {
            if (e.getIndex().equals(index)) {
                return e;
            }
        }
        return null;
    }
}
