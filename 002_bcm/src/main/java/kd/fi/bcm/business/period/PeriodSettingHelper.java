package kd.fi.bcm.business.period;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间管理: whether the data period (datastatus) or the entry period (entrystatus) of an
 * organisation is open for a scenario, year and period (bcm_periodsetting). A period that has no
 * setting is not open.
 */
public class PeriodSettingHelper {

    private static final String ENTITY = "bcm_periodsetting";

    private PeriodSettingHelper() {
    }

    private static QFilter filter(long modelId, Collection<String> orgNumbers, Collection<Long> scenarioIds,
            Collection<Long> yearIds, Collection<Long> periodIds) {
        // All five conditions are ANDed. orgNumbers are matched on the organisation's number, not
        // its id.
        return new QFilter("model", QCP.equals, modelId).and("entity.number", QCP.in, orgNumbers)
                .and("scenario", QCP.in, scenarioIds).and("year", QCP.in, yearIds).and("period", QCP.in, periodIds);
    }

    /**
     * Whether the status (datastatus or entrystatus) of the organisation's period is open.
     */
    public static boolean checkPeriodStatus(Long modelId, String orgNumber, Long scenarioId, Long yearId, Long periodId,
            String statusField) {
        // The Long arguments are unboxed into long parameters, so none may be null.
        return batchSelectPeriodStatusOpen(modelId, java.util.Collections.singleton(orgNumber), scenarioId, yearId, periodId,
                statusField).contains(orgNumber);
    }

    /**
     * The organisations among the given ones whose status is open for the period.
     */
    public static Set<String> batchSelectPeriodStatusOpen(long modelId, Collection<String> orgNumbers, long scenarioId,
            long yearId, long periodId, String statusField) {
        Set<String> open = new HashSet<>();
        // Null or empty organisations give an empty set without a query.
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return open;
        }
        // statusField goes into both the select list and the lookup below, so it must name a
        // boolean field of the setting (datastatus or entrystatus).
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entity.number orgnum," + statusField,
                filter(modelId, orgNumbers, java.util.Collections.singleton(scenarioId), java.util.Collections.singleton(yearId),
                        java.util.Collections.singleton(periodId)).toArray())) {
            // Rows with the status off, and organisations without a row, are left out, so both
            // read as not open.
            if (row.getBoolean(statusField)) {
                open.add(row.getString("orgnum"));
            }
        }
        return open;
    }

    /**
     * The status of each organisation, scenario, year and period, keyed
     * "org;scenarioId;yearId;periodId"; false where no setting is found.
     */
    public static Map<String, Boolean> batchCheckPeriodStatus2(long modelId, Collection<String> orgNumbers,
            Collection<Long> scenarioIds, Collection<Long> yearIds, Collection<Long> periodIds, String statusField) {
        // Every combination is set to false first, so one without a setting reads false. Example
        // key: "ORG1;1;2;3". orgNumbers must not be null.
        Map<String, Boolean> result = new HashMap<>(16);
        for (String org : orgNumbers) {
            for (Long s : scenarioIds) {
                for (Long y : yearIds) {
                    for (Long p : periodIds) {
                        result.put(String.join(";", org, String.valueOf(s), String.valueOf(y), String.valueOf(p)), false);
                    }
                }
            }
        }
        // No organisations means no combinations and no query.
        if (orgNumbers.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entity.number orgnum,scenario,year,period," + statusField,
                filter(modelId, orgNumbers, scenarioIds, yearIds, periodIds).toArray())) {
            // Built in the same format as the prefilled keys, so a found row overwrites its
            // default. If there are duplicate rows, the last one wins.
            result.put(String.join(";", row.getString("orgnum"), String.valueOf(row.getLong("scenario")),
                    String.valueOf(row.getLong("year")), String.valueOf(row.getLong("period"))), row.getBoolean(statusField));
        }
        return result;
    }
}
