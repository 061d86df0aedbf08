/*
 * Rebuilds check statuses for a set of changed reports. The scenario, year and period numbers are
 * looked up once. The reports are then grouped by organization and currency. For each group, a
 * calculation context is filled with the organization, the consolidation scheme, the group's
 * processes and a map from formula to process, and ChkStatusBuilder syncs the statuses. Groups run
 * in the order their first report appears.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Keeps the check statuses (bcm_status) in step when reports change outside a check run, e.g.
 * when a note passes a report.
 */
public class ChkCheckStatusHelper {

    /**
     * Only the static method is used, so no instances are created.
     */
    private ChkCheckStatusHelper() {
    }

    /**
     * Rebuilds the statuses of every organization and currency the changed reports belong to, for
     * the processes and formulas of those reports.
     */
    public static void dealChkStsAfterChangeReport(long modelId, long sceneId, long yearId, long periodId, long cslSchemeId,
            DynamicObject[] reports) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNum = MemberReader.findScenaMemberById(modelNum, sceneId).getNumber();
        String yearNum = MemberReader.findFyMemberById(modelNum, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
        // Each key joins the organization id and currency id with a bar, so organization 101 with
        // currency 7 becomes "101|7". An empty reports array creates no groups and syncs nothing.
        Map<String, List<DynamicObject>> byOrgCurrency = new LinkedHashMap<>(8);
        for (DynamicObject report : reports) {
            byOrgCurrency.computeIfAbsent(report.getLong("org.id") + "|" + report.getLong("currency.id"), k -> new ArrayList<>(4)).add(report);
        }
        for (List<DynamicObject> group : byOrgCurrency.values()) {
            // A group list is created only when a report is added to it, so it is never empty. All
            // its reports share the organization and currency.
            DynamicObject first = group.get(0);
            long orgId = first.getLong("org.id");
            String orgNum = MemberReader.findEntityMemberById(modelNum, orgId).getNumber();
            long currencyId = first.getLong("currency.id");
            // A currency id of zero is passed as a null currency rather than looked up.
            String currencyNum = currencyId == 0L ? null : MemberReader.findCurrencyMemberById(modelNum, currencyId).getNumber();
            ICalContext ctx = new CalContext(modelNum, orgNum, yearNum, periodNum, sceneNum, currencyNum);
            ctx.setProperty("orgId", orgId);
            ChkCheckServiceHelper.fillCommonProperty2CTX(ctx);
            ctx.setProperty("cslSchemeId", cslSchemeId);
            Set<Long> processIds = new LinkedHashSet<>(4);
            List<String> processes = new ArrayList<>(4);
            Map<Long, List<String>> reportProcess = new HashMap<>(8);
            for (DynamicObject report : group) {
                String process = MemberReader.findProcessMemberById(modelNum, report.getLong("process.id")).getNumber();
                processIds.add(report.getLong("process.id"));
                // Each process number is kept once, in first-seen order, just as processIds does
                // for ids.
                if (!processes.contains(process)) {
                    processes.add(process);
                }
                // Two reports with the same formula and process put that process number in the
                // list twice.
                reportProcess.computeIfAbsent(report.getLong("chkformula.id"), k -> new ArrayList<>(2)).add(process);
            }
            ctx.setProcessList(processes);
            ctx.setProperty("processIds", processIds);
            ctx.setProperty("report_process", reportProcess);
            ctx.setProperty("report_process_list", new HashSet<>(processes));
            // One builder runs per organization and currency pair.
            new ChkStatusBuilder(ctx, true).syncStatus(true);
        }
    }
}
