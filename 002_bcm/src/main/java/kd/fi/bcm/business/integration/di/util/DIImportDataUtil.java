/*
 * Builds, for one data-integration scheme, the filter conditions that decide which source rows
 * match the requested model members. getParamMap turns the scenario, year, period, currency and
 * entity ids into member numbers, finds the simple dimension mappings per target dimension, and
 * loads their member mappings, including those of an inherited scheme. Each matching member
 * mapping becomes a CellFilterInfo with an SQL fragment and a parameter key. A
 * per-source-dimension counter in paramKeyIndex keeps those keys unique across all filters. Scheme
 * extension parameters are added last, under the "schemeparam" key; getOtherDimFilter does a
 * similar walk keyed by source dimension.
 */
package kd.fi.bcm.business.integration.di.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Stateless helper: every method is static and all working state is passed in through arguments.
 */
public class DIImportDataUtil {

    // 参数前缀
    private static final String PRE_PARAM = "param_";
    // 方案扩展参数
    private static final String SCHEME_PARAM = "schemeparam";

    /**
     * Wildcard member number; a "*" target mapped from a "*" source means every member passes.
     */
    private static final String ALL = "*";

    /**
     * 参数匹配map
     * @param scheme
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param currencyId
     * @param orgId
     * @return
     */
    public static Map<String, List<DimMappingFilter>> getParamMap(DynamicObject scheme, Long modelId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId) {
        // Result maps a target dimension number to its filters, plus the "schemeparam" entry. Each
        // target dimension gets one DimMappingFilter per dimension mapping that produced at least
        // one condition.
        long schemeId = scheme.getLong("id");

        // 输入条件
        Map<String, String> inputParam = getNumberMap(modelId, scenarioId, yearId, periodId, currencyId, orgId);

        // paramKeyIndex and existSrcDim are shared across every target dimension and then passed
        // to fillSchemeParams. This lets extension parameters continue the key numbering and skip
        // source dimensions already filtered.
        Map<String, List<DimMappingFilter>> result = new HashMap<>(16);

        // 维度map key名称dim1 value: id_dimImp,baseEntId_dim方案下维度编码
        Map<String, List<Tuple<Long, Long, String>>> dimMap = getDimMap(inputParam, schemeId);
        // 参数映射所分配的参数index
        Map<String, Integer> paramKeyIndex = new HashMap<>(16);
        // 维度映射中所有已存在的srcdim
        Set<String> existSrcDim = new HashSet<>(16);
        // key 目标维度编码
        for (Map.Entry<String, List<Tuple<Long, Long, String>>> entry : dimMap.entrySet()) {
            String targetDim = entry.getKey();
            // getDimMap only returns keys taken from inputParam, with non-null lists; this guard
            // also skips anything else.
            if (entry.getValue() == null || !inputParam.containsKey(targetDim)) {
                continue;
            }
            // 该目标维度维度映射中所有映射信息
            List<DimMappingFilter> filters = new ArrayList<>(10);
            // key mappingId  value ruBuildDimId
            for (Tuple<Long, Long, String> tuple : entry.getValue()) {
                // 成员映射集合
                QFilter qf = new QFilter("schemeid", "=", schemeId);
                qf.and("dimmapid", "=", tuple.p1);
                // Each tuple is (dimension mapping id, source base-entity id, source base-entity
                // number); member mappings are loaded for that mapping within this scheme.
                DynamicObject[] memberMap = BusinessDataServiceHelper.load("bcm_isgroupmap", "id," +
                        "isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcdimension", new QFilter[]{qf});
                List<DynamicObject> memberMapList = turnListFromArray(memberMap);

                // Adds the member mappings of the same-numbered dimension mapping in an inherited
                // scheme, if there is one, so inherited rules are checked too.
                memberMapList = addInheritMemerMap(memberMapList,tuple.p1,tuple.p2);

                // haveAll records a "*"→"*" rule; haveFind records an exact target match. The
                // wildcard is used only when no exact match exists.
                boolean haveAll = false;
                boolean haveFind = false;
                // 维度成员筛选条件
                DimMappingFilter dimMappingFilter = new DimMappingFilter();
                for (DynamicObject dynamicObject : memberMapList) {
                    // Only the first target entry is read, so each member mapping is expected to
                    // have at least one target entry.
                    String targetNumber = dynamicObject.getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber");
                    // getSrcMapEntry removes source entries of other source dimensions from the
                    // loaded object itself, so later reads of this object see only this dimension.
                    DynamicObjectCollection srcMapEntry = getSrcMapEntry(dynamicObject, (long) tuple.p2);

                    if (inputParam.get(targetDim).equals(targetNumber)) {
                        // If the matching rule's first source member is "*", addParamMap adds
                        // nothing, but haveFind still becomes true, so the wildcard fallback below
                        // is skipped.
                        addParamMap(dimMappingFilter, paramKeyIndex, tuple.p3, targetDim, srcMapEntry);
                        haveFind = true;
                        existSrcDim.add(tuple.p3);
                    }
                    // Reads the first remaining source entry, so a member mapping with no entry
                    // for this source dimension throws here.
                    if (ALL.equals(targetNumber) && ALL.equals(srcMapEntry.get(0).getString("srcmembnumber"))) {
                        haveAll = true;
                    }
                }
                // Example: the input period is P03, no rule targets P03, but a "*"→"*" rule
                // exists. Then the filter becomes source dimension = "P03", with the target member
                // number itself used as the source value.
                if (!haveFind && haveAll) {
                    addParamMap(dimMappingFilter, paramKeyIndex, tuple.p3, targetDim, inputParam.get(targetDim));
                    existSrcDim.add(tuple.p3);
                }

                // Mappings that contributed no condition, for example where every matched rule's
                // source is "*", are left out.
                if (!dimMappingFilter.isEmpty()) {
                    filters.add(dimMappingFilter);
                }
            }
            if (!filters.isEmpty()) {
                result.put(targetDim, filters);
            }
        }

        // Runs after all dimension filters, because it needs the final existSrcDim set and the
        // continued key numbering.
        fillSchemeParams(existSrcDim, result, paramKeyIndex, scheme);
        return result;
    }

    /**
     * Copies the loaded array into a growable list, so inherited member mappings can be appended
     * to it.
     */
    private static List<DynamicObject> turnListFromArray(DynamicObject[] memberMap) {
        List<DynamicObject> memberMapList = new ArrayList<>(memberMap.length);
        for (DynamicObject obj : memberMap) {
            memberMapList.add(obj);
        }
        return memberMapList;
    }

    /**
     * 获取继承方案的成员映射
     *
     * @param dimMappingList 原有的维度映射
     * @param dimmapid       维度映射id
     * @return dimMappingList
     */
    private static List<DynamicObject> addInheritMemerMap(List<DynamicObject> dimMappingList, Long dimmapid, Long baseId) {

        // Reads the inheritance scheme and the number of the current dimension mapping; if either
        // the mapping or the inheritance is absent, the list comes back unchanged.
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap", "id, inheritancescheme.id, number"
                , new QFilter[]{new QFilter("id", "=", dimmapid)});

        if (dimMapping == null || dimMapping.size() == 0) {
            return dimMappingList;
        }

        long inheritanceschemeId = dimMapping.get(0).getLong("inheritancescheme.id");

        if (inheritanceschemeId == 0) {
            return dimMappingList;
        }

        String number = dimMapping.get(0).getString("number");

        // The parent scheme's dimension mapping is found by the same number within the inherited
        // scheme.
        QFilter schemeQf = new QFilter("scheme", "=", inheritanceschemeId);

        QFilter numberQf = new QFilter("number", "=", number);

        DynamicObjectCollection dimMappingInher = QueryServiceHelper.query("bcm_isdimmap", "id, inheritancescheme.id, number"
                , new QFilter[]{schemeQf, numberQf});

        if (CollectionUtil.isEmpty(dimMappingInher)) {
            return dimMappingList;
        }

        List<Long> ids = dimMappingInher.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        // Loaded only by dimension-mapping id, with no scheme filter, because these rows belong to
        // the parent scheme.
        DynamicObject[] memberMap = BusinessDataServiceHelper.load("bcm_isgroupmap", "id," +
                "isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcdimension",
                new QFilter[]{new QFilter("dimmapid", "in", ids)});

        // The number of the current source base entity is used to recognise the parent's entries
        // for the same dimension, even when their base-entity id differs.
        DynamicObject baseObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_isbaseentlist", "number", new QFilter[]{new QFilter("id","=",baseId)});

        String baseNumber = baseObj.getString("number");

        for (DynamicObject obj : memberMap) {
            DynamicObjectCollection srcCol = obj.getDynamicObjectCollection("isgroupsrcmapentry");
            // 处理上级方案增加或减少维度时维度基础实体发生变化的问题
            for (DynamicObject srcObj : srcCol) {
                // Each source entry's base entity is looked up separately, through the cache, to
                // compare numbers.
                Long tempBaseId = srcObj.getLong("srcdimension");
                DynamicObject tempbaseObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_isbaseentlist", "number", new QFilter[]{new QFilter("id","=",tempBaseId)});
                if(baseNumber.equals(tempbaseObj.getString("number"))){
                    // Rewrites the source dimension to the current base id, so getSrcMapEntry's id
                    // comparison keeps this entry instead of removing it.
                    srcObj.set("srcdimension",baseId);
                }
            }
            // Appends to, and returns, the caller's list itself.
            dimMappingList.add(obj);
        }

        return dimMappingList;
    }

    /**
     * 获取非单成员映射的参数筛选
     *
     * @param schemeId
     * @param inputParam 输入的参数
     * @return
     */
    public static Map<String, List<DimMappingFilter>> getOtherDimFilter(Long schemeId,  Map<String, String> inputParam, long srcModelId) {
        // Keys are source dimension numbers. Filters are built only for source dimensions whose
        // input value is null, with an empty target dimension and no parameter keys.
        Map<String, List<DimMappingFilter>> result = new HashMap<>(16);
        // 维度map key名称dim1 value: id_dimImp,baseEntId_dim方案下维度编码
        Map<String, List<Tuple<Long, Long, String>>> srcdimMap = getSrcDimMap(inputParam, schemeId, srcModelId);
        // key 源编码
        for (Map.Entry<String, List<Tuple<Long, Long, String>>> entry : srcdimMap.entrySet()) {
            String srcDim = entry.getKey();
            // A source dimension whose entry is present in inputParam but maps to null still
            // passes this check; absent keys are skipped.
            if (entry.getValue() == null || !inputParam.containsKey(srcDim)) {
                continue;
            }
            // 该源维度维度映射中所有映射信息
            List<DimMappingFilter> filters = new ArrayList<>(10);
            // key mappingId  value ruBuildDimId
            for (Tuple<Long, Long, String> tuple : entry.getValue()) {
                // 成员映射集合
                QFilter qf = new QFilter("schemeid", "=", schemeId);
                qf.and("dimmapid", "=", tuple.p1);
                DynamicObject[] memberMap = BusinessDataServiceHelper.load("bcm_isgroupmap", "id," +
                        "isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcdimension", new QFilter[]{qf});
                List<DynamicObject> memberMapList = turnListFromArray(memberMap);

                memberMapList = addInheritMemerMap(memberMapList,tuple.p1,tuple.p2);

                // 维度成员筛选条件
                DimMappingFilter dimMappingFilter = new DimMappingFilter();
                for (DynamicObject dynamicObject : memberMapList) {
                    DynamicObjectCollection srcMapEntry = getSrcMapEntry(dynamicObject, (long) tuple.p2);

                    // The value is checked once per member mapping, so every member mapping of a
                    // null-valued source dimension yields one SQL condition.
                    if (inputParam.get(srcDim) == null) {
                        // Uses the plain SQL builder, which has no "*" short-circuit and does not
                        // touch any parameter-key counter.
                        addBcmImportParamMap(dimMappingFilter, tuple.p3, "", srcMapEntry);
                    }
                }

                if (!dimMappingFilter.isEmpty()) {
                    filters.add(dimMappingFilter);
                }
            }
            if (!filters.isEmpty()) {
                result.put(srcDim, filters);
            }
        }

        return result;
    }

    /**
     * 按源维度获取维度映射信息
     * @param inputParam
     */
    private static Map<String, List<Tuple<Long, Long, String>>> getSrcDimMap(Map<String, String> inputParam, long schemeId, long srcModelId) {
        // 源模型维度编码小写到原编码的映射, 处理下大小写
        Map<String, String> lowercaseMap = getLowerCaseMap(srcModelId);

        // Only simple mappings (DimMappTypeEnum.SIMPLE) are considered, the same as in getDimMap.
        QFilter qf = new QFilter("scheme", "=", schemeId);
        qf.and("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "id," +
                "isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{qf});
        Map<String, List<Tuple<Long, Long, String>>> dimMap = new HashMap<>();
        // Pre-seeding every input key with null limits collection to input dimensions; keys still
        // null afterwards are dropped at the end.
        inputParam.keySet().forEach(k -> dimMap.put(k, null));
        // 根据源维度存放维度映射id以及对应的源维度id
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
            // The base-entity number is matched against the lower-cased model dimension numbers
            // and translated back to the model's own casing. A number with no match becomes "",
            // which only counts if inputParam has an empty key.
            String srcDim = DIIntegrationUtil.getBaseEntListNumberById(srcentrys.get(0).getLong("srcdimension_id"));
            srcDim = lowercaseMap.getOrDefault(srcDim, "");
            if (dimMap.containsKey(srcDim)) {
                srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
                long srcdimensionId = srcentrys.get(0).getLong("srcdimension_id");
                // Loads the base entity again to store its number as the tuple's third value,
                // which becomes the filter's source dimension.
                DynamicObject baseEnt = BusinessDataServiceHelper.loadSingle(srcdimensionId, "bcm_isbaseentlist", "id,number");
                dimMap.computeIfAbsent(srcDim, l -> new ArrayList<>(10));
                List<Tuple<Long, Long, String>> list = dimMap.get(srcDim);
                list.add(Tuple.create(dynamicObject.getLong("id"), srcdimensionId, baseEnt.getString("number")));
            }
        }
        // Unlike getDimMap, an unmapped dimension here raises no error; it is simply omitted.
        Map<String, List<Tuple<Long, Long, String>>> resDimMap = new HashMap<>();
        dimMap.forEach((k, v) -> {
            if (v != null) {
                // 只有映射关系不为空才添加到结果集当中
                resDimMap.put(k, v);
            }
        });
        return resDimMap;
    }

    /**
     * Maps each dimension number of the model, lower-cased, to its original form; if two numbers
     * differ only in case, the later one wins.
     */
    public static Map<String, String> getLowerCaseMap (long modelId) {
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        Map<String, String> lowercaseMap = new HashMap<>(dimMap.size());
        dimMap.forEach((key, value) -> lowercaseMap.put(key.toLowerCase(), key));
        return lowercaseMap;
    }

    /**
     * Builds a CellFilterInfo holding only an SQL fragment and its bind values, without member,
     * symbol or parameter key. A "*" source member is bound literally rather than skipped.
     */
    private static void addBcmImportParamMap(DimMappingFilter dimMappingFilter, String srcDim, String targetDim, DynamicObjectCollection srcMapEntry) {
        CellFilterInfo info = new CellFilterInfo();
        // 源维度
        info.setSrcDim(srcDim);
        // 目标维度
        info.setTargetDim(targetDim);
        // 过滤类型
        int scope = srcMapEntry.get(0).getInt("scope");
        // Reads the first entry unconditionally, so an empty source collection throws before any
        // scope is handled.
        String firstMember = srcMapEntry.get(0).getString("srcmembnumber");
        info.setType(scope);
        switch (scope) {
            case 1:
                info.setSql(" = ?");
                info.addSqlParam(firstMember);
                break;
            // Between uses the first two entries as the lower and upper bounds, so a range needs
            // at least two source entries.
            case 2:
                info.setSql(" between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                break;
            case 3:
                // The member is bound as written, so any "%" it holds acts as the LIKE wildcard.
                info.setSql(" like ?");
                info.addSqlParam(firstMember);
                break;
            // One placeholder per source entry; e.g. members A, B, C give " in(?,?,?)" with binds
            // A, B, C, once the trailing comma is replaced by ")".
            case 4:
                StringBuilder sb = new StringBuilder();
                StringBuilder sqlSb = new StringBuilder(" in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                break;
            case 5:
                info.setSql(" <> ?");
                info.addSqlParam(firstMember);
                break;
            case 6:
                info.setSql(" not between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                break;
            case 7:
                info.setSql(" not like ?");
                info.addSqlParam(firstMember);
                break;
            case 8:
                StringBuilder sbToo = new StringBuilder();
                StringBuilder sqlSbToo = new StringBuilder(" not in(");
                for (DynamicObject object : srcMapEntry) {
                    sbToo.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSbToo.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                sqlSbToo.setCharAt(sqlSbToo.length() - 1, ')');
                info.setSql(sqlSbToo.toString());
                break;
            // An unknown scope leaves the SQL unset, but the info is still added to the filter.
            default:

        }
        dimMappingFilter.addCellInfo(info);
    }

    /**
     * 获取某一个源维度的源成员映射
     */
    private static DynamicObjectCollection getSrcMapEntry(DynamicObject groupMapping, long srcDimId) {
        // Mutates the mapping object's own collection and returns that same collection.
        DynamicObjectCollection srcCol = groupMapping.getDynamicObjectCollection("isgroupsrcmapentry");
        // 过滤掉不是该源维度的成员映射
        srcCol.removeIf(src -> src.getLong("srcdimension") != srcDimId);
        return srcCol;
    }

    /**
     * 按目标维度获取维度映射信息
     *
     * @param inputParam
     * @param schemeId
     * @return
     */
    private static Map<String, List<Tuple<Long, Long, String>>> getDimMap(Map<String, String> inputParam, long schemeId) {
        // Collects the simple dimension mappings of the scheme, keyed by target dimension number,
        // for the dimensions present in inputParam.
        QFilter qf = new QFilter("scheme", "=", schemeId);
        qf.and("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "id," +
                "isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{qf});
        Map<String, List<Tuple<Long, Long, String>>> dimMap = new HashMap<>();
        inputParam.keySet().forEach(k -> dimMap.put(k, null));
        // 根据目标维度存放维度映射id以及对应的源维度id
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection targentrys = dynamicObject.getDynamicObjectCollection("isdimmaptargentry");
            // The target dimension number comes from the model's dimension id and must equal a key
            // of inputParam to be kept.
            String targetDim = MemberReader.getDimensionNumById(targentrys.get(0).getLong("tagdimension_id"));
            if (dimMap.containsKey(targetDim)) {
                DynamicObjectCollection srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
                long srcdimensionId = srcentrys.get(0).getLong("srcdimension_id");
                // Each mapping contributes a tuple of (mapping id, source base-entity id, source
                // base-entity number).
                DynamicObject baseEnt = BusinessDataServiceHelper.loadSingle(srcdimensionId, "bcm_isbaseentlist", "id,number");
                dimMap.computeIfAbsent(targetDim, l -> new ArrayList<>(10));
                List<Tuple<Long, Long, String>> list = dimMap.get(targetDim);
                list.add(Tuple.create(dynamicObject.getLong("id"), srcdimensionId, baseEnt.getString("number")));
            }
        }
        Map<String, List<Tuple<Long, Long, String>>> resDimMap = new HashMap<>();
        dimMap.forEach((k, v) -> {
            if (v == null) {
                // Year and period must always be mapped: an input year or period dimension with no
                // simple mapping aborts the import with a business exception. Other unmapped
                // dimensions are dropped silently.
                if (DimTypesEnum.YEAR.getNumber().equals(k) || DimTypesEnum.PERIOD.getNumber().equals(k)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("目标维度%s缺少成员映射", "DIExecuteDetailPlugin_0", "fi-bcm-formplugin", new Object[0]), k));
                }
            } else {
                resDimMap.put(k, v);
            }
        });
        return resDimMap;
    }

    /**
     * Keys are dimension numbers and values are member numbers, all resolved in the model's member
     * cache.
     */
    private static Map<String, String> getNumberMap(Long modelId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId){
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> numberMap = new HashMap<>();
        IDNumberTreeNode scenarioMember = MemberReader.findScenaMemberById(modelNumber,scenarioId);

        numberMap.put(scenarioMember.getDimNumber(),scenarioMember.getNumber());

        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelNumber,yearId);

        numberMap.put(fyMember.getDimNumber(),fyMember.getNumber());

        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNumber,periodId);

        numberMap.put(periodMember.getDimNumber(),periodMember.getNumber());

        IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberById(modelNumber,currencyId);

        // Currency is optional: a currency that is not found leaves it out of the map entirely.
        // The other four members are always put, even when not found.
        if(!IDNumberTreeNode.NotFoundTreeNode.equals(currencyMember)){
            numberMap.put(currencyMember.getDimNumber(),currencyMember.getNumber());
        }

        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber,orgId);

         numberMap.put(entityMember.getDimNumber(),entityMember.getNumber());
        return numberMap;
    }

    /**
     * 填补方案扩展参数
     *
     * @param existSrcDim 已经被维度映射使用的srcDim
     */
    private static void fillSchemeParams(Set<String> existSrcDim, Map<String, List<DimMappingFilter>> paramMap, Map<String, Integer> paramKeyIndex, DynamicObject scheme) {
        // The extension table's column types decide whether a default value is bound as a number
        // or as text.
        String tableName = scheme.getString("extendstable");

        // 获取数值类型字段类型
        Set<String> unVarCharFields = new HashSet<>(16);

        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, tableName);
            for (FieldInfo field : fields) {
                // The four numeric type names fall through to one shared add; every other type is
                // treated as text.
                switch (field.getDataType()) {
                    case "decimal(19,0)":
                    case "decimal(10,0)":
                    case "decimal":
                    case "numeric":
                        unVarCharFields.add(field.getFieldName());
                    default:
                }
            }
        }

        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        List<DimMappingFilter> filters = new ArrayList<>(10);
        for (DynamicObject obj : entryentity) {
            DimMappingFilter filter = new DimMappingFilter();
            String srcParamNumber = obj.getString("srcparamnumber");
            String defaultValue = obj.getString("defaultvalue");
            String paramName = obj.getString("paramname");

            // A parameter is skipped when its source number is already filtered by a dimension
            // mapping, or when its source number or default value is empty.
            if (existSrcDim.contains(srcParamNumber) || StringUtils.isEmpty(srcParamNumber) || StringUtils.isEmpty(defaultValue)) {
                continue;
            }

            Object value = defaultValue;

            if (unVarCharFields.contains(srcParamNumber)) {
                // For numeric columns the default is parsed with new BigDecimal, so a non-numeric
                // default throws NumberFormatException.
                value = new BigDecimal(defaultValue);
            }

            // The parameter name stands in for the target dimension. The shared counter continues
            // numbering, so keys do not clash with the dimension filters' keys.
            addParamMap(filter, paramKeyIndex, srcParamNumber, paramName, value);

            filters.add(filter);
        }

        // Always writes the "schemeparam" entry, even when the list is empty, with one
        // single-condition filter per parameter.
        paramMap.put(SCHEME_PARAM, filters);
    }

    /**
     * 校验参数映射  只考虑=这一个逻辑
     */
    private static void addParamMap(DimMappingFilter dimMappingFilter, Map<String, Integer> paramKeyIndex, String srcDim, String targetDim, Object value) {
        // Equality-only variant. It uses one parameter key, sets the member to value.toString()
        // and records the original value under "in".
        paramKeyIndex.putIfAbsent(srcDim, 0);
        int index = paramKeyIndex.get(srcDim);
        CellFilterInfo info = new CellFilterInfo();
        // 源维度
        info.setSrcDim(srcDim);
        // 目标维度
        info.setTargetDim(targetDim);
        info.setType(1);
        info.setMember(value.toString());
        info.setSymbol("=");
        // Example: with srcDim ORG and the counter at 2, the key is "param_ORG2" and the counter
        // moves to 3.
        info.setParamKey(PRE_PARAM + srcDim + index);
        info.setSql(" = ?");
        info.addSqlParam(value);
        Map<String, String> originalValue = new HashMap<>(16);
        originalValue.put("in", value.toString());
        info.setOriginalValue(originalValue);
        index++;
        paramKeyIndex.put(srcDim, index);
        dimMappingFilter.addCellInfo(info);
    }

    /**
     * 根据源成员映射生成参数筛选条件
     * <p>
     * 使用SQL语句的方式来判断是否在参数中
     */
    private static void addParamMap(DimMappingFilter dimMappingFilter, Map<String, Integer> paramKeyIndex, String srcDim, String targetDim, DynamicObjectCollection srcMapEntry) {
        // Turns one rule's source entries into one condition. The scope picks the operator; the
        // counter per source dimension gives one key, or two for ranges.
        CellFilterInfo info = new CellFilterInfo();
        // 源维度
        info.setSrcDim(srcDim);
        // 目标维度
        info.setTargetDim(targetDim);
        // 过滤类型
        int scope = srcMapEntry.get(0).getInt("scope");
        String firstMember = srcMapEntry.get(0).getString("srcmembnumber");

        // 全是全的时候直接放行
        if (ALL.equals(firstMember)) {
            // Returns before the counter is touched, so a "*" rule uses no parameter key and adds
            // no condition.
            return;
        }

        info.setType(scope);
        paramKeyIndex.putIfAbsent(srcDim, 0);
        int index = paramKeyIndex.get(srcDim);
        switch (scope) {
            case 1:
                info.setMember(firstMember);
                info.setSymbol("=");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" = ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 2:
                // Range bounds come from the first two entries, with the keys at index and
                // index+1; e.g. index 0 gives param_X0 and param_X1, and the counter then becomes
                // 2.
                info.setMemberPair(Pair.onePair(firstMember, srcMapEntry.get(1).getString("srcmembnumber")));
                info.setSymbolPair(Pair.onePair(">=", "<="));
                info.setParamKeyPair(Pair.onePair(PRE_PARAM + srcDim + index, PRE_PARAM + srcDim + (index + 1)));
                info.setSql(" between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                index += 2;
                break;
            case 3:
                // "%" is removed from the member, and its position picks the symbol: "%01" gives
                // member "01" with ENDS_WITH, while "01%" gives STARTS_WITH. The SQL bind keeps
                // the "%".
                info.setMember(firstMember.replace("%", ""));
                info.setSymbol((firstMember.indexOf("%") == 0) ? "ENDS_WITH" : "STARTS_WITH");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" like ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 4:
                StringBuilder sb = new StringBuilder();
                StringBuilder sqlSb = new StringBuilder(" in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                // The member becomes a quoted, comma-joined list such as 'A','B'. Only one key is
                // used, although there is one bind value per entry.
                info.setMember(sb.substring(0, sb.length() - 1));
                info.setSymbol("in");
                info.setParamKey(PRE_PARAM + srcDim + index);
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                index++;
                break;
            case 5:
                info.setMember(firstMember);
                info.setSymbol("<>");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" <> ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 6:
                info.setMemberPair(Pair.onePair(firstMember, srcMapEntry.get(1).getString("srcmembnumber")));
                // The not-between pair uses "<" and ">" as its symbols, the outside-range
                // counterpart of ">=" and "<=".
                info.setSymbolPair(Pair.onePair("<", ">"));
                info.setParamKeyPair(Pair.onePair(PRE_PARAM + srcDim + index, PRE_PARAM + srcDim + (index + 1)));
                info.setSql(" not between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                index += 2;
                break;
            case 7:
                info.setMember(firstMember.replace("%", ""));
                // Same "%" handling as scope 3, but with the negated symbols.
                info.setSymbol((firstMember.indexOf("%") == 0) ? "NOT_ENDS_WITH" : "NOT_STARTS_WITH");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" not like ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 8:
                StringBuilder sbToo = new StringBuilder();
                StringBuilder sqlSbToo = new StringBuilder(" not in(");
                for (DynamicObject object : srcMapEntry) {
                    sbToo.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSbToo.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                info.setMember(sbToo.substring(0, sbToo.length() - 1));
                info.setSymbol("not in");
                info.setParamKey(PRE_PARAM + srcDim + index);
                sqlSbToo.setCharAt(sqlSbToo.length() - 1, ')');
                info.setSql(sqlSbToo.toString());
                index++;
                break;
            // An unknown scope sets only the type, so no SQL, member or key is set and the counter
            // stays as it was.
            default:
        }
        // The original source value is recorded for every scope, including unknown ones.
        info.setOriginalValue(DIIntegrationUtil.getSrcNumber(srcMapEntry));
        // The advanced counter is written back, so the next condition on the same source dimension
        // gets the next free key.
        paramKeyIndex.put(srcDim, index);
        dimMappingFilter.addCellInfo(info);
    }
}
