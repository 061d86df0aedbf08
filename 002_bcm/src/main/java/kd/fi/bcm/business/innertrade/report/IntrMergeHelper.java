/*
 * Merging runs in three stages. A template filter chain picks the templates. The merge
 * organisation's children that are effective in the merge structure become a scope of member
 * numbers, computed once and shared by all templates. Each template's scoped rows are then copied
 * and written after the target data is deleted. The count returned is the sum of the rows built
 * for each template.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 内部交易合并: merges the intercompany data of a merge organisation. For each intercompany template
 * assigned to it and in force (version, scenario, year and period, enabled), the template's data
 * whose organisation and counterparty are both effective under the merge organisation is copied
 * into the template's merge extension model under the merge organisation; what was merged before
 * is replaced.
 */
public class IntrMergeHelper {

    private IntrMergeHelper() {
    }

    /**
     * Merges for the smart consolidation run; gives the number of rows merged.
     */
    public static int generate4SmartMerge(long userId, SimpleItem model, SimpleItem scenario, SimpleItem year, SimpleItem period, SimpleItem entity) {
        long modelId = model.id;
        PaperTmplChainFilter filter = new PaperTmplChainFilter(modelId, PaperTemplateTypeEnum.INNERTRADE, true);
        filter.addFilter(new VersionFilter(year.id, period.id))
                .addFilter(new OrgAssignFilter(Collections.singleton(entity.id)))
                .addFilter(new SceneFilter(scenario.id))
                .addFilter(new YearPeriodFilter(year.id, period.id))
                .addFilter(new StatusFilter(Boolean.TRUE));
        Set<Long> tmplIds = filter.doFilter(null);
        // A null result is treated like no templates: 0 is returned and no data is touched.
        if (tmplIds == null || tmplIds.isEmpty()) {
            return 0;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelNum, entity.id);
        Set<String> scope = new HashSet<>(16);
        // Ids are turned into member numbers because the data rows store organisation and
        // counterparty as numbers.
        EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, scenario.id, year.id, period.id),
                mergeNode.getAllChildrenIds()).keySet().forEach(id -> scope.add(MemberReader.findEntityMemberById(modelNum, id).getNumber()));
        int count = 0;
        for (Long tmplId : tmplIds) {
            DynamicObject template = IntrTemplateHelper.getTemplateInfo(modelId, tmplId);
            // A template lacking either extension model number is skipped, and its earlier merged
            // data is left untouched.
            if (template == null || template.getString("extmodel.number") == null || template.getString("mergenode.number") == null) {
                continue;
            }
            count += merge(userId, MemberReader.findModelSNumberById(modelId), template.getString("extmodel.number"), template.getString("mergenode.number"), mergeNode.getNumber(), scope,
                    scenario.number, year.number, period.number);
        }
        return count;
    }

    private static int merge(long userId, String modelNum, String extNum, String mergeExtNum, String mergeOrg, Set<String> scope, String scenarioNum,
            String yearNum, String periodNum) {
        List<DynamicObject> merged = new ArrayList<>();
        // An empty scope skips the query, but the delete below still runs, so old merged data is
        // cleared and 0 is returned.
        if (!scope.isEmpty()) {
            QFBuilder qf = new QFBuilder("modelnumber", "=", modelNum);
            qf.add("datamodel", "=", extNum);
            qf.add("scenario", "=", scenarioNum);
            qf.add("year", "=", yearNum);
            qf.add("period", "=", periodNum);
            qf.add("org", "in", scope);
            // Both sides must be in scope: with scope {A, B}, a row from A to B is merged and one
            // from A to C is not.
            qf.add("internalcompany", "in", scope);
            for (DynamicObject src : QueryServiceHelper.query("bcm_extenddata_bus", "*", qf.toArray())) {
                // The source row's id is not copied, so the copy does not carry it.
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
                src.getDynamicObjectType().getProperties().forEach(p -> {
                    String name = p.getName();
                    // Source properties the new object lacks are left out instead of failing the
                    // set.
                    if (!"id".equalsIgnoreCase(name) && row.containsProperty(name)) {
                        row.set(name, src.get(name));
                    }
                });
                // Only the data model and organisation are retargeted; counterparty, currency and
                // amounts stay as read.
                row.set("datamodel", mergeExtNum);
                row.set("org", mergeOrg);
                row.set("modifierid", userId);
                row.set("modifydate", TimeServiceHelper.now());
                merged.add(row);
            }
        }
        PlatUtil.executeWithTX(tx -> {
            // Deleting before saving makes a rerun replace the merged rows rather than duplicate
            // them; a null currency deletes every currency.
            IntrReportHelper.deleteExtData(modelNum, mergeOrg, scenarioNum, yearNum, periodNum, null, mergeExtNum);
            if (!merged.isEmpty()) {
                SaveServiceHelper.save(merged.toArray(new DynamicObject[0]));
            }
        });
        // This is the number of rows built and handed to save, not a count that save reports back.
        return merged.size();
    }
}
