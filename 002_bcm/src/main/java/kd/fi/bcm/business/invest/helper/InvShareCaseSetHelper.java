/*
 * Stores and resolves which share case applies to each organization, per model and scenario, using
 * the bcm_invsharecaseset settings. Queries always add the model filter to whatever filters the
 * caller supplies. saveBatch replaces all of a model's settings in one new transaction.
 * findShareCaseByOrg loads the scenario's settings through findShareCaseList and expands every org
 * and case entity into its members' long numbers. It then matches each requested org against the
 * settings in list order, using matchRang for subtree ranges. Orgs that match no setting fall back
 * to the model's default case.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invtemplate.InvDistributeConstant;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.elasticsearch.common.util.set.Sets;

/**
 * 投资方案设置
 */
public class InvShareCaseSetHelper {


    /**
     * 根据模型查找投资方案设置
     */
    public static List<InvShareCaseSet> queryBy(long modelId) {
        return queryBy(modelId, new QFBuilder());
    }

    /**
     * The model filter is added to the caller's builder itself, so a reused builder keeps it. Rows
     * come back with the columns in InvShareCaseSet.FIELDS.
     */
    public static List<InvShareCaseSet> queryBy(long modelId, QFBuilder qfBuilder) {
        QFilter modelFilter = getModelFilter(modelId);
        qfBuilder.add(modelFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invsharecaseset", String.join(",", InvShareCaseSet.FIELDS), qfBuilder.toArray());
        return InvShareCaseSet.genInvShareCaseSet(dynamicObjects);
    }


    /**
     * 获取模型过滤
     */
    public static QFilter getModelFilter(long modelId) {
        return new QFilter("model", "=", modelId);
    }


    /**
     * 批量保存投资方案（先删除模型下原有设置再保存）
     */
    public static void saveBatch(Collection<DynamicObject> dynamicObjects,
                                 long modelId) {
        InvShareCaseSet invShareCaseSet = new InvShareCaseSet();
        AtomicInteger index = new AtomicInteger();
        // Each input row is copied field by field, except model, into a new row, and null values
        // are left unset. dseq numbers the rows 1, 2, 3… in stream order, and model is forced to
        // modelId.
        List<DynamicObject> toAddNewList = dynamicObjects.stream()
                .map(dynamicObject -> {
                    DynamicObject invShareCaseDy = BusinessDataServiceHelper.newDynamicObject(invShareCaseSet.getDataEntityNumber());
                    for (String field : InvShareCaseSet.FIELDS) {
                        if (!"model".equals(field)) {
                            Object o = dynamicObject.get(field);
                            if (Objects.nonNull(o)) {
                                invShareCaseDy.set(field, o);
                            }
                        }
                    }
                    invShareCaseDy.set("dseq", index.incrementAndGet());
                    invShareCaseDy.set("model", modelId);

                    return invShareCaseDy;
                })
                .collect(Collectors.toList());
        // The delete runs even when the input is empty, so an empty collection clears every
        // setting of the model. New rows are saved only if there are any.
        PlatUtil.executeWithTXNew(
                tx -> {
                    QFilter modelFilter = getModelFilter(modelId);
                    DeleteServiceHelper.delete(invShareCaseSet.getDataEntityNumber(), new QFilter[]{modelFilter});
                    if (!toAddNewList.isEmpty()) {
                        SaveServiceHelper.save(toAddNewList.toArray(new DynamicObject[0]));
                    }
                }
        );

    }

    /**
     * 查询方案（如果没有找到，使用默认方案）
     */
    public static long findShareCase(long modelId
            , long scenarioId) {
        QFilter modelFilter = getModelFilter(modelId);
        modelFilter.and("scenario", "=", scenarioId);
        // If no row matches the model and scenario, the model's default case id is returned
        // instead.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invsharecaseset",
                "sharecase",
                modelFilter.toArray());
        if (Objects.nonNull(dynamicObject)) {
            return dynamicObject.getLong("sharecase");
        }
        InvShareCase defaultCase = InvShareCaseHelper.getDefaultCaseBy(modelId);
        return defaultCase.getId();
    }


    /**
     * 查找投资方案设置列表
     */
    public static List<InvShareCaseSet> findShareCaseList(long modelId
            , long scenarioId) {
        // The cache key joins the method name, model and scenario, for example
        // "findShareCaseList_1_2". The supplier runs the scenario-filtered query only when the key
        // has no value yet.
        return (List<InvShareCaseSet>) ThreadCache.get(String.join("_", "findShareCaseList",
                String.valueOf(modelId),
                String.valueOf(scenarioId)),
                () -> {
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add(new QFilter("scenario", "=", scenarioId));
                    return InvShareCaseSetHelper.queryBy(modelId, qfBuilder);
                });
    }

    /**
     * 按组织查询方案，未匹配到的组织使用默认方案
     */
    public static Map<Long, Long> findShareCaseByOrg(long modelId
            , long scenarioId,
                                                     Set<Long> orgSet) {
        // Case entities are added to the requested orgs so that every case's range can be resolved
        // from the same nodeMap and longNumberMap.
        List<InvShareCaseSet> shareCaseList = findShareCaseList(modelId, scenarioId);
        //查询方案设置中的范围主体
        Set<Long> caseOrgList = shareCaseList.stream()
                .map(sharecase -> (Long) sharecase.get("entity"))
                .collect(Collectors.toSet());
        //合并传入组织以及方案设置中的所有主体
        Set<Long> orgIds = Sets.newHashSet(orgSet);
        orgIds.addAll(caseOrgList);
        List<IDNumberTreeNode> entityMemberList = new ArrayList<>(16);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<Long, IDNumberTreeNode> nodeMap = new HashMap<>(16);
        orgIds.forEach(orgId -> {
            // Every id gets an entry in nodeMap, including NotFoundTreeNode, so the later
            // nodeMap.get calls never return null for these ids. Members are fetched only for
            // found nodes.
            IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(modelId, orgId);
            nodeMap.put(orgId, numberTreeNode);
            if (numberTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
                List<IDNumberTreeNode> entityMembers = MemberReader.findEntityMemberByPredicate(modelNumber, numberTreeNode.getNumber(), p -> true);
                entityMemberList.addAll(entityMembers);
            }
        });
        Map<String, Set<String>> longNumberMap = new HashMap<>(16);
        //按照编码分组longnumber
        entityMemberList.forEach(ent -> {
            // Leaf members add no long numbers. A number whose members are all leaves therefore
            // gets an empty set from getOrDefault and matches no range.
            if (ent.isLeaf()) {
                return;
            }
            String number = ent.getNumber();
            String longnumber = ent.getLongNumber();
            // One number can have several long numbers, so they are collected into a set per
            // number.
            if (CollectionUtils.isEmpty(longNumberMap.get(number))) {
                Set<String> longnumberList = new HashSet<>(16);
                longnumberList.add(longnumber);
                longNumberMap.put(number, longnumberList);
            } else {
                longNumberMap.get(number).add(longnumber);
            }
        });
        Map<Long, Long> orgToCaseMap = new HashMap<>(16);
        // The default case is looked up once, before the loop, and is shared by every org that
        // matches nothing.
        InvShareCase defaultCase = InvShareCaseHelper.getDefaultCaseBy(modelId);
        orgSet.forEach(orgId -> {
            IDNumberTreeNode orgNode = nodeMap.get(orgId);
            Set<String> orgLongNumbers = longNumberMap.getOrDefault(orgNode.getNumber(), Collections.emptySet());

            // Settings are tried in list order, and the first match wins because of the break.
            for (InvShareCaseSet sharecase : shareCaseList) {
                String rang = (String) sharecase.get("range");
                Long caseOrg = (Long) sharecase.get("entity");
                Long caseId = (Long) sharecase.get("sharecase");
                IDNumberTreeNode caseOrgNode = nodeMap.get(caseOrg);
                // Settings whose entity is not a member of the model are skipped.
                if (caseOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                Set<String> caseorgLongNumbers = longNumberMap.getOrDefault(caseOrgNode.getNumber(), Collections.emptySet());

                // ONLY_SELF needs a long number shared by both orgs. ALL_SUB_NONBASE needs an org
                // long number that equals a case long number or lies on a path below it.
                if (String.valueOf(InvDistributeConstant.MemRangeComboEnum.ONLY_SELF.getCode()).equals(rang) && CollectionUtils.isNotEmpty(Sets.intersection(orgLongNumbers, caseorgLongNumbers))
                        || String.valueOf(InvDistributeConstant.MemRangeComboEnum.ALL_SUB_NONBASE.getCode()).equals(rang) && matchRang(orgLongNumbers, caseorgLongNumbers)) {
                    orgToCaseMap.put(orgId, caseId);
                    break;
                }
            }
            if (!orgToCaseMap.containsKey(orgId)) {
                orgToCaseMap.put(orgId, defaultCase.getId());
            }
        });
        return orgToCaseMap;
    }

    /**
     * Returns true as soon as any org long number equals any case long number or lies below it
     * on the path, for example "A!B!C" lies below "A!B".
     */
    private static boolean matchRang(Set<String> orgLongNumbers
            , Set<String> caseorgLongNumbers) {
        // An AtomicBoolean carries the result out of the lambda. Once it is set, the remaining org
        // long numbers are skipped.
        AtomicBoolean flag = new AtomicBoolean(false);
        orgLongNumbers.forEach(org -> {
            if (flag.get()) {
                return;
            }
            for (String caseorg : caseorgLongNumbers) {
                // The "!" is appended so that a case "A!B" does not match org "A!BC", since "A!BC"
                // does not start with "A!B!".
                if (org.equals(caseorg) || org.startsWith(caseorg + "!")) {
                    flag.set(true);
                    break;
                }
            }
        });
        return flag.get();
    }
}
