/*
 * Gathers what a data collection writes: error logs for an organisation or a single cell formula,
 * the organisation's reports for each template, and the collected cell values. Cell values build
 * up per template in two maps the context holds across calls: the save command (dimensions and
 * fixed members) and a cell set. The save command is built on a template's first cell and reused.
 * Each full batch is taken out of the context and saved to the cube.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * 取数服务: the logs of a data collection, the reports of an organisation and the cells collected
 * for a template, saved to the cube in batches.
 */
public class DataCollectServiceHelper {

    private DataCollectServiceHelper() {
    }

    /** An error log of the collection of the context's organisation. */
    public static DynamicObject getLog(OrgDCContext ctx, String error) {
        // The log is only built here, not stored; it is returned to the caller.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", ctx.getModelId());
        log.set("collecttime", TimeServiceHelper.now());
        log.set("collector", Long.parseLong(ctx.getUserId()));
        log.set("fy", ctx.getFyId());
        log.set("period", ctx.getPeriodId());
        log.set("scenario", ctx.getScenarioId());
        log.set("org", ctx.getBaseOrgId());
        // Long messages are cut so they fit the error field.
        log.set("error", cut(error));
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    /** An error log of a cell formula of a template sheet. */
    public static DynamicObject getLog(String formula, Long templateId, Long orgId, int cellId, long modelId, Long periodId,
            Long scenarioId, Long yearId, String error, String axis) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", modelId);
        log.set("collecttime", TimeServiceHelper.now());
        log.set("collector", Long.parseLong(kd.bos.context.RequestContext.get().getUserId()));
        log.set("fy", yearId);
        log.set("period", periodId);
        log.set("scenario", scenarioId);
        log.set("org", orgId);
        log.set("template", templateId);
        log.set("cellid", cellId);
        log.set("datafrom", formula);
        log.set("dims", axis);
        log.set("error", cut(error));
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    private static String cut(String error) {
        // A null message stays null; a message of 2500 characters keeps its first 2000.
        return error == null || error.length() <= 2000 ? error : error.substring(0, 2000);
    }

    /**
     * The reports (bcm_reportentity) of the organisation for the context's scenario, year and
     * period, by template.
     */
    public static Map<Long, DynamicObject> getReports(OrgDCContext ctx, long orgId, String orgNum, Collection<Long> templateIds) {
        Map<Long, DynamicObject> reports = new HashMap<>(16);
        // With no templates there is nothing to match, so the query is skipped.
        if (templateIds == null || templateIds.isEmpty()) {
            return reports;
        }
        QFilter filter = new QFilter("model", QCP.equals, ctx.getModelId()).and("entity", QCP.equals, orgId)
                .and("scene", QCP.equals, ctx.getScenarioId()).and("fyear", QCP.equals, ctx.getFyId())
                .and("period", QCP.equals, ctx.getPeriodId()).and("template", QCP.in, templateIds);
        for (DynamicObject report : BusinessDataServiceHelper.load("bcm_reportentity",
                "model,entity,template,scene,fyear,period,currency,reportstatus,data,spreadjson,modifier,modifytime",
                filter.toArray())) {
            long template = report.getLong("template_id");
            DynamicObject currency = report.getDynamicObject("currency");
            long wanted = ctx.getCurrencyId(template);
            // A report replaces the one already held for its template in three cases: the context
            // asks no currency for that template (0), the report has no currency, or its currency
            // is the wanted one. Any other report is kept only while the template has none yet.
            // With wanted currency 7 and reports in currencies 5 then 7, the 7 report ends up
            // held; in the order 7 then 5 the 7 report stays too.
            if (wanted == 0L || currency == null || currency.getLong("id") == wanted || !reports.containsKey(template)) {
                reports.put(template, report);
            }
        }
        return reports;
    }

    /**
     * Collects a cell of a template: its members of the rows and columns, the template's common
     * members fixed (the organisation and the currencies standing for others put as the process
     * keeps its data). The cells of a template are saved to the cube in batches of dcsize.
     */
    public static void saveSpreadData(long templateId, String[] rowcols, String[] memNums, Object value, String orgNum,
            OrgDCContext ctx, int dcsize) {
        // Both objects are kept per template in the context, so calls for different templates of
        // one organisation build up separately.
        SaveCommandInfo info = ctx.getTemCmdInfos().get(templateId);
        CellSet cells = ctx.getTemCellSets().get(templateId);
        // The first cell of a template fixes every common member that is not laid out on the rows
        // and columns.
        if (info == null) {
            info = new SaveCommandInfo();
            info.setMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            info.setDimensions(rowcols);
            Map<String, String> common = ctx.getComMemMaps().getOrDefault(templateId, new HashMap<>());
            List<String> crossDims = Arrays.asList(rowcols);
            String process = common.get(PresetConstant.PROCESS_DIM);
            // Process and currency come from the template's common members and may be null when
            // the template has none.
            Pair<String, String> trans = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getModelNum(), ctx.getOrgId(), process,
                    common.get(PresetConstant.CURRENCY_DIM), ctx.getFyId(), ctx.getPeriodId());
            for (Map.Entry<String, String> e : common.entrySet()) {
                // Dimensions that vary by cell are set through memNums, not fixed, and members
                // without a value are left out.
                if (crossDims.contains(e.getKey()) || e.getValue() == null) {
                    continue;
                }
                // Currencies that CurrencyTool counts as translation currencies, other than DC,
                // become the real currency number: EC gives the organisation's own currency, PC
                // the parent's.
                String member = e.getValue();
                if (PresetConstant.ENTITY_DIM.equals(e.getKey())) {
                    // Under the organisation-related processes this is the Parent_Child number.
                    // When the organisation node is null the given organisation number is used.
                    member = trans.p1 == null ? orgNum : trans.p1;
                } else if (PresetConstant.CURRENCY_DIM.equals(e.getKey()) && CurrencyTool.isTransCurrency(member)
                        && !TransMemberUtil.DC.equals(member)) {
                    member = trans.p2;
                }
                info.addfixedDimension(new String[] {e.getKey(), member});
            }
            // The entity is always fixed when it is not a cross dimension, so every saved cell
            // carries an organisation.
            if (!common.containsKey(PresetConstant.ENTITY_DIM) && !crossDims.contains(PresetConstant.ENTITY_DIM)) {
                info.addfixedDimension(new String[] {PresetConstant.ENTITY_DIM, trans.p1 == null ? orgNum : trans.p1});
            }
            ctx.getTemCmdInfos().put(templateId, info);
        }
        if (cells == null) {
            cells = new CellSet(rowcols, new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cells.setFromQuery(false);
            ctx.getTemCellSets().put(templateId, cells);
        }
        // memNums must follow the order of rowcols, the dimensions the cell set was made with.
        cells.set(memNums, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
        // Removing the cell set before saving means the next cell starts a fresh set while the
        // command is reused. With dcsize 500 the 500th cell triggers the save. A dcsize of 0 or
        // less never saves here, so cells stay in the context.
        if (dcsize > 0 && cells.getCount() >= dcsize) {
            OlapServiceHelper.saveData(info, ctx.getTemCellSets().remove(templateId), ctx.getModelNum());
        }
    }
}
