package kd.fi.bcm.business.dimension.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 合并方案: the organisations of a model that belong to a consolidation scheme (bcm_cslscheme).
 */
public class CslSchemeServiceHelper {

    private CslSchemeServiceHelper() {
    }

    /** Whether the model has the scheme. */
    public static boolean existsScheme(long modelId, long schemeId) {
        return QueryServiceHelper.exists("bcm_cslscheme",
                new QFilter[] {new QFilter("id", QCP.equals, schemeId), new QFilter("model", QCP.equals, modelId)});
    }

    /** What organisations to take: of the model, of a scheme, in force at a period, passing a condition. */
    public static class QueryOrgParam {

        /**
         * Settings by name. Only "model" is read when taking organisations, through
         * LongUtil.toLong.
         */
        private final Map<String, Object> params = new LinkedHashMap<>();
        private boolean needSchemeFilter;
        private boolean needSchemeModelFilter;
        private Pair<Long, String> cslScheme;
        private String sceneId;
        private String yearNum;
        private String periodId;
        private Predicate<IDNumberTreeNode> filterCondition;

        public static QueryOrgParam of(String key, Object value) {
            QueryOrgParam p = new QueryOrgParam();
            p.params.put(key, value);
            return p;
        }

        public Object get(String key) {
            return params.get(key);
        }

        public void setNeedSchemeFilter(boolean needSchemeFilter) {
            this.needSchemeFilter = needSchemeFilter;
        }

        public void setNeedSchemeModelFilter(boolean needSchemeModelFilter) {
            this.needSchemeModelFilter = needSchemeModelFilter;
        }

        /** The scheme as (id, number) given as a commons-lang pair. */
        public void setCslScheme(org.apache.commons.lang3.tuple.Pair<Long, String> cslScheme) {
            // Turns the commons-lang pair into the project's Pair. Null clears the scheme, which
            // switches the scheme filter off.
            this.cslScheme = cslScheme == null ? null : Pair.onePair(cslScheme.getLeft(), cslScheme.getRight());
        }

        public void setSceneId(String sceneId) {
            this.sceneId = sceneId;
        }

        public void setYearNum(String yearNum) {
            this.yearNum = yearNum;
        }

        public void setPeriodId(String periodId) {
            this.periodId = periodId;
        }

        public void setFilterCondition(Predicate<IDNumberTreeNode> filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    /**
     * The organisations (by id) of the model taken by the parameter: with the scheme filter those
     * of the scheme, with the model filter only when the scheme belongs to the model, those in the
     * merge structure at the period when one is given, and those passing the condition.
     */
    public static Map<Long, IDNumberTreeNode> getOrgNodesFromCache(QueryOrgParam param) {
        // The model comes from the "model" entry, normally put by of("model", id).
        long modelId = LongUtil.toLong(param.get("model"));
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<Long, IDNumberTreeNode> all = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelNum);
        Map<Long, IDNumberTreeNode> result = new LinkedHashMap<>();
        java.util.Set<Long> inScheme = null;
        // The scheme filter is used only when it is switched on and the scheme id is neither null
        // nor 0. Otherwise no scheme restriction applies.
        if (param.needSchemeFilter && param.cslScheme != null && param.cslScheme.p1 != null && param.cslScheme.p1 != 0L) {
            inScheme = new java.util.HashSet<>();
            // With the model check on and a scheme that is not the model's, inScheme stays empty
            // rather than null. Every organisation is then dropped, and the result is empty, not
            // unfiltered.
            if (!param.needSchemeModelFilter || existsScheme(modelId, param.cslScheme.p1)) {
                for (kd.bos.dataentity.entity.DynamicObject r : QueryServiceHelper.query("bcm_entitymembertree", "id",
                        new QFilter[] {new QFilter("model", QCP.equals, modelId), new QFilter("cslscheme", QCP.equals, param.cslScheme.p1)})) {
                    inScheme.add(r.getLong("id"));
                }
            }
        }
        // The result keeps the order of the cached map, because it is a LinkedHashMap filled in
        // iteration order.
        for (Map.Entry<Long, IDNumberTreeNode> e : all.entrySet()) {
            if (inScheme != null && !inScheme.contains(e.getKey())) {
                continue;
            }
            if (param.filterCondition != null && !param.filterCondition.test(e.getValue())) {
                continue;
            }
            result.put(e.getKey(), e.getValue());
        }
        // The merge-structure check needs scene, year and period all set; if any is missing it is
        // skipped. It runs last, so only organisations that passed the other filters are looked
        // up.
        if (param.sceneId != null && param.yearNum != null && param.periodId != null) {
            FilterOrgStructParam struct = new FilterOrgStructParam(modelId, LongUtil.toLong(param.sceneId), param.yearNum,
                    LongUtil.toLong(param.periodId));
            java.util.Set<Long> effective = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(struct, result.keySet()).keySet();
            // retainAll on the key-set view removes the dropped entries from the result map
            // itself.
            result.keySet().retainAll(effective);
        }
        return result;
    }
}
