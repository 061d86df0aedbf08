/*
 * Answers, for a batch of organization numbers, whether each one's own-currency flow is submitted,
 * using one query over the model, scenario, year and period.
 */
package kd.fi.bcm.business.allinone.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StageOpTypeEnum;

/**
 * Merge-control facts needed outside the merge run.
 */
public class AllInOneUtils {

    private AllInOneUtils() {
    }

    /**
     * For each organization number: its own-currency flow is submitted. Organizations without a
     * merge-control row are not submitted.
     */
    public static Map<String, Boolean> isSubmittedBatch(long modelId, Collection<String> orgNumbers, long scenarioId, long yearId, long periodId) {
        Map<String, Boolean> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return result;
        }
        // Each number starts at false, so one that has only converted-currency rows also stays
        // false.
        orgNumbers.forEach(n -> result.put(n, Boolean.FALSE));
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("entity.number", "in", new ArrayList<>(orgNumbers));
        QueryServiceHelper.query("bcm_mergecontrol", "entity.number,entity.currency.number,currencynumber,flowstatus", filter.toArray())
                .forEach(r -> {
                    // A row is the organization's own when its currency number equals the entity's
                    // currency; a null currency number never matches. With entity currency CNY and
                    // rows CNY and USD, only the CNY row's flow decides.
                    boolean own = r.getString("currencynumber") != null && r.getString("currencynumber").equals(r.getString("entity.currency.number"));
                    if (own && StageOpTypeEnum.COMMIT.getCode().equals(r.getString("flowstatus"))) {
                        result.put(r.getString("entity.number"), Boolean.TRUE);
                    }
                });
        return result;
    }
}
