/*
 * Resolves entity membership for intercompany merging and compares entity long numbers. One method
 * queries a model's entity members that sit above, at or below a merge entity. It drops those
 * under no-merge nodes, keeps those effective in the period's organisation structure, and returns
 * them sorted by change type. The other two work purely on "!"-separated long numbers to find the
 * deepest shared ancestor of two entities.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class IntrEntityHelper {


    public static Map<String, List<Long>> getSortEntity(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                        Pair<String, String> mergeEntity) {
        String modelCubeNumber = MemberReader.findModelNumberById(modelId);
        Set<String> noMerge = MergeControlHelper.getNoMergeByNumber(modelId, scenarioId, yearId, periodId);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        QFilter qFilter = new QFilter("isinnerorg", "=", Boolean.TRUE);
        // The non-leaf alternative applies only when the configuration is not the HW application.
        // Otherwise only inner-organisation members qualify.
        if (!ConfigServiceHelper.isHwApp()) {
            qFilter.or("isleaf", "=", Boolean.FALSE);
        }
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", "=", Boolean.FALSE);
        // The three alternatives match descendants through the "!" prefix, the merge entity
        // itself, and its ancestors' long numbers. mergeEntity.p2 is used as a long number here.
        QFilter longnumberFilter = new QFilter("longnumber", "like", mergeEntity.p2 + "!%").or("longnumber",
                "=", mergeEntity.p2).or("longnumber", "in",
                EntityServiceHelper.getParentLongNumber(mergeEntity.p2));
        qfBuilder.add(longnumberFilter);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, longnumber, number",
                qfBuilder.toArray());
        if (noMerge != null && noMerge.size() > 0) {
            // Wrapping both sides in "!" makes matches whole segments, so "C" never matches "CC".
            // Example: merge path "A!B" with no-merge {B, C} drops B, because it lies on the merge
            // entity's own path. Rows such as "A!B!C!D" are then removed because they contain the
            // segment C.
            noMerge.removeIf(num -> ("!" + mergeEntity.p2 + "!").contains("!" + num + "!"));
            doc.removeIf(e -> noMerge.stream().anyMatch(
                    num -> ("!" + e.getString("longnumber") + "!").contains("!" + num + "!")));
        }

        // The year is looked up so the org-structure filter receives the year's number, while the
        // other arguments stay ids.
        IDNumberTreeNode yearMember = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId);
        FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scenarioId, yearMember.getNumber(), periodId);
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);//针对检查抵消,对于组织变更导致的【无合并主体和合并主体并存】期间,要转化成尾节点
        orgParam.setOpenSortedDictionary(true);//设置判断关联期间的组织结构仅有合并主体或被合并主体时，转为尾节点

        Map<Long, String> effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam,
                doc.stream().map(p -> p.getLong("id")).collect(Collectors.toList()));
        // The result is keyed by strings, and each key maps to a list of entity ids.
        return EntityVersioningUtil.sortOrgByChangeType(modelCubeNumber, mergeEntity.p1, effectiveOrgMap.keySet(),
                orgParam.getSortedDictionary());
    }

    /**
     * 校验实体是否为最早公共实体
     *
     * @param commontEntity 公共实体
     * @param longNum1      实体1 长编码
     * @param longNum2      实体2 长编码
     * @return true 是 ，false不是
     */
    public static boolean checkCommonParentEntity(String commontEntity, String longNum1, String longNum2) {
        // Any null argument gives false without splitting.
        if (commontEntity == null || longNum1 == null || longNum2 == null) {
            return false;
        }
        return commontEntity.equals(getCommonParentEntity(longNum1, longNum2));
    }

    /**
     * 获取两个实体的公共实体
     *
     * @param longNum1 实体1 长编码
     * @param longNum2 实体2 长编码
     * @return 公共实体长编码
     */
    public static String getCommonParentEntity(String longNum1, String longNum2) {
        // Example: "A!B!C" and "A!B!D" share "A!B". When one path is a whole prefix of the other,
        // such as "A!B" and "A!B!C", or the two are equal, the last shared segment is dropped,
        // giving "A". A single shared segment, as with "A" and "A!B", is kept, and no shared
        // segment gives an empty string.
        String[] split1 = longNum1.split("!");
        String[] split2 = longNum2.split("!");
        int length = Math.min(split2.length, split1.length);
        List<String> comParent = new ArrayList<>(length - 1);
        for (int i = 0; i < length; i++) {
            if (!split1[i].equals(split2[i])) {
                break;
            }
            comParent.add(split1[i]);
        }
        int start = comParent.size();
        // The condition start > 1 stops a one-segment root from being removed, so at least that
        // root is returned when it is shared.
        if (length == start && start > 1) {
            comParent.remove(comParent.size() - 1);
        }
        return String.join("!", comParent);
    }

}
