package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;

/**
 * Status changes that follow data changes: when the data of an organization changes, its
 * calculation in that currency is due again.
 */
public class MergeStatusHelper {

    private MergeStatusHelper() {
    }

    /**
     * The states of the organizations, the converted side read from the rows of {@code currency}.
     */
    public static Map<Long, McStatus> batchGetMcStatus(long modelId, long sceneId, long fyId, long periodId,
            Collection<Long> orgIds, String currency) {
        Map<Long, McStatus> result = new HashMap<>(16);
        // Null organizations give an empty map. Rows are read without being created, so missing
        // rows are not added here.
        if (orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            result.put(orgId, MergeStatusService.getInstance().readMcData(modelId, sceneId, fyId, periodId, orgId, currency)
                    .getMergeStatus());
        }
        return result;
    }

    public static void updateCalcStatusByCurrencyNum(long modelId, long sceneId, long fyId, long periodId, String orgNumber,
            String currencyNum) {
        List<String> orgs = new ArrayList<>(1);
        // Single-organization form of the batch update.
        orgs.add(orgNumber);
        batchUpdateCalcStatusByCurrencyNum(modelId, sceneId, fyId, periodId, currencyNum, orgs);
    }

    /**
     * Marks the finished calculations of the organizations (by number) in the currency as due
     * again; a running one is left alone.
     */
    public static void batchUpdateCalcStatusByCurrencyNum(long modelId, long sceneId, long fyId, long periodId, String currencyNum,
            Collection<String> orgNumbers) {
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            // Returning early avoids an "in" filter on an empty list.
            return;
        }
        QFilter filter = MergeControlHelper.mcFilter(modelId, sceneId, fyId, periodId);
        filter.and("entity.number", "in", new ArrayList<>(orgNumbers));
        // Only the rows of this currency are reset; other currencies of the organization keep
        // their state.
        filter.and("currencynumber", "=", currencyNum);
        resetCalcStatus(filter);
    }

    /**
     * Marks the finished calculations of the organizations in every currency as due again, after a
     * change of their merge structure.
     */
    public static void batchUpdateCalcStatus(long modelId, long sceneId, long fyId, long periodId, Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        QFilter filter = MergeControlHelper.mcFilter(modelId, sceneId, fyId, periodId);
        // Every currency row of the organizations is reset.
        filter.and("entity", "in", new ArrayList<>(orgIds));
        resetCalcStatus(filter);
    }

    private static void resetCalcStatus(QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(MergeStatusService.ENTITY, "id,calculatestatus", filter.toArray());
        List<DynamicObject> changed = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            String calc = row.getString("calculatestatus");
            // Only finished calculations (success or error) go back to none; a running or
            // not-yet-run state is left as it is, and unchanged rows are not saved.
            if (McStatus.CALC_SUCCESS.equals(calc) || McStatus.CALC_ERROR.equals(calc)) {
                row.set("calculatestatus", McStatus.CALC_NONE);
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
