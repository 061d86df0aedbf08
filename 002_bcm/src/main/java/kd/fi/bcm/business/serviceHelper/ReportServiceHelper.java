/*
 * Answers status questions about reports using existence checks and single-column queries.
 * checkIsExcute looks for a bcm_datacollect record in the executing state for one template,
 * organisation, scenario, year and period. The two getCommit methods share the committed filter
 * and collect template ids or cycle-table ids from bcm_reportentity.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 报表服务: the reports (bcm_reportentity) of an organisation and their collection state.
 */
public class ReportServiceHelper {

    private ReportServiceHelper() {
    }

    /** Whether data is being collected for the report of the template and organisation. */
    public static boolean checkIsExcute(long templateId, long modelId, long entityId, long sceneId, long fyId, long periodId) {
        // The status column is compared as text, so the enum index is turned into a string first.
        return QueryServiceHelper.exists("bcm_datacollect", new QFilter("model", QCP.equals, modelId)
                .and("template", QCP.equals, templateId).and("org", QCP.equals, entityId).and("scenario", QCP.equals, sceneId)
                .and("fy", QCP.equals, fyId).and("period", QCP.equals, periodId)
                .and("collectstatus", QCP.equals, String.valueOf(DataCollectRecordEnum.EXCUTING.index)).toArray());
    }

    /**
     * bcm_reportentity names its fields scene, fyear and entity, unlike scenario, fy and org in
     * bcm_datacollect. The currency is matched by its number text, not its id.
     */
    private static QFilter committed(long modelId, long sceneId, long fyId, long periodId, long entityId, String currency) {
        return new QFilter("model", QCP.equals, modelId).and("scene", QCP.equals, sceneId).and("fyear", QCP.equals, fyId)
                .and("period", QCP.equals, periodId).and("entity", QCP.equals, entityId).and("currency.number", QCP.equals, currency)
                .and("reportstatus", QCP.equals, ReportStatusEnum.COMMIT.status());
    }

    /** The templates of the organisation's reports in the currency that are committed. */
    public static Set<Long> getCommitTemplateByReport(long modelId, long sceneId, long fyId, long periodId, long entityId,
            String currency) {
        Set<Long> ids = new HashSet<>();
        // Several committed reports on one template give a single id; the HashSet keeps no order.
        QueryServiceHelper.query("bcm_reportentity", "template", committed(modelId, sceneId, fyId, periodId, entityId, currency).toArray())
                .forEach(r -> ids.add(r.getLong("template")));
        return ids;
    }

    /** Among the given report cycles, those whose reports of the organisation are committed. */
    public static Set<Long> getCommitCycleTableByReport(long modelId, long sceneId, long fyId, long periodId, long entityId,
            String currency, Collection<Long> cycleIds) {
        Set<Long> ids = new HashSet<>();
        // Cycle ids whose reports are not committed in this currency are absent from the result.
        QFilter filter = committed(modelId, sceneId, fyId, periodId, entityId, currency).and("cycletable", QCP.in, cycleIds);
        QueryServiceHelper.query("bcm_reportentity", "cycletable", filter.toArray()).forEach(r -> ids.add(r.getLong("cycletable")));
        return ids;
    }
}
