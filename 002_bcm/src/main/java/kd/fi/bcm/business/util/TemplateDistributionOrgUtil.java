package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 模板分配组织: the organisations a report template is given to (bcm_templatedispense: template,
 * organisation and the range taken from it). The map of a model is kept in the application cache
 * until the distribution changes.
 */
public class TemplateDistributionOrgUtil {

    private TemplateDistributionOrgUtil() {
    }

    /** The organisations of each template of the model, by template id. */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String cached = AppCacheServiceHelper.getTemplateDispenseCache(modelNum);
        // The cache is keyed by model number. A hit skips both the query and the range expansion.
        if (cached != null && !cached.isEmpty()) {
            return ObjectSerialUtil.deSerializedBytes(cached);
        }
        // LinkedHashMap keeps templates in query order.
        HashMap<Long, Set<Long>> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_templatedispense", "template,org,range",
                new QFilter[] {new QFilter("model", QCP.equals, modelId)})) {
            // A template given to several organisations gets the union of their expanded ranges.
            Set<Long> orgs = map.computeIfAbsent(row.getLong("template"), k -> new HashSet<>());
            // A stored range of 0 is passed as 10.
            orgs.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", row.getLong("org"),
                    row.getInt("range") == 0 ? 10 : row.getInt("range"), String.valueOf(modelId), DetailTypeEnum.OTHERS));
        }
        // Every later call for this model reads this serialized copy, not the table.
        AppCacheServiceHelper.cacheTemplateDispenseCache(modelNum, ObjectSerialUtil.toByteSerialized(map));
        return map;
    }

    /**
     * The given templates, each with those of the given organisations it is given to (empty when
     * none).
     */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds, Set<Long> orgIds) {
        Map<Long, Set<Long>> all = getTemplate2OrgMapOfDispense(modelId);
        // Every requested template gets an entry, even one that was never given to anyone.
        Map<Long, Set<Long>> result = new HashMap<>(templateIds.size());
        for (Long id : templateIds) {
            // The set is copied so that retainAll cannot alter the shared map.
            Set<Long> orgs = new HashSet<>(all.getOrDefault(id, new HashSet<>()));
            orgs.retainAll(orgIds);
            result.put(id, orgs);
        }
        return result;
    }

    /** The templates given to the organisation. */
    public static Set<Long> getDisTemplateByOrg(Long modelId, Long orgId) {
        Set<Long> templates = new HashSet<>();
        // All templates of the model are scanned, one contains check each.
        getTemplate2OrgMapOfDispense(modelId).forEach((t, orgs) -> {
            if (orgs.contains(orgId)) {
                templates.add(t);
            }
        });
        return templates;
    }
}
