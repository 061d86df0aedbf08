/*
 * Checks whether investment change cases may have their enabled status updated. enableCheck first
 * calls querySameTypeAbleCases, which loads the given cases along with enabled cases in the model
 * that share their change types and charge-against flags and apply to their scenarios, and fills
 * caseScenarioCache with each loaded case's scenario pairs. getCase2Scope then turns the loaded
 * cases' dimension-scope rows into per-case, per-dimension member scopes and loads the dimensions
 * they reference. Cases are grouped by change type and charge-against flag, each group is checked
 * by an InvChangeCaseEntryService that shares the same scenario cache, and the messages are joined
 * one per line.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

public class InvChangeCaseService {


    public static final String ENTITY_NAME = "bcm_invchangecaseentity";
    private long modelId;

    /**
     * Case id to its analysed scenario pairs, filled in querySameTypeAbleCases and read by each
     * InvChangeCaseEntryService, so it must be filled before the entry checks run; computeIfAbsent
     * keeps the first result per case for the life of this instance.
     */
    private Map<Long, Set<Pair<Long, String>>> caseScenarioCache = new HashMap<>(16);

    public InvChangeCaseService(long modelId) {
        this.modelId = modelId;
    }

    /**
     * 校验更新启用状态是否允许
     */
    public StringJoiner enableCheck(Collection<DynamicObject> cases){
        // 查询客户逻辑模型下所有相同变动类型、对公司影响的方案
        DynamicObject[] allCase = querySameTypeAbleCases(cases);

        // Filled only by the callback given to getCase2Scope, which runs once after every scope
        // row has been read; maps dimension id to its bcm_dimension object.
        Map<Long, DynamicObject> dimId2Dy = new HashMap<>();

        Map<Long, Map<Long, List<DimScope>>> case2Scope = getCase2Scope(allCase, dimIds ->
            // 加载所有得维度
            BusinessDataServiceHelper.loadFromCache(dimIds.toArray(), "bcm_dimension").forEach((k, v) -> dimId2Dy.put((Long) k, v))
        );

        // Groups cases by buildKey, collecting case ids, so only cases with the same change type
        // and charge-against flag are compared with each other.
        Collector<DynamicObject, ?, Map<String, Set<Long>>> groupingBy = Collectors.groupingBy(this::buildKey, Collectors.mapping(dy -> dy.getLong("id"), Collectors.toSet()));
        Map<String, Set<Long>> allAbleCase = Arrays.stream(allCase).filter(dy -> dy.getBoolean(STATUS)).collect(groupingBy);
        // Only input cases whose status is false are checked; the enabled loaded cases in the same
        // group are what they are checked against.
        Map<String, Set<Long>> checkDisableCase = cases.stream().filter(dy -> !dy.getBoolean(STATUS)).collect(groupingBy);
        StringJoiner msg = new StringJoiner("\r\n");
        checkDisableCase.forEach((key, checkCaseIds) -> {
            Set<Long> ableCaseIds = allAbleCase.getOrDefault(key, Collections.emptySet());
            // Removes the group's enabled ids from the checked ids, so a case is not compared with
            // itself: checked {1, 2} against enabled {2, 3} leaves {1} checked against {2, 3}.
            checkCaseIds.removeAll(ableCaseIds);
            InvChangeCaseEntryService entryService = new InvChangeCaseEntryService(caseScenarioCache);
            StringJoiner stringJoiner = entryService.enableCheck(checkCaseIds, ableCaseIds, case2Scope, dimId2Dy);
            msg.merge(stringJoiner);
        });
        return msg;
    }

    /**
     * Builds case id to dimension id to the list of member scopes from each case's dimscope rows,
     * then passes every dimension id seen, duplicates included, to the callback.
     */
    private Map<Long, Map<Long, List<DimScope>>> getCase2Scope(DynamicObject[] allCase, Consumer<Collection<Long>> after) {
        Map<Long, Map<Long, List<DimScope>>> case2Scope = new HashMap<>();
        List<Long> dimIds = new ArrayList<>();
        for (DynamicObject dynamicObject : allCase) {
            long id = dynamicObject.getLong("id");
            Map<Long, List<DimScope>> dim2members = case2Scope.computeIfAbsent(id, v -> new HashMap<>());

            DynamicObjectCollection scopes = dynamicObject.getDynamicObjectCollection(DIM_SCOPE);
            for (DynamicObject scope : scopes) {
                long dimension = scope.getLong(DIMENSION + ".id");
                dimIds.add(dimension);
                List<DimScope> memberList = dim2members.computeIfAbsent(dimension, v -> new ArrayList<>());
                long memberId = scope.getLong(MEMBER_ID);
                int scopeValue = scope.getInt(SCOPE);
                DimScope dimScope = new DimScope();
                dimScope.setScope(scopeValue);
                dimScope.setMemId(memberId);
                memberList.add(dimScope);
            }
        }
        after.accept(dimIds);
        return case2Scope;
    }

    /**
     * Loads the given cases by id plus enabled cases of this model whose change type and
     * charge-against flag occur among the given cases and whose id is among the templates applying
     * to their scenarios.
     */
    private DynamicObject[] querySameTypeAbleCases(Collection<DynamicObject> cases) {
        Set<String> changeTypes = new HashSet<>(cases.size());
        Set<Long> caseIds = new HashSet<>(cases.size());
        Set<Boolean> chargeAgainst = new HashSet<>(1);
        DynamicObjectCollection scenarios = new DynamicObjectCollection();
        cases.forEach(dynamicObject ->{
            Long caseId = dynamicObject.getLong("id");
            caseIds.add(caseId);
            changeTypes.add(dynamicObject.getString(CHANGE_TYPE));
            chargeAgainst.add(dynamicObject.getBoolean(CHARGE_AGAINST));
            scenarios.addAll(dynamicObject.getDynamicObjectCollection(SCENARIOS));
        });
        // 当前set中适用该交互逻辑模型的场景
        Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
        // The same membRangeItemCache is reused when each loaded case's scenarios are analysed
        // below.
        Set<Pair<Long, String>> scenarioPairs = CheckUtil.analyzingScenariosPair(modelId, scenarios, membRangeItemCache);
        Set<Long> scenarioSet = scenarioPairs.stream().map(p -> p.p1).collect(Collectors.toSet());
        Set<Long> ableCaseIds = new HashSet<>(16);
        // The collect is what runs the mapping, so each scenario's applicable template ids get
        // added to ableCaseIds.
        scenarioSet.stream().map(scenario -> ableCaseIds.addAll(CheckUtil.getApplySceneTmpls(modelId, scenario, ENTITY_NAME))).collect(Collectors.toSet());
        QFilter ableCaseFilter = new QFilter(MODEL, QCP.equals, modelId)
                .and(CHANGE_TYPE, QCP.in, changeTypes)
                .and(CHARGE_AGAINST, QCP.in, chargeAgainst)
                .and(STATUS, QCP.equals, true);
        // 限定可适配方案
        ableCaseFilter.and("id", QCP.in, ableCaseIds);
        // The given case ids are combined with ableCaseFilter through or, so the given cases load
        // even when they do not match the enabled filter.
        QFBuilder qfBuilder = new QFBuilder("id", QCP.in, caseIds).or(ableCaseFilter);
        // Only the fields read later are selected: status, type and flag for grouping, scope rows
        // for getCase2Scope and scenario rows for the scenario cache.
        String selectFields = String.join(",", "id", STATUS, CHANGE_TYPE, CHARGE_AGAINST,
                DIM_SCOPE, DIM_SCOPE + "." + DIMENSION, DIM_SCOPE + "." + MEMBER_ID, DIM_SCOPE + "." + SCOPE,
                SCENARIOS, SCENARIOS + ".isexcept", SCENARIOS + ".scenariomeb", SCENARIOS + ".scenarioscope");

        DynamicObject[] allCase = BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, qfBuilder.toArray());

        // 初始化场景缓存
        Arrays.stream(allCase).forEach(checkCase -> {
            Long caseId = checkCase.getLong("id");
            caseScenarioCache.computeIfAbsent(caseId, v -> CheckUtil.analyzingScenariosPair(modelId, checkCase.getDynamicObjectCollection(SCENARIOS), membRangeItemCache));
        });

        return allCase;
    }

    /**
     * Returns change type number to its related change type number for non-default types in the
     * model whose related type is in changeTypes.
     */
    public static Map<String, String> getChangeTypesByRel(Long modelId, Set<String> changeTypes) {
        // Cached per thread by model and change type set.
        String key = String.join("_", "getChangeTypesByRel", String.valueOf(modelId), String.valueOf(changeTypes));
        return (Map<String, String>)ThreadCache.get(key, () -> {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invchangetype", "id,number,relatedchangetype.number",
                    new QFilter[]{new QFilter(InvChangeCaseService.MODEL, QCP.equals, modelId)
                            .and("isdefault", QCP.equals, "0")
                            .and("relatedchangetype.number", QCP.in, changeTypes)});
            // When two rows share a number, the first one's related type is kept.
            return dynamicObjects.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("relatedchangetype.number"), (v1, v2) -> v1));
        });
    }

    /**
     * For example, change type T1 with its charge-against flag f gives the key "T1@" followed by f
     * as a string.
     */
    private String buildKey(DynamicObject caseDy) {
        return caseDy.getString(CHANGE_TYPE) + "@" + caseDy.getString(CHARGE_AGAINST);
    }

    public static final String MODEL = "model";
    public static final String SCENARIO = "scenario";
    public static final String CHANGE_TYPE = "changetype";
    public static final String STATUS = "status";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String CHARGE_AGAINST = "chargeagainst";
    public static final String DIM_SCOPE = "dimscope";
    public static final String DIMENSION = "dimension";
    public static final String MEMBER_ID = "memberid";
    public static final String SCOPE = "scope";
    public static final String SCENARIOS = "scenarios";

}
