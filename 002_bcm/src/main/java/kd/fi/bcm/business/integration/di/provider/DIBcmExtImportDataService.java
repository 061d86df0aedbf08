/*
 * Copies extended-model data from a source model into an integration import table for one execute
 * id, then runs derive-rule generation and reports the counts. importData drives the flow: it
 * resolves the import and level tables and the dimension mappings, runs the scheme's service flow,
 * clears rows left by an earlier run with the same execute id, and inserts fresh rows. The
 * mappings are expanded into every combination of entity, year, period and optional scenario and
 * currency values. Each combination becomes one insert-select statement. Statement text and bound
 * values are built separately, so getDataSql and getDataParams must walk the same filters in the
 * same order.
 */
package kd.fi.bcm.business.integration.di.provider;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.service.DIServiceFlowService;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CollectionUtil;

public class DIBcmExtImportDataService implements IDIImportDataService {

    private static final Log log = LogFactory.getLog(DIBcmExtImportDataService.class);
    private static final String ALL = "*";

    @Override
    public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId,
                                          Long periodId, Long currencyId, Long orgId, String serviceParam) {

        //查询方案明细
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        // Year and period numbers scope the mapping-trace delete below; getLevelTable looks them
        // up again on its own.
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        //获取导入表和层级表
        Pair<Boolean, Pair<String, String>> levelTable = getLevelTable(modelId, schemeId, yearId, periodId);
        //导入表
        String importTable = levelTable.p2.p1;

        //处理前端的维度映射
        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme,
                modelId, scenarioId, yearId, periodId, currencyId, orgId);

        //获取维度列表
        List<String> baseList = getBaseList(schemeId);

        //源模型id
        DynamicObject modelconfig = scheme.getDynamicObject("modelconfig");
        // The scheme's model config names the source model by its display number, which is
        // resolved to an id for the extended-model and field-mapping queries.
        String showNum = modelconfig.getString("modelnum");
        Long srcModelId = MemberReader.findModelIdByShowNum(showNum);
        // Number of the source extended model; together with the model number it is bound as the
        // first two parameters of every insert.
        String srcextmodel = scheme.getString("srcextmodel");
        MemberReader.findModelNumberById(srcModelId);

        //处理olap参数
        Pair<List<Map<String, Object>>, Map<String, String>> filters = getOlapFilter(filterMap);

        //源模型的所有维度
        List<String> allDims = DimensionServiceHelper.getDimensionNumListByModel(srcModelId);

        //调用服务方案
        DIServiceFlowService service = new DIServiceFlowService(scheme, filterMap, serviceParam);
        // The service flow runs before old rows are deleted, and its returned timing text starts
        // the message that the derive timing is appended to.
        String spendTime = service.callServiceFlow();

        //删除上次导入数据
        deleteByExecuteId(importTable, executeId);
        //清空层级表之前数据
        deleteByExecuteId(levelTable.p2.p2, executeId);

        // 删除映射数据追溯表
        deleteMappingDataByExeId(executeId, yearNum, periodNum);

        //保存数据
        saveImportTable(showNum, srcModelId, filters, allDims, executeId, importTable, baseList, srcextmodel);

        // Counted after the inserts and before the derive step, so import_count covers only the
        // rows copied for this execute id; the derive step's count is reported separately.
        int importCount = getImportCount(importTable, executeId);

        //生成派生规则数据
        Long start = System.currentTimeMillis();
        // Runs only after the inserts, since it is given this run's import table and execute id.
        int deriveCount = DiDeriveRuleHelper.generateDeriveRuleData(schemeId, executeId, importTable);
        // Elapsed milliseconds of the derive step, e.g. a start at 1000 and an end at 1250 gives
        // 250, formatted into the extension-time text.
        Long end = System.currentTimeMillis() - start;
        String extendsTime = ResManager.loadKDString("数据拓展耗时:%s;", "XExtendIntegrationService_5",
                "fi-bcm-business", new Object[] {end});
        spendTime += extendsTime;

        // The combinations and scheme parameters are serialised to JSON so the result message
        // shows what was queried.
        return getResult(importCount, deriveCount, JSONObject.toJSONString(filters), spendTime);
    }

    /**
     * Runs one insert-select per filter combination, so an empty combination list inserts nothing.
     * The source extended model is found by source model id and extended-model number.
     */
    private void saveImportTable(String showNum, Long srcModelId,
                                 Pair<List<Map<String, Object>>, Map<String, String>> filters, List<String> allDims,
                                 Long executeId, String importTable, List<String> fieldList, String srcextmodel) {
        //源表
        DynamicObject srcextmodelObj = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                new QFilter[] {new QFilter("model", "=", srcModelId), new QFilter("number", "=", srcextmodel)});
        // The extended model's group type selects which extended-data table is read.
        ExtendsModel extendsmodel = new ExtendsModel(Long.valueOf(srcextmodelObj.getLong("id")));
        String srcTable = getSrcTable(extendsmodel.getExtendsGroupType());

        //字段编码与映射字段
        Map<String, String> fieldMapped = getFieldMapped(srcModelId);

        //保存数据
        for (Map<String, Object> filter : filters.p1) {
            // Text and values come from the same combination and the same scheme-parameter map, so
            // placeholders and values line up.
            String sql = getDataSql(fieldList, srcTable, importTable, fieldMapped, executeId, filter, filters.p2,
                    showNum, srcextmodel);
            Object[] params = getDataParams(filter, filters.p2, fieldMapped, showNum, srcextmodel);
            DB.execute(BCMConstant.DBROUTE, sql, params);
        }

    }

    /**
     * Order must match the placeholders of getDataSql: model number, extended model, entity, year
     * and period. Currency follows only when the combination has one, then the scheme parameters
     * whose column does not start with fnumext. Those numeric columns are written into the SQL
     * text instead, so binding one here would shift every later value. Only entity, year, period
     * and currency are read from the combination.
     */
    private Object[] getDataParams(Map<String, Object> filter, Map<String, String> schemeparam,
                                   Map<String, String> fieldMapped, String showNum, String srcextmodel) {
        List<Object> params = new ArrayList<>();
        params.add(showNum);
        params.add(srcextmodel);
        params.add(String.valueOf(filter.get(DimTypesEnum.ENTITY.getNumber())));
        params.add(String.valueOf(filter.get(DimTypesEnum.YEAR.getNumber())));
        params.add(String.valueOf(filter.get(DimTypesEnum.PERIOD.getNumber())));
        Object currency = filter.get(DimTypesEnum.CURRENCY.getNumber());
        if (currency != null) {
            params.add(String.valueOf(currency));
        }
        for (Map.Entry<String, String> map : schemeparam.entrySet()) {
            if (!getSchemeField(map.getKey(), fieldMapped).startsWith("fnumext")) {
                params.add(map.getValue());
            }
        }
        return params.toArray();
    }

    /**
     * The lowercased name is looked up in the model's mapping and falls back to the name itself,
     * with scenario stored in the scene column. E.g. Scenario with no mapping gives fscene, and a
     * name mapped to numext2 gives fnumext2.
     */
    private String getSchemeField(String key, Map<String, String> fieldMapped) {
        String field = fieldMapped.get(key.toLowerCase());
        if (field == null) {
            if ("scenario".equalsIgnoreCase(key)) {
                field = "scene";
            } else {
                field = key.toLowerCase();
            }
        }
        return "f" + field;
    }

    /**
     * Builds insert into the import table (fid, f plus each base entry, fexecuteid) select fid,
     * source columns, execute id from the source table. The where clause filters on model number,
     * extended model, entity, year, period, optional currency and scheme parameters. The execute
     * id is written as a literal, so every copied row carries this run's id and the earlier delete
     * by that id removes it on a rerun.
     */
    private String getDataSql(List<String> fieldList, String srcTable, String importTable,
                              Map<String, String> fieldMapped, Long executeId, Map<String, Object> filter,
                              Map<String, String> schemeparam, String showNum, String srcextmodel) {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(importTable);
        sql.append("(");
        sql.append("fid,");
        // Target columns use each base entry unchanged while the select list uses its translated
        // name; both loops walk fieldList in the same order, so columns pair up by position.
        for (String field : fieldList) {
            sql.append("f").append(field).append(",");
        }
        sql.append("fexecuteid");
        sql.append(") select ");
        sql.append("fid,");
        for (String field : fieldList) {
            field = getField(field, fieldMapped);
            sql.append("f").append(field).append(",");
        }
        sql.append(executeId);
        sql.append(" from ").append(srcTable);
        sql.append(" where fmodelnumber = ?");
        sql.append(" and fdatamodel = ?")
            .append(" and fentity = ?")
            .append(" and fyear = ?")
            .append(" and fperiod = ?");
        // Same currency test as in getDataParams, which keeps this placeholder and its value
        // together.
        if (filter.get(DimTypesEnum.CURRENCY.getNumber()) != null) {
            sql.append(" and fcurrency = ?");
        }
        setSchemeparam(schemeparam, fieldMapped, sql);
        sql.append(";");
        return sql.toString();
    }

    /**
     * Appends one condition per scheme parameter in the map's iteration order, which getDataParams
     * repeats on the same map. Columns starting with fnumext get the value inlined as a plain
     * decimal, e.g. " 1.50E2 " becomes 150. A value that is not a number throws
     * NumberFormatException, and a null value writes the word null.
     */
    private void setSchemeparam(Map<String, String> schemeparam, Map<String, String> fieldMapped, StringBuilder sql) {
        for (Map.Entry<String, String> map : schemeparam.entrySet()) {
            String field = getSchemeField(map.getKey(), fieldMapped);
            if (field.startsWith("fnumext")) {
                String value = map.getValue();
                sql.append(" and ").append(field).append(" = ")
                    .append(value == null ? null : new BigDecimal(value.trim()).toPlainString()).append(" ");
            } else {
                sql.append(" and ").append(field).append(" = ?");
            }
        }
    }

    /**
     * Drops the first character of a base entry, then translates the rest through the field
     * mapping. Unlike getSchemeField there is no lowercasing, so only an already lowercase
     * remainder matches the lowercased keys. E.g. xregion looks up region and stays region if
     * unmapped, while xscenario becomes scene. An empty entry throws
     * StringIndexOutOfBoundsException.
     */
    private String getField(String field, Map<String, String> fieldMapped) {
        field = field.substring(1);
        field = fieldMapped.get(field) != null ? fieldMapped.get(field) : field;
        if (field.equals("scenario")) {
            field = "scene";
        }
        return field;
    }

    /**
     * Group types 2 and 3 pick the _bus and _inv tables; any other value, including null, reads
     * the default table.
     */
    private String getSrcTable(String extendsGroupType) {
        String srcTable = "t_bcm_extenddata";
        if ("2".equals(extendsGroupType)) {
            srcTable = "t_bcm_extenddata_bus";
        } else if ("3".equals(extendsGroupType)) {
            srcTable = "t_bcm_extenddata_inv";
        }
        return srcTable;
    }

    /**
     * Keys are lowercased numbers. Only non-system dimensions are read, and because they are put
     * second, one whose number matches an extended-structure field replaces that field's mapping.
     */
    private Map<String, String> getFieldMapped(Long modelId) {
        DynamicObjectCollection extModel = QueryServiceHelper.query("bcm_structofextend",
                "number,fieldmapped, datatype,enumitem.datatype", new QFilter[] {new QFilter("model", "=", modelId)});
        DynamicObjectCollection userDefined = QueryServiceHelper.query("bcm_dimension",
                "number,fieldmapped", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("issysdimension", "=", "0")});
        Map<String, String> fieldMapped = new HashMap<>(16);
        for (DynamicObject object : extModel) {
            fieldMapped.put(object.getString("number").toLowerCase(), object.getString("fieldmapped"));
        }
        for (DynamicObject object : userDefined) {
            fieldMapped.put(object.getString("number").toLowerCase(), object.getString("fieldmapped"));
        }
        return fieldMapped;
    }

    /**
     * The second element of the returned pair holds the import table first and the level table
     * second, as importData reads them.
     */
    private Pair<Boolean, Pair<String, String>> getLevelTable(Long modelId, long schemeId, Long yearId, Long periodId) {
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        return DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
    }

    /**
     * 获取olap查询的条件
     */
    private Pair<List<Map<String, Object>>, Map<String, String>> getOlapFilter(Map<String, List<DimMappingFilter>> filterMap) {
        //获取组织
        Pair<String, List<Object>> orgParams = getMemberParam(DimTypesEnum.ENTITY.getNumber(), filterMap, true);
        //年
        Pair<String, List<Object>> fyParams = getMemberParam(DimTypesEnum.YEAR.getNumber(), filterMap, true);
        // 期间
        Pair<String, List<Object>> periodParams = getMemberParam(DimTypesEnum.PERIOD.getNumber(), filterMap, true);
        // Entity, year and period are mandatory and multiplied out, e.g. 2 entities, 1 year and 3
        // periods give 6 maps. Each optional scenario or currency list multiplies again, so 2
        // currencies make 12, and each map becomes one insert.
        List<Map<String, Object>> paraMapList = getParaMapList(orgParams, fyParams, periodParams);
        //场景
        Pair<String, List<Object>> scenParams = getMemberParam(DimTypesEnum.SCENARIO.getNumber(), filterMap, false);
        // A null result means the dimension has no usable mapping; no key is added and that
        // dimension stays out of the combinations.
        if (scenParams != null) {
            paraMapList = getParaMapList(paraMapList, scenParams);
        }

        //币种
        Pair<String, List<Object>> currencyParams = getMemberParam(DimTypesEnum.CURRENCY.getNumber(), filterMap, false);
        if (currencyParams != null) {
            paraMapList = getParaMapList(paraMapList, currencyParams);
        }

        //方案参数
        Map<String, String> schemeparam = getSchemeParam(filterMap);

        return Pair.onePair(paraMapList, schemeparam);
    }

    /**
     * Only the first cell of each filter is used and filters with no cells are skipped. A later
     * filter with the same source dimension overwrites an earlier one.
     */
    private Map<String, String> getSchemeParam(Map<String, List<DimMappingFilter>> filterMap) {
        List<DimMappingFilter> schemeparam = filterMap.get("schemeparam");
        Map<String, String> resMap = new HashMap<>(16);
        if (schemeparam != null) {
            for (DimMappingFilter dmf : schemeparam) {
                List<CellFilterInfo> cellInfo = dmf.getCellInfo();
                if (!CollectionUtil.isEmpty(cellInfo)) {
                    resMap.put(cellInfo.get(0).getSrcDim(), cellInfo.get(0).getMember());
                }
            }
        }
        return resMap;
    }

    /**
     * Adds one key to every existing combination by copying each map once per value, so n maps and
     * m values give n×m new maps and the input maps stay unchanged. It serves both scenario and
     * currency. An empty value list would return an empty list, which getMemberParam avoids by
     * returning null instead.
     */
    private List<Map<String, Object>> getParaMapList(List<Map<String, Object>> paraMapList,
                                                     Pair<String, List<Object>> scenParams) {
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
     * Nested entity, year, period loops, so periods vary fastest in the resulting list.
     */
    private List<Map<String, Object>> getParaMapList(Pair<String, List<Object>> orgParams,
                                                     Pair<String, List<Object>> fyParams,
                                                     Pair<String, List<Object>> periodParams) {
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
     * Collects values only from cells of type 1 or 4. With must set, a missing mapping, a filter
     * with null cells or no collected value throws KDBizException naming the dimension; otherwise
     * those cases return null. A null cell list returns or throws at once even if earlier filters
     * already collected values. Duplicate values are kept, and each yields its own combination.
     */
    private Pair<String, List<Object>> getMemberParam(String number, Map<String, List<DimMappingFilter>> filterMap,
                                                      boolean must) {
        List<Object> resList = new ArrayList<>();
        List<DimMappingFilter> list = filterMap.get(number);
        if (list == null) {
            if (must) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s缺少必要映射",
                    "DIBcmImportDataService_0", "fi-bcm-business", new Object[0]), number));
            } else {
                return null;
            }
        }

        for (DimMappingFilter dimMappingFilter : list) {
            List<CellFilterInfo> cellInfo = dimMappingFilter.getCellInfo();
            if (cellInfo == null) {
                if (must) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s缺少必要映射",
                        "DIBcmImportDataService_0", "fi-bcm-business", new Object[0]), number));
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
            throw new KDBizException(String.format(ResManager.loadKDString("%s缺少必要映射",
                "DIBcmImportDataService_0", "fi-bcm-business", new Object[0]), number));
        }

        // An optional dimension with no collected values is left unfiltered, as when it has no
        // mapping; an empty list would leave no combinations and nothing copied.
        return resList.size() == 0 ? null : Pair.onePair(number, resList);
    }

    /**
     * Field names of the scheme's base list, kept in query order; they become the target columns
     * of every insert.
     */
    private List<String> getBaseList(long schemeId) {
        //获取基础数据列表
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isbaseentlist", "number",
            new QFilter[] {new QFilter("scheme", "=", schemeId)});
        List<String> baseList = new ArrayList<>();
        for (DynamicObject dynamicObject : query) {
            baseList.add(dynamicObject.getString("number"));
        }
        return baseList;
    }

    /**
     * total_count is the plain sum, and msg is a leading space, the filter JSON, then the timing
     * text.
     */
    private Map<String, Object> getResult(int importCount, int deriveCount, String filter, String spendTime) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("import_count", importCount);
        result.put("derive_count", deriveCount);
        result.put("total_count", importCount + deriveCount);
        StringBuilder msg = new StringBuilder();
        result.put("msg", msg.append(" ").append(filter).append(spendTime).toString());
        return result;
    }

    /**
     * A count(*) query returns one row, so next() is read without a check; the data set is closed
     * in finally even if parsing fails. The result stays 0 only when no data set comes back.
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
     * Used for both the import and level tables. The table name is concatenated while the id is
     * bound, so both tables need an fexecuteid column.
     */
    private void deleteByExecuteId(String tableName, Long executeId) {
        Object[] paramObjs = {executeId};
        String sb = "delete from " + tableName + " where fexecuteid = ?";
        DB.execute(BCMConstant.DBROUTE, sb, paramObjs);
    }

    /**
     * Public and routed to the bcm database by name rather than BCMConstant.DBROUTE. It removes
     * trace rows of this execute id only for the given year and period numbers.
     */
    public void deleteMappingDataByExeId(Long executeId, String yearNum, String periodNum) {
        Object[] paramObjs = {executeId, yearNum, periodNum};
        String deleteSql = "delete from t_di_mappingtrace where fexeid = ? and fyearnum = ? and fperiodnum = ?";
        DB.execute(new DBRoute("bcm"), deleteSql, paramObjs);
    }
}
