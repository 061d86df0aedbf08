/*
 * Keeps the merge-control rows of one model, scenario, year and period per organization and
 * currency. loadRows fetches the stored rows of a set of organizations and groups them by
 * organization, and toMergeData sorts one organization's rows into its own-currency row, its
 * converted row and all other-currency rows. initRows creates whatever own-currency or
 * target-currency row is missing; the get-or-init and batch-load methods call it before they read,
 * so the read sees the new rows. The single shared instance holds no state of its own.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Reads and creates the merge-control rows (bcm_mergecontrol): one row per organization and
 * currency in a model, scenario, year and period, holding the calculation, flow, check and archive
 * states of the organization's data in that currency.
 */
public class MergeStatusService {

    public static final String ENTITY = "bcm_mergecontrol";
    /**
     * Rows loaded here carry only these fields, so a caller reading any other property of a
     * returned row will not find it filled.
     */
    private static final String FIELDS = "id,model,scenario,year,period,entity,currencynumber,calculatestatus,flowstatus,flowtask,"
            + "checkstatus,archivestatus,versioned,begintime,endtime,progressid";

    private static final MergeStatusService INSTANCE = new MergeStatusService();

    private MergeStatusService() {
    }

    public static MergeStatusService getInstance() {
        return INSTANCE;
    }

    /**
     * The rows of one organization, created first when missing. The converted (PC) row is the one
     * of {@code cvtCurrencyNumber}, or of the parent's currency when null.
     */
    public MergeData getOrInitMcData(long modelId, long scenarioId, long fyId, long periodId, long orgId, String cvtCurrencyNumber) {
        // Creating first and reading after is what makes the result complete. Reversing the two
        // calls would return null rows for an organization seen for the first time.
        initRows(modelId, scenarioId, fyId, periodId, Collections.singleton(orgId), cvtCurrencyNumber);
        return readMcData(modelId, scenarioId, fyId, periodId, orgId, cvtCurrencyNumber);
    }

    /**
     * The rows of one organization as stored, without creating any; missing rows are null.
     */
    public MergeData readMcData(long modelId, long scenarioId, long fyId, long periodId, long orgId, String cvtCurrencyNumber) {
        // The map has no entry for an organization without rows. The empty list then yields a
        // MergeData whose own and converted rows are both null.
        List<DynamicObject> rows = loadRows(modelId, scenarioId, fyId, periodId, Collections.singleton(orgId)).get(orgId);
        return toMergeData(modelId, orgId, rows == null ? Collections.emptyList() : rows, cvtCurrencyNumber);
    }

    /** Creates the missing own-currency and parent-currency rows of the organizations. */
    public void batchInitMcData(long modelId, long scenarioId, long fyId, long periodId, Collection<Long> orgIds) {
        initRows(modelId, scenarioId, fyId, periodId, orgIds, null);
    }

    /** The rows of every organization, created first when missing. */
    public Map<Long, MergeData> batchLoadMcData(long modelId, long scenarioId, long fyId, long periodId, Collection<Long> orgIds) {
        initRows(modelId, scenarioId, fyId, periodId, orgIds, null);
        return batchGetMcData(modelId, scenarioId, fyId, periodId, orgIds);
    }

    /** The rows as stored; organizations without any row are left out. */
    public Map<Long, MergeData> batchGetMcData(long modelId, long scenarioId, long fyId, long periodId, Collection<Long> orgIds) {
        Map<Long, MergeData> result = new HashMap<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        loadRows(modelId, scenarioId, fyId, periodId, orgIds)
                .forEach((orgId, rows) -> result.put(orgId, toMergeData(modelId, orgId, rows, null)));
        return result;
    }

    private Map<Long, List<DynamicObject>> loadRows(long modelId, long scenarioId, long fyId, long periodId, Collection<Long> orgIds) {
        Map<Long, List<DynamicObject>> byOrg = new HashMap<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return byOrg;
        }
        // The four keys plus the organization set pick the rows. The HashSet drops repeated ids
        // from the in-list.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", scenarioId);
        filter.and("year", "=", fyId);
        filter.and("period", "=", periodId);
        filter.and("entity", "in", new HashSet<>(orgIds));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray());
        for (DynamicObject row : rows) {
            // Rows are grouped by organization id. The capacity of 2 fits the usual pair of
            // own-currency and converted rows.
            byOrg.computeIfAbsent(row.getLong("entity.id"), k -> new ArrayList<>(2)).add(row);
        }
        return byOrg;
    }

    private MergeData toMergeData(long modelId, long orgId, List<DynamicObject> rows, String cvtCurrencyNumber) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        String ec = org.getCurrency();
        // A given currency wins over the parent's. For an organization in CNY whose parent uses
        // USD, with null given, pc is USD. The USD row becomes pcData and also joins convertData,
        // while an EUR row only joins convertData.
        String pc = cvtCurrencyNumber != null ? cvtCurrencyNumber : parentCurrency(org);
        DynamicObject ecData = null;
        DynamicObject pcData = null;
        List<DynamicObject> convertData = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String currency = row.getString("currencynumber");
            // The own-currency row is never treated as converted. When pc equals the own currency,
            // pcData therefore stays null.
            if (Objects.equals(currency, ec)) {
                ecData = row;
            } else {
                convertData.add(row);
                if (Objects.equals(currency, pc)) {
                    pcData = row;
                }
            }
        }
        return new MergeData(ecData, pcData, convertData);
    }

    private static String parentCurrency(IDNumberTreeNode org) {
        IDNumberTreeNode parent = org.getParent();
        // A root organization, or one whose parent is not found, has no parent currency. No
        // converted row is then selected or created for it.
        if (parent == null || parent == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        return parent.getCurrency();
    }

    /**
     * Creates the own-currency row of each organization, and the converted row when the target
     * currency (given, or the parent's) differs from the own one.
     */
    private void initRows(long modelId, long scenarioId, long fyId, long periodId, Collection<Long> orgIds, String cvtCurrencyNumber) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        Map<Long, List<DynamicObject>> existing = loadRows(modelId, scenarioId, fyId, periodId, orgIds);
        List<DynamicObject> created = new ArrayList<>(orgIds.size());
        // Copying into a HashSet makes an organization listed twice get its rows only once instead
        // of two identical new rows.
        for (Long orgId : new HashSet<>(orgIds)) {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
            // Organizations missing from the entity tree get no rows at all.
            if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            Set<String> have = new HashSet<>(4);
            existing.getOrDefault(orgId, Collections.emptyList()).forEach(r -> have.add(r.getString("currencynumber")));
            String ec = org.getCurrency();
            if (ec != null && !have.contains(ec)) {
                created.add(newRow(modelId, scenarioId, fyId, periodId, orgId, ec));
                // Recording the new currency stops a second row being created below when the
                // target currency equals the own one.
                have.add(ec);
            }
            String pc = cvtCurrencyNumber != null ? cvtCurrencyNumber : parentCurrency(org);
            // A null or empty target currency creates no converted row.
            if (pc != null && !pc.isEmpty() && !have.contains(pc)) {
                created.add(newRow(modelId, scenarioId, fyId, periodId, orgId, pc));
            }
        }
        // All new rows of the batch are written in one save, and nothing is saved when every row
        // already existed.
        if (!created.isEmpty()) {
            SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject newRow(long modelId, long scenarioId, long fyId, long periodId, long orgId, String currency) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("model", modelId);
        row.set("scenario", scenarioId);
        row.set("year", fyId);
        row.set("period", periodId);
        row.set("entity", orgId);
        row.set("currencynumber", currency);
        // A new row starts not calculated, at the initial flow state, unarchived and unversioned,
        // so later calculation and flow steps begin from scratch.
        row.set("calculatestatus", McStatus.CALC_NONE);
        row.set("flowstatus", McStatus.FLOW_INIT);
        row.set("checkstatus", "B");
        row.set("archivestatus", McStatus.UNARCHIVED);
        row.set("versioned", Boolean.FALSE);
        return row;
    }
}
