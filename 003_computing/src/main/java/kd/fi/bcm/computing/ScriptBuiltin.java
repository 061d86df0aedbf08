/*
 * Acts as the built-in function object for business-rule scripts on an OLAP cube. Calculation
 * functions turn lambda expressions into computing commands, eval and save read or write single
 * cells, and getCellSet loads a bounded cell set; the rest read metadata or pass work to helpers,
 * reflective calls and remote business services. Each instance holds one OlapConnection, the
 * script's argument map and an IOutline whose ComputingContext supplies the runtime scope that
 * most methods merge with or check against. Between beginBatch and endBatch, compute and
 * computeSerial queue levels in a per-instance batch that is flushed at 512 levels or at endBatch.
 * A static ScriptCache is shared by all instances.
 */
package kd.fi.bcm.computing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.msservice.param.MergeControlParam;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.OlapMeasureHandleUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.computing.bizabout.AboutFormulaServer;
import kd.fi.bcm.computing.bizabout.cach.ScriptCache;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.bizrule.formula.BizRuleInvFormulaHelper;
import kd.fi.bcm.computing.bizrule.formula.BizRuleTranslateFormulaHelper;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.ScriptAgg;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptCellSet;
import kd.fi.bcm.computing.member.ScriptMemberPeriodNode;
import kd.fi.bcm.computing.member.ScriptMemberYearNode;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.computing.util.EntityVersioningUtil;
import kd.fi.bcm.computing.util.OlapQueryHelper;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.mozilla.javascript.NativeObject;

/**
 * Instances carry mutable batch state (beginBatch and batchCommands) with no synchronization, so
 * one instance belongs to one script run at a time.
 */
public class ScriptBuiltin {

    /**
     * Used by shareJournal to record the error messages of a share operation that returned errors.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ScriptBuiltin.class);

    public static final String tracer_type = "olap";

    /**
     * Used as both the span type and the span name of the trace opened around every executed
     * computing command.
     */
    public static final String tracer_type_compute = "olap-compute";

    public static final String audit_name = "olap_cost";

    public static final String tracer_dbroutekey = "route";

    public static final String tracer_parameter = "parameter";

    public static final String tracer_sql = "sql";

    /**
     * Upper bound on the cells getCellSet accepts; the count is checked after the query has
     * already run, so an oversized result costs one full query before the exception.
     */
    public static final int cellSet_max_count = 100000;

    private final OlapConnection olapConnection;
    /**
     * The script's argument map, kept by reference. Keys read here are "ruleInternal",
     * "sourceType", "FLOCK", "ctx" and "ruleid".
     */
    private final Map<String,Object> args;
    private final IOutline outline;

    /**
     * The four dimensions that runConvert and runConsolidate resolve to a single member id each.
     * Only the first value of such a filter is used.
     */
    private static Set<String> dims = Sets.newHashSet(PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM,
            PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM);

    /**
     * Long-number to short-number map for the same four dimensions, filled in the static block;
     * SHORT_NUM_MAP below is its inverse. dealDimStr uses both to accept either spelling.
     */
    private static Map<String,String> NUM_SHORT_MAP = new HashMap<>(4);
    private static Map<String,String> SHORT_NUM_MAP = new HashMap<>(4);

    /**
     * Static, so values stored through setCache, loadOrCache and getFromCache are visible to every
     * ScriptBuiltin instance, not just the current script.
     */
    private static ScriptCache cache = new ScriptCache();

    /**
     * Levels queued while beginBatch is true. It is emptied only by batchExecuteComputingCommand,
     * after a successful execute.
     */
    private final BatchCommandInfo batchCommands = new BatchCommandInfo();

    private boolean beginBatch = false;

    /**
     * Context dimensions that clear takes from the ComputingContext; a scope passed to clear may
     * not name any of them.
     */
    private static Set<String> ruleDims = Sets.newHashSet(PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
        PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM);

    /**
     * Second logger, used only by logIgnoreVerifyCommand for the ignore-verify warning.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ScriptBuiltin.class);

    /**
     * Processes under which copy requires a source entity in the form containing "_".
     */
    public static final List<String> SPECIAL_PROCESS = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ", "CCTotal");

    /**
     * Processes under which shareJournal moves the target from the current entity to its parent.
     */
    private static final Set<String> PARENT_JOURNAL_BPS = Sets.newHashSet("ADJ", "CADJ", "EJE", "CCADJ");

    /**
     * Processes under which shareJournal requires a non-leaf target that differs from the source
     * entity.
     */
    private static final Set<String> MERGE_JOURNAL_BPS = Sets.newHashSet("ERAdj", "RAdj", "DADJ", "DEJE");

    static {
        // The four put calls here and the four below must stay mirrored, or dealDimStr will accept
        // a spelling that supplyQueryParams or getMergeStructInfo cannot look up.
        NUM_SHORT_MAP.put(PresetConstant.ENTITY_DIM, DimTypesEnum.ENTITY.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.FY_DIM, DimTypesEnum.YEAR.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.PERIOD_DIM, DimTypesEnum.PERIOD.getShortNumber());
        NUM_SHORT_MAP.put(PresetConstant.SCENE_DIM, DimTypesEnum.SCENARIO.getShortNumber());

        SHORT_NUM_MAP.put(DimTypesEnum.ENTITY.getShortNumber(), PresetConstant.ENTITY_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.YEAR.getShortNumber(), PresetConstant.FY_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.PERIOD.getShortNumber(), PresetConstant.PERIOD_DIM);
        SHORT_NUM_MAP.put(DimTypesEnum.SCENARIO.getShortNumber(), PresetConstant.SCENE_DIM);
    }

    /**
     * Stores the three collaborators as given, without copying or null checks; later changes to
     * the args map are seen by every method.
     */
    public ScriptBuiltin(OlapConnection olapConnection,
                         Map<String,Object> args,
                         IOutline outline)
    {
        this.olapConnection = olapConnection;
        this.args = args;
        this.outline = outline;
    }

    public OlapConnection getOlapConnection() {
        return olapConnection;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public IOutline getOutline() {
        return outline;
    }

    public String[] createStringArray(int size)
    {
        return new String[size];
    }

    public void addString(String[] array, int index, String value)
    {
        array[index] = value;
    }

    public void addString(String[] array, int index, ScriptDimension value)
    {
        array[index] = value.getNumber();
    }

    /**
     * Stores the dimension number followed directly by the member number, with no separator; for
     * example dimension "DimA" and member "M1" give "DimAM1".
     */
    public void addString(String[] array, int index, ScriptMember value)
    {
        array[index] = value.getDimension().getNumber() + value.getNumber();
    }

    /**
     * Delegates to String.split, so regex is a Java regular expression and characters such as "."
     * or "|" must be escaped to split literally.
     */
    public String[] split(String s, String regex)
    {
        return s.split(regex);
    }

    public Object[] createObjectArray(int size)
    {
        return new Object[size];
    }

    /**
     * Finds a ScopeInfo only as the argument itself or as the first element of an array. Null, an
     * empty array, or a ScopeInfo in a later position all yield null.
     */
    public ScopeInfo getScopeInfo(Object params) {
        if (params == null) {
            return null;
        } else if (params instanceof ScopeInfo) {
            return (ScopeInfo) params;
        } else if (params.getClass().isArray()) {
            if (((Object[]) params).length > 0 && ((Object[]) params)[0] instanceof ScopeInfo) {
                Object[] args = (Object[]) params;
                return (ScopeInfo) args[0];
            }
        }
        return null;
    }

    /**
     * Normalizes script parameters into a flat array whose first element is a runtime scope from
     * the ComputingContext. For example, ["A", [1, 2]] becomes [scope, "A", 1, 2], and a single
     * ScopeInfo s becomes [runtimeScope(s)].
     */
    public Object[] transParamsWithScope(Object params) {
        if (params == null) {
            return new Object[]{outline.getComputingContext().getRuntimeScope(null)};
        } else if (params instanceof ScopeInfo) {
            return new Object[]{outline.getComputingContext().getRuntimeScope((ScopeInfo) params)};
        } else if (params.getClass().isArray()) {
            Object[] args = (Object[]) params;
            List<Object> trans = new ArrayList<>(args.length);
            for (Object o : args) {
                if (o instanceof ScopeInfo) {
                    trans.add(outline.getComputingContext().getRuntimeScope((ScopeInfo) o));
                } else if (o != null && o.getClass().isArray()) {
                    Collections.addAll(trans, (Object[]) o);
                } else if (o instanceof Collection) {
                    trans.addAll((Collection) o);
                } else {
                    trans.add(o);
                }
            }
            // An empty array gives an empty result with no scope prepended. A ScopeInfo found
            // after the first position is converted in place and a default scope is still put in
            // front.
            if (!trans.isEmpty()) {
                if (!(trans.get(0) instanceof ScopeInfo)) {
                    trans.add(0, outline.getComputingContext().getRuntimeScope(null));
                }
            }
            return trans.toArray();
        } else {
            // Any other single value, such as a String, is wrapped after a default runtime scope.
            return new Object[]{outline.getComputingContext().getRuntimeScope(null), params};
        }
    }

    @KSMethod
    public void computeSerial(String engineType, String mainDimension, ScopeInfo scopeInfo, String... expressions) {
        // A null varargs array fails here, before the context checks or any command is built.
        Objects.requireNonNull(expressions);
        if (StringUtils.isEmpty(engineType)) {
            engineType = "fel";
        }
        ComputingContext computingContext = outline.getComputingContext();
        // Both context checks run before anything is queued, so if either throws, no level reaches
        // the batch and nothing executes.
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);
        computingContext.verifyCanExecuteRule();
        // In batch mode levels go into the shared batch; otherwise into a local batch that is
        // executed once, after the loop.
        BatchCommandInfo commands = beginBatch ? batchCommands : new BatchCommandInfo();
        // Rewrites process members EIRpt to IRpt and ERAdj to RAdj inside the caller's ScopeInfo
        // before its filters are copied, so the caller also sees the renamed values.
        handleProcess(scopeInfo);
        // Placeholders such as P@LastPeriod or FY@CurrentYear are replaced with concrete member
        // numbers before parsing; compute skips this step.
        expressions = replaceVirtualMem(expressions);
        ComputingCommandInfo command = null;
        AbstractLambdaExpressionItem item = null;
        for (String expression : expressions) {
            command = new ComputingCommandInfo();
            command.setFilter((List) scopeInfo.getFilters());
            command.setMainDimName(mainDimension);
            // The main measure is always FMONEY here; only compute switches to FLOCK.
            command.setMainMeaName("FMONEY");
            item = new FelLambdaExpressionItem();
            // The parser gives the assignment target as the left side and the formula as the right
            // side; the right side is passed through joinRound before it is stored.
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);
            // The source measure gets ruleInternal only when that argument is an Integer; any
            // other value, or none, passes null.
            OlapCommandUtil.addSourceMeasure(outline.getModelNum(), command,
                    args.get("ruleInternal") instanceof Integer ? (Integer) args.get("ruleInternal") : null);
            Level level = new Level();
            level.addCommand(command);
            commands.addLevel(level);
        }
        // In batch mode nothing executes here; submitOlapCommand then flushes only once the queue
        // holds at least 512 levels.
        if (!beginBatch) {
            executeOlapCommand(commands);
        }
        submitOlapCommand();
        logIgnoreVerifyCommand(computingContext, scopeInfo, expressions);
    }

    @KSMethod
    public void compute(String engineType, String mainDimension, ScopeInfo scopeInfo, String... expressions) {
        if(StringUtils.isEmpty(engineType)){
            engineType = "fel";
        }
        ComputingContext computingContext = outline.getComputingContext();
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);
        computingContext.verifyCanExecuteRule();
        ComputingCommandInfo command = new ComputingCommandInfo();
        handleProcess(scopeInfo);
        command.setFilter((List) scopeInfo.getFilters());
        command.setMainDimName(mainDimension);
        // Any non-null FLOCK argument, whatever its value, makes FLOCK the main measure instead of
        // FMONEY.
        if (args.get("FLOCK") != null) {
            command.setMainMeaName("FLOCK");
        } else {
            command.setMainMeaName("FMONEY");
        }
        // ruleInternal wins whenever it is present, cast directly to Integer; otherwise sourceType
        // is used if it is an Integer, else null. For example, with ruleInternal absent and
        // sourceType 3 the type is 3; with ruleInternal 5 it is 5 whatever sourceType holds.
        Integer type = args.get("ruleInternal") == null ? (args.get("sourceType") instanceof Integer ? (Integer) args
            .get("sourceType") : null) : (Integer) args.get("ruleInternal");
        OlapCommandUtil.addSourceMeasure(outline.getModelNum(), command, type);
        // Expressions are not passed through replaceVirtualMem here, so period and year
        // placeholders reach the parser unchanged.
        for (String expression : expressions) {
            AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
            Pair<String, String> pair = LambdaParser.parseExpression(expression);
            item.setExpressLeft(pair.getLeft());
            item.setExpression(computingContext.joinRound(pair.getRight()));
            command.getExpressionItems().add(item);
        }
        if (beginBatch) {
            Level level = new Level();
            level.addCommand(command);
            batchCommands.addLevel(level);
        } else {
            executeOlapCommand(command);
        }
        submitOlapCommand();
        logIgnoreVerifyCommand(computingContext, scopeInfo, expressions);
    }

    /**
     * Accepts both a single command and a BatchCommandInfo. The trace span is closed by
     * try-with-resources even when executeNonQuery throws, and the trace id is set on the command
     * before it runs.
     */
    private void executeOlapCommand(CommandInfo command) {
        try (final TraceSpan ts = Tracer.create(tracer_type_compute, tracer_type_compute)) {
            OlapCommand cmd = new OlapCommand(this.olapConnection, command);
            OlapComTraceUtil.setTraceId(command);
            cmd.executeNonQuery();
        }
    }

    private void logIgnoreVerifyCommand(ComputingContext computingContext, ScopeInfo scopeInfo, String... expressions) {
        // Writes only when the context ignores verification, so the scope and expressions that ran
        // unverified can be traced afterwards.
        if (computingContext.isIgnoreVerify()) {
            // 忽略校验时记录执行范围和表达式
            log.warn("ignore biz rule verify warn;runScope-->" + scopeInfo.toString() + ";runExprs-->" + Arrays.toString(expressions));
        }
    }

    private void submitOlapCommand() {
        // The check runs after a whole call has queued its levels, so the batch can pass 512. For
        // example, 510 queued plus a three-expression computeSerial gives 513, and all of them are
        // flushed together.
        if (beginBatch && (batchCommands.getLevels().size() >= 512)) {
            batchExecuteComputingCommand();
        }
    }

    private void handleProcess(ScopeInfo scope) {
        if (scope != null) {
            // Only the filter named after the process dimension is touched, and its value list is
            // edited in place with replaceAll, so it must be a mutable list.
            scope.getFilters().forEach(f -> {
                if (f.getName().equals(PresetConstant.PROCESS_DIM)) {
                    f.getValues().replaceAll(e -> {
                        if ("EIRpt".equals(e))
                            return "IRpt";
                        if ("ERAdj".equals(e))
                            return "RAdj";
                        return e;
                    });
                }
            });
        }
    }

    private String handleProcess(String expression) {
        expression = expression.replaceAll("@EIRpt", "@IRpt");
        expression = expression.replaceAll("@ERAdj", "@RAdj");
        return expression;
    }

    @KSMethod
    public void agg(ScopeInfo scopeInfo, String... memberNames) {
        ScriptAgg scriptAgg = new ScriptAgg(this.olapConnection, this.outline);
        scriptAgg.agg(scopeInfo, memberNames);
    }

    @KSMethod
    public ScopeInfo create(Object... scopeInfo) {
        // The model number from the outline is stamped on every ScopeInfo made here, whatever the
        // script arguments contain.
        ScopeInfo info = ScopeInfo.create(scopeInfo);
        info.setModelNum(outline.getModelNum());
        return info;
    }

    @KSMethod
    public XDMScopeInfo XDMScope(Object[] scopeInfo) {
        // Same as create, but builds the extended-data-model scope type that getCellSet rejects
        // and xRuns expects.
        XDMScopeInfo info = XDMScopeInfo.create(scopeInfo);
        info.setModelNum(outline.getModelNum());
        return info;
    }

    /**
     * 合并范围对象ScopeInfo
     *
     * @param pageIncomeScope 页面传入的scope
     * @param expression      公式表达式
     */
    @KSMethod
    public ScopeInfo mergeScope(ScopeInfo scope, ScopeInfo pageIncomeScope, String expression) {
        // The result starts with all of scope's filters. A page filter is added, as a fresh copy,
        // only when the expression names neither "dim." nor "dim@" and scope has no filter with
        // that name. Example: scope {Entity}, page {Entity, Account, Period}, expression
        // "Account@X*2" gives {Entity, copy of Period}.
        ScopeInfo newScope = new ScopeInfo();
        newScope.getFilters().addAll(scope.getFilters());
        if (pageIncomeScope != null) {
            Collection<DimensionFilterItem> filters = pageIncomeScope.getFilters();
            for (DimensionFilterItem filterItem : filters) {
                String dimNumber = filterItem.getName();
                // 公式中没有此维度的，才做取值
                if (!expression.contains(dimNumber + ".") && !expression.contains(dimNumber + "@")) {
                    boolean match = scope.getFilters().stream().map(DimensionFilterItem::getName).anyMatch(name -> name.equals(dimNumber));
                    // 不在公式中此维度或在实时计算时前台选取范围的此维度没有的，才做取值
                    if (!match) {
                        DimensionFilterItem item = new DimensionFilterItem();
                        item.setName(dimNumber);
                        item.getValues().addAll(filterItem.getValues());
                        newScope.getFilters().add(item);
                    }
                }
            }
        }
        return newScope;
    }

    @KSMethod
    public Object evalOld(ScopeInfo scopeInfo, String expression, Object defValue) {
        scopeInfo = ScopeInfo.mergeScope(expression, scopeInfo, outline.getModelNum());
        // Collectors.toMap throws IllegalStateException if two filters have the same dimension
        // name.
        Map<String, List<String>> map = scopeInfo.getFilters().stream()
            .collect(Collectors.toMap(DimensionFilterItem::getName, DimensionFilterItem::getValues));
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        map.forEach((k, v) -> {
            commandInfo.addDims(k);
            commandInfo.addFilter(k, v.toArray(new String[0]));
        });
        commandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        commandInfo.setTop(2);
        List<Map<String,Object>> resultList = OlapQueryHelper.queryData(commandInfo, this.olapConnection);
        if (resultList.size() == 1 && resultList.get(0) != null) {
            Map<String,Object> result = resultList.get(0);
            Object o = result.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            // Numbers come back as BigDecimal built from their string form, null becomes defValue,
            // and other types are returned unchanged.
            return o instanceof Number ? new BigDecimal(o.toString()) : o == null ? defValue : o;
        } else if (resultList.size() > 1) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("%1$s取数结果不唯一，请检查scope:%2$s", "ScriptBuiltin_5", "fi-bcm-computing", new Object[0]), expression, scopeInfo));
        } else {
            return defValue;
        }
    }

    /**
     * The given scope must not repeat any dimension fixed by the runtime scope, and after merging
     * every model dimension must have exactly one member, or IllegalArgumentException is thrown.
     * No top limit is set, so all matching rows are fetched before uniqueness is checked.
     */
    public Object eval(ScopeInfo scopeInfo, Object defaultValue) {
        ScopeInfo targetScope = getTargetScope(scopeInfo);
        Collection<DimensionFilterItem> targetFilters = targetScope.getFilters();
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        targetFilters.forEach(f -> {
            String key = f.getName();
            List<String> values = f.getValues();
            // Both the many-values and no-value cases throw the same resource message, differing
            // only in the dimension key and the scope text.
            if (values.size() > 1) {
                throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("v函数中维度[%1$s]%2$s", "ScriptBuiltin_6", "fi-bcm-computing", new Object[] {"fi-bcm-computing"}),
                        key, targetScope));
            }
            if (values.isEmpty()) {
                throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("v函数中维度[%1$s]%2$s", "ScriptBuiltin_6", "fi-bcm-computing", new Object[] {"fi-bcm-computing"}),
                        key, targetScope));
            }
            selectCommandInfo.addFilter(key, values.toArray(new String[0]));
        });
        selectCommandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        List<Map<String,Object>> resultList = OlapQueryHelper.queryData(selectCommandInfo, this.olapConnection);
        if (resultList.size() == 1 && resultList.get(0) != null) {
            Map<String,Object> result = resultList.get(0);
            Object measure = result.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (measure == null) {
                // A missing measure and a missing row both return the default, converted to
                // BigDecimal when it is a Number, so scripts get BigDecimal either way.
                return defaultValue instanceof Number ? new BigDecimal(defaultValue.toString()) : defaultValue;
            } else if (measure instanceof BigDecimal) {
                return measure;
            } else {
                return measure instanceof Number ? new BigDecimal(measure.toString()) : measure;
            }
        } else if (resultList.size() > 1) {
            throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("v函数取数结果不唯一，请检查scope:%s", "ScriptBuiltin_7", "fi-bcm-computing", new Object[0]), scopeInfo));
        } else {
            if (defaultValue == null) {
                return null;
            } else {
                return defaultValue instanceof Number ? new BigDecimal(defaultValue.toString()) : defaultValue;
            }
        }
    }

    @KSMethod
    public Object evalNew(Object[] args) {
        if (args.length > 2) {
            StringJoiner joiner = new StringJoiner(",");
            for (Object arg : args) {
                if (arg != null) {
                    joiner.add(arg.toString().trim());
                }
            }
            return evalOld(outline.getComputingContext().getRuntimeScope(null), joiner.toString(), null);
        } else if (args.length > 0) {
            if (args[0] instanceof String) {
                return evalOld(outline.getComputingContext().getRuntimeScope(null), args[0].toString(), args.length == 2 ? args[1] : null);
            } else if (args[0] instanceof ScopeInfo) {
                return eval((ScopeInfo) args[0], args.length == 2 ? args[1] : null);
            } else {
                throw new BizRuleException("params error");
            }
        } else {
            throw new BizRuleException("params missing");
        }
    }

    @KSMethod
    public Object inv(String dimStr, String typeStr) {
        // The helper validates the dimension and type strings and fills default dimension members;
        // the resulting map is the scope from which getInvValue reads the value.
        Map<String, String> scope = BizRuleInvFormulaHelper.checkParamAndSetDefault(outline, dimStr, typeStr);
        return BizRuleInvFormulaHelper.getInvValue(outline, scope, typeStr);
    }

    /**
     * Rejects any dimension the runtime scope already fixes, merges the two scopes with
     * mergeReduce, then requires every model dimension. For example, if the runtime fixes Entity
     * and Year, a scope naming Account passes but one naming Entity throws.
     */
    private ScopeInfo getTargetScope(ScopeInfo scopeInfo) {
        ScopeInfo fixScope = outline.getComputingContext().getRuntimeScope(null);
        Collection<DimensionFilterItem> fixFilters = fixScope.getFilters();
        List<String> fixNames = fixFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
        Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
        filters.forEach(f -> {
            String key = f.getName();
            if (fixNames.contains(key))
                throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("FixScope已指定维度（%s），请检查scope:", "ScriptBuiltin_8", "fi-bcm-computing", new Object[0]), key)
                        + scopeInfo);
        });
        ScopeInfo targetScope = ScopeInfo.mergeReduce(scopeInfo, fixScope);
        checkIncludeAllDim(targetScope);
        return targetScope;
    }

    private void checkIncludeAllDim(ScopeInfo scope) {
        // Counts are compared first; only on a mismatch are the names checked, and the first model
        // dimension missing from the filters is reported.
        Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
        Collection<DimensionFilterItem> targetFilters = scope.getFilters();
        if (dimNumbers.size() != targetFilters.size()) {
            List<String> targetNames = targetFilters.stream().map(DimensionFilterItem::getName).collect(Collectors.toList());
            dimNumbers.forEach(dimNumber -> {
                if (!targetNames.contains(dimNumber)) {
                    throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString("维度指定不全，请设置维度[%1$s]成员值，%2$s", "ScriptBuiltin_9", "fi-bcm-computing", new Object[0]),
                            dimNumber, scope));
                }
            });
        }
    }

    /**
     * Uses the same scope rules as eval: no overlap with the fixed runtime scope, and every model
     * dimension present after merging.
     */
    public void save(ScopeInfo scopeInfo, Object value) {
        ScopeInfo targetScope = getTargetScope(scopeInfo);
        doSave(targetScope, value);
    }

    private void doSave(ScopeInfo scopeInfo, Object value) {
        ComputingContext computingContext = outline.getComputingContext();
        // The value is first normalized by OlapMeasureHandleUtil and then rounded by the context,
        // so the written number follows the rule's rounding settings.
        value = computingContext.executeRound(OlapMeasureHandleUtil.handleMeasure(value));
        computingContext.checkHasModifiedGlobalScopeInfo(scopeInfo);
        // The process rename runs before the filters are read, so a scope naming EIRpt or ERAdj is
        // saved under IRpt or RAdj.
        handleProcess(scopeInfo);
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        // This local list shadows the static dims field; inside doSave it holds every dimension
        // name of the scope.
        List<String> dims = new ArrayList<>();
        List<String> dimMembers = new ArrayList<>();
        targetFilters.forEach(f -> {
            String key = f.getName();
            List<String> values = f.getValues();
            if (values.size() == 1) {
                dims.add(key);
                dimMembers.add(values.get(0));
            } else
                throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("维度[%s]成员值不唯一，请修改scope:", "ScriptBuiltin_10", "fi-bcm-computing", new Object[0]), key) + scopeInfo);
        });
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(dims.toArray(new String[0]));
        saveCommandInfo.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        OlapCommand cmd = new OlapCommand(olapConnection, saveCommandInfo);
        OlapComTraceUtil.setTraceId(saveCommandInfo);
        OlapCommandUtil.addSourceMeasure(computingContext.getOutline().getModelNum(), saveCommandInfo,
                args.get("ruleInternal") instanceof Integer ? (Integer)args.get("ruleInternal") : null);
        try (OlapDataWriter writer = cmd.CreateWriter()) {
            // The writer row puts the measure value at index 0 and the member numbers after it, in
            // the same order as the dimensions given to setDimensions. For example, dims [E, A]
            // with members [e1, a1] write [value, e1, a1].
            Object[] values = new Object[targetFilters.size() + 1];
            values[0] = value;
            for (int i = 1; i < targetFilters.size() + 1; i++) {
                values[i] = dimMembers.get(i - 1);
            }
            writer.setValues(values);
            writer.flush();
        }
    }

    public void save(String crossExpress, Object value) {
        // The cross expression is parsed and completed from the runtime scope, then checked for
        // all dimensions. Unlike save(ScopeInfo), no overlap with the fixed scope is rejected
        // here.
        ScopeInfo filterScope = ScopeInfo.parserScopeExpr(crossExpress, outline.getModelNum());
        filterScope = outline.getComputingContext().getRuntimeScope(filterScope);
        checkIncludeAllDim(filterScope);
        doSave(filterScope, value);
    }

    public ScriptCellSet getCellSet(ScopeInfo scopeInfo, boolean isSelectAll) {
        return getCellSet(scopeInfo, isSelectAll, null);
    }

    // isAsc -> ASC/DESC
    public ScriptCellSet getCellSet(ScopeInfo scopeInfo, boolean isSelectAll, String isAsc) {
        if (scopeInfo instanceof XDMScopeInfo){
            throw new BizRuleException(ResManager.loadKDString("getCellSet函数不能只用拓展数据模型的范围作为获取多维数据集的范围参数",
                    "ScriptBuiltin_59", "fi-bcm-computing", new Object[0]));
        }
        Map<String, String> dimShort2NumMap = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        List<String> selectDims = new ArrayList<>(dimShort2NumMap.values());
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        List<DimensionFilterItem> fixDims = new ArrayList<>();
        HashMap<String, Set<String>> memberMap = new HashMap<>();
        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        for (DimensionFilterItem f : targetFilters) {
            String key = f.getName();
            List<String> values = f.getValues();
            int size = values.size();
            if (size > 1) {
                selectCommandInfo.addFilter(key, values.toArray(new String[0]));
                memberMap.put(key, new HashSet<>(values));
            } else if (size == 1) {
                fixDims.add(new DimensionFilterItem(key, values));
                selectDims.remove(key);
                selectCommandInfo.addFilter(key, values.toArray(new String[0]));
            }
        }
        // When every dimension is fixed, or isSelectAll is set, all dimensions are selected and
        // the fixed and member maps are emptied, while the filters stay on the query.
        if (selectDims.isEmpty() || isSelectAll) {
            selectDims = new ArrayList<>(MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values());
            fixDims.clear();
            memberMap.clear();
        }
        selectCommandInfo.addDims(selectDims.toArray(new String[0]));
        selectCommandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        OlapCommand olapCommand = new OlapCommand(this.olapConnection, selectCommandInfo);
        CellSet cellSet = olapCommand.executeCellSet(StringMetadataBuilder.INSTANCE);
        if (cellSet.getCount() > cellSet_max_count) {
            throw new IllegalArgumentException(
                String.format("getCellSet load data count must less than %d ,but count is %d", cellSet_max_count, cellSet.getCount()));
        }
        // The sort argument is checked only after the query ran; null keeps query order, and any
        // text other than ASC or DESC throws.
        if (isAsc == null) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext());
        } else if ("ASC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext(), true);
        } else if ("DESC".equals(isAsc)) {
            return new ScriptCellSet(olapConnection, cellSet, fixDims, selectDims, memberMap, dimShort2NumMap, outline.getComputingContext(), false);
        } else {
            throw new IllegalArgumentException(
                String.format(ResManager.loadKDString("无效的排序参数[%s],排序参数仅支持[ASC/DESC]", "ScriptBuiltin_34", "fi-bcm-computing", new Object[0]), isAsc));
        }
    }

    public ScriptFactorList createScriptFactorList() {
        return new ScriptFactorList();
    }

    /**
     * Returns silently, without an error, when the model is not found or the rule's status is not
     * 1. Otherwise it runs that single rule with the scope's dimensions as external parameters and
     * the context's scope items as common parameters.
     */
    public void runRule(ScopeInfo scopeInfo, String ruleNumber) {
        String modelNum = outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", new QFilter("number", QCP.equals, modelNum).toArray());
        if (doj == null) {
            return;
        }
        long modelId = doj.getLong("id");
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        QFilter filter1 = new QFilter("number", QCP.equals, ruleNumber);
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("bcm_bizruleentity", "id,status,content", new QFilter[] {filter, filter1});
        if (rule == null || rule.getInt("status") != 1) {
            return;
        }
        String script = rule.getString("content");
        BizRuleExecParam param = new BizRuleExecParam(modelNum);
        scopeInfo.getFilters().forEach(e -> {
            // Each filter name must resolve through DimTypesEnum, because the parameter key is
            // that enum's number, not the filter's own name.
            DimTypesEnum typesEnum = DimTypesEnum.getDimTypesEnumByNumber(e.getName());
            param.addExternalCommParams(typesEnum.getNumber(), e.getValues().toArray(new String[0]));
        });
        param.addBizRuleList(kd.fi.bcm.common.Pair.onePair(rule.getLong("id"), script));
        param.getCommonParam().addAllCommonParamPair(outline.getComputingContext().getScopeItems());
        List<BizRuleExecParam> params = new ArrayList<>();
        params.add(param);
        RuleExecuteServiceHelper.excuteScript4ReportParams(modelNum, params, ApplicationTypeEnum.CM);
    }

    public void runConvert(ScopeInfo scopeInfo, String srcCurrency, String targetCurrency) {
        // Equal currency numbers mean there is nothing to convert, so no lookup or service call is
        // made.
        if (srcCurrency.equals(targetCurrency)) {
            return;
        }
        String modelNum = outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", new QFilter("number", QCP.equals, modelNum).toArray());
        if (doj == null) {
            return;
        }
        kd.fi.bcm.common.Pair<Long,String> model = kd.fi.bcm.common.Pair.onePair(doj.getLong("id"), modelNum);
        QFilter filter = new QFilter("model", QCP.equals, doj.getLong("id"));
        QFilter targetFilter = new QFilter("number", QCP.equals, targetCurrency);
        DynamicObject targetCurrencyObj =
            BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id", new QFilter[] {filter, targetFilter});
        QFilter srcFilter = new QFilter("number", QCP.equals, srcCurrency);
        DynamicObject srcCurrencyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id", new QFilter[] {filter, srcFilter});
        kd.fi.bcm.common.Pair<Long, String> cvtCurrency = kd.fi.bcm.common.Pair.onePair(targetCurrencyObj.getLong("id"), targetCurrency);
        ConvertParam param = new ConvertParam(null, cvtCurrency, model);
        // Entity, year, period and scenario filters become fixed scope entries holding only their
        // first member and its id. All other filters are passed with every value.
        for (DimensionFilterItem item : scopeInfo.getFilters()) {
            String dimNumber = item.getName();
            if (dims.contains(dimNumber)) {
                QFilter filter1 = new QFilter("number", QCP.equals, item.getValues().get(0));
                DynamicObject obj =
                    BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.getEnumByNumber(dimNumber).getMemberTreemodel(), "id", new QFilter[] {filter, filter1});
                param.addFixScope(dimNumber, item.getValues().get(0), obj.getLong("id"));
            } else {
                param.addScope(item.getName(), item.getValues().toArray(new String[0]));
            }
        }
        // The source currency is added as a fixed currency entry, while the target currency
        // travels in the ConvertParam constructor.
        param.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency, srcCurrencyObj.getLong("id"));
        try {
            // Checked exceptions from the remote call are rethrown wrapped in a RuntimeException,
            // so the script sees an unchecked failure.
            DispatchServiceHelper.invokeBizService("fi", "bcm", "ConvertService", "convert", new Object[] {param.toString()});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void runConsolidate(ScopeInfo scopeInfo, NativeObject condition) {
        String modelNum = outline.getModelNum();
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", new QFilter("number", QCP.equals, modelNum).toArray());
        if (doj == null) {
            return;
        }
        MergeControlParam param = new MergeControlParam();
        param.setModel(doj.getLong("id"), modelNum);
        QFilter filter = new QFilter("model", QCP.equals, doj.getLong("id"));
        // Only the four dimensions in dims reach the consolidation parameters, each with its first
        // member and that member's id; other filters in the scope are ignored.
        for (DimensionFilterItem item : scopeInfo.getFilters()) {
            DimTypesEnum typesEnum = DimTypesEnum.getDimTypesEnumByNumber(item.getName());
            if (dims.contains(typesEnum.getNumber())) {
                QFilter filter1 = new QFilter("number", QCP.equals, item.getValues().get(0));
                param.addDimension(typesEnum,
                    BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.getEnumByNumber(typesEnum.getNumber()).getMemberTreemodel(), "id",
                        new QFilter[] {filter, filter1}).getLong("id"),
                    item.getValues().get(0));
            }
        }
        // The condition object must carry the calcAll, check, elim and recordShare flags, each
        // cast directly to Boolean.
        param.setBooleanValue((Boolean) condition.get("calcAll"), (Boolean) condition.get("check"), (Boolean) condition.get("elim"),
            (Boolean) condition.get("recordShare"));
        DispatchServiceHelper.invokeBizService("fi", "bcm_calcnode", "CslService", "cslCalculateFormBizrule", new Object[] {param.toString()});
    }

    public void debug(Object arg) {
        // The ruleid argument is cast to String and used as the key under which the debug output
        // is grouped; log below uses the same key.
        ScriptDebugLogInfoUtil.debug((String) args.get("ruleid"), arg);
    }

    public void log(Object arg) {
        ScriptDebugLogInfoUtil.log((String) args.get("ruleid"), arg);
    }

    public BigDecimal esp(Object[] args) {
        return new AboutFormulaServer(getOutline()).esp(args);
    }

    public BigDecimal getRate(Object[] args) {
        return new AboutFormulaServer(getOutline()).getRate(args);
    }

    public void setRate(Object[] args) {
        new AboutFormulaServer(getOutline()).setRate(args);
    }

    /**
     * Each argument is turned into a rule number with toString. Their combined library script is
     * fetched for the model and run through the outline's script executor; an empty result throws.
     */
    public void importScriptLib(Object[] args) {
        if (args == null || args.length == 0) {
            throw new RuntimeException(ResManager.loadKDString("引入脚本库参数错误", "ScriptBuiltin_11", "fi-bcm-computing", new Object[0]));
        }
        String[] rules = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            rules[i] = args[i].toString();
        }
        String importScript = BizRuleServiceHelper.getImportScript(outline.getModelNum(), rules);
        if (StringUtils.isEmpty(importScript)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到要公共库规则[%s]的内容", "ScriptBuiltin_12", "fi-bcm-computing", new Object[0]), Arrays.toString(args)));
        }
        outline.getScriptExecutor().exec(importScript);

    }

    /**
     * Arguments are an attribute code (case-insensitive, lowered with the English locale), an
     * optional dimension string such as "E@p_c,P@M03", and an optional flag that selects the new
     * change-type code. ds and ct return the looked-up strings directly, and may be null when not
     * found.
     */
    public String getConAttr(Object[] args) {
        String result = "";
        DynamicObject structInfo = null;
        if (args == null || args.length == 0 || args.length > 3) {
            throw new RuntimeException(ResManager.loadKDString("参数传入有误", "ScriptBuiltin_13", "fi-bcm-computing", new Object[0]));
        }
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = args[i].toString();
        }
        String attrCode = params[0].toLowerCase(Locale.ENGLISH);
        String dimStr = "";
        boolean isNewCT = false;
        if (params.length >= 2) {
            dimStr = params[1];
        }
        if (params.length == 3) {
            isNewCT = Boolean.parseBoolean(params[2]);
        }
        Map<String, Pair<String,Long>> queryParams = dealDimStr(dimStr);
        supplyQueryParams(queryParams);
        Map<String, Object> structInfoMap = getMergeStructInfo(queryParams);
        if ("ds".equals(attrCode)) {
            return (String) structInfoMap.get("ds");
        } else if ("ct".equals(attrCode)) {
            if (isNewCT) {
                return (String) structInfoMap.get("ct");
            } else {
                return (String) structInfoMap.get("ctOldCode");
            }
        }

        // Other codes depend on the entity: "null" as text for a non-parent, "Y" for as or an
        // empty string otherwise when no structure record exists, else the record field. An
        // unknown code also returns an empty string.
        if (!(Boolean) structInfoMap.get("isParent")) {// 不是父组织
            return "null";
        } else if (structInfoMap.get("info") == null) {// 是父组织但没有合并结构信息，取默认值
            return "as".equals(attrCode) ? "Y" : result;
        } else {
            structInfo = (DynamicObject) structInfoMap.get("info");
        }
        switch (attrCode) {
            case ("cm"):
                // A merge structure record with no merge method gives "None" rather than an empty
                // string.
                if (structInfo.getString("mergemethod.number") != null) {
                    result = structInfo.getString("mergemethod.number");
                } else {
                    result = "None";
                }
                break;
            case ("as"):
                if (structInfo.getBoolean("ismerge")) {
                    result = "Y";
                } else {
                    result = "N";
                }
                break;
            case ("ud1"): {
                String userdefined1 = structInfo.getString("userdefined1");
                if (StringUtils.isNotEmpty(userdefined1)) {
                    result = userdefined1;
                }
                break;
            }
            case ("ud2"): {
                String userdefined2 = structInfo.getString("userdefined2");
                if (StringUtils.isNotEmpty(userdefined2)) {
                    result = userdefined2;
                }
                break;
            }
            case ("ud3"): {
                String userdefined3 = structInfo.getString("userdefined3");
                if (StringUtils.isNotEmpty(userdefined3)) {
                    result = userdefined3;
                }
                break;
            }
        }
        return result;
    }

    /**
     * An entity id of 0 marks an entity typed by the script, which must be written "parent_child"
     * and is checked against the entity tree; if no such pair exists, only isParent=false is
     * returned, so ds and ct come back null. A context entity is instead found by id, and its
     * parent number stays empty when it has no parent.
     */
    private Map<String, Object> getMergeStructInfo(Map<String, Pair<String, Long>> queryParams) {
        Map<String, Object> map = new HashMap<>(2);
        String parentNum = "";
        String currentNum = "";
        if (queryParams.get(PresetConstant.ENTITY_DIM).getRight() == 0L) {
            String entityStr = queryParams.get(PresetConstant.ENTITY_DIM).getLeft();
            if(!entityStr.contains("_")){
                throw new RuntimeException("need appoint a parent entity!!!");
            }
            String[] splits = entityStr.split("_");
            if(splits.length > 2){
                throw new RuntimeException("entity only support parent_child!!!");
            }
            String parent = splits[0];
            currentNum = splits[1];
            QFBuilder range = new QFBuilder("model.number", QCP.equals, outline.getModelNum());
            range.add("number", QCP.equals, currentNum).add("parent.number", QCP.equals, parent);
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "parent.number", range.toArray());
            if(dyn == null){
                map.put("isParent", Boolean.FALSE);
                return map;
            }
            parentNum = dyn.getString("parent.number");
        } else {
            IDNumberTreeNode node = MemberReader.findMemberById(outline.getModelNum(), "bcm_entitymembertree",
                queryParams.get(PresetConstant.ENTITY_DIM).getRight());
            if (node.getParent() != null) {
                parentNum = node.getParent().getNumber();
            }
            currentNum = node.getNumber();
        }

        // The cache key joins model, entity, parent, scenario, year and period with "|", so each
        // combination is loaded once per key and reused by later calls with the same key.
        String key = outline.getModelNum() + "|" + currentNum + "|" + parentNum + "|" + queryParams.get(PresetConstant.SCENE_DIM).getLeft() + "|"
            + queryParams.get(PresetConstant.FY_DIM).getLeft() + "|" + queryParams.get(PresetConstant.PERIOD_DIM).getLeft();

        map.put("isParent", Boolean.TRUE);
        final String currentNum2 = currentNum;
        final String parentNum2 = parentNum;

        final Map<String, Object> infoMap = (Map<String,Object>) ThreadCache.get(key, () -> {
            String fields = "mergemethod.number,ismerge,userdefined1,userdefined2,userdefined3";
            QFBuilder range1 = new QFBuilder("model.number", QCP.equals, outline.getModelNum());
            range1.add("orgnumber", QCP.equals, currentNum2);
            range1.add("orgpnumber", QCP.equals, parentNum2);
            range1.and("scenario.number", QCP.equals, queryParams.get(PresetConstant.SCENE_DIM).getLeft());
            range1.and("year.number", QCP.equals, queryParams.get(PresetConstant.FY_DIM).getLeft());
            range1.and("period.number", QCP.equals, queryParams.get(PresetConstant.PERIOD_DIM).getLeft());
            DynamicObject info = BusinessDataServiceHelper.loadSingle("bcm_mergestructinfo", fields, range1.toArray());
            // The org id is found by the combined number "parent_child", so the lookup always uses
            // the member under that specific parent.
            Long orgId = MemberReader.findEntityMemberByNum(outline.getModelNum(), parentNum2 + "_" + currentNum2).getId();
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
            Long yearId = MemberReader.findFyMemberByNum(outline.getModelNum(),
                queryParams.get(PresetConstant.FY_DIM).getLeft()).getId();
            Long periodId = MemberReader.findPeriodMemberByNum(outline.getModelNum(),
                queryParams.get(PresetConstant.PERIOD_DIM).getLeft()).getId();
            Long sceneId = MemberReader.findScenaMemberByNum(outline.getModelNum(),
                queryParams.get(PresetConstant.SCENE_DIM).getLeft()).getId();
            Map<String, Object> tempMap = new HashMap<>(3);
            tempMap.put("info", info);
            DynamicObject orgBizInfo = EntityVersioningUtil.getOrgBizInfo(orgId, modelId, yearId, periodId);
            if (orgBizInfo != null) {
                String changetype = orgBizInfo.getString("bizchangerds.changetype");
                // ctOldCode holds the enum's old code when one exists and is non-empty, otherwise
                // the raw change type; ct always holds the raw change type. Both are absent when
                // there is no org business record.
                OrgBizChangeTypeEnum orgBizChangeTypeEnum = OrgBizChangeTypeEnum.getEnumByValue4Rule(changetype);
                if (orgBizChangeTypeEnum != null && StringUtils.isNotEmpty(orgBizChangeTypeEnum.getOldCode())) {
                    tempMap.put("ctOldCode", orgBizChangeTypeEnum.getOldCode());
                } else {
                    tempMap.put("ctOldCode", changetype);
                }
                tempMap.put("ct", changetype);
            }
            final IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelId, orgId);
            // A shared entity member is replaced by the member it was copied from, so the merge
            // setting is read from the source organization.
            if (entityMemberById.isShare()) {
                orgId = entityMemberById.getCopyfromId();
            }
            final QFBuilder qf = new QFBuilder("org", QCP.equals, orgId);
            qf.add("model", QCP.equals, modelId);
            qf.and("scenario", QCP.equals, sceneId);
            qf.and("year", QCP.equals, yearId);
            qf.and("period", QCP.equals, periodId);
            final DynamicObject mergeobj =
                BusinessDataServiceHelper.loadSingle("bcm_mergesetentity", "mergedatasource", qf.toArray());
            // Data source: the stored merge setting if one exists; otherwise the SIRpt index for a
            // non-leaf organization, or "-1".
            if (mergeobj != null) {
                tempMap.put("ds", mergeobj.getString("mergedatasource"));
            } else {
                if (orgBizInfo != null && !orgBizInfo.getBoolean("isleaf")) {
                    tempMap.put("ds", MergeDataSourceEnum.SIRpt.getIndex());
                } else {
                    tempMap.put("ds", "-1");
                }
            }
            return tempMap;
        });
        map.putAll(infoMap);
        return map;
    }

    /**
     * Fills each of the four dimensions the script did not name from the ComputingContext held in
     * the "ctx" argument, taking the member number and its real id. Only script-given members
     * carry id 0, which getMergeStructInfo treats as needing the parent_child form.
     */
    private void supplyQueryParams(Map<String, Pair<String, Long>> queryParams) {
        Map<String, kd.fi.bcm.common.Pair<Long, String>> scopeItems = ((ComputingContext)args.get("ctx")).getScopeItems();
        NUM_SHORT_MAP.forEach((key, value) -> {
            if (queryParams.get(key) == null) {
                queryParams.put(key, Pair.of(scopeItems.get(key).p2, scopeItems.get(key).p1));
            }
        });
    }

    /**
     * Splits "dim@member" pairs on commas. Long or short numbers of the four dimensions are
     * accepted and always stored under the long number with id 0. If a dimension repeats, the
     * later pair wins; an empty string gives an empty map.
     */
    private Map<String, Pair<String,Long>> dealDimStr(String dimStr) {
        Map<String,Pair<String,Long>> memberMap = new HashMap<>(4);
        if(StringUtils.isEmpty(dimStr)){
            return memberMap;
        }
        String[] splits = dimStr.split(",");
        String[] temps;
        String dim,mem;
        for(String split : splits){
            if(!split.contains("@")){
                throw new RuntimeException("dimension or member missed!!!");
            }
            temps = split.split("@");
            dim = temps[0];
            mem = temps[1];
            if(NUM_SHORT_MAP.containsKey(dim)){
                memberMap.put(dim, Pair.of(mem,0L));
            } else {
                String key = SHORT_NUM_MAP.get(dim);
                if(key == null){
                    throw new RuntimeException("only support scenario,year,period,entity!!!");
                }
                memberMap.put(key, Pair.of(mem, 0L));
            }
        }
        return memberMap;
    }

    public void setCache(String cacheKey, Object v) {
        cache.setCache(cacheKey, v);
    }

    public Object loadOrCache(String cacheKey, ScriptFunction f) {
        return cache.getCache(cacheKey, f);
    }

    public Object getFromCache(String cacheKey) {
        return cache.getFromCache(cacheKey);
    }

    /**
     * Batches do not nest: a second beginBatch before endBatch throws.
     */
    public void beginBatch(){
        if(this.beginBatch){
            throw new KDBizException("repead set beginBatch command");
        }
        this.beginBatch = true;
    }

    /**
     * endBatch without beginBatch throws. If the flush throws, the flag stays true and the queue
     * is not cleared, because both steps come after it.
     */
    public void endBatch(){
        if(!this.beginBatch){
            throw new KDBizException("not set beginBatch command");
        }
        batchExecuteComputingCommand();
        this.beginBatch = false;
    }

    private void batchExecuteComputingCommand(){
        // An empty batch is not sent to the OLAP server, but the queue is cleared either way once
        // execution succeeds.
        if(!this.batchCommands.getLevels().isEmpty()){
            this.executeOlapCommand(this.batchCommands);
        }
        this.batchCommands.getLevels().clear();
    }

    public String formatString(Object args){
        return ToStringHelper.reflectionToString(args);
    }

    /***
     * 折算
     */
    @KSMethod
    public void translate(String entCode, String tarCurrency) {
        Map<String, IDNumberTreeNode> dimAndMemMap = BizRuleTranslateFormulaHelper.checkParamAndSetDefault(outline, entCode, tarCurrency);
        BizRuleTranslateFormulaHelper.translate(outline, dimAndMemMap, entCode, tarCurrency);
    }

    /***
     * 删除数据
     */
    @KSMethod
    public void clear(ScopeInfo scope) {
        final String modelNum = outline.getModelNum();
        final String entity = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        final String scenario = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p2;
        final String year = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p2;
        final String period = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        final String process = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;
        final String currency = outline.getComputingContext().getScopeItems().get(PresetConstant.CURRENCY_DIM).p2;
        if (entity == null || year == null || period == null || scenario == null || currency == null || process == null) {
            return;
        }
        if (scope != null) {
            scope.getFilters().iterator().forEachRemaining(e -> {
                if (ruleDims.contains(e.getName())) {
                    throw new IllegalArgumentException(ResManager.loadKDString("scope范围与上下文冲突", "ScriptBuiltin_14", "fi-bcm-computing", new Object[0]));
                }
                // A member id of -1 means the first member of that filter was not found, and it is
                // reported with the dimension name.
                Long memberId = MemberReader.findMemberByNumber(modelNum, e.getName(), e.getValues().get(0)).getId();
                if (memberId == -1) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("维度%1$sd的成员%2$s不存在，请修改scope", "ScriptBuiltin_15", "fi-bcm-computing", new Object[0]), e.getName(), e.getValues().get(0)));
                }
            });
        }
        final List<String> errors = new ArrayList<>(10);
        // Exceptions inside the synchronous batch are collected instead of thrown there, and
        // afterwards only the first message is rethrown as KDBizException.
        BatchProcessHelper.handleSync(() -> {
            try {
                InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.olap.verify.OlapDataCleanServiceHelper",
                        "cleanOlapData", new Object[] {modelNum, entity, scenario, year, period, currency, process, scope, args.get("ruleInternal")});
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        });
        if (!errors.isEmpty()) {
            throw new KDBizException(errors.get(0));
        }
    }

    @KSMethod
    public String getLastYearEnd() {
        return ScriptBuiltinHelper.getLastYearEnd(outline);
    }

    @KSMethod
    public String getEntityLastPeriod(String entity) {
        return ScriptBuiltinHelper.getEntityLastPeriod(outline, entity);
    }

    @KSMethod
    public String getAccountLastPeriod(String account) {
        return ScriptBuiltinHelper.getAccountLastPeriod(outline, account);
    }

    @KSMethod
    public String getSpecialLastPeriod(String entity, String account) {
        return ScriptBuiltinHelper.getSpecialLastPeriod(outline, entity, account);
    }

    @KSMethod
    public String getLastPeriod() {
        String modelNum = outline.getModelNum();
        ComputingContext context = outline.getComputingContext();
        String periodNum = context.getScopeItems().get(PresetConstant.PERIOD_DIM).p2;
        if ("M_M01".equals(periodNum)) {
            return getLastYearEnd();
        }
        String[] lastPeriodIncludeYear =
            PeriodUtils.getLastPeriodIncludeYear(modelNum, context.getScopeItems().get(PresetConstant.FY_DIM).p2, periodNum, true);
        if (lastPeriodIncludeYear[0] == null) {
            throw new BizRuleException(
                ResManager.loadKDString("所选财年期间为当前体系的第一个财年期间，请选择其他财年期间后重试。", "ScriptBuiltin_20", "fi-bcm-computing", new Object[0]));
        }
        return "FY@" + lastPeriodIncludeYear[0] + ",P@" + lastPeriodIncludeYear[1];
    }

    @KSMethod
    public void copy(Object rightExpression, ScopeInfo scope) {
        if (rightExpression == null || rightExpression instanceof ScopeInfo) {
            throw new BizRuleException(ResManager.loadKDString("未指定来源维度组合。", "ScriptBuiltin_23", "fi-bcm-computing", new Object[0]));
        }
        if (!(rightExpression instanceof String)) {
            throw new BizRuleException("params error");
        }
        // An empty source string fails with the same message as a source identical to the current
        // context.
        if (StringUtils.isEmpty(rightExpression.toString())) {
            throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", "fi-bcm-computing", new Object[0]));
        }
        Set<String> numbers = new HashSet<>();
        numbers.addAll(Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber()));
        numbers.addAll(
            Arrays.asList(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.PERIOD.getShortNumber(),
                DimTypesEnum.CURRENCY.getShortNumber(), DimTypesEnum.PROCESS.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber()));

        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        String value = ((String) rightExpression).trim();
        Map<String, String> dimValueMap = new HashMap<>(16);
        String[] splits = value.split(",");
        String sourceEntity = "";
        for (String split : splits) {
            String comma;
            // "@" is chosen before "." when a pair contains both, so a member number containing
            // "." still parses correctly when written with "@".
            if (split.indexOf("@") > -1) {
                comma = "@";
            } else if (split.indexOf(".") > -1) {
                comma = ".";
            } else {
                comma = "";
            }
            if (StringUtils.isEmpty(comma)) {
                throw new BizRuleException(ResManager.loadKDString("维度或成员编码为空。", "ScriptBuiltin_22", "fi-bcm-computing", new Object[0]));
            }
            String[] dimAndMem = split.split(Pattern.quote(comma));
            String dim = dimAndMem[0];
            String mem = dimAndMem[1];
            if (!numbers.contains(dim)) {
                throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合格式不对。", "ScriptBuiltin_24", "fi-bcm-computing", new Object[0]));
            }
            if (SysDimensionEnum.Entity.getNumber().equals(dim) || SysDimensionEnum.Entity.getShortnumber().equals(dim)) {
                sourceEntity = mem;
            }
            // Short numbers are turned into long numbers here, so they match the long-number keys
            // of the context's scope items when the two are compared.
            if (shortNums.get(dim) != null) {
                dim = shortNums.get(dim);
            }
            dimValueMap.put(dim, mem);
        }
        StringBuilder sourceStr = new StringBuilder();
        StringBuilder targetStr = new StringBuilder();
        outline.getComputingContext().getScopeItems();
        // Both strings list every context dimension with its member. They are equal only when the
        // source changes no dimension, for example when it just repeats the current period.
        outline.getComputingContext().getScopeItems().forEach((key, val) -> {
            String sourceVal = dimValueMap.get(key) == null ? val.p2 : dimValueMap.get(key);
            sourceStr.append(key).append(sourceVal).append("|");
            targetStr.append(key).append(val.p2).append("|");
        });
        if (sourceStr.toString().equals(targetStr.toString())) {
            throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合与当前上下文维度组合重复，不可复制。", "ScriptBuiltin_21", "fi-bcm-computing", new Object[0]));
        }
        // Under a special process a named source entity must contain "_", so "E@p_c" passes and
        // "E@c" fails.
        if (SPECIAL_PROCESS.contains(outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2) && StringUtils.isNotEmpty(sourceEntity) && !sourceEntity.contains("_")) {
            throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合格式不对。", "ScriptBuiltin_24", "fi-bcm-computing", new Object[0]));
        }
        ComputingCommandInfo command = new ComputingCommandInfo();
        if (scope != null) {
            List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
            for (DimensionFilterItem ctxFilter : ctxFilters) {
                // The optional scope may only narrow dimensions outside the six context ones,
                // whether written by long or short number.
                if (numbers.contains(ctxFilter.getName())) {
                    throw new BizRuleException(ResManager.loadKDString("copy函数的来源上下文维度组合的组织和过程不匹配。", "ScriptBuiltin_55", "fi-bcm-computing", new Object[0]));
                }
            }
        }
        scope = outline.getComputingContext().getRuntimeScope(scope);
        List<DimensionFilterItem> ctxFilters = (List<DimensionFilterItem>) scope.getFilters();
        // The entity filter is removed because the target entity is named on the left side of the
        // expression instead.
        ctxFilters.removeIf(filter -> filter.getName().equals(PresetConstant.ENTITY_DIM));
        command.setFilter(ctxFilters);
        command.setMainDimName("");
        command.setMainMeaName("FMONEY");
        OlapCommandUtil.addSourceMeasure(outline.getModelNum(), command,
                args.get("ruleInternal") instanceof Integer ? (Integer) args.get("ruleInternal") : null);
        AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
        item.setExpressLeft("E@" + outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
        // The right side wraps the original, untrimmed source text in v('...') and appends the
        // current entity when none was given. For example, source "P@M02" with current entity e1
        // gives v('P@M02,E@e1') written to E@e1.
        StringBuilder right = new StringBuilder();
        right.append("v('");
        right.append(rightExpression);
        if (StringUtils.isEmpty(sourceEntity)) {
            right.append(",E@");
            right.append(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
        }
        right.append("'");
        right.append(")");
        item.setExpression(right.toString());
        command.getExpressionItems().add(item);
        executeOlapCommand(command);
    }

    @KSMethod
    public JSONObject shareJournal(String virEntCode) {
        String modelNum = outline.getModelNum();
        long modelId = MemberReader.findModelIdByNum(modelNum);
        long tarEntityId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
        String tarEntityNum = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        long sceneId = outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1;
        long yearId = outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1;
        long periodId = outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1;
        long processId = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p1;
        String processNum = outline.getComputingContext().getScopeItems().get(PresetConstant.PROCESS_DIM).p2;
        if (StringUtils.isNotEmpty(virEntCode)) {
            if (virEntCode.contains("_")) {
                virEntCode = virEntCode.substring(virEntCode.lastIndexOf("_") + 1);
            }
            IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(modelNum, virEntCode);
            if (entityMemberByNum.getId() == -1L) {
                throw new RuntimeException(ResManager.loadKDString("指定分录来源组织编码无效。", "ScriptBuiltin_27", "fi-bcm-computing", new Object[0]));
            } else {
                try {
                    if (entityMemberByNum.isLeaf()) {
                        throw new RuntimeException(ResManager.loadKDString("指定分录来源组织必须是合并节点。", "ScriptBuiltin_26", "fi-bcm-computing", new Object[0]));
                    }
                    IDNumberTreeNode targetEntitynumber = MemberReader.findEntityMemberById(modelNum, tarEntityId);
                    // Under merge-journal processes the target must be non-leaf and its number
                    // must differ from the stripped source number.
                    if (MERGE_JOURNAL_BPS.contains(processNum)) { // 合并环境的校验
                        if (targetEntitynumber.isLeaf()) {
                            throw new RuntimeException(ResManager.loadKDString("指定分录目标组织必须是合并节点。", "ScriptBuiltin_28", "fi-bcm-computing", new Object[0]));
                        } else if (tarEntityNum.equals(virEntCode)) {
                            throw new RuntimeException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", "fi-bcm-computing", new Object[0]));
                        }
                    }
                    // A leaf target is allowed only under parent-journal processes. Under those
                    // processes the target id becomes the parent's id, leaf or not, unless the
                    // parent lookup returns NotFoundTreeNode.
                    if (targetEntitynumber.isLeaf()) {
                        if (PARENT_JOURNAL_BPS.contains(processNum)) {
                            if (!IDNumberTreeNode.NotFoundTreeNode.equals(targetEntitynumber.getParent())) {
                                tarEntityId = targetEntitynumber.getParent().getId();
                            }
                        } else {
                            throw new RuntimeException(ResManager.loadKDString("当前组织和过程的组合不满足共享分录函数shareJournal的执行条件。", "ScriptBuiltin_33", "fi-bcm-computing", new Object[0]));
                        }
                    } else {
                        if (PARENT_JOURNAL_BPS.contains(processNum)) {
                            if (!IDNumberTreeNode.NotFoundTreeNode.equals(targetEntitynumber.getParent())) {
                                tarEntityId = targetEntitynumber.getParent().getId();
                            }
                        }
                    }
                    Object[] params = {modelId, entityMemberByNum.getId(), tarEntityId, sceneId, yearId, periodId, processId};
                    OperationResult operationResult = (OperationResult) InvokeUtils
                        .invokeStaticMethod("kd.fi.bcm.business.adjust.CslSchemeAdjustShareHelper", "shareEntry", params);
                    // The operation message is parsed as JSON with its field order kept. Errors in
                    // the result are only logged, and the JSON is returned anyway.
                    JSONObject resultJson = JSONObject.parseObject(operationResult.getMessage(), Feature.OrderedField);
                    if (!operationResult.getAllErrorInfo().isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                            sb.append(errorInfo.getMessage()).append(";");
                        }
                        logger.info(
                            String.format(ResManager.loadKDString("源组织%1$s共享到目标组织%2$s失败信息：", "ScriptBuiltin_29", "fi-bcm-computing", new Object[0]), virEntCode,
                                targetEntitynumber.getNumber()) + sb);
                    }
                    return resultJson;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            throw new RuntimeException(ResManager.loadKDString("缺失分录来源组织编码。", "ScriptBuiltin_25", "fi-bcm-computing", new Object[0]));
        }
    }

    @KSMethod
    public JSONArray getOwnership(Object[] params) {
        return ScriptBuiltinHelper.getOwnership(outline, params);
    }

    @KSMethod
    public JSONArray getOwnershipMap(String parent, String startEntity, String endEntity) {
        return ScriptBuiltinHelper.getOwnershipMap(outline, parent, startEntity, endEntity);
    }

    @KSMethod
    public void setOwnership(Object... params) {
        ScriptBuiltinHelper.setOwnership(outline, params);
    }

    @KSMethod
    public void delOwnership(Object... params) {
        ScriptBuiltinHelper.delOwnership(outline, params);
    }

    @KSMethod
    public ScriptObject getXDMSet(Object[] args) {
        int argsNum = args.length;
        if (argsNum == 0) {
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数必需指定拓展数据模型编码或拓展数据模型字段范围参数。",
                "ScriptBuiltin_45", "fi-bcm-computing", new Object[0]));
        }
        return (ScriptObject) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "getXDMSet", new Object[] {args, argsNum, outline});
    }

    @KSMethod
    public Boolean checkXdmScope(Object[] args) {
        if (args.length < 2)
            throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定拓展数据模型和计算表达式。", "ScriptBuiltin_52", "fi-bcm-computing", new Object[0]));
        if (!(args[0] instanceof ScriptAllMemberExtDimensionNode))
            throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定拓展数据模型。", "ScriptBuiltin_46", "fi-bcm-computing", new Object[0]));
        if (args.length == 2) {
            if (args[1] instanceof XDMScopeInfo) {
                throw new BizRuleException(ResManager.loadKDString("xRuns函数中必须指定计算表达式。", "ScriptBuiltin_47", "fi-bcm-computing", new Object[0]));
            } else
                return false;
        } else {
            if (args[1] instanceof XDMScopeInfo)
                return true;
            else {
                return false;
            }
        }
    }

    @KSMethod
    public ScopeInfo creatNewXdmScope() {
        return new XDMScopeInfo();
    }

    @KSMethod
    public void xRuns(ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String... expressions) {
        // The node's group type is checked for this function first, so a disallowed group fails
        // before the extension helper is called.
        ScriptBuiltinHelper.checkNormalModelMethod(outline, node.getGroupType(), "xRuns");
        InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "xRuns",
            new Object[] {outline, node, xdmScopeInfo, expressions});
    }

    @KSMethod
    public void xSyn(Object[] params) {
        String[] expressions =
            (String[]) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "xSyn", new Object[] {outline, args, params});
        if (expressions.length == 0) {
            return;
        }
        computeSerial("fel", "", outline.getComputingContext().getRuntimeScope(null), expressions);
    }

    /**
     * Replaces P/Period and FY/Year placeholders LastPeriod, CurrentPeriod, LastYear and
     * CurrentYear with member numbers from the context. If the context has no scope items, the
     * originals are returned; if the period or year item is missing, the text "null" is put in its
     * place.
     */
    private String[] replaceVirtualMem(String[] expressions) {
        String[] newExpressions = new String[expressions.length];
        ScriptDimension periodDim = ScriptDimension.create(DimTypesEnum.PERIOD.getNumber(), olapConnection, outline);
        ScriptDimension yearDim = ScriptDimension.create(DimTypesEnum.YEAR.getNumber(), olapConnection, outline);
        if (outline.getComputingContext().getScopeItems() == null)
            return expressions;
        String periodNam = "null";
        String lastPeriod = "null";
        if (outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()) != null) {
            Long periodId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p1;
            periodNam = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p2;
            ScriptMember lastPeriodMem = new ScriptMemberPeriodNode(periodNam, periodDim, periodId).lastPeriod();
            lastPeriod = lastPeriodMem == null ? "null" : lastPeriodMem.getNumber();
        }

        String yearNam = "null";
        String lastYear = "null";
        if (outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()) != null) {
            Long yearId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p1;
            yearNam = outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p2;
            ScriptMember lastYearMem = new ScriptMemberYearNode(yearNam, yearDim, yearId).lastYear();
            lastYear = lastYearMem == null ? "null" : lastYearMem.getNumber();
        }

        for (int i = 0; i < expressions.length; i++) {
            String temp = expressions[i];
            // A placeholder must have a quote, comma or whitespace on both sides, so one at the
            // very start or end of an expression is not replaced. For example,
            // "v('P@LastPeriod,A@X')" becomes "v('P@<last>,A@X')".
            Pattern periodReg = Pattern.compile("[',\\s](P|Period){1}[.@](LastPeriod|CurrentPeriod){1}[',\\s]");
            Pattern yearReg = Pattern.compile("[',\\s](FY|Year){1}[.@](LastYear|CurrentYear){1}[',\\s]");
            Matcher periodMatch = periodReg.matcher(temp);
            Matcher yearMatch = yearReg.matcher(temp);
            while (periodMatch.find()) {
                String group = periodMatch.group();
                String newGroup;
                if (group.contains("LastPeriod")) {
                    newGroup = group.replace("LastPeriod", lastPeriod);
                } else {
                    newGroup = group.replace("CurrentPeriod", periodNam);
                }
                // String.replace changes every copy of the matched text at once. The matcher is
                // then rebuilt from the start, because the text changed and neighbouring
                // placeholders may share a delimiter with the one just matched.
                temp = temp.replace(group, newGroup);
                periodMatch = periodReg.matcher(temp);
            }
            while (yearMatch.find()) {
                String group = yearMatch.group();
                String newGroup;
                if (group.contains("LastYear")) {
                    newGroup = group.replace("LastYear", lastYear);
                } else {
                    newGroup = group.replace("CurrentYear", yearNam);
                }
                temp = temp.replace(group, newGroup);
                yearMatch = yearReg.matcher(temp);
            }
            newExpressions[i] = temp;
        }
        return newExpressions;
    }

    /**
     * 
     * @param solution 方案
     * @param customParams 自定义参数
     */
    @KSMethod
    public JSONArray getInvestInfo(String solution, String... customParams) {
        // Passes the solution number, the outline and any custom parameters unchanged to
        // ScriptBuiltinHelper.getInvestInfo.
        return ScriptBuiltinHelper.getInvestInfo(solution, outline, customParams);
    }

    @KSMethod
    public boolean isRptStatMatched(Object[] params) {
        return ScriptBuiltinHelper.isRptStatMatched(outline, params);
    }

    @KSMethod
    public String getRptStats(Object[] params) {
        return ScriptBuiltinHelper.getRptStats(outline, params);
    }

    @KSMethod
    public void xCopy(Object[] params) {
        try {
            InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "xCopy", new Object[] {outline, params});
        } catch (Exception e) {
            if (e.getCause().getCause() instanceof BizRuleException) {
                if (e.getCause().getCause().getMessage().contains("insertRow")) {
                    throw new BizRuleException(e.getCause().getCause().getMessage().replace("insertRow", "xCopy"));
                }
                throw e;
            }
            throw new BizRuleException("Internal Error");
        }
    }

    @KSMethod
    public WhenFilterItem when(Object[] params) {
        return (WhenFilterItem) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "when", new Object[] {outline, params});
    }

}
