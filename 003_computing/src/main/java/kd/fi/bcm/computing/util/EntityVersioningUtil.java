package kd.fi.bcm.computing.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 组织版本化：按财年期间取组织成员当时生效的业务变更记录。
 */
public class EntityVersioningUtil {

    private EntityVersioningUtil() {
    }

    /**
     * The organisation's row (id, number, isleaf) with the business change in force at the end of
     * the period: the latest change whose effective date is not after the period end and whose
     * expiry date, if any, is not before it. With no change in force the change fields are empty;
     * null when the organisation does not exist in the model.
     */
    public static DynamicObject getOrgBizInfo(long orgId, long modelId, long yearId, long periodId) {
        // The organisation may come back once per change record; the rows share id, number and
        // isleaf.
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,isleaf,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate",
                new QFilter[]{new QFilter("id", "=", orgId), new QFilter("model", "=", modelId)});
        if (rows.isEmpty()) {
            return null;
        }
        Date periodEnd = PeriodUtils.calcStartAndEndDate(modelId, yearId, periodId)[1];
        DynamicObject inForce = null;
        for (DynamicObject row : rows) {
            Date eff = row.getDate("bizchangerds.bizeffdate");
            Date exp = row.getDate("bizchangerds.bizexpdate");
            // Both bounds are inclusive, so a change that takes effect or expires exactly on the
            // period end counts as in force.
            if (row.getString("bizchangerds.changetype") == null || eff == null || eff.after(periodEnd)
                    || exp != null && exp.before(periodEnd)) {
                continue;
            }
            // When two changes have the same effective date, the row met first is kept.
            if (inForce == null || eff.after(inForce.getDate("bizchangerds.bizeffdate"))) {
                inForce = row;
            }
        }
        if (inForce == null) {
            // The change fields are cleared so that callers see a null change type for "not in
            // force".
            inForce = rows.get(0);
            inForce.set("bizchangerds.changetype", null);
            inForce.set("bizchangerds.bizeffdate", null);
            inForce.set("bizchangerds.bizexpdate", null);
        }
        return inForce;
    }
}
