package kd.fi.bcm.business.integration.di.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Imports the data of a scheme whose source is a middle table (the scheme's extends table, routed by
 * year and period where the table is split): the rows that pass the conditions of the scheme's
 * member mappings for the execution's members (the conditions of one target dimension joined with
 * "or", those of different dimensions with "and") are copied into the scheme's import table under
 * the execution, replacing what the execution imported before; then the derive rules run.
 * Columns are named "f" and the source item's number, as in the import table.
 */
public class DIMidImportDataService implements IDIImportDataService {

    private static final String DATA_FROM_IMPORT = "0";

    @Override
    public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId,
            Long currencyId, Long orgId, String serviceParam) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        // The import table name is at p2.p1 of what getLevelTable answers for the scheme, year and
        // period.
        String importTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum).p2.p1;
        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, scenarioId, yearId, periodId, currencyId, orgId);
        // Runs before the middle table name is checked, so a subclass's step runs even when the
        // scheme has no middle table.
        String message = beforeImport(scheme, filterMap, serviceParam);

        String srcTable = scheme.getString("extendstable");
        if (srcTable == null || srcTable.trim().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("集成方案[%s]未设置中间表", "DIMidImportDataService_0",
                    "fi-bcm-business", new Object[0]), scheme.getString("number")));
        }
        // The stored name is trimmed, then routed to the table for the year and period.
        srcTable = DIIntegrationUtil.getExtendsTable(srcTable.trim(), yearNum, periodNum);

        List<String> columns = new ArrayList<>();
        // The columns are the scheme's source items ordered by id, then the metric and text
        // fields; the select and the insert both use this order.
        for (DynamicObject ent : QueryServiceHelper.query("bcm_isbaseentlist", "number", new QFilter("scheme", QCP.equals, schemeId).toArray(), "id")) {
            columns.add("f" + ent.getString("number"));
        }
        columns.add("f" + scheme.getString("singlemetric"));
        columns.add("f" + scheme.getString("textfield"));

        Pair<String, List<Object>> where = buildWhere(filterMap);
        // Earlier rows of this execution, derived ones included, are removed first, so a rerun
        // replaces its data instead of adding to it.
        DB.execute(BCMConstant.DBROUTE, "delete from " + importTable + " where fexecuteid = ?", new Object[] {executeId});
        DataSet rows = DB.queryDataSet("diMidImport", BCMConstant.DBROUTE,
                "select " + String.join(",", columns) + " from " + srcTable + where.p1, where.p2.toArray());
        List<Object[]> params = new ArrayList<>();
        try {
            while (rows.hasNext()) {
                Row row = rows.next();
                // Layout is fid, fexecuteid, the columns, then fdatafrom; for example, 4 columns
                // give 7 values.
                Object[] values = new Object[columns.size() + 3];
                values[0] = GlobalIdUtil.genGlobalLongId();
                values[1] = executeId;
                for (int i = 0; i < columns.size(); i++) {
                    // row.get(i) follows the select list, so value i lands in column i.
                    values[i + 2] = row.get(i);
                }
                values[columns.size() + 2] = DATA_FROM_IMPORT;
                params.add(values);
            }
        } finally {
            rows.close();
        }
        if (!params.isEmpty()) {
            String sql = "insert into " + importTable + " (fid,fexecuteid," + String.join(",", columns) + ",fdatafrom) values ("
                    + String.join(",", java.util.Collections.nCopies(columns.size() + 3, "?")) + ")";
            DB.executeBatch(BCMConstant.DBROUTE, sql, params);
        }
        // Derive rules run even when nothing was imported; they read only the rows marked as
        // imported.
        int deriveCount = DiDeriveRuleHelper.generateDeriveRuleData(schemeId, executeId, importTable);
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", true);
        result.put("import_count", params.size());
        result.put("derive_count", deriveCount);
        result.put("total_count", params.size() + deriveCount);
        // The message starts with the where parameters as JSON, followed by the beforeImport
        // message.
        result.put("msg", JSONObject.toJSONString(where.p2) + message);
        return result;
    }

    /** Runs before the rows are read; answers a message for the result (none for a middle table). */
    protected String beforeImport(DynamicObject scheme, Map<String, List<DimMappingFilter>> filterMap, String serviceParam) {
        return "";
    }

    /** The where clause of the conditions, with its parameters in order. */
    private static Pair<String, List<Object>> buildWhere(Map<String, List<DimMappingFilter>> filterMap) {
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // Each entry is one target dimension: its filters are joined with "or", and the dimensions
        // with "and". For example, A with (a1) and (a2 and a3), and B with (b1), give where ((a1)
        // or (a2 and a3)) and ((b1)).
        for (List<DimMappingFilter> filters : filterMap.values()) {
            StringBuilder any = new StringBuilder();
            for (DimMappingFilter filter : filters) {
                // A filter without conditions is skipped rather than matching every row.
                if (filter.isEmpty()) {
                    continue;
                }
                StringBuilder all = new StringBuilder();
                for (CellFilterInfo cell : filter.getCellInfo()) {
                    all.append(all.length() == 0 ? "" : " and ").append('f').append(cell.getSrcDim()).append(condition(cell.getSql()));
                    // Parameters are added in the same order as the ? marks are written.
                    params.addAll(cell.getSqlParam());
                }
                any.append(any.length() == 0 ? "" : " or ").append('(').append(all).append(')');
            }
            // A dimension without conditions adds nothing; with none at all the query has no where
            // clause and reads the whole table.
            if (any.length() > 0) {
                sql.append(sql.length() == 0 ? " where " : " and ").append('(').append(any).append(')');
            }
        }
        return Pair.onePair(sql.toString(), params);
    }

    /** The condition as the database takes it ("not between (? and ?)" has no brackets there). */
    private static String condition(String sql) {
        return sql.replace("between (? and ?)", "between ? and ?");
    }
}
