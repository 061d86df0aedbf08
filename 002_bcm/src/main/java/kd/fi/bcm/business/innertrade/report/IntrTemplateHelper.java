package kd.fi.bcm.business.innertrade.report;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.LinkedHashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionServiceHelper;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 内部交易模板: the templates (bcm_papertemplate) of intercompany reports and their versions,
 * extension models and assignment to organisations.
 */
public class IntrTemplateHelper {

    /**
     * The dotted fields read through to the referenced models; callers read mergenode.number and
     * extmodel.number from the result.
     */
    private static final String TEMPLATE_FIELDS = "id,number,name,group,versionnumber,usage,mergenode.id,mergenode.number,extmodel.id,extmodel.number";

    private IntrTemplateHelper() {
    }

    /**
     * The template of the model with its group, version, usage, extension model and the extension
     * model its merge data is kept in (mergenode); null when there is none.
     */
    public static DynamicObject getTemplateInfo(Long modelId, Long templateId) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // Also matched on the model, so a template id of another model gives null.
        qf.add("id", "=", templateId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", TEMPLATE_FIELDS, qf.toArray());
    }

    /**
     * The extension group (the member of the extension dimension) of an extension model; null when
     * there is no such model.
     */
    public static Long getGroupIdByExtModelId(Long extModelId) {
        // Null and 0 both mean no extension model.
        if (extModelId == null || extModelId == 0L) {
            return null;
        }
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "extendsgroup.id", new QFBuilder("id", "=", extModelId).toArray());
        // A group id of 0, meaning no group is set, also answers null.
        return extModel == null || extModel.getLong("extendsgroup.id") == 0L ? null : extModel.getLong("extendsgroup.id");
    }

    /**
     * The templates assigned to each organisation (directly or through a superior's range), among
     * the given ones (all of the model when none are given), by organisation.
     */
    public static LinkedHashMultimap<Long, Long> queryDispensedTmpls(Long modelId, Set<Long> orgIds, Set<Long> tmplIds) {
        LinkedHashMultimap<Long, Long> result = LinkedHashMultimap.create();
        // With no organisations the result is empty and no query runs.
        if (CollectionUtil.isEmpty(orgIds)) {
            return result;
        }
        Map<Long, Set<String>> org2Numbers = new InvTemplateDistributionServiceHelper(modelId, "bcm_templateassignrecord").queryTemplateByEntityIds(orgIds);
        Set<String> numbers = new HashSet<>();
        org2Numbers.values().forEach(numbers::addAll);
        // No template is assigned to any of the organisations, so there is nothing to resolve.
        if (numbers.isEmpty()) {
            return result;
        }
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "in", numbers);
        // tmplIds narrows the numbers to those templates; when it is null or empty, every template
        // with those numbers counts.
        if (!CollectionUtil.isEmpty(tmplIds)) {
            qf.add("id", "in", tmplIds);
        }
        // Several templates, such as the versions of one group, can share a number, so each number
        // maps to a list of ids.
        Map<String, List<Long>> number2Ids = QueryServiceHelper.query("bcm_papertemplate", "id,number", qf.toArray()).stream()
                .collect(Collectors.groupingBy(d -> d.getString("number"), Collectors.mapping(d -> d.getLong("id"), Collectors.toList())));
        // A number with no template in the model is skipped; the multimap keeps each
        // organisation's ids in order and without duplicates.
        org2Numbers.forEach((org, nums) -> nums.forEach(n -> number2Ids.getOrDefault(n, java.util.Collections.emptyList()).forEach(id -> result.put(org, id))));
        return result;
    }

    /**
     * For each template, the version of its group in force in the year and period: of the versions
     * effective on or before the period's end (no effective date counts as always), the highest
     * version that has not expired before the period's start; the template itself when none is.
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> tmplIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (CollectionUtil.isEmpty(tmplIds)) {
            return result;
        }
        // range holds the period's start and end; when it is null, every version counts as in
        // force.
        Date[] range = PeriodUtils.calcStartAndEndDate(modelId, yearId, periodId);
        QFBuilder tf = new QFBuilder("model", "=", modelId);
        tf.add("id", "in", tmplIds);
        Map<Long, Long> tmpl2Group = new HashMap<>(16);
        QueryServiceHelper.query("bcm_papertemplate", "id,group", tf.toArray()).forEach(d -> tmpl2Group.put(d.getLong("id"), d.getLong("group")));
        // None of the ids is a template of the model, so the result is empty.
        if (tmpl2Group.isEmpty()) {
            return result;
        }
        QFBuilder gf = new QFBuilder("model", "=", modelId);
        gf.add("group", "in", new HashSet<>(tmpl2Group.values()));
        DynamicObjectCollection versions = QueryServiceHelper.query("bcm_papertemplate", "id,group,versionnumber,effectivedate,expiringdate", gf.toArray(),
                "versionnumber desc");
        Map<Long, Long> group2Version = new HashMap<>(16);
        for (DynamicObject v : versions) {
            Date effective = v.getDate("effectivedate");
            Date expiring = v.getDate("expiringdate");
            // A version counts unless it takes effect after the period's end or expires before its
            // start; one that expires on the start date still counts.
            boolean inForce = (effective == null || range == null || !effective.after(range[1]))
                    && (expiring == null || range == null || !expiring.before(range[0]));
            if (inForce) {
                // The versions come sorted by version number, highest first, so putIfAbsent keeps
                // the highest version in force for each group.
                group2Version.putIfAbsent(v.getLong("group"), v.getLong("id"));
            }
        }
        // A template whose group has no version in force maps to itself; ids that are not
        // templates of the model are left out.
        tmpl2Group.forEach((id, group) -> result.put(id, group2Version.getOrDefault(group, id)));
        return result;
    }
}
