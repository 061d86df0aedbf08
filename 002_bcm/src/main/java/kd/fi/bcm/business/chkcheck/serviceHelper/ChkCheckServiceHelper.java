package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * The check formulas (勾稽, bcm_chkformulasetting) of an organization and period and their
 * reports (bcm_chkreport): which formulas apply, the context a check needs (currencies,
 * processes, scheme, organizations), the formulas pooled for the calculation per process, and the
 * comparison of each formula's left and right results.
 * <p>
 * A setting holds a left formula (lformula), a right one (rformula), the comparison (operator) and
 * the difference allowed (allowamount); memberrange fixes members of dimensions (a fixed process
 * limits the processes the formula is checked for), mulcslscheme the consolidation schemes it
 * belongs to.
 */
public class ChkCheckServiceHelper {

    private static final String SETTING = "bcm_chkformulasetting";
    private static final String REPORT = "bcm_chkreport";
    private static final String SETTING_FIELDS = "id,number,name,model,status,lformula,rformula,operator,allowamount,istext,"
            + "chkeffecttype,multitemplate,mulcslscheme,memberrange,memberrange.dimension,memberrange.memberid";
    /**
     * Matches X("...") whose content has no double quote; group 1 is the serialized model.
     */
    private static final Pattern X_FORMULA = Pattern.compile("X\\(\"([^\"]*)\"\\)");
    /** The codes an encoded expression holds for its formulas ("_F1", "_F2", ...: EncoderService). */
    private static final Pattern FORMULA_CODE = Pattern.compile("_F\\d+");

    private ChkCheckServiceHelper() {
    }

    // ------------------------------------------------------------------ context

    /**
     * The organization's currencies, parent and the properties a check of it reads.
     */
    public static void fillCommonProperty2CTX(ICalContext ctx) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getCubeNumber(), getRealOrgId(ctx));
        String ec = org.getCurrency();
        IDNumberTreeNode parent = org.getParent();
        // The not-found node is a shared marker, so it is compared by identity.
        boolean hasParent = parent != null && parent != IDNumberTreeNode.NotFoundTreeNode;
        ctx.setProperty("orgId", ctx.getOrgId());
        ctx.setProperty("ecCurrency", ec);
        // Without a parent, or when the parent has no currency, the parent currency falls back to
        // the organization's own.
        ctx.setProperty("pcCurrency", hasParent && parent.getCurrency() != null ? parent.getCurrency() : ec);
        // "orgparent" and "orgpnumber" are set only when there is a parent, so readers must cope
        // with their absence; initReportByCtx uses 0.
        if (hasParent) {
            ctx.setProperty("orgparent", parent.getId());
            ctx.setProperty("orgpnumber", parent.getNumber());
        }
    }

    /** Process number to id for every process a check may meet. */
    public static void fillBpNumber2Id(ICalContext ctx) {
        Map<String, Long> bp = ctx.getBpNumber2Id();
        for (String process : ParamConstant.MergeProcess) {
            IDNumberTreeNode node = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), process);
            // A process the cube does not have is left out of the map.
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                bp.put(process, node.getId());
            }
        }
    }

    /** The id of the currency the check runs in, when one is given. */
    public static void fillCurrency(ICalContext ctx, long modelId) {
        // Without a currency in the context, "currencyId" is not set at all.
        if (ctx.getCurrency() != null && !ctx.getCurrency().isEmpty()) {
            ctx.setProperty("currencyId", MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), ctx.getCurrency()).getId());
        }
    }

    public static boolean isEcCurrency(ICalContext ctx, String ecCurrency) {
        // A context with no currency never matches.
        return ctx.getCurrency() != null && ctx.getCurrency().equals(ecCurrency);
    }

    public static boolean isParentCurrency(ICalContext ctx, String pcCurrency) {
        return ctx.getCurrency() != null && ctx.getCurrency().equals(pcCurrency);
    }

    /**
     * The processes of a check for one named process: a total process (Rpt, ERpt) brings the
     * processes it totals.
     */
    public static void fillProcessListByProcess(ICalContext ctx) {
        Set<String> processes = new LinkedHashSet<>(4);
        String process = ctx.getProcess();
        // The processes that this process totals come first and the process itself comes last. The
        // set drops duplicates, and a process that totals nothing gives a one-element list.
        ParamConstant.CHILD_PROCESS_2_PARENT.forEach((child, parent) -> {
            if (parent.equals(process)) {
                processes.add(child);
            }
        });
        processes.add(process);
        ctx.setProcessList(new ArrayList<>(processes));
        // The list is a copy, while the property holds the set itself. removeRptProcess replaces
        // both.
        ctx.setProperty("report_process_list", processes);
    }

    public static void fillProcessIdsByProcessList(ICalContext ctx) {
        Set<Long> ids = new LinkedHashSet<>(8);
        if (ctx.getProcessList() != null) {
            for (String process : ctx.getProcessList()) {
                IDNumberTreeNode node = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), process);
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    ids.add(node.getId());
                    // Also fills the number-to-id cache that setProcess2Report reads first.
                    ctx.getBpNumber2Id().put(process, node.getId());
                }
            }
        }
        // Always set, even when empty. An empty set makes getDeleteDirtyFilters leave out the
        // process filter, so the formulas' reports of every process are replaced.
        ctx.setProperty("processIds", ids);
    }

    /**
     * A top organization (under the root only) is not converted into a parent, so the processes in
     * the parent's currency are not checked for it.
     */
    public static boolean notChkRptProcess(ICalContext ctx) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getCubeNumber(), getRealOrgId(ctx));
        IDNumberTreeNode parent = org.getParent();
        // A top organization is one whose parent is missing, has no parent of its own, or is the
        // entity dimension itself.
        return parent == null || parent == IDNumberTreeNode.NotFoundTreeNode || parent.getParent() == null
                || PresetConstant.ENTITY_DIM.equals(parent.getNumber());
    }

    public static void removeRptProcess(ICalContext ctx) {
        // The list must be trimmed before the ids are refilled, because the ids are derived from
        // the list.
        if (!notChkRptProcess(ctx) || ctx.getProcessList() == null) {
            return;
        }
        List<String> processes = new ArrayList<>(ctx.getProcessList());
        processes.removeAll(ParamConstant.RptProcess);
        ctx.setProcessList(processes);
        Object reportProcess = ctx.getProperty("report_process_list");
        if (reportProcess instanceof Collection) {
            // The set is rebuilt rather than changed in place. The stored collection is assumed to
            // hold process numbers.
            Set<String> kept = new LinkedHashSet<>((Collection<String>) reportProcess);
            kept.removeAll(ParamConstant.RptProcess);
            ctx.setProperty("report_process_list", kept);
        }
        fillProcessIdsByProcessList(ctx);
    }

    /** The consolidation scheme of the organization (0 for none). */
    public static void fillCslScheme(ICalContext ctx) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getCubeNumber(), getRealOrgId(ctx));
        Object scheme = org.getProperty("cslscheme.id");
        // Without a scheme the id is 0. doFilter then keeps only settings that name no scheme.
        long schemeId = scheme instanceof Number ? ((Number) scheme).longValue() : 0L;
        ctx.setProperty("cslSchemeId", schemeId);
    }

    /** The organizations whose reports the check replaces: the context's and the real one. */
    public static void fillEffectiveOrg(ICalContext ctx) {
        Set<Long> orgIds = new LinkedHashSet<>(2);
        // When the two ids are the same, the set holds a single id.
        orgIds.add(ctx.getOrgId());
        orgIds.add(getRealOrgId(ctx));
        ctx.setProperty("orgIds", orgIds);
    }

    /**
     * The organization the context names: a relation member "P_E" stands for E.
     */
    public static long getRealOrgId(ICalContext ctx) {
        String org = ctx.getOrg();
        if (org != null && org.contains("_")) {
            // A relation member "P_E" resolves to E before the context's org id is consulted. If E
            // is not found, the org id is used, and last the whole number is looked up.
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), org.substring(org.indexOf('_') + 1));
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                return node.getId();
            }
        }
        if (ctx.getOrgId() > 0L) {
            return ctx.getOrgId();
        }
        return MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), org).getId();
    }

    /**
     * The currency of a process: the processes of the individual report in the parent's currency
     * use the parent's currency, all others the organization's own; {@code defaultCurrency} when
     * the context knows neither.
     */
    public static String getCurrency(ICalContext ctx, String process, String defaultCurrency) {
        // Processes in RptProcess read the parent currency; every other process reads the
        // organization's own.
        String currency = ParamConstant.RptProcess.contains(process) ? (String) ctx.getProperty("pcCurrency")
                : (String) ctx.getProperty("ecCurrency");
        return currency == null ? defaultCurrency : currency;
    }

    // ------------------------------------------------------------------ status checks

    /** With period control (CM012), a check needs the period's data open for the organization. */
    public static void checkPeriodStatus(ICalContext ctx) {
        // When CM012 is off, no period check is made.
        if (!ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012")) {
            return;
        }
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getCubeNumber(), getRealOrgId(ctx));
        if (!PeriodSettingHelper.checkPeriodStatus(ctx.getModelId(), org.getNumber(), ctx.getScenarioId(), ctx.getYearId(),
                ctx.getPeriodId(), "datastatus")) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s的数据期间未打开，不能执行勾稽检查。",
                    "ChkCheckServiceHelper_0", "fi-bcm-business", new Object[0]), org.getNumber()));
        }
    }

    /** Submitted data is not checked again: the flow of the currency checked must be open. */
    public static void checkFlowStatus(ICalContext ctx) {
        long orgId = getRealOrgId(ctx);
        McStatus status = McStatus.getMcStatusByCurrencyNumber(ctx.getModelId(), orgId, ctx.getScenarioId(), ctx.getYearId(),
                ctx.getPeriodId(), (String) ctx.getProperty("pcCurrency"));
        // A context without a currency counts as the organization's own currency, so its own flow
        // is read; any other currency reads the parent currency flow.
        boolean ec = ctx.getCurrency() == null || isEcCurrency(ctx, (String) ctx.getProperty("ecCurrency"));
        if (ec ? status.getFlow().isSubmit() : status.getPcFlow().isSubmit()) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s的流程已提交，不能执行勾稽检查。",
                    "ChkCheckServiceHelper_1", "fi-bcm-business", new Object[0]), ctx.getOrg()));
        }
    }

    /** An organization locked by a quoting scenario has no data of its own to check. */
    public static void checkIsQuoteLocked(ICalContext ctx) {
        if (MergeControlHelper.isQuoteLocked(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), getRealOrgId(ctx))) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s被引用情景锁定，不能执行勾稽检查。",
                    "ChkCheckServiceHelper_2", "fi-bcm-business", new Object[0]), ctx.getOrg()));
        }
    }

    /** The key that marks a check running for an organization and period. */
    public static String generateKey(String modelNum, String orgNum, String scenarioNum, String yearNum, String periodNum) {
        // For example "chkchecking|M1|E1|S1|FY1|P1".
        return String.join("|", "chkchecking", modelNum, orgNum, scenarioNum, yearNum, periodNum);
    }

    /** A check is running under the key. */
    public static boolean isKeyValid(String key) {
        // Only a non-null value in the application cache counts.
        return AppCacheServiceHelper.get(key) != null;
    }

    // ------------------------------------------------------------------ settings

    /**
     * The enabled (or, without {@code status}, all) settings of the model that apply to the
     * context's consolidation scheme.
     */
    public static List<DynamicObject> getFormulaListByCTX(ICalContext ctx, String status) {
        // A null status means every status. Results are ordered by number.
        QFilter filter = new QFilter("model", "=", ctx.getModelId());
        if (status != null) {
            filter.and("status", "=", status);
        }
        return doFilter(ctx, BusinessDataServiceHelper.load(SETTING, SETTING_FIELDS, filter.toArray(), "number"));
    }

    public static List<Long> getAllFormulaIdsByCTX(ICalContext ctx, String status) {
        return getAllFormulaIdsByCTX(ctx, status, true);
    }

    /** The ids of the settings, with {@code bySchemes} only those of the context's scheme. */
    public static List<Long> getAllFormulaIdsByCTX(ICalContext ctx, String status, boolean bySchemes) {
        QFilter filter = new QFilter("model", "=", ctx.getModelId());
        if (status != null) {
            filter.and("status", "=", status);
        }
        DynamicObject[] settings = BusinessDataServiceHelper.load(SETTING, SETTING_FIELDS, filter.toArray());
        // Without bySchemes the array view is fixed in size.
        List<DynamicObject> kept = bySchemes ? doFilter(ctx, settings) : Arrays.asList(settings);
        return kept.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    public static Set<Long> getAllFormulaIds(ICalContext ctx) {
        return new LinkedHashSet<>(getAllFormulaIdsByCTX(ctx, null, true));
    }

    /**
     * The settings that belong to the context's consolidation scheme; a setting without schemes
     * belongs to all.
     */
    public static List<DynamicObject> doFilter(ICalContext ctx, DynamicObject[] settings) {
        Object scheme = ctx.getProperty("cslSchemeId");
        long schemeId = scheme instanceof Number ? ((Number) scheme).longValue() : 0L;
        List<DynamicObject> kept = new ArrayList<>(settings.length);
        for (DynamicObject setting : settings) {
            // A setting naming no scheme applies to every scheme.
            Set<Long> schemes = setting.getDynamicObjectCollection("mulcslscheme").stream().map(s -> s.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            if (schemes.isEmpty() || schemes.contains(schemeId)) {
                kept.add(setting);
            }
        }
        return kept;
    }

    /**
     * The members the settings fix, by dimension number and member id (rows with id and number).
     */
    public static Map<String, Map<Long, DynamicObject>> batchGetMemberDataForLoadDynaObj2Model(List<DynamicObject> settings) {
        Map<String, Map<Long, DynamicObject>> result = new HashMap<>(8);
        Map<String, Set<Long>> idsByDim = new HashMap<>(8);
        Map<String, String> entityByDim = new HashMap<>(8);
        for (DynamicObject setting : settings) {
            for (DynamicObject range : setting.getDynamicObjectCollection("memberrange")) {
                String dimNumber = range.getString("dimension.number");
                // Ranges without a dimension are skipped.
                if (dimNumber == null) {
                    continue;
                }
                // Ids are grouped by dimension so that each dimension needs one query.
                idsByDim.computeIfAbsent(dimNumber, k -> new HashSet<>(8)).add(range.getLong("memberid"));
                entityByDim.put(dimNumber, getDimMembEntityNumByDimNum(dimNumber));
            }
        }
        idsByDim.forEach((dim, ids) -> {
            Map<Long, DynamicObject> members = new HashMap<>(ids.size());
            QueryServiceHelper.query(entityByDim.get(dim), "id,number", new QFilter[] {new QFilter("id", "in", ids)})
                    .forEach(m -> members.put(m.getLong("id"), m));
            result.put(dim, members);
        });
        return result;
    }

    /**
     * One model per setting and process to check: the processes are those of the check that the
     * setting does not exclude by a fixed process. The left and right formulas take the process
     * and are pooled in the calculation; the processes of each setting are noted in the context
     * ("report_process").
     */
    public static void addFormulaModel(CalculateService service, List<DynamicObject> settings, List<ChkResultModel> models,
            Map<String, Map<Long, DynamicObject>> memberMap) {
        ICalContext ctx = service.get_ctx();
        Map<Long, List<String>> reportProcess = (Map<Long, List<String>>) ctx.getProperty("report_process");
        if (reportProcess == null) {
            reportProcess = new HashMap<>(16);
            ctx.setProperty("report_process", reportProcess);
        }
        // The process list comes first, then the report processes; duplicates are dropped.
        Collection<String> checked = new LinkedHashSet<>(ctx.getProcessList() == null ? new ArrayList<>(0) : ctx.getProcessList());
        Object reportList = ctx.getProperty("report_process_list");
        if (reportList instanceof Collection) {
            checked.addAll((Collection<String>) reportList);
        }
        // Without process members, no setting has a fixed process.
        Map<Long, DynamicObject> processMembers = memberMap.getOrDefault(PresetConstant.PROCESS_DIM, new HashMap<>(0));
        for (DynamicObject setting : settings) {
            Set<String> fixed = new LinkedHashSet<>(4);
            for (DynamicObject range : setting.getDynamicObjectCollection("memberrange")) {
                DynamicObject member = processMembers.get(range.getLong("memberid"));
                // The member is found by id in process members, so the dimension test keeps out
                // ranges of other dimensions whose ids happen to match.
                if (PresetConstant.PROCESS_DIM.equals(range.getString("dimension.number")) && member != null) {
                    fixed.add(member.getString("number"));
                }
            }
            List<String> processes = new ArrayList<>(checked.size());
            for (String process : checked) {
                // With no fixed process, every checked process is kept; otherwise only those both
                // checked and fixed. Checked [EIRpt, ERpt] and fixed {ERpt} give [ERpt].
                if (fixed.isEmpty() || fixed.contains(process)) {
                    processes.add(process);
                }
            }
            // A setting sharing no process with the check gets no model and no entry in
            // "report_process".
            if (processes.isEmpty()) {
                continue;
            }
            reportProcess.put(setting.getLong("id"), processes);
            for (String process : processes) {
                ChkResultModel model = new ChkResultModel(setting.getLong("id"), setting.getString("lformula"), setting.getString("rformula"),
                        setting.getString("operator"), setting.getBigDecimal("allowamount"), setting.getBoolean("istext"));
                model.setProcess(process);
                // Each process pools its own left and right expression in the service.
                model.setLeftStatus(service.addCalculateExpress(withProcess(model.getLformula(), process)));
                model.setRightStatus(service.addCalculateExpress(withProcess(model.getRformula(), process)));
                models.add(model);
            }
        }
    }

    /**
     * The formula with the process given to every formula call that does not name one itself.
     */
    private static String withProcess(String formula, String process) {
        if (formula == null || formula.trim().isEmpty()) {
            // A blank side calculates as zero.
            return "0";
        }
        try {
            Pair<String, List<IFormula>> pair = new ExpressParser().parse(formula, new EncoderService());
            String prefix = DimTypesEnum.PROCESS.getShortNumber() + '.';
            List<String> formulas = new ArrayList<>(pair.p2.size());
            for (IFormula f : pair.p2) {
                // A call that already has a parameter with the process prefix keeps its own
                // process.
                boolean named = f.getParamList().stream().anyMatch(p -> String.valueOf(p.getParam()).startsWith(prefix));
                // Only V and VDm calls (any case) receive the process; other calls are left as
                // they are.
                if (!named && ("V".equalsIgnoreCase(f.getName()) || "VDm".equalsIgnoreCase(f.getName()))) {
                    f.getParamList().add(new ParamItem(prefix + process));
                }
                // Every formula is rendered again, changed or not, so the list keeps the parser's
                // order.
                formulas.add(f.toString());
            }
            return fixFormulaIntoLetter(formulas, pair.p1);
        } catch (Exception e) {
            // A formula that does not parse is used as written, without the process.
            return formula;
        }
    }

    /**
     * Puts the formulas back into the encoded expression: the codes of the expression stand, in
     * order, for the top-level formulas, which come last in the list.
     */
    public static String fixFormulaIntoLetter(List<String> formulas, String parseExpr) {
        if (parseExpr == null) {
            // Without an expression, the formulas are simply joined.
            return String.join("", formulas);
        }
        Matcher m = FORMULA_CODE.matcher(parseExpr);
        List<int[]> codes = new ArrayList<>(formulas.size());
        while (m.find()) {
            codes.add(new int[] {m.start(), m.end()});
        }
        // The codes take the last formulas in the list. For "_F1-_F2" with [a, b, c], the offset
        // is 1 and the result is "b-c".
        int offset = formulas.size() - codes.size();
        if (offset < 0) {
            // More codes than formulas: the expression is returned with its codes.
            return parseExpr;
        }
        StringBuilder sb = new StringBuilder(parseExpr);
        // Replacing from the last code backward keeps the earlier code positions valid while
        // lengths change.
        for (int i = codes.size() - 1; i >= 0; i--) {
            sb.replace(codes.get(i)[0], codes.get(i)[1], formulas.get(offset + i));
        }
        return sb.toString();
    }

    public static String getFulllformula(CalculateService service, ICalContext ctx, ChkResultModel model) {
        return fullFormula(model.getLeftStatus(), model.getLformula(), model.getProcess());
    }

    public static String getFullrformula(CalculateService service, ICalContext ctx, ChkResultModel model) {
        return fullFormula(model.getRightStatus(), model.getRformula(), model.getProcess());
    }

    private static String fullFormula(ExpressStatus status, String formula, String process) {
        // The formula the status holds, which is the one calculated, is preferred; otherwise it is
        // rebuilt from the setting.
        return status != null && status.getFormula() != null ? status.getFormula() : withProcess(formula, process);
    }

    // ------------------------------------------------------------------ reports

    /** Filters of the reports of the context: model, scenario, year, period and organizations. */
    public static List<QFilter> getComFilter(ICalContext ctx) {
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("model", "=", ctx.getModelId()));
        filters.add(new QFilter("scenario", "=", ctx.getScenarioId()));
        filters.add(new QFilter("year", "=", ctx.getYearId()));
        filters.add(new QFilter("period", "=", ctx.getPeriodId()));
        Object orgIds = ctx.getProperty("orgIds");
        // With no "orgIds", only the context's own organization is filtered.
        if (orgIds instanceof Collection && !((Collection<?>) orgIds).isEmpty()) {
            filters.add(new QFilter("org", "in", new ArrayList<>((Collection<?>) orgIds)));
        } else {
            filters.add(new QFilter("org", "=", ctx.getOrgId()));
        }
        return filters;
    }

    /** The reports of the context's processes and formulas that a new check replaces. */
    public static List<QFilter> getDeleteDirtyFilters(ICalContext ctx) {
        List<QFilter> filters = getComFilter(ctx);
        Object processIds = ctx.getProperty("processIds");
        if (processIds instanceof Collection && !((Collection<?>) processIds).isEmpty()) {
            filters.add(new QFilter("process", "in", new ArrayList<>((Collection<?>) processIds)));
        }
        // Settings of any status in the context's scheme are matched, so reports of disabled
        // settings are replaced too.
        filters.add(new QFilter("chkformula", "in", getAllFormulaIdsByCTX(ctx, null)));
        return filters;
    }

    /** The reports kept from earlier checks, by formula and process. */
    public static Map<String, List<DynamicObject>> getOldResultMap(List<QFilter> filters) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(16);
        QueryServiceHelper.query(REPORT, "id,chkformula.id,process.number,fulllformula,fullrformula,chkresulttype,note",
                filters.toArray(new QFilter[0])).forEach(r -> map.computeIfAbsent(reportKey(r.getLong("chkformula.id"), r.getString("process.number")),
                        k -> new ArrayList<>(1)).add(r));
        return map;
    }

    private static String reportKey(long formulaId, String process) {
        return formulaId + "|" + process;
    }

    /** The old reports were made by the same formulas as now. */
    public static boolean isChkSettingSame(List<DynamicObject> oldReports, Set<String> formulas) {
        for (DynamicObject report : oldReports) {
            if (!formulas.contains(report.getString("fulllformula") + "@@@" + report.getString("fullrformula"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The kept report of the model's formula and process when its formulas did not change since;
     * it is taken into the reports to save. Null when a new one is needed.
     */
    public static DynamicObject getReport(ICalContext ctx, List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldResultMap,
            ChkResultModel model, Map<String, Boolean> allChkResultModel) {
        String key = reportKey(model.getSetid(), model.getProcess());
        List<DynamicObject> old = oldResultMap.get(key);
        // The key must be marked TRUE in allChkResultModel. Only the first kept report is
        // reloaded.
        if (old == null || old.isEmpty() || !Boolean.TRUE.equals(allChkResultModel.get(key))) {
            return null;
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(old.get(0).getLong("id"), REPORT);
        // A report that no longer loads returns null and is not added.
        if (report != null) {
            oldReportAfterCheck.add(report);
        }
        return report;
    }

    /** A new report of the context's organization and period. */
    public static DynamicObject initReportByCtx(ICalContext ctx) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT);
        report.set("model", ctx.getModelId());
        report.set("org", ctx.getOrgId());
        Object parent = ctx.getProperty("orgparent");
        // Without a parent, 0 is stored.
        report.set("orgparent", parent instanceof Number ? ((Number) parent).longValue() : 0L);
        report.set("scenario", ctx.getScenarioId());
        report.set("year", ctx.getYearId());
        report.set("period", ctx.getPeriodId());
        Object scheme = ctx.getProperty("cslSchemeId");
        report.set("cslscheme", scheme instanceof Number ? ((Number) scheme).longValue() : 0L);
        report.set("note", "");
        return report;
    }

    public static void setProcess2Report(ICalContext ctx, DynamicObject report, String process, String currency) {
        // The cache filled by fillBpNumber2Id or fillProcessIdsByProcessList is read before the
        // cube.
        Long processId = ctx.getBpNumber2Id().get(process);
        if (processId == null) {
            processId = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), process).getId();
        }
        report.set("process", processId);
        // A null currency leaves the report's currency unchanged.
        if (currency != null) {
            report.set("currency", MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currency).getId());
        }
    }

    /**
     * Writes the formula, its full left and right formulas, their results (with the value of each
     * factor in "resultmap") and the difference to the report.
     */
    public static void fillRepProperty(CalculateService service, ChkResultModel model, DynamicObject report) {
        // The values are calculated here and fillCheckResult2Rep reads them, so this must run
        // first. The full formulas must already be set on the model.
        model.setLeftValue(evaluate(service, model.getLeftStatus()));
        model.setRightValue(evaluate(service, model.getRightStatus()));
        report.set("chkformula", model.getSetid());
        report.set("fulllformula", model.getFulllformula());
        report.set("fullrformula", model.getFullrformula());
        report.set("leftresult", valueText(model.getLeftValue()));
        report.set("rightresult", valueText(model.getRightValue()));
        Map<String, Object> resultMap = new LinkedHashMap<>(4);
        resultMap.put("leftResultMap", factorMap("leftformula", model.getLeftStatus(), service));
        resultMap.put("rightResultMap", factorMap("rightformula", model.getRightStatus(), service));
        try {
            report.set("resultmap", JSONUtils.toString(resultMap));
        } catch (IOException e) {
            // A map that cannot be serialized leaves "resultmap" empty; the report is still
            // written.
            report.set("resultmap", "");
        }
        BigDecimal left = toDecimal(model.getLeftValue());
        BigDecimal right = toDecimal(model.getRightValue());
        // Left 100 and right 99.5 give "0.5". A side that is not numeric, including a failed one,
        // leaves this empty.
        report.set("calcresultexpr", left != null && right != null ? left.subtract(right).toPlainString() : "");
    }

    private static Object evaluate(CalculateService service, ExpressStatus status) {
        if (status == null) {
            return null;
        }
        if (status.hasException()) {
            // Failures are returned as values, never thrown, so one formula cannot stop the
            // others.
            return status.getException();
        }
        try {
            return service.evalExpress(status);
        } catch (Exception e) {
            return e;
        }
    }

    private static Map<String, Object> factorMap(String formulaKey, ExpressStatus status, CalculateService service) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        if (status == null) {
            return map;
        }
        map.put(formulaKey, status.getParseExpr());
        if (status.getFormulas() != null) {
            for (IFormula f : status.getTopFormulas()) {
                // Each top-level formula is stored under its UUID, with its value or its exception
                // text.
                map.put(f.getUUID(), f.hasException() ? f.getException().toString() : f.getValue());
            }
        }
        return map;
    }

    private static String valueText(Object value) {
        if (value == null) {
            // A missing value shows as "0". 100.00 shows as "100" and 12.50 as "12.5".
            return "0";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            // A missing side compares as zero.
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // A non-numeric text gives null, which sends the comparison to text.
            return null;
        }
    }

    /**
     * Compares the left result with the right one within the allowed difference (texts by
     * equality) and records the result type on the report; a forced pass stays, and a side that
     * could not be calculated fails.
     */
    public static CheckResultenum fillCheckResult2Rep(ChkResultModel model, DynamicObject report) {
        // A forced pass skips this test. A failed side then falls through to a text comparison of
        // its exception text.
        if (!model.isForcePass() && (model.getLeftValue() instanceof Throwable || model.getRightValue() instanceof Throwable)) {
            // a side that could not be calculated fails the check as an error of the check
            model.setPass(false);
            // The report records a plain failure, while the caller is told ERROR.
            report.set("chkresulttype", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
            return CheckResultenum.ERROR;
        }
        boolean pass;
        BigDecimal left = toDecimal(model.getLeftValue());
        BigDecimal right = toDecimal(model.getRightValue());
        // If either side is not a number, the comparison is by text, even for amount formulas.
        if (model.isText() || left == null || right == null) {
            pass = compareText(model.getOperator(), valueText(model.getLeftValue()), valueText(model.getRightValue()));
        } else {
            pass = compare(model.getOperator(), left.subtract(right), model.getAllowAmount());
        }
        model.setPass(pass);
        // pass is kept on the model, but a forced pass is always recorded and returned as a
        // success.
        if (model.isForcePass()) {
            report.set("chkresulttype", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()));
            return CheckResultenum.SUCCESS;
        }
        report.set("chkresulttype", String.valueOf(pass ? ChkResultTypeEnum.PASS.getIndex() : ChkResultTypeEnum.UNPASS.getIndex()));
        return pass ? CheckResultenum.SUCCESS : CheckResultenum.FAIL;
    }

    private static boolean compare(String operator, BigDecimal diff, BigDecimal allow) {
        switch (operator) {
            case ">":
                // diff is left minus right. With an allowance of 5, left 96 against right 100
                // gives -4 + 5 > 0, which passes.
                return diff.add(allow).signum() > 0;
            case ">=":
                return diff.add(allow).signum() >= 0;
            case "<":
                return diff.subtract(allow).signum() < 0;
            case "<=":
                return diff.subtract(allow).signum() <= 0;
            case "<>":
            case "!=":
                // Passes only when the gap is larger than the allowance.
                return diff.abs().compareTo(allow) > 0;
            default:
                // "=" and any operator not listed: with an allowance of 5, |left - right| <= 5
                // passes.
                return diff.abs().compareTo(allow) <= 0;
        }
    }

    private static boolean compareText(String operator, String left, String right) {
        // Text knows only equal and not equal; ">", "<" and the like test equality.
        return "<>".equals(operator) || "!=".equals(operator) ? !Objects.equals(left, right) : Objects.equals(left, right);
    }

    // ------------------------------------------------------------------ members and texts

    /** The process that totals the process (ERpt for EIRpt); the process itself otherwise. */
    public static long findTotalProcess(String cube, long processId) {
        IDNumberTreeNode process = MemberReader.findProcessMemberById(cube, processId);
        String total = ParamConstant.CHILD_PROCESS_2_PARENT.get(process.getNumber());
        if (total == null) {
            return processId;
        }
        IDNumberTreeNode totalNode = MemberReader.findProcessMemberByNum(cube, total);
        // A process that totals nothing, or whose total is not in the cube, gives its own id.
        return totalNode == null || totalNode == IDNumberTreeNode.NotFoundTreeNode ? processId : totalNode.getId();
    }

    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        return DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
    }

    /**
     * Shows the extension-data formulas of a formula by their expression: X("serialized model")
     * becomes X(expression).
     */
    public static String transferXFromula(String formula) {
        // Formulas without X(" are returned without running the pattern.
        if (formula == null || !formula.contains("X(\"")) {
            return formula;
        }
        Matcher m = X_FORMULA.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String shown = m.group(0);
            try {
                Object model = ObjectSerialUtil.deSerializedBytes(m.group(1));
                // Only a CommonFormulaModel with "extendsFormula" is shown by its expression;
                // anything else, or a model that fails to deserialize, keeps its text.
                if (model instanceof CommonFormulaModel && ((CommonFormulaModel) model).getCondition("extendsFormula") != null) {
                    shown = "X(" + ((CommonFormulaModel) model).getCondition("extendsFormula") + ")";
                }
            } catch (Exception e) {
                shown = m.group(0);
            }
            // Quoted so that "$" or "\" in the expression stay literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(shown));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
