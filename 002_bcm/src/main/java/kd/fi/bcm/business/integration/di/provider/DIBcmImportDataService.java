/*
 * Copies data from a source model's OLAP cube into an integration import table for one execution
 * id. importData loads the scheme and builds one filter map per combination of entity, year and
 * period members, plus scenario and currency when mapped. It then adds member lists for other
 * simply mapped dimensions and runs the service flow. Next it clears earlier rows for the
 * execution, queries the cube once per filter map and batch-inserts the rows, then counts them and
 * generates derived rule data. Each inserted row's slots must line up with the column list that
 * getFieldList builds, and cube members that are missing are gathered into one shared map for the
 * result message.
 */
package kd.fi.bcm.business.integration.di.provider;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.service.DIServiceFlowService;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.lang3.StringUtils;

public class DIBcmImportDataService implements IDIImportDataService {
    private static final Log log = LogFactory.getLog(DIBcmImportDataService.class);
    /**
     * Marker meaning every leaf member of a dimension; queryOlap swaps it for the dimension's leaf
     * member numbers before filtering.
     */
    private static final String ALL = "*";

    @Override
    public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId, String serviceParam) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        // p2.p1 is the table the rows are written to; p2.p2 is a second table whose rows for this
        // execution are also cleared below.
        Pair<Boolean, Pair<String, String>> levelTable = this.getLevelTable(modelId, schemeId, yearId, periodId);
        String importTable = levelTable.p2.p1;

        // 查参数集成方案列表参数
        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, scenarioId, yearId, periodId, currencyId, orgId);
        // p1 is the insert column list and p2 the scheme's base entry numbers, which later fix the
        // order of the selected dimensions.
        Pair<List<String>, List<String>> fieldPair = getFieldList(schemeId, scheme.getString("singlemetric"), scheme.getString("textfield"));

        // 查模型、维度等信息
        DynamicObject modelconfig = scheme.getDynamicObject("modelconfig");
        String showNum = modelconfig.getString("modelnum");
        Long srcModelId = MemberReader.findModelIdByShowNum(showNum);
        String modelNum = MemberReader.findModelNumberById(srcModelId);
        List<Map<String, Object>> filters = getOlapFilter(filterMap);
        // addOtherFilters adds keys to the existing maps in place, so every filter map gets the
        // same extra dimension members.
        filters = this.addOtherFilters(filters, schemeId, srcModelId);
        List<String> allDims = DimensionServiceHelper.getDimensionNumListByModel(srcModelId);
        // After reordering, select column i matches insert column i + 2; a base entry with no
        // matching model dimension becomes a null entry.
        allDims = orderAllDims(allDims, fieldPair.p2);

        // 调用取数流程
        DIServiceFlowService service = new DIServiceFlowService(scheme, filterMap, serviceParam);
        String spendTime = service.callServiceFlow();

        // 删除的应该为集成表和其引用表
        deleteByExecuteId(importTable, executeId);
        deleteByExecuteId(levelTable.p2.p2, executeId);

        // 按照期间删除映射历史记录表的数据
        deleteMappingDataByExeId(executeId, yearNum, periodNum);

        Map<String, Set<String>> notExistMemberMap = new HashMap<>(8);
        // 写导入表
        saveImportTable(modelNum, filters, allDims, executeId, importTable, fieldPair.p1, notExistMemberMap);
        // 获取导入量
        int importCount = getImportCount(importTable, executeId);

        // The timer wraps only derived-rule generation; the service flow's own timing text is
        // already in spendTime.
        Long start = System.currentTimeMillis();
        // 生成衍生规则数据
        int deriveCount = DiDeriveRuleHelper.generateDeriveRuleData(schemeId, executeId, importTable);
        // 统计耗时
        Long end = System.currentTimeMillis() - start;
        spendTime += ResManager.loadKDString("数据拓展耗时:%s;", "XExtendIntegrationService_5", "fi-bcm-business", new Object[]{end});
        // Missing members are appended as JSON keyed by dimension, so the caller sees which mapped
        // source members the cube lacks.
        if (notExistMemberMap.size() > 0) {
            spendTime += String.format(ResManager.loadKDString("成员映射中源维度不存在的成员列表为:%s", "DIBcmImportDataService_1", "fi-bcm-business", new Object[0]), JSONObject.toJSONString(notExistMemberMap));
        }

        StringBuilder msg = new StringBuilder();
        return getResult(importCount, deriveCount, msg, JSONObject.toJSONString(filters), spendTime);
    }

    /**
     * Finds simply mapped dimensions that no filter map names yet, loads their mapping filters and
     * merges their member lists into every map.
     */
    private List<Map<String, Object>> addOtherFilters(List<Map<String, Object>> filters, long schemeId, long srcModelId) {
        Set<String> otherDims = otherDimSet(filters, schemeId, srcModelId);
        // Only the keys matter here; each value is left null when handed to getOtherDimFilter.
        Map<String, String> otherMap = new HashMap<>(otherDims.size());
        for (String dim : otherDims) {
            otherMap.put(dim, null);
        }
        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getOtherDimFilter(schemeId, otherMap, srcModelId);
        filters = getOtherOlapFilter(filters, filterMap, otherDims);
        return filters;
    }

    // 过滤中未设置的维度
    private Set<String> otherDimSet(List<Map<String, Object>> filters, long schemeId, long srcModelId) {
        Set<String> otherDimSet = new HashSet<>(8);
        DynamicObject[] allDimMap = getAllDimMap(schemeId);
        Map<String, String> lowercaseMap = DIImportDataUtil.getLowerCaseMap(srcModelId);
        for (DynamicObject dynamicObject : allDimMap) {
            DynamicObjectCollection srcEntrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
            // Only the first source entry of each mapping is read, and the lowercase map turns its
            // number into the model's own dimension number; unknown numbers are skipped.
            String srcDim = DIIntegrationUtil.getBaseEntListNumberById(srcEntrys.get(0).getLong("srcdimension_id"));
            if (lowercaseMap.containsKey(srcDim)) {
                otherDimSet.add(lowercaseMap.get(srcDim));
            }
        }
        for (Map<String, Object> filter : filters) {
            // Any dimension already keyed in any filter map is dropped, so entity, year, period
            // and mapped scenario or currency are never overridden.
            filter.forEach((k, v) -> otherDimSet.remove(k));
        }
        return otherDimSet;
    }

    private List<Map<String, Object>> getOtherOlapFilter(List<Map<String, Object>> paraMapList, Map<String, List<DimMappingFilter>> filterMap, Set<String> otherDims) {
        for (String dim : otherDims) {
            Pair<String, List<Object>> params = getOtherMemberParam(dim, filterMap);
            if (params != null) {
                for (Map<String, Object> map : paraMapList) {
                    // The containsKey guard keeps a value already present rather than replacing
                    // it.
                    if (!map.containsKey(params.p1)) {
                        map.put(params.p1, params.p2);
                    }
                }
            }
        }
        return paraMapList;
    }

    /**
     * Unlike getMemberParam, a cell filter of any scope other than EQUALS or INCLUDE adds "*" to
     * widen the query to all leaves. For example, one EQUALS filter with params [A, B] plus one
     * other scope gives [A, B, *], which queryOlap expands to every leaf. It returns null when the
     * dimension has no filters or any entry lacks cell info, and throws when the collected list is
     * empty.
     */
    private Pair<String, List<Object>> getOtherMemberParam(String number, Map<String, List<DimMappingFilter>> filterMap) {
        List<Object> resList = new ArrayList<>();
        List<DimMappingFilter> list = filterMap.get(number);
        if (list == null) {
            return null;
        }
        for (DimMappingFilter dimMappingFilter : list) {
            List<CellFilterInfo> cellInfo = dimMappingFilter.getCellInfo();
            if (cellInfo == null) {
                return null;
            }
            for (CellFilterInfo cellFilterInfo : cellInfo) {
                if (MapScopeEnum.EQUALS.getIndexNum() == cellFilterInfo.getType() || MapScopeEnum.INCLUDE.getIndexNum() == cellFilterInfo.getType()) {
                    resList.addAll(cellFilterInfo.getSqlParam());
                } else {
                    resList.add(ALL);
                }
            }
        }
        if (resList.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s缺少必要映射", "DIBcmImportDataService_0", "fi-bcm-business", new Object[0]), number));
        }
        return Pair.onePair(number, resList);
    }

    /**
     * Only mappings of the SIMPLE type count when finding the other dimensions.
     */
    private DynamicObject[] getAllDimMap(long schemeId) {
        // 查询简单映射的所有维度
        QFilter qf = new QFilter("scheme", "=", schemeId);
        qf.and("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
        return BusinessDataServiceHelper.load("bcm_isdimmap", "id,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{qf});
    }

    /**
     * Keys are lowercased model numbers while base numbers are looked up as given. For example,
     * dims [Entity, Account] and base [account, entity] give [Account, Entity].
     */
    private List<String> orderAllDims(List<String> allDims, List<String> baseList) {
        Map<String, String> dimMap = new HashMap<>(16);
        for (String dim : allDims) {
            dimMap.put(dim.toLowerCase(), dim);
        }
        List<String> resList = new ArrayList<>(16);
        for (String baseDim : baseList) {
            resList.add(dimMap.get(baseDim));
        }
        return resList;
    }

    /**
     * Runs one cube query per filter map and inserts each query's rows as its own batch; a null
     * result, meaning some dimension kept no valid member, is skipped.
     */
    private void saveImportTable(String modelNum, List<Map<String, Object>> filters, List<String> allDims, Long executeId, String importTable, List<String> fieldList, Map<String, Set<String>> notExistMemberMap) {
        for (Map<String, Object> filter : filters) {
            MDResultSet mdresult = queryOlap(modelNum, allDims, filter, notExistMemberMap);
            if (mdresult == null) {
                continue;
            }
            List<Object[]> obParams = new ArrayList<>(16);
            while (mdresult.next()) {
                Object[] objects = getOjects(mdresult, allDims, executeId);
                obParams.add(objects);
            }
            insertData(obParams, fieldList, importTable);
        }
    }

    /**
     * Builds an array of size 5 + n: id, execution id, n dimension members, amount, text and a "0"
     * flag. For n = 3 that is 8 slots, with the amount at index 5, text at 6 and flag at 7,
     * matching getFieldList's 2 + n + 3 columns.
     */
    private Object[] getOjects(MDResultSet mdresult, List<String> allDims, Long executeId) {
        Object[] objects = new Object[5 + allDims.size()];
        objects[0] = GlobalIdUtil.genGlobalLongId();
        objects[1] = executeId;
        for (int i = 0; i < allDims.size(); i++) {
            objects[i + 2] = mdresult.getString(allDims.get(i));
        }
        Object originalValue = mdresult.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // A String money value is stored as text with a zero amount; any other value becomes a
        // BigDecimal via its string form, with a single space as text.
        if (originalValue instanceof String) {
            objects[2 + allDims.size()] = new BigDecimal(0);
            objects[3 + allDims.size()] = originalValue;
        } else {
            objects[2 + allDims.size()] = new BigDecimal(originalValue + "");
            objects[3 + allDims.size()] = " ";
        }
        objects[4 + allDims.size()] = "0";
        return objects;
    }

    /**
     * Resolves year and period numbers and returns the pair of tables for this scheme and period.
     */
    private Pair<Boolean, Pair<String, String>> getLevelTable(Long modelId, long schemeId, Long yearId, Long periodId) {
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        return DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
    }

    /**
     * Entity, year and period must be mapped or a KDBizException is thrown; scenario and currency
     * only multiply the maps when present. For example, 2 entities, 1 year and 3 periods give 6
     * maps, and 2 scenarios then give 12.
     */
    private List<Map<String, Object>> getOlapFilter(Map<String, List<DimMappingFilter>> filterMap) {
        Pair<String, List<Object>> orgParams = getMemberParam(DimTypesEnum.ENTITY.getNumber(), filterMap, true);
        Pair<String, List<Object>> fyParams = getMemberParam(DimTypesEnum.YEAR.getNumber(), filterMap, true);
        Pair<String, List<Object>> periodParams = getMemberParam(DimTypesEnum.PERIOD.getNumber(), filterMap, true);
        List<Map<String, Object>> paraMapList = getParaMapList(orgParams, fyParams, periodParams);
        Pair<String, List<Object>> scenParams = getMemberParam(DimTypesEnum.SCENARIO.getNumber(), filterMap, false);
        if (scenParams != null) {
            paraMapList = getParaMapList(paraMapList, scenParams);
        }
        Pair<String, List<Object>> currencyParams = getMemberParam(DimTypesEnum.CURRENCY.getNumber(), filterMap, false);
        if (currencyParams != null) {
            paraMapList = getParaMapList(paraMapList, currencyParams);
        }
        return paraMapList;
    }

    /**
     * Copies each incoming map once per value, so every resulting map is independent and can later
     * be changed on its own.
     */
    private List<Map<String, Object>> getParaMapList(List<Map<String, Object>> paraMapList, Pair<String, List<Object>> scenParams) {
        List<Map<String, Object>> resList = new ArrayList<>();
        Map<String, Object> resMap = null;
        for (Map<String, Object> map : paraMapList) {
            for (Object scen : scenParams.p2) {
                resMap = new HashMap<>();
                resMap.putAll(map);
                resMap.put(scenParams.p1, scen);
                resList.add(resMap);
            }
        }
        return resList;
    }

    /**
     * Cross product of entity, year and period values, one new map per combination.
     */
    private List<Map<String, Object>> getParaMapList(Pair<String, List<Object>> orgParams, Pair<String, List<Object>> fyParams, Pair<String, List<Object>> periodParams) {
        List<Map<String, Object>> resList = new ArrayList<>();
        Map<String, Object> resMap = null;
        for (Object org : orgParams.p2) {
            for (Object fy : fyParams.p2) {
                for (Object period : periodParams.p2) {
                    resMap = new HashMap<>();
                    resMap.put(orgParams.p1, org);
                    resMap.put(fyParams.p1, fy);
                    resMap.put(periodParams.p1, period);
                    resList.add(resMap);
                }
            }
        }
        return resList;
    }

    /**
     * Only cell filters of type 1 or 4 add members; other types are dropped rather than widened to
     * "*". When must is true, a missing mapping, null cell info or an empty result throws;
     * otherwise each of these returns null.
     */
    private Pair<String, List<Object>> getMemberParam(String number, Map<String, List<DimMappingFilter>> filterMap, boolean must) {
        List<Object> resList = new ArrayList<>();
        List<DimMappingFilter> list = filterMap.get(number);
        if (list == null) {
            if (must) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s缺少必要映射", "DIBcmImportDataService_0", "fi-bcm-business", new Object[0]), number));
            } else {
                return null;
            }
        }
        for (DimMappingFilter dimMappingFilter : list) {
            List<CellFilterInfo> cellInfo = dimMappingFilter.getCellInfo();
            if (cellInfo == null) {
                if (must) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s缺少必要映射", "DIBcmImportDataService_0", "fi-bcm-business", new Object[0]), number));
                } else {
                    return null;
                }
            }
            for (CellFilterInfo cellFilterInfo : cellInfo) {
                if (1 == cellFilterInfo.getType() || 4 == cellFilterInfo.getType()) {
                    resList.addAll(cellFilterInfo.getSqlParam());
                }
            }
        }
        if (resList.size() == 0 && must) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s缺少必要映射", "DIBcmImportDataService_0", "fi-bcm-business", new Object[0]), number));
        }
        // An optional dimension whose entries give no members is left unfiltered, as when it has
        // no mapping, since an empty list would make getParaMapList produce no filter maps at all.
        return resList.size() == 0 ? null : Pair.onePair(number, resList);
    }

    /**
     * Columns are "f" plus each number. For example, base entries [entity, account] with metric
     * amount and text field text give fid, fexecuteid, fentity, faccount, famount, ftext,
     * fdatafrom.
     */
    private Pair<List<String>, List<String>> getFieldList(long schemeId, String singlemetric, String textfield) {
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isbaseentlist", "number", new QFilter[]{new QFilter("scheme", "=", schemeId)});
        List<String> baseList = new ArrayList<>();
        List<String> fieldList = new ArrayList<>();
        fieldList.add("fid");
        fieldList.add("fexecuteid");
        for (DynamicObject dynamicObject : query) {
            baseList.add(dynamicObject.getString("number"));
            fieldList.add("f" + dynamicObject.getString("number"));
        }
        fieldList.add("f" + singlemetric);
        fieldList.add("f" + textfield);
        fieldList.add("fdatafrom");
        return Pair.onePair(fieldList, baseList);
    }

    /**
     * Writes one placeholder per column and sends the rows in batches of at most 50000; an empty
     * row list writes nothing.
     */
    private void insertData(List<Object[]> obParams, List<String> fieldList, String table) {
        if (obParams.isEmpty()) {
            return;
        }
        String fields = StringUtils.join(fieldList.toArray(), ",");
        StringBuilder fieldsInx = new StringBuilder();
        int size = fieldList.size();
        for (int i = 0; i < size; i++) {
            String commaCont = (i == size - 1) ? "" : ",";
            fieldsInx.append("?").append(commaCont);
        }
        String insertSql = "insert into " + table + "(" + fields + ") values(" + fieldsInx + ")";
        BatchProcessHelper.batchConsume(obParams, 50000, dataFromTempList -> {
            DB.executeBatch(DBRoute.of("bcm"), insertSql, dataFromTempList);
        });
    }

    /**
     * For each filter key it builds a member set, expands "*" to leaf members and then removes
     * "*", and drops members the cube lacks after recording them. If any dimension ends with no
     * member the whole query is skipped and null is returned. A key whose set is empty once "*" is
     * removed gets no filter at all. The one-slot array lets the lambda set the skip flag.
     */
    private static MDResultSet queryOlap(String modelNum, List<String> allDims, Map<String, Object> filter, Map<String, Set<String>> notExistMemberMap) {
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addSelectField(allDims.toArray(new String[0]));
        boolean[] noValidMember = {false};
        filter.forEach((k, v) -> {
            Set<String> set = new HashSet<>();
            if (v instanceof String) {
                if (ALL.equals(v)) {
                    getParaValueSetByNum(set, modelNum, k, true);
                }
                set.add((String) v);
            } else if (v instanceof Collection) {
                if (((Collection<?>) v).contains(ALL)) {
                    getParaValueSetByNum(set, modelNum, k, true);
                }
                set.addAll((Collection) v);
            }
            set.remove(ALL);
            if (set.size() > 0) {
                Set<String> notExistMemberSet = checkMemberIsExistOlap(k, set, modelNum);
                if (notExistMemberSet.size() > 0) {
                    notExistMemberMap.computeIfAbsent(k, key -> new HashSet<>()).addAll(notExistMemberSet);
                    set.removeAll(notExistMemberSet);
                }
                // When no valid member remains the query is skipped, as it can match no data.
                if (set.size() > 0) {
                    sql.addFilter(k, set.toArray(new String[0]));
                } else {
                    noValidMember[0] = true;
                }
            }
        });
        if (noValidMember[0]) {
            return null;
        }
        // The built query text is stored through the error log helper before the query runs.
        ErrorLogServiceHelper.saveErrorLog(MemberReader.findModelIdByNum(modelNum), "queryOlap", modelNum + ":" + sql.toString());
        return OlapServiceHelper.queryData(sql);
    }

    /**
     * Returns an immutable empty set when every member exists; callers only read the result.
     */
    private static Set<String> checkMemberIsExistOlap(String dimensionNum, Set<String> memberNumset, String modelNum) {
        // 根据维度编码 和数据集，校验CUBE是否存在该数据集，返回维度下不存在的数据集
        String[] array = new String[memberNumset.size()];
        memberNumset.toArray(array);
        Set<String> notExistMemberSet = OlapServiceHelper.batCheckMemberIsExistOlap(dimensionNum, array, modelNum);
        if (notExistMemberSet.size() > 0) {
            return notExistMemberSet;
        }
        return Collections.emptySet();
    }

    /**
     * Every call here passes onlyLeaf as true, so only leaf members replace "*".
     */
    private static void getParaValueSetByNum(Set<String> paraValueSet, String modelNumber, String dimNumber, boolean onlyLeaf) {
        Collection<IDNumberTreeNode> allNodeByDimNum = MemberReader.getAllNodeByDimNum(dimNumber, modelNumber);
        for (IDNumberTreeNode treeNode : allNodeByDimNum) {
            if (onlyLeaf) {
                if (treeNode.isLeaf()) {
                    paraValueSet.add(treeNode.getNumber());
                }
            } else {
                paraValueSet.add(treeNode.getNumber());
            }
        }
    }

    /**
     * success is always true; msg becomes the given builder, a space, the filter JSON and then the
     * timing text.
     */
    private Map<String, Object> getResult(int importCount, int deriveCount, StringBuilder msg, String filter, String spendTime) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("import_count", importCount);
        result.put("derive_count", deriveCount);
        result.put("total_count", importCount + deriveCount);
        result.put("msg", msg.append(" ").append(filter).append(spendTime).toString());
        return result;
    }

    /**
     * Returns 0 when no dataset comes back; otherwise it parses the count read as a string.
     */
    private int getImportCount(String importTable, Long executeId) {
        int importCount = 0;
        String queryData = "select count(*) as num from " + importTable + " where fexecuteid = " + executeId;
        DataSet allCount = DB.queryDataSet("midImportData", BCMConstant.DBROUTE, queryData);
        if (allCount != null) {
            try {
                String count = allCount.next().getString("num");
                importCount = Integer.parseInt(count);
            } finally {
                allCount.close();
            }
        }
        return importCount;
    }

    /**
     * The table name is concatenated into the SQL and the execution id is bound as a parameter.
     */
    private void deleteByExecuteId(String tableName, Long executeId) {
        Object[] paramObjs = {executeId};
        String sb = "delete from " + tableName + " where fexecuteid = ?";
        DB.execute(BCMConstant.DBROUTE, sb, paramObjs);
    }

    /**
     * Deletes mapping trace rows only for the given execution, year number and period number.
     */
    public void deleteMappingDataByExeId(Long executeId, String yearNum, String periodNum) {
        Object[] paramObjs = {executeId, yearNum, periodNum};
        String deleteSql = "delete from t_di_mappingtrace where fexeid = ? and fyearnum = ? and fperiodnum = ?";
        DB.execute(new DBRoute("bcm"), deleteSql, paramObjs);
    }
}
