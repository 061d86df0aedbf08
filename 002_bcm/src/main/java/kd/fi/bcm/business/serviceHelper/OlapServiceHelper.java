package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.sql.CellSetResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * 多维数据库服务: the one way of the program to the cube of a model (the cube is named by the
 * model number): queries, saves, run scripts, business rules and the cube's measures and member
 * metadata.
 */
public class OlapServiceHelper {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(OlapServiceHelper.class);

    /**
     * Group 1 is the scope name and group 2 the comma-separated list of double-quoted expressions,
     * with backslash escapes allowed inside quotes and the trailing semicolon optional. For
     * run(s1, "A=B+C", "D=E") group 1 is s1 and group 2 is "A=B+C", "D=E".
     */
    private static final Pattern RUN_STATEMENT = Pattern.compile("run\\(\\s*([A-Za-z_0-9]+)\\s*,((?:\\s*\"(?:[^\"\\\\]|\\\\.)*\"\\s*,?)+)\\)\\s*;?");

    /**
     * Captures the text between the quotes as written. Escapes are not undone, so \" stays two
     * characters.
     */
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private OlapServiceHelper() {
    }

    public static OlapConnection getOlapConnection(String cube) {
        return RuleExecuteServiceHelper.getOlapConnection(cube);
    }

    private static SelectCommandInfo toSelectInfo(SQLBuilder sql) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.addDims(sql.getSelectField());
        // column 0 of a result is always a measure: a query naming none reads the money measure
        info.addMeasures(sql.getMeasures().length > 0 ? sql.getMeasures() : new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        for (Pair<String, String[]> f : sql.getFilters()) {
            info.addFilter(f.p1, f.p2);
        }
        // Zero or a negative top leaves the row count unlimited.
        if (sql.getTop() > 0) {
            info.setTop(sql.getTop());
        }
        info.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        return info;
    }

    private static CellSetResultSet openResultSet(SQLBuilder sql, OlapConnection conn) {
        SelectCommandInfo info = toSelectInfo(sql);
        OlapDataReader reader = new OlapCommand(conn, info).executeReader();
        CellSetResultSet rs = new CellSetResultSet(sql.getCubecatalog(), reader, info, conn);
        rs.setIncludeNull(sql.isIncludeNull());
        rs.setOnlyNumber(sql.isOnlyNumber());
        rs.setLazyFilters(sql.getLazyFilters());
        return rs;
    }

    /**
     * 查询多维数据: the rows of the cells the query selects, each with its members of the selected
     * dimensions and its measure values.
     */
    public static MDResultSet queryData(SQLBuilder sql) {
        OlapConnection conn = getOlapConnection(sql.getCubecatalog());
        conn.Open();
        try {
            CellSetResultSet rs = openResultSet(sql, conn);
            MDResultSet result = new MDResultSet();
            // A query naming more than one measure uses populates. One measure, or none and so the
            // money measure, uses populate.
            if (sql.getMeasures().length > 1) {
                result.populates(rs);
            } else {
                result.populate(rs);
            }
            return result;
        } finally {
            // All rows are read before the connection closes, and it closes even when reading
            // fails.
            conn.Close();
        }
    }

    /**
     * 流式查询多维数据: the rows are read one at a time; the reader holds the connection until it
     * is closed.
     */
    public static MDResultSetReader queryDataReader(SQLBuilder sql) {
        OlapConnection conn = getOlapConnection(sql.getCubecatalog());
        conn.Open();
        // The connection stays open until the caller closes this reader. Close always releases it,
        // even when the result set's own close throws.
        return new MDResultSetReader(openResultSet(sql, conn)) {
            @Override
            public void close() {
                try {
                    super.close();
                } finally {
                    conn.Close();
                }
            }
        };
    }

    /**
     * 查询多维数据: the first measure value of each cell, keyed by its members of the query's
     * dimensions joined by "|"; cells without a value are left out.
     */
    public static Map<String, Object> queryData(SelectCommandInfo info, String cube) {
        Map<String, Object> result = new LinkedHashMap<>(16);
        OlapConnection conn = getOlapConnection(cube);
        conn.Open();
        try {
            OlapDataReader reader = new OlapCommand(conn, info).executeReader();
            int measureCount = info.getMeasures().size();
            // Each row holds the measures first, then the dimensions. With 2 measures and 3
            // dimensions a row has 5 values and members sit at 2 to 4.
            Object[] values = new Object[measureCount + info.getDimensions().size()];
            while (reader.next()) {
                reader.getValues(values);
                // Only the first measure decides whether a cell is kept.
                if (values[0] == null) {
                    continue;
                }
                String[] members = new String[values.length - measureCount];
                for (int i = measureCount; i < values.length; i++) {
                    members[i - measureCount] = String.valueOf(values[i]);
                }
                // A repeated member key overwrites the earlier value. Keys keep their read order.
                result.put(String.join("|", members), values[0]);
            }
        } finally {
            conn.Close();
        }
        return result;
    }

    public static void saveData(SaveCommandInfo info, CellSet cellSet, String cube) {
        // By default the data status is updated.
        saveData(info, cellSet, cube, true);
    }

    public static void saveData(SaveCommandInfo info, CellSet cellSet, String cube, boolean isNeedUpdateDataStatus) {
        // By default the source measure is not checked.
        saveData(info, cellSet, cube, isNeedUpdateDataStatus, false);
    }

    /**
     * 保存多维数据: writes the cells of the cell set (members of the command's dimensions, values of
     * its measures; the fixed dimensions and measures of the command apply to every cell). With
     * isNeedUpdateDataStatus the data status of the organisations written is updated; with
     * isCheckSource the command must carry the source measure where the model has one.
     */
    public static void saveData(SaveCommandInfo info, CellSet cellSet, String cube, boolean isNeedUpdateDataStatus,
            boolean isCheckSource) {
        // A null cell set writes nothing and updates no status.
        if (cellSet == null) {
            return;
        }
        if (isCheckSource) {
            OlapCommandUtil.checkIsSetSource(cube, info);
        }
        List<String> measures = info.getMeasures();
        int dimCount = info.getDimensions().size();
        Map<MembersKey, Object[]> rows = new LinkedHashMap<>(16);
        for (int m = 0; m < measures.size(); m++) {
            Iterator<kotlin.Pair<MembersKey, Object>> it = cellSet.getMutableMetricEntries(measures.get(m));
            while (it.hasNext()) {
                kotlin.Pair<MembersKey, Object> cell = it.next();
                // Values of all measures for the same member key merge into one row laid out
                // measures first, then members. A measure without a value for that cell leaves
                // null in its slot.
                Object[] row = rows.computeIfAbsent(cell.getFirst(), k -> {
                    Object[] values = new Object[measures.size() + dimCount];
                    for (int d = 0; d < dimCount; d++) {
                        values[measures.size() + d] = k.getKey(d);
                    }
                    return values;
                });
                row[m] = cell.getSecond();
            }
        }
        // With no cells no connection is opened and no status is updated.
        if (rows.isEmpty()) {
            return;
        }
        OlapConnection conn = getOlapConnection(cube);
        conn.Open();
        // The writer is closed before the finally block closes the connection.
        try (OlapDataWriter writer = new OlapCommand(conn, info).CreateWriter()) {
            for (Object[] row : rows.values()) {
                writer.setValues(row);
            }
            writer.flush();
        } finally {
            conn.Close();
        }
        // Reached only after the write succeeded. An exception skips the status update.
        if (isNeedUpdateDataStatus) {
            DataMonitorServiceHelper.dataMonitor(info, cube, cellSet);
        }
    }

    /**
     * 执行多维脚本: statements run(scope, "target=expression", ...); each runs its expressions in
     * order over the scope given by name in the parameters (a ScopeInfo), writing the amount, or
     * the lock measure when the parameters carry FLOCK; a sourceType parameter marks the data
     * source of the cells written.
     */
    public static void excuteScript(String cube, String script, Map<String, Object> params) {
        // Null parameters behave as an empty map.
        Map<String, Object> args = params == null ? new HashMap<>() : params;
        List<ComputingCommandInfo> commands = new ArrayList<>();
        Matcher run = RUN_STATEMENT.matcher(script);
        while (run.find()) {
            ComputingCommandInfo cmd = new ComputingCommandInfo();
            // When the scope name is missing from the parameters, or is not a ScopeInfo, the
            // command gets no filter.
            Object scope = args.get(run.group(1));
            if (scope instanceof ScopeInfo) {
                List<DimensionFilterItem> filters = new ArrayList<>(((ScopeInfo) scope).getFilters());
                cmd.setFilter(filters);
            }
            // Only Boolean.TRUE selects the lock measure. The string "true" does not.
            cmd.setMainMeaName(Boolean.TRUE.equals(args.get("FLOCK")) ? FacTabFieldDefEnum.FIELD_LOCK.getField()
                    : FacTabFieldDefEnum.FIELD_MONEY.getField());
            // The source measure is added only for amount writes. sourceType must print as an
            // integer, or this throws NumberFormatException.
            if (args.get("sourceType") != null && !Boolean.TRUE.equals(args.get("FLOCK"))) {
                OlapCommandUtil.addSourceMeasure(cube, cmd, Integer.valueOf(args.get("sourceType").toString()));
            }
            Matcher expr = QUOTED.matcher(run.group(2));
            while (expr.find()) {
                String text = expr.group(1);
                // The split is at the first "=", so "A=B==C" gives target "A" and expression
                // "B==C". Text with no "=", or starting with one, is rejected.
                int eq = text.indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("excuteScript: no target in " + text);
                }
                FelLambdaExpressionItem item = new FelLambdaExpressionItem();
                item.setExpressLeft(text.substring(0, eq).trim());
                item.setExpression(text.substring(eq + 1).trim());
                cmd.addExpression(item);
            }
            commands.add(cmd);
        }
        // Text outside run statements is ignored. A script with none fails before any connection
        // opens.
        if (commands.isEmpty()) {
            throw new IllegalArgumentException("excuteScript: no run statement in " + script);
        }
        OlapConnection conn = getOlapConnection(cube);
        conn.Open();
        try {
            // Commands run in script order on one connection. A failure stops the later ones, and
            // earlier ones are not undone here.
            for (ComputingCommandInfo cmd : commands) {
                new OlapCommand(conn, cmd).executeCompute();
            }
        } finally {
            conn.Close();
        }
    }

    /**
     * 执行业务规则: rule id to error text for the rules that failed.
     */
    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> params,
            ApplicationTypeEnum app) {
        return RuleExecuteServiceHelper.excuteScript4ReportParams(cube, params, app);
    }

    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> params,
            ApplicationTypeEnum app, boolean isDebug) {
        return RuleExecuteServiceHelper.excuteScript4ReportParams(cube, params, app, isDebug);
    }

    /**
     * 多维数据库的度量: the fields of the fact table every cube of a model is made with.
     */
    public static Set<String> getCubeMeasures(String cube) {
        // Built from the enum alone, so the set is the same for every cube. checkMeasure asks the
        // model's cached measures instead.
        Set<String> measures = new HashSet<>();
        for (FacTabFieldDefEnum field : FacTabFieldDefEnum.values()) {
            measures.add(field.getField());
        }
        return measures;
    }

    /**
     * 模型的多维数据库是否有此度量 (the source and lock measures only where the model uses them)
     */
    public static boolean checkMeasure(String cube, String measure) {
        return AppCacheServiceHelper.getCacheMeasures(cube).contains(measure);
    }

    /**
     * 是否沙盒模型的多维数据库
     */
    public static boolean isSandBoxCube(String cube) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "issandbox",
                new QFilter[] {new QFilter("number", QCP.equals, cube)});
        // No model with that number gives false.
        return model != null && model.getBoolean("issandbox");
    }

    /**
     * 多维服务是否在线: whether a connection to the service at the address opens with the account.
     */
    public static boolean checkIsOnline(String dataConnect, String username, String password) {
        // Uses the given address and account, not a cube's configured connection.
        OlapConnection conn = new OlapConnection(dataConnect);
        conn.setUserName(username);
        conn.setPassword(password);
        try {
            conn.Open();
            conn.Close();
            return true;
        } catch (Exception e) {
            log.error("checkIsOnline " + dataConnect, e);
            return false;
        }
    }

    private static void executeMetadata(String cube, MetadataCommandInfo info) {
        OlapConnection conn = getOlapConnection(cube);
        conn.Open();
        try {
            new OlapCommand(conn, info).executeNonQuery();
        } finally {
            conn.Close();
        }
    }

    /**
     * 批量修改成员存储类型
     */
    public static void batchAlterMemberStorageType(String cube, String dimNum, Map<String, MemberStorageTypes> storageMap) {
        MetadataCommandInfo info = new MetadataCommandInfo();
        // All changes go to the cube in a single command.
        storageMap.forEach((member, type) -> info.alterStorageType(dimNum, member, type));
        executeMetadata(cube, info);
    }

    /**
     * 批量修复成员的汇总系数: the children and their factors of each parent.
     */
    public static void batchRepairAggFactor(String cube, String dimNum, Map<String, List<AggFactorMetadataItem>> aggMap) {
        MetadataCommandInfo info = new MetadataCommandInfo();
        aggMap.forEach((parent, factors) -> info.setAggFactors(dimNum, parent, factors));
        executeMetadata(cube, info);
    }

    /**
     * 修复带上级的组织成员: the members "parent_child" of organisations make up their parent, each
     * with factor 1.
     */
    public static void repairEntityWithParentFactor(String cube, Collection<String> entityNumbers) {
        Map<String, List<AggFactorMetadataItem>> byParent = new LinkedHashMap<>();
        for (String number : entityNumbers) {
            int split = number.indexOf('_');
            // Splits at the first underscore: "P1_C1" joins parent "P1", and "A_B_C" joins "A".
            // Numbers starting or ending with "_" are skipped.
            if (split > 0 && split < number.length() - 1) {
                byParent.computeIfAbsent(number.substring(0, split), k -> new ArrayList<>())
                        .add(OlapUtils.createAggFactorMetadataItem(number, 1));
            }
        }
        // Nothing to repair sends no command.
        if (!byParent.isEmpty()) {
            batchRepairAggFactor(cube, PresetConstant.ENTITY_DIM, byParent);
        }
    }

    /**
     * 设置过程屏蔽规则: the cube's outline gets the model's Entity and Process dimensions, over which
     * the rule holds: cells of the organisation-related processes hold data only for the members
     * "parent_child" of organisations, the others only for plain organisation members; the reads
     * of {@link #queryData(SQLBuilder)} drop the cells the rule shields.
     */
    public static void setProcessShieldRule(String cube) {
        MetadataCommandInfo info = new MetadataCommandInfo();
        Map<String, String> shortNumbers = new HashMap<>();
        // Inverted to number to short number. If two short numbers share a number, the last one
        // read wins.
        MemberReader.getDimensionShortNumber2NumberMap(cube).forEach((shortNumber, number) -> shortNumbers.put(number, shortNumber));
        for (String dim : new String[] {PresetConstant.ENTITY_DIM, PresetConstant.PROCESS_DIM}) {
            info.addDimension(dim, shortNumbers.get(dim));
        }
        executeMetadata(cube, info);
    }

    /**
     * 批量创建维度成员 that the cube does not have, as leaves of the dimension.
     */
    public static void batchCreateDimensionMembers(String cube, String dimNum, String[] members) {
        MetadataCommandInfo info = new MetadataCommandInfo();
        // Only members the cube lacks are created. An empty factor list makes each a leaf.
        for (String member : batCheckMemberIsExistOlap(dimNum, members, cube)) {
            info.setAggFactors(dimNum, member, new ArrayList<>());
        }
        executeMetadata(cube, info);
    }

    /**
     * 校验成员是否存在于多维数据库: the members the dimension of the cube (whose outline is the
     * model's member tree) does not have.
     */
    public static Set<String> batCheckMemberIsExistOlap(String dimNum, String[] members, String cube) {
        Set<String> notExist = new HashSet<>();
        for (String m : members) {
            // Duplicate input members collapse in the returned set.
            if (!MemberReader.isExistMember(cube, dimNum, m)) {
                notExist.add(m);
            }
        }
        return notExist;
    }
}
